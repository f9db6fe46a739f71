package casa.dodwan.crypto;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Reads a FileChannel to a ByteBuffer in a thread. The thread is running without the knowledge of the file size.
 * 
 *
 */
class ReadThread extends Thread {

	private ByteBuffer buffer;
	private FileChannel channel;
	private BoundedBuffer boundedBuffer;

	/**
	 * Construct the ReadThread.
	 * 
	 * @param channel : FileChannel (the data stream)
	 */
	public ReadThread(final FileChannel channel) {
		this.channel = channel;
		// The buffer holds NB_BLOCKS blocks and is reused as a ring; each read count is passed on
		// through boundedBuffer.
		this.buffer = ByteBuffer.allocate(Cipher.BLOCK_SIZE * Cipher.NB_BLOCKS);
		this.boundedBuffer = new BoundedBuffer(Cipher.NB_BLOCKS-1);
	}

	/**
	 * Gets a duplicate of the underlying ByteBuffer used by the ReadThread.
	 * 
	 * @return ByteBuffer
	 */
	public ByteBuffer getByteBuffer() {
		return buffer.duplicate();
	}

	/**
	 * Gets the underlying BoundedBuffer used by the ReadThread.
	 * 
	 * @return BoundedBuffer
	 */
	public BoundedBuffer getBoundedBuffer() {
		return this.boundedBuffer;
	}

	/**
	 * Main thread.
	 * 
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		int bread;
		int previous = 0;
		try {
			do {
				// previous is the end of the current block slot: with 4 blocks of size B the
				// limits go B, 2B, 3B, 4B and then back to B at position 0.
				previous += Cipher.BLOCK_SIZE;
				if ( previous > this.buffer.capacity() ) {
					previous = Cipher.BLOCK_SIZE;
					((Buffer) this.buffer).position(0);
				}
				((Buffer) this.buffer).limit(previous);
				// A short read leaves the position inside the block, so the next read continues
				// from there up to the next block boundary.
				bread = this.channel.read(this.buffer);
				// The final -1 is also put, and it tells the consumer that the stream has ended.
				this.boundedBuffer.put(bread);
			} while (bread >= 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
