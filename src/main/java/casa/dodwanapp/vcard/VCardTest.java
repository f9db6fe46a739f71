/*
 * Loads the vCard file named by the first argument and prints its text form.
 */
package casa.dodwanapp.vcard;

import java.io.File;
import java.io.FileInputStream;

public class VCardTest {
    public static void main(String[] args) throws Exception {
	File file = new File(args[0]);
	// Throws ParseException if BEGIN, VERSION, END or FN is missing.
	VCard vCard = VCard.load(new FileInputStream(file));
	System.out.println(vCard);
    }
}
