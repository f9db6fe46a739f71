/*
 * Runs one encryption or decryption request, described by intent extras, with no screen of its
 * own, then returns the outcome with setResult and finishes. onCreate resolves contact names to
 * key ids through ContactsService and picks the in-memory path (message or encoded packet) or the
 * file path. A text result goes back as an encoded packet or a decoded message; a file result goes
 * back as the path of a new file written beside the input. The ENCRYPTED, SIGNED, DECRYPTED and
 * CHECKED flags are added to the incoming intent, which is returned as the result data. Any
 * failure leaves RESULT_CANCELED.
 */
package casa.dodwan.android.contacts.crypto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import casa.dodwan.crypto.CryptoService;
import casa.dodwan.crypto.KeyType;
import casa.dodwan.util.Logger;
import casa.dodwanapp.contacts.ContactsService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * The Class EncryptDecryptActivity allows execution of encryption or decryption.
 */
public class EncryptDecryptActivity extends Activity {

    public static final String ROOT_DIR = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + File.separator + "casa.util.android";

    public static final int ENCRYPT_ACTION = 0;

    public static final String ENCRYPT = "ENCRYPT";

    /**
     * Extra keys, used both to read the request and to write the reply.
     */
    public static final String MSG = "MSG";
    public static final String PACKET = "PACKET";
    public static final String FILE = "FILE";

    public static final String SRC = "SRC";
    public static final String DESTS = "DESTS";
    public static final String ENCRYPTED = "ENCRYPTED";
    public static final String SIGNED = "SIGNED";
    public static final String DECRYPTED = "DECRYPTED";
    public static final String CHECKED = "CHECKED";

    private CryptoService crypto;
    private ContactsService contacts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        crypto = CryptoService.getInstance();
        contacts = ContactsService.getInstance();

