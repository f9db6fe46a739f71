/*
 * A lazily created singleton that provides the password used by the crypto environment;
 * getPassword returns a constant value. The private helpers write password bytes to a file, read
 * or create a four-digit seed stored both in a file and in shared preferences, and build a random
 * printable password.
 */
package casa.dodwan.android.contacts.crypto;

import android.content.SharedPreferences;

import casa.dodwan.util.DataBufferizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

/**
 * The Class PasswordManager.
 */
public class PasswordManager {

    private static final String PREFS = "PREFS";
    private static final String SEED = "SEED";

    private static PasswordManager instance;

    /**
     * Gets the singleton instance.
     *
     * @return the instance
     */
    public static PasswordManager getInstance() {
        if (instance == null)                   instance = new PasswordManager();
        return instance;
    }


    private PasswordManager() { }

    /**
     * Gets the password.
     *
     * @return the password
     */
    public synchronized String getPassword() {
        return "PWD";
    }

    /**
     * The file is overwritten with the given bytes; an I/O error is only printed.
     */
    private void saveEncpassword(byte[] password, File passwd_file) {
        OutputStream os;
        try {
            os = new FileOutputStream(passwd_file);
            os.write(password);
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fewer than four bytes, a missing file or a stored zero all count as no seed, so a new one is
     * made and written to both the preferences and the file.
     */
    private int inputSeed(File passwd_file, SharedPreferences prefs) {
        int seedInt = 0;
        try {
            InputStream is = new FileInputStream(passwd_file);
            byte[] buf = new byte[4];
            int read = is.read(buf);
            is.close();
            if (read >= 4)
                seedInt = DataBufferizer.readInt(buf, 0);
        } catch (Exception e) {
            // do nothing
        }
        // no stored seed: generate and persist a new one
        if (seedInt == 0) {
            // nextInt(8999) gives 0 to 8998, so the seed lies between 1000 and 9998 and is never
            // zero.
            seedInt = new SecureRandom().nextInt(8999)+1000;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(SEED, seedInt);
            editor.commit();

            try {
                OutputStream os = new FileOutputStream(passwd_file);
                byte[] buf = new byte[4];
                DataBufferizer.writeInt(seedInt, buf, 0);
                os.write(buf);
                os.close();
            } catch (Exception e) { e.printStackTrace(); }
        }
        return seedInt;
    }

    private String makePassword() {
        SecureRandom random = new SecureRandom();
        byte[] buf = new byte[8];
        for (int i = 0; i < buf.length; i++)
            buf[i] = (byte)(48+random.nextInt(74));
        return new String(buf);
    }

}
