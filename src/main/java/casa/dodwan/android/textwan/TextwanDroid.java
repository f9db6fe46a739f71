/*
 * Sets up the Android side of textwan from a core Textwan instance and sends entries. The
 * constructor copies the default lifetime from the EasyFish settings, then builds the archiver and
 * the reception listener, which registers itself with the core. The new object becomes the static
 * instance that the activities use to send.
 */
package casa.dodwan.android.textwan;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import casa.dodwan.android.R;
import casa.dodwan.android.easyfish.EasyFishEnvironment;
import casa.dodwanapp.textwan.Entry;
import casa.dodwanapp.textwan.Textwan;
import casa.dodwanapp.textwan.TextwanEnvironment;

public class TextwanDroid {

	private static TextwanDroid instance;

	public static TextwanDroid getInstance() {
		return instance;
	}

	private TextsArchiver textsArchiver;
	private TextReceptionListener receptionListener;

	public TextwanDroid(Textwan textwan) {
		instance = this;
		TextwanEnvironment.getInstance().setDefaultLifetime(EasyFishEnvironment.getInstance().getDefaultLifetime());
		textsArchiver = new TextsArchiver(textwan);
		// The listener needs the archiver, so it is built second.
		receptionListener = new TextReceptionListener(textsArchiver);
	}
	
	public void close() {
		//nothing
	}

	public void send(Context context, Entry entry) {
		// Under the "ALWAYS" crypto policy an unencrypted entry is refused with a toast and never
		// sent.
		if (!entry.isEncrypted()
				&& EasyFishEnvironment.getInstance().getCryptoPolicy().equals("ALWAYS")){
			Toast.makeText(context, R.string.textwan_not_enc, Toast.LENGTH_SHORT).show();
			return ;
		}
		else {
			try {
				Textwan.getInstance().textwanSender.send(entry);
				Toast.makeText(context, R.string.textwan_msg_sent, Toast.LENGTH_SHORT).show();
			}
			catch(Exception e) {
				Log.e("DodwanDroid", "Error when publishing message");
				e.printStackTrace();
			}
		}
	}

}
