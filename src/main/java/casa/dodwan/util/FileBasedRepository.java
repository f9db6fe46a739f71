/*
 * Keeps each element in its own file under one directory, with the key as the file name, and uses
 * the Bufferizer to write and read those files. Keys, containment and sizes come straight from the
 * directory listing, so nothing is held in memory. put, get and delete print a message on failure
 * and return normally, and a failed get returns null.
 */
package casa.dodwan.util;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;

/*
 * A set of elements, each element being backed by a file
 */
public class FileBasedRepository<OBJ_TYPE> implements Repository<String, OBJ_TYPE>
{
	private File path_ = null;
	private Bufferizer<OBJ_TYPE> bufferizer_ = null;

	public Verbosity verbosity = new Verbosity();

	public FileBasedRepository(File path, Bufferizer<OBJ_TYPE> bufferizer)
	{
		path_ = path;
		
		// Creates the directory and any missing parents so later file operations have somewhere to
		// work.
		if (! path_.exists())
			path_.mkdirs();

		bufferizer_ = bufferizer;
	}

	@Override public void clear()
	{
		File[] files = path_.listFiles();

		// Only removes files directly in the directory; File.delete does not remove a subdirectory
		// that is not empty.
		for (File file : files)
			file.delete();
	}

	@Override public boolean contains(String key)
	{
		File file = new File(path_, key);

		return file.exists();
	}

	@Override public void delete(String key)
	{
		if (verbosity.isEnabled())
			System.out.println("FileBasedRepository.delete(" + key + ")");

		try
		{
			new File(path_, key).delete();
		}
		catch (Exception e)
		{
			System.out.println("FileBasedRepository.delete(): failed");
		}
	}

	@Override public void put(String key, OBJ_TYPE element)
	{
		if (verbosity.isEnabled())
			System.out.println("FileBasedRepository.put(" + key + ")");

		try
		{
			bufferizer_.toFile(element, new File(path_, key));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.out.println("FileBasedRepository.put(): failed");
		}
	}

	@Override public OBJ_TYPE get(String key)
	{
		if (verbosity.isEnabled())
			System.out.println("FileBasedRepository.get(" + key + ")");

		OBJ_TYPE result = null;
		
		try
		{
			result = bufferizer_.fromFile(new File(path_, key));
		}
		catch (Exception e)
		{
			System.out.println("FileBasedRepository.get(" + key + "): failed");
		}

		return result;
	}

	public long getSize(String key)
	{
		if (verbosity.isEnabled())
			System.out.println("FileBasedRepository.getSize(" + key + ")");

		File file = new File(path_, key);
		
		// A missing key reports size 0, the same as an empty file.
		return file.exists() ? file.length() : 0;
	}

	@Override public Collection<OBJ_TYPE> getElements()
	{
		if (verbosity.isEnabled())
			System.out.println("FileBasedRepository.getElements()");

		File[] files = path_.listFiles();

		// Elements go into a HashSet, so equal elements from different files collapse into one.
		// Files that fail to decode are skipped.
		Collection<OBJ_TYPE> entries = new HashSet<OBJ_TYPE>();

		for (File file : files)
		{
			try
			{
				entries.add(bufferizer_.fromFile(file));
			}
			catch (Exception e)
			{
				System.out.println("FileBasedRepository.getElements(): failed");
			}
		}

		return entries;
	}

	@Override public Collection<String> getKeys()
	{
		if (verbosity.isEnabled())
			System.out.println("FileBasedRepository.getKeys()");

		File[] files = path_.listFiles();

		Collection<String> keys = new HashSet<String>();

		for (File file : files)
			keys.add(file.getName());

		return keys;
	}

	@Override public int size()
	{
		if (verbosity.isEnabled())
			System.out.println("FileBasedRepository.size()");

		// Counts every entry in the directory, which is the number of keys.
		return path_.listFiles().length;
	}
}
