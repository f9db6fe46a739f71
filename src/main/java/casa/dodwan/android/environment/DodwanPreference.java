/*
 * Binds one preference widget to a key in a named service's configuration. The constructor reads
 * service, key and inputType from the XML attributes in the app's own namespace and loads the
 * current value. setPreference then converts and stores a changed value according to its input
 * type, and the directory and file types first create any missing directories. Parse and creation
 * failures are logged rather than thrown, and the cached value changes only after a successful
 * store.
 */
package casa.dodwan.android.environment;

import android.app.Activity;
import android.util.AttributeSet;
import android.util.Log;

import casa.dodwan.util.TimeParser;

import java.io.File;

public class DodwanPreference {
	private static String dodwanNS = "http://schemas.android.com/apk/res/casa.dodwan.android";
	public static String TEXT = "string";
	public static String BOOLEAN = "boolean";
	public static String INTEGER = "integer";
	public static String TIME = "time";
	public static String DIRECTORY = "directory";
	public static String FILE = "file";

	protected Activity activity;
	protected String serviceName;
	protected String key;
	protected String inputType;
	protected ServicePreference preference;
	protected String value;

	public DodwanPreference(AttributeSet attrs) {
		activity = DodwanPreferenceActivity.getInstance();
		serviceName = attrs.getAttributeValue(dodwanNS, "service");
		key = attrs.getAttributeValue(dodwanNS, "key");
		inputType = attrs.getAttributeValue(dodwanNS, "inputType");

		// Without both service and key no binding is made: preference and value stay null and
		// inputType gets no default.
		if (serviceName != null && key != null) {
			preference = ServicePreference.getInstance(serviceName);
			// For an unknown service the value stays null; for a known service a missing key reads
			// as an empty string.
			if (preference == null)
				Log.e("DodwanDroid", "DodwanEditTextPreference: cannot find " + serviceName
						+ " service environment");
			else
				value = preference.getString(key, "");

			if (inputType == null)
				inputType = TEXT;
		}
	}

	public String getInputType() {
		return inputType;
	}

	public String getPreference() {
		return value;
	}

	public String getKey() {
		return key;
	}

	public void setPreference(String value) {
		try {
			// An unchanged value is skipped, so setting the same text again writes nothing.
			if (preference != null && !this.value.equals(value)) {
				if (inputType.equals(INTEGER))
					preference.setInteger(key, Integer.parseInt(value));
				else if (inputType.equals(BOOLEAN))
					preference.setBoolean(key, Boolean.parseBoolean(value));
				else if (inputType.equals(TIME)) {
					setTime(value);
				} else if (inputType.equals(DIRECTORY)) {
					setDirectory(value);
				} else if (inputType.equals(FILE)) {
					setFile(value);
				} else
					preference.setString(key, value);

				// Updated only after the store succeeds, so a failed parse leaves the old value as
				// the baseline for the next comparison.
				this.value = value;
			}
		} catch (IllegalArgumentException e) {
			// Integer.parseInt throws NumberFormatException, a subclass of
			// IllegalArgumentException, so bad integers end up here as well.
			Log.e("DodwanDroid", "DodwanEditTextPreference: cannot parse " + this.value);
		}
	}

	private void setTime(String value) throws IllegalArgumentException {
		// A negative parse result marks the text as an unreadable time, and nothing is stored.
		if (TimeParser.from_dd_hh_mm(value) < 0)
			throw new IllegalArgumentException("Time format error");
		preference.setString(key, value);
	}

	private void setDirectory(String value) throws IllegalArgumentException {
		File dir = new File(value);
		boolean success = dir.exists();
		if (!success)
			success = dir.mkdirs();
		if (!success)
			throw new IllegalArgumentException("Cannot create " + value + " directory");
		preference.setString(key, value);

	}

	private void setFile(String value) throws IllegalArgumentException {
		File file = new File(value);
		File dir = null;
		boolean success = file.exists();
		// For a missing file only its parent directory is created; the file itself is not.
		if (!success) {
			dir = file.getAbsoluteFile().getParentFile();
			success = dir.exists();
			if (!success)
				success = dir.mkdirs();
		}
		if (!success)
			throw new IllegalArgumentException("Cannot create " + dir.getAbsolutePath()
					+ " directory");
		preference.setString(key, value);
	}


}
