/*
 * Represents a person contact whose full name is a pseudo, optionally followed by "@host". Group
 * membership lives in the vCard as RELATED elements valued with the group's nickname and carrying
 * TYPE "group", the group's UID and its NICKNAME. getGroupNames and isInGroup read only the
 * elements whose TYPE is exactly "group", while leaveGroup removes by value alone.
 */
package casa.dodwanapp.contacts;

import casa.dodwanapp.vcard.VCard;
import casa.dodwanapp.vcard.VCardElement;
import casa.dodwanapp.vcard.VCardParam;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class User extends Contact{
	
	private static final long serialVersionUID=1L;
	
	private static final String RELATED="RELATED";
	private static final String TYPE="TYPE";
	
	/**
	 * A null host gives a full name of just the pseudo; otherwise "name@host".
	 */
	public User(String name,String host){
		this(ContactsUtils.makeFullName(name,host));
	}

	public User(String name){
		super(name,false);
	}
	
	protected User(VCard vcard){
		super(vcard,false);
	}
	
	public boolean joinGroup(Group g){
		VCardElement elem=VCardElement.makeElement(RELATED,g.getNickname());
		elem.addParam(new VCardParam(TYPE,"group"));
		elem.addParam(new VCardParam(ContactsService.UID,g.getUID()));
		elem.addParam(new VCardParam(ContactsService.NICKNAME,g.getNickname()));
		vcard.addElement(elem);
		return true;
	}
	
	/**
	 * Removes the first RELATED element whose value equals g, whatever its TYPE; false when none
	 * does.
	 */
	public boolean leaveGroup(String g){
		@SuppressWarnings("unchecked")
		Set<VCardElement<?>> groups=vcard.getElements(RELATED);
		if (groups!=null){
			for (VCardElement elem:groups){
				if (elem.getValue().equals(g))
					return vcard.removeElement(elem);
			}
		}
		return false;
	}
	
	/**
	 * Compares the group's FN with the RELATED values of TYPE "group"; a null group is never a
	 * match.
	 */
	public boolean isInGroup(Group g){
		if (g==null) return false;
		Set<String> groups=getGroupNames();
		String gsn=g.getFN();
		System.out.println("User#isInGroup groups="+groups+" fn="+gsn);
		return groups.contains(gsn);
	}
	
	@SuppressWarnings("unchecked")
	public Set<String> getGroupNames(){
		Set<String> set=new TreeSet<String>();
		Set<VCardElement<?>> groups=vcard.getElements(RELATED);
		if (groups!=null){
			for (VCardElement ve:groups){
				VCardParam param=ve.getParam(TYPE);
				if (param!=null && param.getValue().equals("group"))
					set.add(ve.getValue().toString());
			}
		}
		return set;
	}
	
	/**
	 * Returns the first N component only when it is wrapped in square brackets, without them:
	 * "[Doe]" gives "Doe", while "Doe", an empty N or no N gives null.
	 */
	public String getSurname(){
		VCardElement nelem=vcard.getElement(ContactsService.N);
		if (nelem!=null){
			List<?> l=(List<?>)nelem.getValue();
			if (l.size()>0){
				String surname=l.get(0).toString();
				if (surname.startsWith("[") && surname.endsWith("]"))
					return surname.substring(1,surname.length()-1);
			}
		}
		return null;
	}
}
