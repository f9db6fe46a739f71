/*
 * Keeps a registry of named channels and records which channel each known peer was last reached
 * through. It serves as the listener for both channel and peer events. Channel events add or
 * remove registry entries, and peer events update the peer map and are forwarded to the
 * PresenceListener as add, update or remove. clear closes every channel and purges what remains.
 * process passes messages to the Processor. The mutators are synchronized, but the getters are
 * not, and getChannels and getPeers return the internal map and its key set directly.
 */
package casa.dodwan.net;

import casa.dodwan.message.Message;
import casa.dodwan.util.DataFormatting;
import casa.dodwan.util.Logger;
import casa.dodwan.util.PresenceListener;
import casa.dodwan.util.Processor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ChannelManager implements ChannelListener, PeerListener {

	private PresenceListener listener_ ;
	private Processor<Message> processor_ = null;

	private Map<String,Channel> channels_ = new HashMap<String,Channel>();
	private Map<String,Channel> peers_ = new HashMap<String,Channel>();

	private int channelCounter = 0;

	public ChannelManager(PresenceListener pl, Processor<Message> ml) {
		listener_ = pl;
		processor_ = ml;
	}

	synchronized public void addChannel(Channel channel) {
		// Duplicates are detected by channel value, so registering the same channel object twice
		// is rejected before any name is generated.
		if ( channels_.containsValue(channel) ) {
			Logger.log("chan_mgr", "warning: add channel failed (channel already registered)");
		} else {
			// Names are generated as "ch%0", "ch%1" and so on; the counter advances even if the
			// generated name is already taken and the add then fails.
			addChannel("ch%" + channelCounter++, channel);
		}
	}

	synchronized public void addChannel(String name, Channel channel) {
		if ( channels_.containsKey(name) ) {
			Logger.log("chan_mgr", "warning: add " + name + " failed (channel already registered)");
		} else {
			Logger.log("chan_mgr", "add " + name + "=" + channel);
			channels_.put(name, channel);
		}
	}

	synchronized public String getChannelId(Channel channel) {
		// Linear scan returning the first name whose channel equals the argument, or null when the
		// channel is not registered.
		for (String name : channels_.keySet()) {
			if (channel.equals(channels_.get(name))) {
				return name;
			}
		}
		return null;
	}

	synchronized public void removeChannel(String name) {
		Channel c = channels_.get(name);
		if ( c != null ) {
			Logger.log("chan_mgr", "remove " + name + "(" + c + ")");
			// Only open channels are closed; a closed one is just unregistered.
			if ( c.isOpen() )
				c.close();
			channels_.remove(name);
		}
	}

	synchronized public void removeChannel(Channel channel) {
		String name = getChannelId(channel);
		if ( name != null) {
			removeChannel(name);
		}
	}

	private void closeChannels() {
		// Keys are copied first, because a channel whose close() reports back through
		// channelClosed would remove entries from channels_ during iteration.
		Set<String> channelSet = new HashSet<String>();
		channelSet.addAll(channels_.keySet()) ;

		for ( String id : channelSet ) {
			Channel c = channels_.get(id);
			if ( c != null && c.isOpen() ) {
				c.close();
			}
		}
	}

	synchronized public void clear() {
		Logger.log("chan_mgr", "clear");
		// Close channels in two passes
		closeChannels(); closeChannels();
		// Channels still registered after both passes are dropped without being closed again.
		if ( !channels_.isEmpty() ) {
			Logger.log("chan_mgr", "warning: purging remaining channels (" +
					DataFormatting.toString(channels_.keySet(), ",") + ")");
			channels_.clear();
		}
		if ( !peers_.isEmpty() ) {
			Logger.log("chan_mgr", "warning: purging remaining peers (" +
					DataFormatting.toString(peers_.keySet(), ",") + ")");
			if ( listener_ != null ) {
				// The listener is told about each purged peer before the map is emptied.
				for ( String peer : peers_.keySet() ) {
					listener_.removePeer(peer);
				}
			}
			peers_.clear();
		}
	}

	public boolean hasChannel(String name) {
		return channels_.containsKey(name);
	}

	public Channel getChannel(String name) {
		return channels_.get(name);
	}

	public Channel getChannelForPeer(String id) {
		return peers_.get(id);
	}

	public Map<String,Channel> getChannels() {
		return channels_;
	}

	public boolean hasPeer(String id) {
		return peers_.containsKey(id);
	}

	public Set<String> getPeers() {
		return peers_.keySet();
	}	

	@Override
	synchronized public void channelCreated(Channel channel) {
		addChannel(channel);
	}

	@Override
	synchronized public void channelClosed(Channel channel) {
		removeChannel(channel);
	}

	@Override
	synchronized public void peerDiscovered(String id, Channel channel) {
		Logger.log("chan_mgr", "add peer " + id + " (via " + channel + ")");
		// Only an unknown id counts as a change; a known id is re-pointed to the new channel and
		// reported as an update.
		boolean change = !peers_.containsKey(id);
		peers_.put(id, channel);
		if ( listener_ != null ) {
			if ( change )
				listener_.addPeer(id);
			else {
				listener_.updatePeer(id);
			}
		}
	}

	@Override
	synchronized public void peerLost(String id) {
		Channel channel = peers_.get(id);
		// Unknown ids are ignored without logging.
		if ( channel != null ) {
			Logger.log("chan_mgr", "remove peer " + id);
			peers_.remove(id);
			if ( listener_ != null ) {
				listener_.removePeer(id);
			}
		}
	}

	@Override
	synchronized public void peerConfirmed(String id) {
		if ( peers_.containsKey(id)) {
			if ( listener_ != null ) {
				listener_.updatePeer(id);
			}
		} else {
			Logger.log("chan_mgr", "warning: unknown peer " + id);
		}
	}

	public void process(Message m) {
		if ( processor_ == null ) {
			Logger.log("chan_mgr", "warning: no processor defined...");
		} else {
			// Processor failures are logged and not rethrown, so one bad message does not reach
			// the caller.
			try {
				processor_.process(m);
			} catch (Exception ex) {
				Logger.log("chan_mgr", "error: message processing failed "+ ex);
			}
		}
	}

}
