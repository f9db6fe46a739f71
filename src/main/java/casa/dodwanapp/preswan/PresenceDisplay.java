/*
 * Receives neighbor user and group appear, disappear and clear notifications.
 */
package casa.dodwanapp.preswan;

public interface PresenceDisplay {

	public void appearNeighbor (String id, Preswan.Type type);
	
	public void disappearNeighbor (String id, Preswan.Type type);
	
	public void clear ();
	
}
