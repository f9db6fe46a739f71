/*
 * Makes sure a presence id is set before the caller goes on. If a properties file named
 * dodwan_pseudos in external storage maps this host to a pseudo, that id is stored and the
 * activity finishes at once with RESULT_OK; otherwise it shows a form whose OK button stores
 * whatever text was typed.
 */
package casa.dodwan.android.preswan;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import casa.dodwan.android.DodwanDroidEnvironment;
import casa.dodwan.android.R;
import casa.dodwan.util.SystemEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Properties;

public class PresenceIdConfigActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!prestoredPseudo()) {
			setContentView(R.layout.pseudo_layout);
		} else {
			setResult(RESULT_OK);
			finish();
		}
	}
	
	public void okPressed(View view) {
		EditText text = (EditText) findViewById(R.id.preswan_myuid_edit_text);
		// The text is stored as typed, even when the field is empty.
		DodwanDroidEnvironment.getInstance().updatePresenceId(text.getText().toString());
		setResult(RESULT_OK);
		finish();
	}
	
	private boolean prestoredPseudo() {
		// avoid the question if the pseudo is already
		// prestored... and continue
		boolean result = false;
		
		String sdCardDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		
		Properties prst = new Properties();
		File f = new File(sdCardDir, "dodwan_pseudos");
		Log.i("DodwanDroid", "PresenceidConfigActivity: checking file " + f);
		
		try {
			if (f.exists()) {
				try (BufferedReader reader = new BufferedReader(new FileReader(f))) {
					prst.load(reader);
				}
			}
		} catch (Exception e) {
			// A file that cannot be read is treated like a missing one, so the form is shown.
			return result;
		}
		
		String host = SystemEnvironment.host;
		Log.i("DodwanDroid", "PresenceidConfigActivity: checking pseudo for " + host);
		
		// Keys in the file are host names and values are pseudos; a missing key leaves the form to
		// ask.
		String pseudo = prst.getProperty(host);
		
		if (pseudo != null) {
			DodwanDroidEnvironment.getInstance().updatePresenceId(pseudo);
			result = true;
		}
		
		return result;
	}

}
