/*
 * Composes a text in the texts tab to the desktop user while the crypto policy is forced to
 * ALWAYS. It then checks that the desktop node reads the text back decrypted.
 */
package casa.dodwan.android.textwan;

import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.EditText;

import casa.dodwan.android.MainTabActivity;
import casa.dodwan.android.Nodes;
import casa.dodwan.android.R;
import casa.dodwan.android.contacts.crypto.EncryptDecryptActivity;
import casa.dodwan.android.easyfish.EasyFishEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ComposeTextTest {

	@Test
	public void aTextComposedInTheTextsTabIsEncryptedForTheDesktopUser() throws Exception {
		TextBrowseActivity browse = Nodes.start(MainTabActivity.TAB_TEXTWAN, TextBrowseActivity.class);
		Nodes.sendDesktopCard();
		// Setting the policy to ALWAYS makes the send go through the encryption screen, which is
		// opened below.
		EasyFishEnvironment.getInstance().getProperties().setString("easyfish.crypto_policy", "ALWAYS");

		shadowOf(browse).clickMenuItem(Menu.FIRST + 3);
		ComposeTextActivity compose = Nodes.opened(browse, ComposeTextActivity.class);
		compose.findViewById(R.id.textwanComposeDestButton).performClick();
		Nodes.pickDesktop(compose);
		((EditText) compose.findViewById(R.id.textwanComposePayloadText)).setText("hello");
		compose.findViewById(R.id.textwanComposeOkButton).performClick();
		// Results are passed back innermost first: the encryption screen's result goes to the
		// compose screen, and then the compose screen's result goes to the browse screen.
		Nodes.answer(compose, Nodes.opened(compose, EncryptDecryptActivity.class));
		Nodes.answer(browse, compose);

		// The desktop's "x read" output must show the app user followed by "decrypted:hello",
		// which proves the text arrived encrypted and was opened.
		Nodes.await(() -> Nodes.cmd("x read").contains(Nodes.ME + " decrypted:hello"));
	}
}
