/*
 * Gets a password stored in the Android keystore service by speaking that service's socket
 * protocol directly. unlock launches the credentials unlock screen and polls the service state
 * once a second while it reports LOCKED. getPassword then reads the PASSWD entry and, only when
 * the service answers KEY_NOT_FOUND, creates a random 128-bit AES key, stores it and returns it
 * Base64-encoded. execute sends a one-byte command followed by length-prefixed parameters and
 * parses the status and length-prefixed results. The static error field passes the last status
 * from execute back to its callers.
 */
package casa.dodwan.android.contacts.crypto;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import casa.dodwan.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.crypto.KeyGenerator;

/**
 * The Class CredentialPasswordManager manages passwords from Android CrendentialStorage.
 */
public class CredentialPasswordManager {

    // Response codes of the keystore service.
    public static final int NO_ERROR = 1;
    /**
     * Status byte values sent back by the service; error always holds one of them.
     */
    public static final int LOCKED = 2;
    public static final int UNINITIALIZED = 3;
    public static final int SYSTEM_ERROR = 4;
    public static final int PROTOCOL_ERROR = 5;
    public static final int PERMISSION_DENIED = 6;
    public static final int KEY_NOT_FOUND = 7;
    public static final int VALUE_CORRUPTED = 8;
    public static final int UNDEFINED_ACTION = 9;
    public static final int WRONG_PASSWORD = 10;

    private static final LocalSocketAddress sAddress = new LocalSocketAddress("keystore",
            LocalSocketAddress.Namespace.RESERVED);
    /**
     * Last service status. Each execute resets it to PROTOCOL_ERROR and sets it to NO_ERROR only
     * after a complete reply, or to the status byte the service returned.
     */
    private static int error;
    private static CredentialPasswordManager instance;

    private final String name = "PASSWD";


    private CredentialPasswordManager() { }


    /**
     * Gets the singleton instance.
     *
     * @return the instance
     */
    public static CredentialPasswordManager getInstance() {
        if (instance == null)                       instance = new CredentialPasswordManager();
        return instance;
    }

    /**
     * Gets the password.
     *
     * @param context the context
     * @return the password
     */
    public synchronized String getPassword(Context context) {
        String password = null;
        if (unlock(context)) {
            // a new password only where none is stored, not where reading it failed
            if ((password=getKey(name)) == null && error == KEY_NOT_FOUND)
                password = setKey(name);
        }
        return password;
    }

    /**
     * Unset password.
     *
     * @param context the context
     */
    public synchronized void unsetPassword(Context context) {
        // The unlock result is ignored, so the delete request is sent whatever state the service
        // is in.
        unlock(context);
        delKey(name);
    }

    private String toString(byte[] bytes) {
        // The padding is cut at the first '=', so 16 key bytes, which encode to 24 characters
        // ending in "==", give 22 characters. getKey and setKey trim the same way, so a stored key
        // reads back as the same string.
        String ret = Base64.encodeToString(bytes, 0);
        int i = ret.indexOf('=');
        if (i >= 0) ret = ret.substring(0, i);
        return ret;
    }

    private int state() {
        try {
            // The 't' command takes no parameters, and its reply is not used; only the error
            // status it leaves behind matters.
            execute('t');
        } catch (Exception e) {
            return SYSTEM_ERROR;
        }
        return error;
    }

    private void delKey(String key) {
        try {
            execute('d', key.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getKey(String key) {
        try {
            ArrayList<byte[]> result = execute('g', key.getBytes());
            if ((result != null) && !result.isEmpty()) {
                // The first value in the reply is the stored secret.
                return toString(result.get(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private String setKey(String key) {
        try {
            // The raw bytes of a fresh 128-bit AES key, 16 bytes, serve as the random password
            // material.
            KeyGenerator kg = KeyGenerator.getInstance("AES");
            kg.init(128);
            byte[] bytes = kg.generateKey().getEncoded();
            // a password that was not stored could not be read back
            if (execute('i', key.getBytes(), bytes) == null) return null;
            return toString(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private boolean unlock(Context context) {
        try {
            // If no activity handles the unlock intent, the exception is caught and the method
            // returns false.
            context.startActivity(new Intent("android.credentials.UNLOCK"));
            int state = state();
            // The loop polls every second until the service leaves LOCKED. Any final state other
            // than NO_ERROR, for example UNINITIALIZED, makes the method return false.
            while (state == LOCKED) {
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)  {
                    // The interrupt flag is restored for the caller before giving up.
                    Thread.currentThread().interrupt();
                    return false;
                }
                state = state();
            }
            return (state == NO_ERROR);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    private ArrayList<byte[]> execute(int code, byte[]... params)
            throws Exception {
            error = PROTOCOL_ERROR;
            for (byte[] param : params) {
                // A length must fit the two-byte prefix, so a null parameter or one over 65535
                // bytes returns null without connecting, and error stays PROTOCOL_ERROR.
                if ((param == null) || (param.length > 65535)) {
                    return null;
                }
            }
            LocalSocket socket = new LocalSocket();
            InputStream in;
            try {
                socket.connect(sAddress);

                OutputStream out = socket.getOutputStream();
                out.write(code);
                for (byte[] param : params) {
                    // The length goes out big-endian in two bytes, since write(int) keeps only the
                    // low 8 bits; a length of 300 is sent as 0x01, 0x2C.
                    out.write(param.length >> 8);
                    out.write(param.length);
                    out.write(param);
                }
                out.flush();
                // Closing the output side marks the end of the request.
                socket.shutdownOutput();

                in = socket.getInputStream();
                int status = in.read();
                if (status != NO_ERROR) {
                    // If the stream ends before a status byte arrives (-1), error stays
                    // PROTOCOL_ERROR.
                    if (status != -1) error = status;
                    return null;
                }

                ArrayList<byte[]> results = new ArrayList<byte[]>();
                while (true) {
                    // The reply ends cleanly only when the stream closes where the next result's
                    // length would start; a stream closing between the two length bytes returns
                    // null.
                    int number = in.read();
                    if (number == -1) {
                        error = NO_ERROR;
                        return results;
                    }
                    int length = in.read();
                    if (length == -1) {
                        return null;
                    }
                    // The two bytes rebuild the length, so 0x00, 0x10 gives a 16-byte result.
                    byte[] result = new byte[(number << 8) | length];
                    // read may return fewer bytes than asked for, so it repeats until the buffer
                    // is full or the stream ends.
                    for (int i = 0, n; i < result.length; i += n) {
                        if ((n = in.read(result, i, result.length - i)) == -1) {
                            return null;
                        }
                    }
                    results.add(result);
                }
            } catch (IOException e) {
                return null;
            } finally {
                try {
                    // The socket is closed on every return path, including failures.
                    socket.close();
                } catch (IOException e) { /* do nothing */ }
            }
        }
}
