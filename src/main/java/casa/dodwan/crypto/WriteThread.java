package casa.dodwan.crypto;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Writes the content of a ByteBuffer into a FileChannel.
 * 
 *
 */
class WriteThread extends Thread {

	private ByteBuffer buffer;
	private FileChannel channel;
	private BoundedBuffer boundedBuffer;

	/**
	 * Construct a WriteThread.
	 * 
	 * @param channel : FileChannel
	 * @param thread : CipherThread
	 */
	public WriteThread(final FileChannel channel, final CipherThread thread) {
		this.channel = channel;
		this.buffer = thread.getByteBuffer();
		this.boundedBuffer = thread.getBoundedBuffer();
	}

	/**
	 * Main body of the thread.
	 * 
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		try {
			int previous = 0;
			// Each count taken is the number of bytes that follow the previous ones in the shared
			// ring buffer; a negative count ends the loop.
			int bread = this.boundedBuffer.take();
			while ( bread >= 0) {
				int offset = previous + bread;
				// With capacity 4B, data ending at 4B followed by a count of B gives 5B, so
				// writing restarts at 0 with limit B.
				if ( offset > this.buffer.capacity() ) {
					// wrap around to the start of the buffer
					((Buffer) this.buffer).position(0);
					previous = bread;
				} else {
					previous = offset;
				}
				((Buffer) this.buffer).limit(previous);
				// write advances the position to the limit, which is where the next chunk begins.
				this.channel.write(this.buffer);
				bread = this.boundedBuffer.take();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
