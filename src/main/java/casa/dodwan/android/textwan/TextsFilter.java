/*
 * Search filter for text entries: it keeps those whose source or destination contains a name, as
 * chosen by the From and To toggles. A void filter matches everything, and toString gives the
 * label shown in the browser title.
 */
package casa.dodwan.android.textwan;

import android.content.Context;

import casa.dodwan.android.R;
import casa.dodwanapp.textwan.Entry;

public class TextsFilter {

	
	private boolean from, to;
	private String name;
	private String fromLabel;
	private String toLabel;
	
	public TextsFilter(Context context) {
		fromLabel = context.getString(R.string.search_from_button);
		toLabel = context.getString(R.string.search_to_button);
	}
	
	public TextsFilter(Context context, String name, boolean from, boolean to) {
		this(context);
		this.name = name;
		this.from = from;
		this.to = to;
	}
	
	public boolean isVoid() {
		// Void when there is no name or when both toggles are off.
		return (name == null || name.equals("") || (!to && !from));
	}
		
	public boolean filter(Entry e) {
		// A case-sensitive substring test on the raw address strings, so "bo" matches a
		// destination of "alice,bob".
		return (isVoid()
				|| (to && e.getDestination().contains(name))
				|| (from && e.getSource().contains(name)));
	}

	public String toString() {
		// E.g. both toggles on and name "bob" give "From/To: bob", using the localized labels.
		return from && to ? fromLabel + "/" + toLabel + ": " + name :
				from ? fromLabel + ": " + name :
					to ? toLabel + ": " + name : "NO FILTER";
	}
	
}
