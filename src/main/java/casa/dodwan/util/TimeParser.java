/*
 * Converts between durations in minutes and text: from_dd_hh_mm reads either the colon form
 * dd:hh:mm or a unit-lettered form, to_dd_hh_mm writes zero-padded dd:hh:mm, and main applies both
 * to the bracketed text of each line read from standard input.
 */
package casa.dodwan.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class TimeParser {
	
	/**
	 * Returns minutes; -1 signals failure. Example:
	 * "1:02:03" gives 3 + 60 * (2 + 24 * 1) = 1563.
	 */
	public static long from_dd_hh_mm(String str) {
		long minutes = -1;

		str = str.replace(" ", "");
		if (str.contains(":")) {
			String fields[] = str.split(":");
			long d = 0, h = 0, m = 0;
			try {
				// Fields are taken from the right, so "2:30" gives 30 + 60 * 2 = 150; on a parse
				// failure the fields already read are kept.
				if (fields.length > 0)
					m = Long.parseLong(fields[fields.length - 1]);
				if (fields.length > 1)
					h = Long.parseLong(fields[fields.length - 2]);
				if (fields.length > 2)
					d = Long.parseLong(fields[fields.length - 3]);;
				}
				catch (Exception e) { // If any exception occurs, we ignore it. This code is intended to parse strings
					 // of the form dd:hh:mm by ignoring missing fields or the value of unidentified fields.
				}
				
			minutes = m + 60 * (h + 24 * d);
		} else {
			// In the unit form the text between digit runs names the units: "2h30m" yields numbers
			// 2 and 30 and units h and m, so 2 * 60 + 30 = 150.
			String fields[] = str.split("[\\d]+");
			String numbers[] = str.split("[\\D]+");

			if (numbers.length == 0)
				return -1;

			try {
				long val = 0;

				for (int i = 0; i < numbers.length; i++) {
					long m = Long.parseLong(numbers[i]);

					long factor = 1;
					if (i + 1 < fields.length) {
						// Only the first letter of a unit counts; D or J means days, and any
						// unknown letter makes the whole result -1.
						String key = fields[i + 1].toUpperCase().substring(0, 1);

						if (key.equals("D") || key.equals("J"))
							factor = 24 * 60;
						else if (key.equals("H"))
							factor = 60;
						else if (key.equals("M"))
							factor = 1;
						else
							throw new Exception();
					}

					val += factor * m;
				}

				minutes = val;
			}
			catch (Exception e) {
				minutes = -1;
			}
		}

		return minutes;
	}
	
	public static String to_dd_hh_mm(long w) {
		// Example: 1563 gives d = 1, h = 2, m = 3, printed as 01:02:03.
		long d = w / (24 * 60);
		w -= 24 * 60 * d;
		long h = w / 60;
		w -= 60 * h;
		long m = w;

		return (d < 10 ? "0" : "") + d + ":" + (h < 10 ? "0" : "") + h + ":" + (m < 10 ? "0" : "") + m;
	}
	
	public static void main(String[] args) throws Exception {
		BufferedReader r = new BufferedReader(new InputStreamReader(System.in));

		String s, field = null;

		do {
			s = r.readLine();
			if (s == null)
				break;
			
			System.out.println("Parsing '"+s+"'");

			long m = -1;

			int beg = s.lastIndexOf("["), end = s.lastIndexOf("]");
			System.out.println("beg=" + beg + ", end=" + end);

			if (beg > -1 && end > beg) {
				field = s.substring(beg + 1, end);
				System.out.println("field='" + field + "'");
				m = TimeParser.from_dd_hh_mm(field);
			}

			// Zero also counts as failure here.
			if (m < 1)
				System.out.println("Failed");
			else
				System.out.println("Result: '" + s.replace(field, TimeParser.to_dd_hh_mm(m)) + "'");
		}
		while (s != null);

	}
}
