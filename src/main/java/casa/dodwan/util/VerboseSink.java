package casa.dodwan.util;

/**
 *  VerboseSink provides a sink that reports each packet written. It is used to monitor the flow of data through
 *   the software architecture. Note: a typical use model associates VerboseSink objects with selectors such that
 *   only desired packets are monitored.
 *
 */

public class VerboseSink<E> implements Sink<E> {
	
	private Selector<E> selector_;
	
	public VerboseSink(Selector<E> s) {
		selector_ = s;
	}
	
	public void write(E packet)  throws Exception {
		// A null selector means every packet is printed.
		if (selector_ == null || selector_.isMatchedBy(packet))
			System.out.println("VerboseSink.write("+packet+")");
	}
}
