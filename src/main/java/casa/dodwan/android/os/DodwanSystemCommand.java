/*
 * Runs shell command lines through either su -c or sh -c and blocks until the child exits. The
 * last process and its captured output and error bytes are kept in static fields shared by all
 * callers. waitFor starts two copier threads that drain stdout and stderr into byte buffers, waits
 * for the exit code, then joins both threads so the buffers are complete before anyone reads them.
 * The getLast accessors replay those buffers as new readers, valid until the next command replaces
 * them. killall and kill are shortcuts that run busybox commands as superuser.
 */
package casa.dodwan.android.os;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DodwanSystemCommand {

	private static final String SU_CMD = "su";
	private static final String SU_OPT = "-c";
	private static final String SH_CMD = "sh";
	private static final String SH_OPT = "-c";

	private static final String KILLALL_CMD = "busybox killall";
	private static final String PIDOF_CMD = "busybox pidof";
	private static final String KILL_CMD = " busybox kill";

	/**
	 * Set by each execute call; the accessors treat a non-null value as proof that the output
	 * buffers exist.
	 */
	private static Process last_process = null;

	/**
	 * What the last process wrote to its output and error output, read while it runs so that a
	 * full pipe never blocks it.
	 */
	private static ByteArrayOutputStream last_output, last_error;
	
	/**
	 * Blocks until the command exits and returns its exit code. On a nonzero code the error output
	 * is logged here; getLastErrorStream still reads it.
	 */
	public static int executeSu(String command) throws Exception {
		// The array form of exec passes the whole command as the single argument after -c, so the
		// shell, not Java's tokenizer, handles quotes, pipes and backticks.
		last_process = Runtime.getRuntime().exec(new String[] {SU_CMD, SU_OPT, command});
		int result = waitFor(last_process);
		Log.d("DodwanDroid", "\"" + SU_CMD + " " + SU_OPT + " " + command +
				"\" returns " + result);
		if (result != 0)
			logOutputStream(new ByteArrayInputStream(last_error.toByteArray()));
		return result;
	}

	/**
	 * Same flow as executeSu, but the command runs under a plain sh without superuser rights.
	 */
	public static int execute(String command) throws Exception {
		last_process = Runtime.getRuntime().exec(new String[] {SH_CMD, SH_OPT, command});
		int result = waitFor(last_process);
		Log.d("DodwanDroid", "\"" + SH_CMD + " " + SH_OPT + " " + command +
				"\" returns " + result);
		if (result != 0)
			logOutputStream(new ByteArrayInputStream(last_error.toByteArray()));
		return result;
	}

	private static int waitFor(Process process) throws Exception {
		// New buffers for every command, so output from an earlier run never mixes with this one.
		last_output = new ByteArrayOutputStream();
		last_error = new ByteArrayOutputStream();
		Thread output = copy(process.getInputStream(), last_output);
		Thread error = copy(process.getErrorStream(), last_error);
		int result = process.waitFor();
		// A process can exit before its copier has read the last bytes from the pipe, so both
		// joins are needed before the buffers are complete.
		output.join();
		error.join();
		return result;
	}

	private static Thread copy(final InputStream is, final OutputStream os) {
		Thread thread = new Thread() {
			public void run() {
				try {
					byte[] b = new byte[1024];
					// read returns -1 at end of stream, which ends the loop; a zero-length read
					// writes nothing.
					for (int n = is.read(b); n >= 0; n = is.read(b))
						os.write(b, 0, n);
					is.close();
				} catch (IOException e) {
					// On a read error the thread ends with whatever was copied so far, so the join
					// in waitFor still returns.
					e.printStackTrace();
				}
			}
		};
		thread.start();
		return thread;
	}

	/**
	 * Logs every line at error level and closes the stream when it runs out.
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
		// Each call builds a new reader over a copy of the buffer, so the output can be read again
		// and again until the next command.
		return last_process == null ? null :
			new BufferedReader(new InputStreamReader(new ByteArrayInputStream(last_output.toByteArray())));
	}
	
	public static BufferedReader getLastErrorStream() throws Exception {
		return last_process == null ? null :
			new BufferedReader(new InputStreamReader(new ByteArrayInputStream(last_error.toByteArray())));
	}
	
	/**
	 * Returns null if no command has run yet, else the lines the last process wrote to its output.
	 */
	public static List<String> getLastOutputLines() throws Exception {
		List<String> result;
		if (last_process == null) {
			result = null;
		} else {
			BufferedReader reader = getLastOutputStream();
			result = new ArrayList<String>();
			// Reads line by line until readLine returns null at the end of the buffer.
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
	
	public static final int kill(String app) throws Exception {
		// The backticks make the shell run pidof first and pass the process ids it prints to kill
		// as arguments.
		return executeSu(KILL_CMD + " " +
				"`" + PIDOF_CMD + " " + app + "`");
	}
}
