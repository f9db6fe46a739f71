/*
 * Text message entry whose body is held as raw bytes. When the entry counts as decrypted, the
 * bytes are read and written as UTF-8 text. Otherwise they are turned into a string with
 * CryptoService encode and back with decode, which is the form the archiver stores. The short and
 * display forms show a placeholder instead of an encrypted or signed body.
 */
package casa.dodwanapp.textwan;

import casa.dodwan.crypto.CryptoService;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Date;

/**
 * Represents an entry of a text message.
 * 
 */
public class TextEntry extends Entry {

    private static final long serialVersionUID = 1L;

    private byte[] body; // Body

    public TextEntry() {
    }

    public TextEntry(Date emissionDate, Date receptionDate, String source, String destination,
            String id, byte[] body) {
        // Chains to the five-argument constructor so that initEntry runs before the body is set.
        this(emissionDate, receptionDate, source, destination, id);
        this.body = body;
    }

    public TextEntry(Date emissionDate, Date receptionDate, String source, String destination,
            String id) {
        super.initEntry(emissionDate, receptionDate, source, destination, id);
    }

    public String bodyToShortString() {
        String text;
        // Encrypted is tested before signed, so an entry that is both, and not decrypted, shows
        // "--Encrypted--".
        if (!this.isDecrypted() && this.isEncrypted())
            text = "--Encrypted--";
        else if (!this.isDecrypted() && this.isSigned())
            text = "--Signed--";
        else {
            String[] lines;

            text = bodyToString();
            // Only the first line is kept, with " ..." added when more lines follow: "hi\nthere"
            // gives "hi ...". A body of only newlines splits into no elements and gives "".
            lines = text.split("\n");
            if (lines.length > 1)
                text = lines[0] + " ...";
            else if (lines.length > 0)
                text = lines[0];
            else
                text = "";
        }
        return text;
    }

    public String bodyToString() {
        String text;

        if (body == null)
            text = "";
        else if (this.isDecrypted())
            try {
                // Decrypted bodies are decoded as UTF-8 text. Other bodies go through
                // CryptoService.encode to get a string form of the bytes.
                text = new String(body, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                text = null;
                e.printStackTrace();
            }
        else
            text = CryptoService.getInstance().encode(body);
        return text;
    }

    public byte[] getBody() {
        return body;
    }

    public File getFile() {
        return null;
    }

    public String displayBody() {
        return (!this.isDecrypted() && this.isEncrypted()) ? "--Encrypted--"
                : (!this.isDecrypted() && this.isSigned()) ? "--Signed--" : bodyToString();
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public void setBody(String text) {
        // isDecrypted chooses between UTF-8 bytes and CryptoService.decode. The flags must
        // therefore be set before this call, which is why the archiver sets them first.
        if (this.isDecrypted())
            try {
                body = text.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        else
            body = CryptoService.getInstance().decode(text);
    }

}
