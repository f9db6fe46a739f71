/*
 * Declares a keyed store: put and get one object per key, delete or test a key, clear, count, and
 * list keys or objects.
 */
package casa.dodwan.util;

import java.util.Collection;

/**
 * A store of objects indexed by keys.
 */
public interface Repository<KEY_TYPE, OBJ_TYPE>
{
	public void clear();

	public boolean contains(KEY_TYPE key);

	public void delete(KEY_TYPE key);

	public OBJ_TYPE get(KEY_TYPE key);

	public Collection<OBJ_TYPE> getElements();

	public Collection<KEY_TYPE> getKeys();

	public int size();

	public void put(KEY_TYPE key, OBJ_TYPE object);
}
