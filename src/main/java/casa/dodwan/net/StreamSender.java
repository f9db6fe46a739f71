/*
 * A thread that writes one byte bundle to an output stream and ignores any failure.
 */
package casa.dodwan.net;

import java.io.OutputStream;

public class StreamSender extends Thread {

	private OutputStream out_ = null;
	private byte[] data_ = null;
	
	public StreamSender(OutputStream out, byte[] data) {
		out_ = out; 
		data_ = data;
	}

	public void run() {
		try {
			// Locking the stream stops senders that share it from interleaving their bundles.
			synchronized(out_) {
				Stream_IO.sendBundle(out_, data_);
			}
		} catch (Exception e) {}
	}

}
