/*
 * Callbacks for a peer id being discovered through a channel, lost, or confirmed.
 */
package casa.dodwan.net;

public interface PeerListener {

	public void peerDiscovered(String id, Channel channel);
	public void peerLost(String id);
	public void peerConfirmed(String id);

}
