/*
 * A vertical view with an icon above a two-line label, standing for one user or group in the
 * neighbour grid. The constructor derives the pseudo and the display names from the full name
 * through ContactsUtils and picks the drawable; setStatus draws it again whenever presence
 * changes. The drawable depends on the type, the presence status, whether the contact has a key
 * and whether the name is the local user's. Equality and hash code go by full name alone, so two
 * icons for the same name are treated as equal in sets and maps.
 */
package casa.dodwan.android.preswan;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import casa.dodwan.android.R;
import casa.dodwan.android.contacts.ContactsUtils;
import casa.dodwanapp.contacts.Contact;
import casa.dodwanapp.contacts.ContactsService;
import casa.dodwanapp.preswan.Preswan;

public class NeighborIcon extends LinearLayout {

	public static final int DEFAULT_FONT_COLOR = Color.WHITE;
	public static final int DEFAULT_FONT_BACKGROUND = 17;
	private static final int FONT_SIZE = 16;
	private static final int GRID_IMG_PADDING = 5;

	private ContactsService contacts = null;
	private String pseudo;
	private String fullname;
	private String fulldisplayname;
	private String displayname;
	private ImageView icon;
	/**
	 * True for a present neighbour; false selects the "off" drawables.
	 */
	private boolean status;
	private Preswan.Type type;
	
	public NeighborIcon(Context context, String fullname, Preswan.Type type) {
		super(context);

		contacts = ContactsService.getInstance();
		setOrientation(VERTICAL);
		
		// status, type and fullname are all set before getIcon, because getIcon reads them through
		// hasKey and isMe.
		status = true;
		this.type = type;
		this.fullname = fullname;
		this.pseudo = ContactsUtils.getPseudo(fullname);
		this.displayname = ContactsUtils.getDisplayName(this.fullname);
		this.fulldisplayname = ContactsUtils.getFullDisplayName(this.fullname);
		icon = new ImageView(this.getContext());
		icon.setImageResource(getIcon());
		icon.setPadding(GRID_IMG_PADDING, GRID_IMG_PADDING,
				GRID_IMG_PADDING, GRID_IMG_PADDING);
		icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		TextView label = new TextView(getContext());
		label.setText(displayname);
		label.setGravity(Gravity.CENTER_HORIZONTAL);
		// A fixed two lines keeps every label the same height whatever the length of the name.
		label.setLines(2);
		label.setTextSize(FONT_SIZE);
		label.setTextColor(DEFAULT_FONT_COLOR);
		label.setBackgroundColor(DEFAULT_FONT_BACKGROUND);
		label.setTextScaleX(1.0f);

		addView(icon);
		addView(label);
	}

	public String getPseudo() {
		return this.pseudo;
	}

	public String getFullName() {
		return this.fullname;
	}

	public String getFullDisplayName() {
		return this.fulldisplayname;
	}

	public boolean getStatus() {
		return this.status;
	}
	
	public boolean isKnown() {
		// False when there is no contacts service as well as when the name is unknown to it.
		return contacts != null && contacts.hasContact(fullname);
	}
	
	public boolean isGroup() {
		return type == Preswan.Type.GROUP;
	}
	
	public boolean isMe() {
		return contacts.getMe().getFN().equals(this.fullname);
	}
	
	public boolean hasKey() {
		Contact contact = getContact();
		return contact != null && contact.hasKey();
	}
	
	public Contact getContact() {
		return contacts != null ? contacts.getContact(fullname) : null;
	}

	public void setStatus(boolean status) {
		this.status = status;
		// The drawable is chosen again at once, so the grid shows the new status on its next draw.
		icon.setImageResource(getIcon());
	}
	
	public Preswan.Type getType() {
		return type;
	}

	@Override
	public int hashCode() {
		// Uses the same field as equals, which keeps hash codes consistent with equality.
		return fullname.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof NeighborIcon) &&
		fullname.equals(((NeighborIcon) obj).fullname);
	}
	
	/**
	 * For example, a user who is not the local one, present and with a key gets smile_star_on, and
	 * absent without a key gets smile_off; the local user keeps smile_star_off whatever the
	 * status.
	 */
	private int getIcon() {
		int icon = R.drawable.smile_star_off;
		
		if (type == Preswan.Type.GROUP) {
			if (status) {
				icon = hasKey() ? R.drawable.group_star_on : R.drawable.group_on;
			} else {
				icon = hasKey() ? R.drawable.group_star_off : R.drawable.group_off;
			}
		} else {
			// If it is yourself, default smile_star_off
			if (!isMe()){
				if (status) {
					icon = hasKey() ? R.drawable.smile_star_on : R.drawable.smile_on;
				} else {
					icon = hasKey() ? R.drawable.smile_star_off : R.drawable.smile_off;
				}
			}
		}
		return icon;
	}
}
