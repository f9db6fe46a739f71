/*
 * Abstract message record shared by text and voice entries. It holds the id, dates, addresses and
 * status flags, while subclasses supply the body as bytes or as a file. Ordering and equality use
 * the id alone, so two entries with the same id are equal whatever their other fields. getSize
 * combines the subclass body and file to report a size.
 */
package casa.dodwanapp.textwan;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

/**
 * Represents an entry of a text message or a voice message.
 * 
 */
public abstract class Entry implements Serializable, Comparable<Entry> {

    private static final long serialVersionUID = 1L;

    private String id; // Entry identifier

    private Date emissionDate; // Emission date

    private Date receptionDate; // Reception date

    private String source; // Source address

    private String destination; // Destination address

    private boolean received; // Received

    private boolean sent; // Sent

    private boolean signed; // Signed

    private boolean encrypted; // Encrypted

    private boolean checked; // Checked

    private boolean decrypted; // True if the message has been decrypted

    /** Default constructor. */
    public Entry() {
    }

    public String toString() {
        return "<id=" + id + ",emissionDate=" + this.emissionDate + ">";

    }

    /**
     * Goes through the setters so that source and destination get their comma stripping. Both must
     * be non-null, because those setters call startsWith on them.
     */
    protected void initEntry(Date emissionDate, Date receptionDate, String source,
            String destination, String id) {
        this.setEmissionDate(emissionDate);
        this.setReceptionDate(receptionDate);
        this.setSource(source);
        this.setDestination(destination);
        this.setId(id);
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public void setDecrypted(boolean decrypted) {
        this.decrypted = decrypted;
    }

    public void setReceptionDate(Date receptionDate) {
        this.receptionDate = receptionDate;
    }

    public void setEmissionDate(Date emissionDate) {
        this.emissionDate = emissionDate;
    }

    public void setSource(String source) {
        this.source = source;
        // A value wrapped in commas loses one comma at each end: ",a,b," becomes "a,b", while
        // "a,b" is kept unchanged. setDestination applies the same rule.
        if (source.startsWith(",") && source.endsWith(","))
            this.source = source.substring(1, source.length() - 1);
    }

    public void setDestination(String destination) {
        this.destination = destination;
        if (destination.startsWith(",") && destination.endsWith(","))
            this.destination = destination.substring(1, destination.length() - 1);
    }

    public void setReceived(boolean received) {
        this.received = received;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isSigned() {
        return this.signed;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public boolean isDecrypted() {
        // An entry that is neither encrypted nor signed counts as decrypted even when the flag is
        // false. For example, encrypted=false, signed=false and decrypted=false gives true.
        return decrypted || (!encrypted && !signed);
    }

    public Date getReceptionDate() {
        return receptionDate;
    }

    public Date getEmissionDate() {
        return emissionDate;
    }

    public abstract String bodyToString();

    public abstract String bodyToShortString();

    public abstract byte[] getBody();

    public abstract File getFile();

    /**
     * Size in bytes: the in-memory body length if present, else available() on the attached file,
     * which is closed again, else -1. An IOException also gives -1.
     */
    public int getSize() {
        int length = -1;
        byte[] body = getBody();
        if (body != null)
            length = body.length;
        else {
            File file = getFile();
            if (file != null)
                try (FileInputStream in = new FileInputStream(file)) {
                    return in.available();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return length;
    }
    
    public String getSource() {
        return source;
    }

    public String getDestination() {
        return destination;
    }

    public String getId() {
        return id;
    }

    public boolean isReceived() {
        return received;
    }

    public boolean isSent() {
        return sent;
    }


    public int compareTo(Entry other) {
        // Both ids must be non-null. Ordering is plain String order, so id "10" sorts before id
        // "9".
        return id.compareTo(other.id);
    }

    public boolean equals(Object o) {
        // A null or non-Entry argument fails instanceof and gives false. The archiver's ArrayList
        // indexOf and remove rely on this, so they match entries by id only.
        return ((o instanceof Entry) && (compareTo((Entry) o) == 0));
    }

}
