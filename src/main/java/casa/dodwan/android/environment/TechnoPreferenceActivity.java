/*
 * Lets the user enable radio technos and reorder their priority in a list, then saves the result
 * as netconf.preferred_technos when leaving with Back. onCreate builds a list of ViewedTechno
 * entries, the adapter edits that same list in place through check boxes and up and down buttons,
 * and onBackPressed turns its order and check marks into the stored string. The setting is
 * written, and the connectivity manager told, only when the new string differs from the saved one.
 */
package casa.dodwan.android.environment;

import android.app.ListActivity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import casa.dodwan.android.R;
import casa.dodwan.android.net.ConnectivityState;
import casa.dodwan.android.net.DodwanConnectivityManager;
import casa.dodwan.android.net.NetConfEnvironment;

import java.util.ArrayList;

/**
 * Prefered techno window.
 * 
 * 
 */
public class TechnoPreferenceActivity extends ListActivity {

	private TechnoPrefAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle("Radio technos enabled");
		Log.w("DodwanDroid", "TechnoPreferenceActivity#onCreate setting content view");
		setContentView(R.layout.techno_pref_layout);

		// Preferred technos come first, checked, in their stored priority order; unsupported ones
		// are dropped.
		ArrayList<ViewedTechno> viewedTechnos = new ArrayList<ViewedTechno>();
		for (int techno : NetConfEnvironment.getInstance().getPreferredTechnos()) {
			if (ConnectivityState.isTechnoSupported(techno))
				viewedTechnos.add(new ViewedTechno(techno, true));
		}

		// Then every other supported techno code from 0 up, unchecked, so each supported techno
		// appears once.
		for (int i = 0; i < ConnectivityState.NB_TECHNOS; i++) {
			if (NetConfEnvironment.getInstance().getPreferredTechnos().contains(i) == false) {
				if (ConnectivityState.isTechnoSupported(i))
					viewedTechnos.add(new ViewedTechno(i, false));
			}

		}

		adapter = new TechnoPrefAdapter(viewedTechnos);
		getListView().setAdapter(adapter);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		Log.i("DodwanDroid", "TechnoPreferenceActivity#onBackPressed");

		// List order is priority order, so checked entries are joined with commas in that order;
		// for example WIFI checked, P2P unchecked, MOBILE checked gives "WIFI,MOBILE".
		ArrayList<ViewedTechno> viewedTechnos = adapter.viewedTechnos;
		String property = "";
		if (viewedTechnos.isEmpty() == false) {
			property = viewedTechnos.get(0).checked ? ConnectivityState.getTechnoShortName(viewedTechnos.get(0).techno)
					: "";
			for (int i = 1; i < viewedTechnos.size(); i++) {
				if (viewedTechnos.get(i).checked) {
					// A comma goes in only after a name already present, so an unchecked first
					// entry leaves no leading comma.
					property = property + (property.equals("") ? "" : ",") + ConnectivityState.getTechnoShortName(viewedTechnos.get(i).techno);
				}
			}
		}

		// An empty list or no checked entry yields the empty string, which is compared and saved
		// like any other value.
		if (!property.equals(ServicePreference.getInstance("netconf").getString("netconf.preferred_technos", ""))) {
			Log.i("DodwanDroid", "TechnoPreferenceActivity#onBackPressed saving netconf.preferred_technos=" + property);
			ServicePreference.getInstance("netconf").setString("netconf.preferred_technos", property);
			DodwanConnectivityManager.getInstance().onPreferredTechnoChanged();
		}
	}

	/**
	 * List adapter for techno preference list window
	 * 
	 * 
	 */
	class TechnoPrefAdapter extends BaseAdapter {

		/**
		 * The same list object the activity built and reads back in onBackPressed.
		 */
		private ArrayList<ViewedTechno> viewedTechnos;

		public TechnoPrefAdapter(ArrayList<ViewedTechno> viewedTechnos) {
			super();
			this.viewedTechnos = viewedTechnos;
		}

		@Override
		public int getCount() {
			return viewedTechnos.size();
		}

		@Override
		public Object getItem(int location) {
			return viewedTechnos.get(location);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Create list item views: check technos and arrows to change their
		 * order in priority
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh view is inflated for every row, ignoring convertView, so no listener from an
			// earlier row stays attached.
			View view = getLayoutInflater().inflate(R.layout.techno_item_layout, parent, false);

			final CheckBox checkbox = (CheckBox) view.findViewById(R.id.technoItemCheckbox);
			final ImageButton up = (ImageButton) view.findViewById(R.id.technoItemButtonUp);
			final ImageButton down = (ImageButton) view.findViewById(R.id.technoItemButtonDown);

			// The check state is set before the listener is attached, so filling the row does not
			// call onCheck.
			checkbox.setChecked(viewedTechnos.get(position).checked);
			checkbox.setText(ConnectivityState.getTechnoFullName(viewedTechnos.get(position).techno));
			// Each control carries its row index as a tag, and the listeners read the tag back to
			// find which entry to change.
			checkbox.setTag(position);
			up.setTag(position);
			down.setTag(position);

			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					final int position = (Integer) buttonView.getTag();
					Log.i("DodwanDroid", "TechnoPrefAdapter#onCheck  Check  position=" + position + "    isChecked="
							+ isChecked);
					onCheck(position, isChecked);
				}
			});
			up.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final int position = (Integer) v.getTag();
					Log.i("DodwanDroid", "TechnoPrefAdapter#onCheck  ClickUp  position=" + position);
					onClickUp(position);
				}
			});
			down.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final int position = (Integer) v.getTag();
					Log.i("DodwanDroid", "TechnoPrefAdapter#onCheck  ClickDown  position=" + position);
					onClickDown(position);
				}
			});

			return view;
		}

		/**
		 * Change the state of a given radio techno (in position)
		 * 
		 * @param position
		 *            radio techno position in the list
		 * @param isChecked
		 *            new state of this techno
		 */
		private void onCheck(int position, boolean isChecked) {
			viewedTechnos.get(position).checked = isChecked;
		}

		/**
		 * Increases the priority of a given netconf interface
		 * 
		 * @param position
		 *            radio techno position in the list
		 */
		private void onClickUp(int position) {
			if (position > 0) {
				ViewedTechno tmp = viewedTechnos.get(position);
				viewedTechnos.set(position, viewedTechnos.get(position - 1));
				viewedTechnos.set(position - 1, tmp);
				// Redrawing rebuilds every row, so the tags pick up the entries' new positions.
				notifyDataSetChanged();
			}
		}

		/**
		 * Decreases the priority of a given netconf interface
		 * 
		 * @param position
		 *            radio techno position in the list
		 */
		private void onClickDown(int position) {
			// The last row cannot move down; like the top row going up, the call then changes
			// nothing.
			if (position < viewedTechnos.size() - 1) {
				ViewedTechno tmp = viewedTechnos.get(position);
				viewedTechnos.set(position, viewedTechnos.get(position + 1));
				viewedTechnos.set(position + 1, tmp);
				notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * One list row: a techno code and whether it is enabled; the activity and adapter read and
	 * write both fields directly.
	 */
	public class ViewedTechno {
		int techno;
		boolean checked;

		public ViewedTechno(int techno, boolean checked) {
			this.techno = techno;
			this.checked = checked;
		}
	}
}
