/*
 * Builds and splits full names of the form pseudo@host. A name counts as having a host only with
 * text on both sides of its first "@".
 */
package casa.dodwanapp.contacts;

public class ContactsUtils {
	
	public static String makeFullName(String pseudo,String host){
		return host!=null?(pseudo+"@"+host):pseudo;
	}
	
	/**
	 * A leading "@" (index 0) leaves the whole string as the pseudo.
	 */
	public static String getPseudo(String fn){
		if (fn==null) return null;
		String name=fn;
		int index=fn.indexOf('@');
		if (index>0)
			name=fn.substring(0,index);
		return name;
	}
	
	public static String getHost(String fn){
		String host=null;
		if (fn!=null){
			int index=fn.indexOf('@');
			if (index>0 && fn.length()>index+1)
				host=fn.substring(index+1);
		}
		return host;
	}
	
	/**
	 * "a@h1,b@h2" gives "h1,h2"; null or "" gives ""; one part without a host makes the whole
	 * result null.
	 */
	public static String getHosts(String fns){
		if (fns==null || fns.equals("")) return "";
		StringBuffer buffer=new StringBuffer();
		String[] parts=fns.split(",");
		if (parts.length>0){
			String host=getHost(parts[0]);
			if (host==null) return null;
			buffer.append(host);
			for (int i=1;i<parts.length;++i){
				host=getHost(parts[i]);
				if (host==null) return null;
				buffer.append(","+host);
			}
		}
		return buffer.toString();
	}
}
