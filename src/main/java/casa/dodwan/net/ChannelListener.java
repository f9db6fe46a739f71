/*
 * Callbacks for channel creation and closing, in addition to the inherited peer events.
 */
package casa.dodwan.net;

public interface ChannelListener extends PeerListener {
	
	public void channelCreated(Channel channel);
	public void channelClosed(Channel channel);
	
}
