package casa.dodwanapp.textwan;

import java.util.Comparator;

public class EntryComparator implements Comparator<Entry> {

    /**
     * Entries with the same emission date compare as 0, which a TreeSet treats as duplicates.
     */
    public int compare(Entry first, Entry second) {
        return first.getEmissionDate().compareTo(second.getEmissionDate());
    }

}
