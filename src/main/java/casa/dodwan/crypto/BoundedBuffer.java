package casa.dodwan.crypto;

import java.util.concurrent.Semaphore;

/**
 * This class implements a bounded buffer which can be
 * used to know the size of each block of data
 * 
 */
class BoundedBuffer
{
	/**
	 * Both indexes wrap to 0 at capacity. The two semaphores keep put from overwriting a slot that
	 * take has not yet read.
	 */
	private int putIdx = 0, takeIdx = 0;
	private final Semaphore availableItems = new Semaphore(0);
	private final Semaphore availableSpaces;
	private int capacity;
	private int[] blockSizes;

	/**
	 * Creates a BoundedBuffer
	 * 
	 * @param capacity the capacity of the Buffer
	 */
	public BoundedBuffer(int capacity)
	{
		this.availableSpaces = new Semaphore(capacity);
		this.capacity = capacity;
		blockSizes = new int[capacity];
	}

	/**
	 * This function puts a new int in the Buffer
	 * 
	 * @param item the item to put
	 * @throws InterruptedException
	 */
	public void put(int item) throws InterruptedException
	{

		// Blocks while all capacity slots are full. availableItems is released only after the slot
		// is written, so take never reads an unwritten slot.
		availableSpaces.acquire();
		blockSizes[putIdx++] = item;
		if (putIdx >= capacity)
		{
			putIdx = 0;
		}
		availableItems.release();
	}

	/**
	 * This function allows to extract the first element of the buffer
	 * 
	 * @return the current element of the buffer
	 * @throws InterruptedException
	 */
	public int take() throws InterruptedException
	{
		availableItems.acquire();
		int item = blockSizes[takeIdx++];
		if (takeIdx >= capacity)
		{
			takeIdx = 0;
		}
		availableSpaces.release();
		return item;
	}
}
