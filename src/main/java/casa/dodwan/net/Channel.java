/*
 * A message transport that can be opened, written to and closed, and that reports its peers.
 */
package casa.dodwan.net;

import casa.dodwan.message.Message;

import java.util.Set;

public interface Channel {

	public void open();
	
	public void write(Message m);

	public void close();
	
	public boolean isOpen();

	public Set<String> getPeers();
	
	
}
