/*
 * Keeps an in-memory list of text and voice entries, each mirrored as a properties file named
 * source-id.txt in the textwan or voicewan directory. The constructor loads both directories into
 * a TreeSet ordered by emission date and then id, and copies it into the list. addEntry merges
 * into an existing entry with the same id or appends a new one, and writes the file either way.
 * removeEntry drops the entry and its files. While loading, loadEntry puts the parsed header
 * values into instance fields, which the text and voice loaders read right after.
 */
package casa.dodwanapp.textwan;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * This class stores an archive of the text and voice entries in files.
 * 
 */
public class TextsArchiver implements TextwanListener {
    /**
     * One shared format, used both to write and to parse edate and rdate, with millisecond
     * precision.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss.SSS");

    private ArrayList<Entry> entries;

    private File textwanDir;

    private File voicewanDir;

    /**
     * Scratch fields: loadEntry writes them, and loadTextEntry or loadVoiceEntry reads them
     * immediately afterwards. They hold nothing meaningful outside that sequence.
     */
    private Date edate;

    private Date rdate;

    private String src;

    private String dest;

    private String id;

    private boolean sent;

    private boolean received;

    private boolean signed;

    private boolean encrypted;

    private boolean decrypted;

    private boolean checked;

    /**
     * Constructor.
     */
    public TextsArchiver() {
        entries = new ArrayList<Entry>();
        textwanDir = TextwanEnvironment.getInstance().getTextwanDir();
        voicewanDir = TextwanEnvironment.getInstance().getVoicewanDir();
        // Both directories are read as soon as the archiver is built.
        loadEntries();
    }

    /**
     * Returns the entries.
     * 
     * @return The entries.
     */
    public ArrayList<Entry> getEntries() {
        // Returns the live list itself, so changes made through it are not written to files.
        return entries;
    }

    /**
     * Adds an entry to the textwan archive.
     * 
     * @param entry The entry to be added.
     */
    public boolean addEntry(Entry entry) {
        int index;
        boolean ok = true;

        /* saves entry */
        if ((index = entries.indexOf(entry)) >= 0) {
            Entry stored = entries.get(index);

            stored.setReceived(entry.isReceived() || stored.isReceived());
            stored.setSent(entry.isSent() || stored.isSent());
            if (entry.isReceived())
                stored.setReceptionDate(entry.getReceptionDate());
            saveEntry(stored);
        } else {
            // New entries go at the end, so the list is in date order only right after loading.
            ok = entries.add(entry);
            if (ok)
                saveEntry(entry);
        }
        return ok;
    }

    /**
     * Removes an entry from textwan archive.
     * 
     * @param entry The entry to be removed.
     */
    public boolean removeEntry(Entry entry) {
        // Also matches by id. Files are deleted only when an entry was actually removed from the
        // list.
        boolean ok = entries.remove(entry);

        if (ok)
            delEntry(entry);
        return ok;
    }

