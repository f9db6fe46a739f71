package casa.dodwan.android.net;

import java.lang.reflect.Field;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public class ReflectUtils {
	private ReflectUtils() { }

	/**
	 * Set the value of a private field
	 * @param field - the private field
	 * @param object - the object
	 * @param value - the new value of the field
	 * @throws Exception 
	 */
	public static void setValue(final Field field, final Object object, final Object value) throws Exception {
		// Accessibility is switched back off afterwards. If set() throws, the field is left
		// accessible.
		field.setAccessible(true);
		field.set(object, value);
		field.setAccessible(false);
	}

	/**
	 * Get the value of a private field
	 * @param field - the private field
	 * @param object - the object
	 * @return the value of the field
	 * @throws Exception 
	 */
	public static Object getValue(final Field field, final Object object) throws Exception {
		field.setAccessible(true);
		Object res = field.get(object);
		field.setAccessible(false);
		return res;
	}
}
