package casa.dodwan.util;

/**
 * Is told when neighbours appear, are heard again or disappear.
 */
public interface PresenceListener
{
	public void addPeer(String id);

	public void removePeer(String id);

	/**
	 * For a neighbour heard again between addPeer and removePeer.
	 */
	public void updatePeer(String id);

	public void clearPeers();
}
