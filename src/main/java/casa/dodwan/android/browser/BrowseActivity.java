package casa.dodwan.android.browser;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import casa.dodwan.android.R;

import java.util.ArrayList;

/**
 * A list of the entries of an archiver; a long click opens an entry.
 */
public abstract class BrowseActivity<T> extends ListActivity {

	protected BrowseAdapter adapter;

	protected BrowseArchiver<T> archiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutResID());
		archiver = makeArchiver();
		// Attached before the adapter loads the entries, which the archiver may filter through
		// this activity.
		archiver.activity = this;
		// The adapter reads archiver.getEntries() when it is built, so archiver must be set first.
		adapter = new BrowseAdapter();
		setListAdapter(adapter);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Goes through getItem, so a long click opens the right entry when the list is
				// shifted.
				return onLongClick(adapter.getItem(position));
			}
		});
	}

	/**
	 * The archiver serves the screen in front, when several instances of it are alive.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		archiver.activity = this;
		// Entries may have arrived while another screen was in front.
		notifyDataSetChanged();
	}

	protected int getLayoutResID() {
		return R.layout.browse_layout;
	}

	/**
	 * Returns the row view of an entry, reusing convertView when it is not null.
	 */
	public abstract View getView(T entry, View convertView);

	public abstract BrowseArchiver<T> makeArchiver();

	public abstract boolean onLongClick(T entry);

	/**
	 * Reloads the list from the archiver; may be called from any thread.
	 */
	public void notifyDataSetChanged() {
		runOnUiThread(new Runnable() {
			public void run() {
				// The entries are replaced on the UI thread, where the list reads them, before it
				// is told to redraw.
				adapter.reset();
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * The archiver's entries, newest last, or newest first once shifted.
	 */
	protected class BrowseAdapter extends BaseAdapter {

		/**
		 * Filled when the adapter is built, from the outer activity's archiver.
		 */
		private ArrayList<T> entries = archiver.getEntries();

		private boolean shift = false;

		/**
		 * Only changes the order getItem uses; the caller must still notify the list.
		 */
		public void shiftItems(boolean shift) {
			this.shift = shift;
		}

		public void reset() {
			entries = archiver.getEntries();
		}

		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public T getItem(int position) {
			// Shifted, position 0 gives the last entry: with 5 entries, position 1 gives index 3.
			return entries.get(shift ? entries.size() - 1 - position : position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return BrowseActivity.this.getView(getItem(position), convertView);
		}
	}
}
