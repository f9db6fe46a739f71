package casa.dodwan.crypto;

import java.nio.ByteBuffer;

/**
 * This class implement a Thread which encrypt/decrypt
 * a ByteBuffer and return the ByteBuffer to an OutputChannel
 * 
 */
class CipherThread extends Thread
{

	private javax.crypto.Cipher cipher;
	private ByteBuffer inbuffer, outbuffer;
	private BoundedBuffer inBoundedBuffer, outBoundedBuffer;

	/**
	 * Creates a CipherThread with a Cipher and a ReadThread. 
	 * The CipherThread recuperates the ByteBuffer and the BoundedBuffer of the ReadThread
	 * and creates its own output buffers
	 * 
	 * @param cip the Cipher
	 * @param readT the ReadThread
	 */
	public CipherThread(javax.crypto.Cipher cip, ReadThread readT)
	{
		cipher = cip;
		inbuffer = readT.getByteBuffer();
		inBoundedBuffer = readT.getBoundedBuffer();

		// initialisation des éléments nécessaires à la lecture
		outbuffer = ByteBuffer.allocate((Cipher.BLOCK_SIZE + 8) * Cipher.NB_BLOCKS);
		// NB_BLOCKS - 1 = 15 block sizes can be waiting at once.
		outBoundedBuffer = new BoundedBuffer(Cipher.NB_BLOCKS - 1);

	}

	/**
	 * This function returns a duplicate of the outbuffer
	 * 
	 * @return the duplicat of the outbuffer
	 */
	public ByteBuffer getByteBuffer()
	{
		// The duplicate shares content with outbuffer but keeps its own position and limit, so the
		// writer can read while this thread writes.
		return outbuffer.duplicate();
	}

	/**
	 * This function returns the outBoundedBuffer of this Thread
	 * 
	 * @return the BoundedBuffer of this Thread
	 */
	public BoundedBuffer getBoundedBuffer()
	{
		return outBoundedBuffer;
	}

	@Override
	public void run()
	{
		try
		{
			int actualPosition = 0;

			// the first element to encrypt with its size
			int actualSize = inBoundedBuffer.take();
			// the next element to encrypt with its size
			int nextSize = inBoundedBuffer.take();

			// loops as long as the ReadThread delivers blocks
			while (actualSize > 0)
			{

				actualPosition += actualSize;
				// the ByteBuffer is full, the reader has to reuse this one
				if (actualPosition > inbuffer.capacity())
				{
					inbuffer.position(0);
					actualPosition = actualSize;
				}
				inbuffer.limit(actualPosition);

				// we have to know if the ByteBuffer is full
				int numLeft = outbuffer.capacity() - outbuffer.position();
				// Reserves 8 bytes beyond the plaintext. If outbuffer has less room left than
				// that, writing wraps to 0. Capacity is (4096 + 8) * 16 = 65,664 bytes.
				actualSize += 8;
				if (numLeft < actualSize)
				{
					outbuffer.position(0);
				}
				int writed;
				// update if the actual block to encrypt is not the last one
				if (nextSize > 0)
				{
					writed = cipher.update(inbuffer, outbuffer);
				}
				else
				{
					writed = cipher.doFinal(inbuffer, outbuffer);
				}
				// putting the size of the encrypted block into the BoundedBuffer
				outBoundedBuffer.put(writed);
				actualSize = nextSize;
				// we take a new element to encrypt
				if (nextSize > 0)
				{
					nextSize = inBoundedBuffer.take();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// The ReadThread finished it's job
		try
		{
			// -1 is put even after an exception, so the consumer always sees an end marker.
			outBoundedBuffer.put(-1);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}
}
