/*
 * Publishes an Entry as a textwan document and then notifies listeners of the sent entry. send()
 * stamps the emission date and builds a descriptor with the source, the comma-wrapped destination,
 * an optional host list, the encryption and signature flags, the entry type and a lifetime. It
 * gives the entry a fresh document id, then publishes either the voice file or the byte body.
 * Listeners hear of the entry only after publish returns.
 */
package casa.dodwanapp.textwan;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.run.Dodwan;
import casa.dodwan.util.Listenable;
import casa.dodwan.util.TimeParser;
import casa.dodwanapp.contacts.ContactsUtils;

import java.util.Date;

public class TextwanSender extends Listenable<TextwanListener> implements TextwanListener {

	private Dodwan dodwan;

	public TextwanSender(Dodwan dodwan) {
		this.dodwan = dodwan;
	}

	public void send(Entry entry) throws Exception {
		entry.setEmissionDate(new Date());
		Descriptor descriptor = new Descriptor();
		descriptor.setAttribute(Textwan.KEY_STYPE, Textwan.TEXTWAN_STYPE);
		descriptor.setAttribute(Textwan.KEY_SRC, entry.getSource());
		String dstGID = entry.getDestination();
		// The surrounding commas are what the receiver's ".*,name,.*" pattern expects.
		descriptor.setAttribute(Textwan.KEY_DEST, ","+dstGID+",");
		String hosts = ContactsUtils.getHosts(dstGID);
		// The host list attribute is added only when the destination resolves to hosts.
		if (hosts != null) {
			descriptor.setAttribute(Textwan.DODWAN_DST, hosts);
		}
		if (entry.isEncrypted()) {
			descriptor.setAttribute(Textwan.KEY_ENC, "true");
		}
		if (entry.isSigned()) {
			descriptor.setAttribute(Textwan.KEY_SIG, "true");
		}
		// The id must be generated before it is read, so that the entry and the published document
		// share it.
		descriptor.setUniqueDocumentId();

		String id = descriptor.getDocumentId();
		entry.setId(id);
		
		if (entry instanceof VoiceEntry) {
			descriptor.setAttribute(Textwan.ENTRY_TYPE, "voice");
			descriptor.setAttribute("duration", Long.toString(((VoiceEntry) entry).getDuration()));
		}
		else {
			descriptor.setAttribute(Textwan.ENTRY_TYPE, "text");
		}
		// Lifetime is configured in minutes, the descriptor expects milliseconds
		descriptor.setLifetime(TimeParser.from_dd_hh_mm(TextwanEnvironment.getInstance().getDefaultLifetime()) * 60000L);
		System.out.println("Textwan publishing "+descriptor);
		try {
			if (entry instanceof VoiceEntry) {
				dodwan.pubSubService.publish(descriptor,entry.getFile());
			}
			else {
				dodwan.pubSubService.publish(descriptor,entry.getBody());    
			}
		}
		catch (Exception e) { e.printStackTrace(); throw e; }
		// If publishing throws, the exception is printed and rethrown, so the entry is neither
		// marked sent nor passed to listeners.
		entry.setSent(true);
		addEntry(entry);
	}	


	@Override
	public boolean addEntry(Entry entry) {
		// Every listener is called and their results are ignored; the method always returns false.
		for (TextwanListener l : getListeners()) {
			if (l.addEntry(entry)) {
			}
		}
		return false;
	}

}
