package casa.dodwan.util;

/**
 *  A VirtualSocket provides a data conduit between a Processor object and another module. It provides a synchronized queue of
 *   depth 1. Incoming objects will block until the current object has been read. And write calls are immediately forwarded to a hub object.
 *
 */

public class VirtualSocket<E> implements Socket<E> {
	
	private E value_ = null;
	
	public Verbosity verbosity = new Verbosity();
	
	private Hub hub_;
	
	public VirtualSocket(Hub hub) {
		hub_ = hub;
	}
	
	public synchronized E read() throws Exception {
		// If value is null it means we're waiting on writer (i.e., incoming packet). If not null it means a packet
		// has been received and is waiting for the reader.
		
		while (value_ == null)
			wait();
		if (verbosity.isEnabled())
			System.out.println("VirtualSocket.read(): '"+value_+"'");
	
		E value = value_;
		value_ = null;
		
		// Wakes the writers blocked in receive because the slot was full.
		notifyAll();
		
		return value;
	}
	
	public synchronized void receive(E value) throws Exception {
		// See comments to read().
		
		while (value_ != null)
			wait();
		
		value_ = value;
		
		notifyAll();
	}
	
	public void write(E value) throws Exception {
		if (verbosity.isEnabled()) System.out.println("VirtualSocket.write('"+value+"')");
		
		// Writes skip the local slot and go straight to the hub, without holding the socket lock.
		hub_.write(value);
	}
}
