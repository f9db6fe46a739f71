package casa.dodwanapp.textwan;

import java.util.Comparator;

public class EntryComparator implements Comparator<Entry> {

    /**
     * Entries with the same emission date are ordered by id, so a TreeSet keeps them all.
     */
    public int compare(Entry first, Entry second) {
        int result = first.getEmissionDate().compareTo(second.getEmissionDate());
        return result != 0 ? result : first.compareTo(second);
    }

}
