/*
 * Represents a group contact. Its vCard holds a KIND element valued "group" whose TYPE parameter
 * reads OPEN or PRIVATE, and one MEMBER element per member, valued and tagged with the member's
 * nickname. Making a key switches the TYPE to PRIVATE, and getType reads it back, treating
 * anything but PRIVATE as OPEN.
 */
package casa.dodwanapp.contacts;

import casa.dodwanapp.vcard.VCard;
import casa.dodwanapp.vcard.VCardElement;
import casa.dodwanapp.vcard.VCardParam;

import java.util.Set;
import java.util.TreeSet;

public class Group extends Contact{
	
	private static final long serialVersionUID=1L;
	
	private static final String member_name="MEMBER";
	private static final String type_name="TYPE";
	private static final String private_name="PRIVATE";
	private static final String open_name="OPEN";
	
	public static int PRIVATE=1;
	public static int OPEN=0;
	
	/**
	 * A type other than OPEN or PRIVATE adds a KIND element with no TYPE parameter, which getType
	 * then reports as OPEN.
	 */
	public Group(String nickname,int type){
		super(nickname,true);
		VCardElement k=VCardElement.makeElement(ContactsService.KIND,"group");
		if (type==OPEN)
			k.addParam(new VCardParam(type_name,open_name));
		else if (type==PRIVATE)
			k.addParam(new VCardParam(type_name,private_name));
		vcard.addElement(k);
	}
	
	protected Group(VCard vcard){
		super(vcard,true);
	}

	@Override
	public void makeDefaultKey(long seed){
		super.makeDefaultKey(seed);
		
		VCardElement elem=vcard.getElement(ContactsService.KIND);
		if (elem!=null){
			VCardParam param=elem.getParam(type_name);
			if (param!=null)
				param.setValue(private_name);
		}
	}

	@SuppressWarnings("unchecked")
	public Set<String> getMemberNames(){
		Set<String> set=new TreeSet<String>();
		Set<VCardElement<?>> groups=vcard.getElements(member_name);
		if (groups!=null){
			for (VCardElement ve:groups){
				set.add(ve.getValue().toString());
			}
		}
		return set;
	}
	
	/**
	 * Always returns true.
	 */
	public boolean addMember(User user){
		VCardElement elem=VCardElement.makeElement(member_name,user.getNickname());
		elem.addParam(new VCardParam(ContactsService.FN,user.getNickname()));
		vcard.addElement(elem);
		return true;
	}
	
	/**
	 * Removes the first MEMBER element whose value equals the user's nickname; false when none
	 * does.
	 */
	public boolean removeMember(User user){
		@SuppressWarnings("unchecked")
		Set<VCardElement<?>> members=vcard.getElements(member_name);
		if (members!=null){
			for (VCardElement elem:members){
				if (elem.getValue().equals(user.getNickname()))
					return vcard.removeElement(elem);
			}
		}
		return false;
	}
	
	/**
	 * The PRIVATE check ignores case; a missing KIND element or TYPE parameter yields OPEN.
	 */
	public int getType(){
		VCardElement elem=vcard.getElement(ContactsService.KIND);
		if (elem!=null){
			VCardParam param=elem.getParam(type_name);
			if (param!=null && param.getValue().equalsIgnoreCase(private_name))
				return PRIVATE;
		}
		return OPEN;
	}
}
