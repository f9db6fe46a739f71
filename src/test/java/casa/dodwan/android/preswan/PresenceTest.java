/*
 * Checks the neighbour grid of the presence tab. The desktop user's icon starts with the smile_on
 * drawable. Clicking it opens a chooser whose main intent writes to that user and whose first
 * extra intent shows the user. Once the desktop node is told to shut down, the icon must turn to
 * smile_off.
 */
package casa.dodwan.android.preswan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;

import casa.dodwan.android.MainTabActivity;
import casa.dodwan.android.Nodes;
import casa.dodwan.android.R;
import casa.dodwan.android.contacts.UserActivity;
import casa.dodwan.android.textwan.ComposeTextActivity;
import casa.dodwan.android.textwan.DisplayTextActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PresenceTest {

	/**
	 * Index of the desktop user's item, found by scanning the adapter from position 0 until the
	 * full name equals Nodes.DESKTOP.
	 */
	static int position(GridView grid) {
		int i = 0;
		while (!((NeighborIcon) grid.getAdapter().getItem(i)).getFullName().equals(Nodes.DESKTOP))
			i++;
		return i;
	}

	/** The drawable of the desktop user's icon. */
	static int icon(GridView grid) {
		NeighborIcon icon = (NeighborIcon) grid.getAdapter().getItem(position(grid));
		// The icon's first child is the ImageView. getCreatedFromResId gives the resource id its
		// drawable was loaded from, so the result compares directly with R.drawable ids.
		return shadowOf(((ImageView) icon.getChildAt(0)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void theDesktopUserIsShownNearGreyedWhenGoneAndOffersToWriteOrShow() throws Exception {
		PreswanActivity preswan = Nodes.start(MainTabActivity.TAB_PRESWAN, PreswanActivity.class);
		GridView grid = (GridView) preswan.findViewById(R.id.preswan_grid);
		assertEquals(R.drawable.smile_on, icon(grid));

		grid.performItemClick(null, position(grid), 0);
		// The chooser carries two intents: the write intent under EXTRA_INTENT and the show intent
		// as the first entry of EXTRA_INITIAL_INTENTS.
		Intent chooser = shadowOf(preswan).getNextStartedActivityForResult().intent;
		Intent write = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The write intent must name the desktop user as its destination.
		assertEquals(Nodes.DESKTOP, write.getStringExtra(DisplayTextActivity.EXTRA_DESTINATION));
		Nodes.build(write, ComposeTextActivity.class);
		Intent show = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		assertEquals("dt", Nodes.build(show, UserActivity.class).getTitle());

		Nodes.cmd("d shutdown");
		Nodes.await(() -> icon(grid) == R.drawable.smile_off);
	}
}