        // The incoming intent is reused as the reply, so the request extras go back together with
        // the results.
        Intent returnIntent = getIntent();
        int result = Activity.RESULT_CANCELED;
        try {
            Bundle extras = getIntent().getExtras();
            // A missing ENCRYPT extra reads as false and selects decryption. Missing extras cause
            // an exception that is caught below, leaving the result cancelled.
            boolean encrypt = extras.getBoolean(ENCRYPT);
            String src = extras.getString(SRC);
            String[] dests = extras.getStringArray(DESTS);
            String msg = extras.getString(MSG);
            String packet = extras.getString(PACKET);
            String file = extras.getString(FILE);

            if (encrypt) {
                String srcKeyId = contacts.getKeyId(src);
                String[] destsKeyIds = contacts.getKeyIds(dests);

                // A message takes precedence over a file; with neither, the result stays
                // cancelled.
                if (msg != null)
                    result = encrypt(returnIntent, srcKeyId, destsKeyIds, msg);
                else if (file != null)
                    result = encrypt(returnIntent, srcKeyId, destsKeyIds, new File(file));
            }
            else {
                String srcKeyId = null;
                boolean encrypted = extras.getBoolean(ENCRYPTED);
                // Recipient key ids are resolved only for encrypted input, and the sender key only
                // when SIGNED is set, so unsigned input is checked with a null sender.
                String[] destsKeyIds = encrypted?contacts.getKeyIds(dests):null;
                if (extras.getBoolean(SIGNED))
                    srcKeyId = contacts.getKeyId(src);

                // Encrypted input whose recipients give no key ids is not attempted, and the
                // result stays cancelled.
                if (!encrypted || (destsKeyIds != null)) {
                    if (packet != null)
                        result = decrypt(returnIntent, srcKeyId, destsKeyIds, packet);
                    else if (file != null)
                        result = decrypt(returnIntent, srcKeyId, destsKeyIds, new File(file));
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // setResult runs on every path, even after an exception, and the activity finishes right
        // after.
        setResult(result, returnIntent);
        finish();
    }

    private int encrypt(Intent returnIntent, String srcKeyId, String[] destsKeyIds, File in) {
        try {
            FileInputStream fis = new FileInputStream(in);
            // The output is "<name>-enc" in the same directory; the file decrypt method relies on
            // that four-character suffix.
            File out = new File(in.getParentFile(), in.getName()+"-enc");
            FileOutputStream fos = new FileOutputStream(out);

            boolean encrypted = encrypt(returnIntent, srcKeyId, destsKeyIds, fis, fos);
            fis.close();
            fos.close();
            if (encrypted) {
                returnIntent.putExtra(FILE, out.getAbsolutePath());
                return Activity.RESULT_OK;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Activity.RESULT_CANCELED;
    }

    private int encrypt(Intent returnIntent, String srcKeyId, String[] destsKeyIds, String msg) {
        try {
            // Text is encrypted as UTF-8 bytes, and the packet goes back as a string through
            // crypto.encode.
            byte[] packet = encrypt(returnIntent, srcKeyId, destsKeyIds, msg.getBytes("UTF-8"));
            if (packet != null) {
                returnIntent.putExtra(PACKET, crypto.encode(packet));
                return Activity.RESULT_OK;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Activity.RESULT_CANCELED;
    }

    private byte[] encrypt(Intent returnIntent, String srcKeyId, String[] destsKeyIds, byte[] buf) {
        try {
            byte[] packet = null;
            long l = System.currentTimeMillis();
            if (buf != null)
                packet = crypto.makePacket(srcKeyId, destsKeyIds, buf);
            l = System.currentTimeMillis()-l;

            // ENCRYPTED means recipient key ids were given; SIGNED also requires the sender key to
            // be a key pair.
            boolean encrypted = destsKeyIds != null;
            boolean signed = (srcKeyId != null) && (crypto.getType(srcKeyId) == KeyType.KEY_PAIR);
            if (buf != null)
            Logger.log("encrypt byte[]", "length="+buf.length+" encrypted="+encrypted+" signed="+signed+" time="+l);

            returnIntent.putExtra(ENCRYPTED, encrypted);
            returnIntent.putExtra(SIGNED, signed);

            return packet;
        } catch (OutOfMemoryError e) {
            Logger.log("encrypt byte[]", "length="+buf.length+" OUT OF MEMORY");
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private boolean encrypt(Intent returnIntent, String srcKeyId, String[] destsKeyIds, InputStream in, OutputStream out) {
        try {
            // available() gives the stream's byte count as known before reading, and is used only
            // in the log line.
            int s = in.available();
            long l = System.currentTimeMillis();
            crypto.makePacket(srcKeyId, destsKeyIds, in, out);
            l = System.currentTimeMillis()-l;

            boolean encrypted = destsKeyIds != null;
            boolean signed = (srcKeyId != null) && (crypto.getType(srcKeyId) == KeyType.KEY_PAIR);

            Logger.log("encrypt file", "length="+s+" encrypted="+encrypted+" signed="+signed+" time="+l);

            returnIntent.putExtra(ENCRYPTED, encrypted);
            returnIntent.putExtra(SIGNED, signed);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private int decrypt(Intent returnIntent, String srcKeyId, String[] destsKeyIds, File in) {
        try {
            FileInputStream fis = new FileInputStream(in);
            String path = in.getAbsolutePath();
            // strip the "-enc" suffix
            File out = new File(path.substring(0, path.length()-4));
            FileOutputStream fos = new FileOutputStream(out);

            boolean decrypted = decrypt(returnIntent, srcKeyId, destsKeyIds, fis, fos);
            fis.close();
            fos.close();
            if (decrypted) {
                returnIntent.putExtra(FILE, out.getAbsolutePath());
                // The encrypted input is deleted only after a successful decryption.
                in.delete();
                return Activity.RESULT_OK;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Activity.RESULT_CANCELED;
    }

    private int decrypt(Intent returnIntent, String srcKeyId, String[] destsKeyIds, String packet) {
        byte[] buf = decrypt(returnIntent, srcKeyId, destsKeyIds, crypto.decode(packet));
        if (buf != null) {
            try {
                // The plaintext is read back as UTF-8, matching the encoding used by the text
                // encrypt path.
                returnIntent.putExtra(MSG, new String(buf, "UTF8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return Activity.RESULT_OK;
        }
        return Activity.RESULT_CANCELED;
    }

    private byte[] decrypt(Intent returnIntent, String srcKeyId, String[] destsKeyIds, byte[] packet) {
        try {
            ByteArrayOutputStream mos = new ByteArrayOutputStream();
            long l = System.currentTimeMillis();
            // CHECKED carries the verification result, while DECRYPTED is set whenever the call
            // returns without throwing.
            boolean check = crypto.getMessageAndCheck(packet, srcKeyId, destsKeyIds, mos);
            l = System.currentTimeMillis()-l;
            byte[] buf = mos.toByteArray();

            if (buf != null) {
                boolean encrypted = destsKeyIds != null;
                // Here SIGNED means only that a sender key id was given, not that the key type was
                // checked as in encrypt.
                boolean signed = (srcKeyId != null);
                Logger.log("decrypt byte[]", "length="+packet.length+" encrypted="+encrypted+" signed="+signed+" time="+l);

                returnIntent.putExtra(DECRYPTED, true);
                returnIntent.putExtra(CHECKED, check);
                return buf;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private boolean decrypt(Intent returnIntent, String srcKeyId, String[] destsKeyIds, InputStream in, OutputStream out) {
        try {
            int s = in.available();
            long l = System.currentTimeMillis();
            boolean check = crypto.getMessageAndCheck(in, out, srcKeyId, destsKeyIds);
            l = System.currentTimeMillis()-l;

            boolean encrypted = destsKeyIds != null;
            boolean signed = (srcKeyId != null);
            Logger.log("decrypt file", "length="+s+" encrypted="+encrypted+" signed="+signed+" time="+l);

            returnIntent.putExtra(DECRYPTED, true);
            returnIntent.putExtra(CHECKED, check);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
