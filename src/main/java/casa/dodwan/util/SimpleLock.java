package casa.dodwan.util;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * Keeps a second node of the same host from starting: a file lock in the host's folder.
 */
public class SimpleLock
{
	private static FileChannel channel_;

	private static FileLock lock_;

	public static synchronized boolean tryLock()
	{
		try {
			File dir = new File(SystemEnvironment.varHostPath);
			dir.mkdirs();
			channel_ = new RandomAccessFile(new File(dir, "dodwan.lock"), "rw").getChannel();
			// Null when another process holds the lock; a second call in this process throws,
			// which is caught and gives false.
			lock_ = channel_.tryLock();
		} catch (Exception e) {
			lock_ = null;
		}
		return lock_ != null;
	}

	public static synchronized void unlock()
	{
		try {
			if (lock_ != null)
				lock_.release();
			if (channel_ != null)
				channel_.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Cleared so tryLock() can be called again.
		lock_ = null;
	}
}
