/*
 * Callbacks for changes to the local user's uid and group set.
 */
package casa.dodwanapp.contacts;

import java.util.Set;

public interface MyDetailsListener{
	
	public void myUidUpdated(String uid);
	
	public void myGidsUpdated(Set<String> groups);

}
