/*
 * A thread that keeps reading byte bundles from an input stream through Stream_IO.receiveBundle
 * and writes each one to a sink. The first exception from either step ends the loop without any
 * report.
 */
package casa.dodwan.net;

import casa.dodwan.util.Sink;

import java.io.InputStream;

public class StreamReceiver extends Thread {

	private InputStream in_ = null;
	private Sink<byte[]> sink_ = null;
	
	public StreamReceiver(InputStream in, Sink<byte[]> sink) {
		in_ = in;
		sink_ = sink;
	}

	@Override
	public void run() {
		try {
			for(;;) {
				byte[] bytes = Stream_IO.receiveBundle(in_);
				sink_.write(bytes);
			}
		} catch (Exception e) {
			// Stop receiving on any failure
		}
	}

}
