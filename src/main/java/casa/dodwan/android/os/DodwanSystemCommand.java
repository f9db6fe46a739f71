package casa.dodwan.android.os;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs shell commands, either as root through su or through sh, and keeps the most recent Process
 * so callers can read its output after it finishes.
 */
public class DodwanSystemCommand {

	private static final String SU_CMD = "su";
	private static final String SU_OPT = "-c";
	private static final String SH_CMD = "sh";
	private static final String SH_OPT = "-c";

	private static final String KILLALL_CMD = "busybox killall";
	private static final String PIDOF_CMD = "busybox pidof";
	private static final String KILL_CMD = " busybox kill";

	/**
	 * Shared by all callers with no locking. A later execute or executeSu replaces it, so the
	 * getLast* readers only see the latest command's process.
	 */
	private static Process last_process = null;
	
	/**
	 * Blocks until the command exits and returns its exit code. On a nonzero code the error stream
	 * is read to its end here, so getLastErrorStream then has nothing left to read.
	 */
	public static int executeSu(String command) throws Exception {
		last_process = Runtime.getRuntime().exec(new String[] {SU_CMD, SU_OPT, command});
		int result = last_process.waitFor();
		Log.d("DodwanDroid", "\"" + SU_CMD + " " + SU_OPT + " " + command +
				"\" returns " + result);
		if (result != 0)
			logOutputStream(last_process.getErrorStream());
		return result;
	}

	public static int execute(String command) throws Exception {
		last_process = Runtime.getRuntime().exec(new String[] {SH_CMD, SH_OPT, command});
		int result = last_process.waitFor();
		Log.d("DodwanDroid", "\"" + SH_CMD + " " + SH_OPT + " " + command +
				"\" returns " + result);
		if (result != 0)
			logOutputStream(last_process.getErrorStream());
		return result;
	}

	/**
	 * Reads the stream line by line until end of stream, logs each line at error level, then
	 * closes it.
	 */
	public static void logOutputStream(InputStream is) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		String line = reader.readLine();
		while(line != null) {
			Log.e("DodwanDroid", line);
			line = reader.readLine();
		}
		reader.close();
	}

	public static BufferedReader getLastOutputStream() throws Exception {
		return last_process == null ? null :
			new BufferedReader(new InputStreamReader(last_process.getInputStream()));
	}
	
	public static BufferedReader getLastErrorStream() throws Exception {
		return last_process == null ? null :
			new BufferedReader(new InputStreamReader(last_process.getErrorStream()));
	}
	
	/**
	 * Returns null if no command has run yet. Otherwise it drains and closes the last process's
	 * stdout, so a second call gets an empty list.
	 */
	public static List<String> getLastOutputLines() throws Exception {
		List<String> result;
		if (last_process == null) {
			result = null;
		} else {
			BufferedReader reader = getLastOutputStream();
			result = new ArrayList<String>();
			String line = reader.readLine();
			while(line != null) {
				result.add(line);
				line = reader.readLine();
			}
			reader.close();
		}

		return result;
	}

	public static final int killall(String app) throws Exception {
		return executeSu(KILLALL_CMD + " " + app);
	}
	
	/**
	 * The pidof result is substituted into the kill command through backquotes. If no process
	 * matches, kill runs with no pid, and its exit code is the one returned.
	 */
	public static final int kill(String app) throws Exception {
		return executeSu(KILL_CMD + " " +
				"`" + PIDOF_CMD + " " + app + "`");
	}
}
