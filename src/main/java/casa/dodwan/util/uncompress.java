/*
 * Command-line tool that reads each named file whole, passes its bytes to Compressor.uncompress
 * and writes the result raw to standard output, followed by a newline.
 */
package casa.dodwan.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class uncompress {
	
	private static void uncompress(String fname) throws Exception {
		File file = new File(fname);
		InputStream reader = new FileInputStream(file);
		byte[] xdata = new byte[(int) file.length()];
		reader.read(xdata, 0, xdata.length);
		reader.close();
		
		byte[] zdata = Compressor.uncompress(xdata);
		
		System.out.write(zdata,0,zdata.length);
	}
	
	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.out.println("uncompress <fname>+");
			System.exit(0);
		}
		
		// A failure on one file prints its stack trace, and the loop moves on to the next name.
		for (String fname : args) {
			try {
				uncompress(fname);
				System.out.println();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
