package casa.dodwan.android;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.crypto.CryptoService;
import casa.dodwan.run.Dodwan;
import casa.dodwan.util.Console;
import casa.dodwan.util.TCPConsole;
import casa.dodwanapp.contacts.ContactsEnvironment;
import casa.dodwanapp.contacts.ContactsService;
import casa.dodwanapp.fishwan.FishwanStandalone;
import casa.dodwanapp.preswan.PreswanStandalone;
import casa.dodwanapp.textwan.Entry;
import casa.dodwanapp.textwan.TextEntry;
import casa.dodwanapp.textwan.Textwan;
import casa.dodwanapp.textwan.TextwanStandalone;
import casa.dodwanapp.textwan.VoiceEntry;

/**
 * The desktop end of the app's jobs: one node with the contacts service and the presence, file
 * and text services of the standalone programs, on one console. Its console "x" sends a text
 * ("x send DEST WORD") or a voice message of two seconds ("x voice DEST FILE") and lists the
 * texts received ("x read"), decrypted with this node's key.
 */
public class DesktopNode
{
	public static void main(String[] args) throws Exception
	{
		Dodwan dodwan = new Dodwan();
		// A root console with the node's own console under "d".
		TCPConsole console = new TCPConsole("d", "[d]odwan", dodwan.console(), DodwanEnvironment.getInstance().console_port);
		new ContactsService(dodwan, console);
		new PreswanStandalone(dodwan, console);
		new FishwanStandalone(dodwan, console);
		new TextwanStandalone(dodwan, console);
		console.getConsole().addSubConsole("x", "te[x]ts", new Console() {
			public void processCommand(String[] t, BufferedReader in, PrintStream out)
			{
				try {
					// The "x" word is gone already; a missing destination or word throws and is
					// printed below.
					if (t[0].equals("send")) {
						TextEntry entry = new TextEntry();
						entry.setSource(ContactsEnvironment.getInstance().getMyFullName());
						entry.setDestination(t[1]);
						// Only one word: the body is the third word of the command.
						entry.setBody(t[2]);
						Textwan.getInstance().textwanSender.send(entry);
					}
					else if (t[0].equals("voice")) {
						VoiceEntry entry = new VoiceEntry();
						entry.setSource(ContactsEnvironment.getInstance().getMyFullName());
						entry.setDestination(t[1]);
						entry.setFile(new File(t[2]));
						// In milliseconds.
						entry.setDuration(2000);
						Textwan.getInstance().textwanSender.send(entry);
					}
					else
						for (Entry e : Textwan.getInstance().textsArchiver.getEntries())
							if (e.isReceived())
								out.println(e.getSource() + " " + (e.isEncrypted() ? decrypt(e) : e.bodyToString()));
				}
				catch (Exception e) {
					out.println(e);
				}
			}
		});
		// The TCP console threads are daemons and keep no process alive alone.
		dodwan.doWait();
	}

	static String decrypt(Entry e) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String key = ContactsService.getInstance().getMe().getKeyId();
		// Read with this node's own key id.
		CryptoService.getInstance().getMessageAndCheck(e.getBody(), null, new String[] { key }, out);
		// The prefix tells decrypted texts from plain ones in the listing.
		return "decrypted:" + out.toString("UTF-8");
	}
}
