package casa.dodwan.util;

/**
 *  Writer provides a sink write wrapper so that multiple sinks may be called in paralell by a single agent.
 *
 */

public class Writer<E> implements Runnable {
	
	private E value_ = null;
	
	private Sink<E> sink_;
	
	public Writer(Sink<E> sink, E value) {
		sink_ = sink;
		value_ = value;
	}
	
	public void run() {
		try {
			sink_.write(value_);
		} catch (Exception e) {
			System.out.println("Writer.run(): could not write value "+value_+" to sink "+sink_);
		}
	}
	
	public void setSink(Sink<E> sink) {
		sink_ = sink;
	}
	
	public void setValue(E value) {
		value_ = value;
	}
	
	public Sink<E>  sink() {
		return sink_;
	}
	
	public E value() {
		return value_;
	}
}