    /**
     * Loads the entries.
     */
    public void loadEntries() {
        File[] files;
        FilenameFilter fnameFilter;
        Set<Entry> sortedEntries;

        entries.clear();
        // The comparator breaks date ties by id, so entries sharing an emission date are all kept.
        // Two entries with both the same date and the same id collapse to the first one added, and
        // text files are read before voice files.
        sortedEntries = new TreeSet<Entry>(new EntryComparator());

        /* gets the entries */
        fnameFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".txt");
            }
        };
        // A missing directory is only logged, and the other directory is still read.
        if (!textwanDir.exists())
            System.out.println("textwan.TextsArchiver.loadEntries(): no directory  "
                    + textwanDir.getAbsolutePath());
        else {
            System.out.println("textwan.TextsArchiver.loadEntries(): loading from "
                    + textwanDir.getAbsolutePath());
            files = textwanDir.listFiles(fnameFilter);
            for (File file : files)
                try {
                    sortedEntries.add(loadTextEntry(file));
                } catch (Exception exc) {
                    System.err.println("textwan.TextsArchiver.loadEntries(): error in reading "
                            + file.getAbsolutePath());
                    exc.printStackTrace();
                }

        }
        if (!voicewanDir.exists())
            System.out.println("textwan.TextsArchiver.loadEntries(): no directory  "
                    + voicewanDir.getAbsolutePath());
        else {
            System.out.println("textwan.TextsArchiver.loadEntries(): loading from "
                    + voicewanDir.getAbsolutePath());
            files = voicewanDir.listFiles(fnameFilter);
            for (File file : files)
                try {
                    sortedEntries.add(loadVoiceEntry(file));
                } catch (Exception exc) {
                    System.err.println("textwan.TextsArchiver.loadEntries(): error in reading "
                            + file.getAbsolutePath());
                    exc.printStackTrace();
                }
        }
        // The list ends up sorted by emission date and then id, with text and voice entries mixed.
        entries.addAll(sortedEntries);
    }

    /**
     * Loads a voice entry.
     * 
     * @param file File to be loaded
     * @throws Exception
     */
    private VoiceEntry loadVoiceEntry(File file) throws Exception {
        VoiceEntry entry;
        Properties props;
        long duration;
        String path;
        File voicefile;
        BufferedReader in;

        in = new BufferedReader(new FileReader(file));
        props = loadEntry(in);
        // duration and voicefile are required. A missing one throws, and loadEntries then skips
        // the file.
        duration = Long.parseLong(props.getProperty("duration"));
        path = props.getProperty("voicefile");
        voicefile = new File(path);
        // The audio stays in a separate file at the stored absolute path; the entry keeps only
        // that path.
        entry = new VoiceEntry(edate, rdate, src, dest, id, voicefile, duration);
        entry.setSent(sent);
        entry.setReceived(received);
        entry.setSigned(signed);
        entry.setChecked(checked);
        entry.setEncrypted(encrypted);
        entry.setDecrypted(decrypted);
        in.close();
        return entry;
    }

    /**
     * Loads a text entry.
     * 
     * @param file File to be loaded.
     */
    private TextEntry loadTextEntry(File file) throws Exception {
        BufferedReader in;
        Properties props;
        String text;
        TextEntry entry;

        in = new BufferedReader(new FileReader(file));
        props = loadEntry(in);
        text = props.getProperty("text");
        // The flags are set before setBody(text) because TextEntry.setBody uses isDecrypted to
        // choose between UTF-8 and CryptoService.decode.
        entry = new TextEntry(edate, rdate, src, dest, id);
        entry.setSent(sent);
        entry.setReceived(received);
        entry.setSigned(signed);
        entry.setChecked(checked);
        entry.setEncrypted(encrypted);
        entry.setDecrypted(decrypted);
        entry.setBody(text);
        in.close();
        return entry;
    }

    /**
     * Loads generic information of an entry.
     * 
     * @param in BufferedReader from the file to be loaded.
     * @return Properties.
     */
    private Properties loadEntry(BufferedReader in) throws Exception {
        Properties props;
        String text;

        props = new Properties();
        props.load(in);
        // Missing flags default to false. src, dest and edate must be present: a missing one makes
        // the setters or the date parse throw, and the file is skipped.
        sent = Boolean.parseBoolean(props.getProperty("sent", "false"));
        received = Boolean.parseBoolean(props.getProperty("received", "false"));
        signed = Boolean.parseBoolean(props.getProperty("signed", "false"));
        checked = Boolean.parseBoolean(props.getProperty("checked", "false"));
        encrypted = Boolean.parseBoolean(props.getProperty("encrypted", "false"));
        decrypted = Boolean.parseBoolean(props.getProperty("decrypted", "false"));
        src = props.getProperty("src");
        dest = props.getProperty("dest");
        id = props.getProperty("id");
        edate = dateFormat.parse(props.getProperty("edate"));
        text = props.getProperty("rdate");
        // rdate is optional. It is reset to null for each file, so a value from the previous file
        // never carries over.
        rdate = null;
        if (text != null)
            rdate = dateFormat.parse(text);
        return props;
    }

    /**
     * Deletes an entry.
     * 
     * @param entry The entry to be deleted.
     */
    private void delEntry(Entry entry) {
        // For a voice entry, both the audio file and its properties file are deleted; the results
        // of delete are not checked.
        if (entry instanceof VoiceEntry)
            ((VoiceEntry) entry).getFile().delete();
        getEntryFile(entry).delete();
    }

    /**
     * Stores an entry.
     * 
     * @param entry The entry to store
     */
    public void saveEntry(Entry entry) {
        BufferedWriter out;
        Date date;
        File file;
        Properties props;

        props = new Properties();
        props.setProperty("sent", Boolean.toString(entry.isSent()));
        props.setProperty("received", Boolean.toString(entry.isReceived()));
        props.setProperty("signed", Boolean.toString(entry.isSigned()));
        props.setProperty("checked", Boolean.toString(entry.isChecked()));
        props.setProperty("encrypted", Boolean.toString(entry.isEncrypted()));
        // The stored value is isDecrypted(), which is true for an unencrypted, unsigned entry. So
        // the file can hold decrypted=true even where the object's flag was false.
        props.setProperty("decrypted", Boolean.toString(entry.isDecrypted()));
        props.setProperty("src", entry.getSource());
        props.setProperty("dest", entry.getDestination());
        props.setProperty("id", entry.getId());
        props.setProperty("edate", dateFormat.format(entry.getEmissionDate()));
        // rdate is written only when set, matching its optional read in loadEntry.
        if ((date = entry.getReceptionDate()) != null)
            props.setProperty("rdate", dateFormat.format(date));
        // Voice entries store the duration and the absolute path of the voice file. Text entries
        // store bodyToString, which is UTF-8 text when decrypted and the CryptoService form
        // otherwise, matching what setBody(String) expects on reload.
        if (entry instanceof VoiceEntry) {
            VoiceEntry ventry = (VoiceEntry) entry;

            props.setProperty("duration", Long.toString(ventry.getDuration()));
            props.setProperty("voicefile", ventry.getFile().getAbsolutePath());
        } else
            props.setProperty("text", entry.bodyToString());

        file = getEntryFile(entry);
        try {
            out = new BufferedWriter(new FileWriter(file));
            // Properties.store escapes newlines and other special characters, so multi-line text
            // comes back intact through load.
            props.store(out, "");
            out.close();
        } catch (IOException exc) {
            System.err.println("textwan.TextsArchiver.saveTextEntry(): error in writing "
                    + file.getAbsolutePath());
            exc.printStackTrace();
        }

    }

    /**
     * Returns the file attached to the entry file.
     * 
     * @param entry The entry.
     * @return File attached to the entry file.
     */
    private File getEntryFile(Entry entry) {
        File dir;
        String source;
        String id;

        source = entry.getSource();
        id = entry.getId();
        dir = textwanDir;
        if (entry instanceof VoiceEntry)
            dir = voicewanDir;
        // The ".txt" suffix is what loadEntries filters on. Two entries with the same source and
        // id in one directory share a single file.
        return new File(dir, source + "-" + id + ".txt");
    }

}
