/*
 * Writes a payload, from a byte array or a file, into a cache as numbered fragments after stamping
 * its descriptor with an id, a date and the fragment count. It also reads a complete document back
 * by joining its fragments in index order. The descriptor goes into the cache before any fragment.
 * The two readers first check through checkComplete that the cache holds the whole document.
 */
package casa.dodwan.message;

import casa.dodwan.cache.Cache;
import casa.dodwan.docware.Descriptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * Segmentation and reassembly: a document goes into the cache as fragments of at most the
 * fragmentation threshold (one fragment when it is 0 or less), stored under "docId-n". A document
 * has at least one fragment, and the last one added completes it.
 */
public final class MessageSAR {

	/**
	 * The byte array is read through a stream, and its length is the document length.
	 */
	public static void publish(Descriptor desc, byte[] payload, int fragmentationThreshold, Cache cache)
			throws Exception {
		publish(desc, new ByteArrayInputStream(payload), payload.length, fragmentationThreshold, cache);
	}

	public static void publish(Descriptor desc, File payload, int fragmentationThreshold, Cache cache)
			throws Exception {
		InputStream in = new FileInputStream(payload);
		try {
			// The finally closes the file stream even when the cache rejects a fragment.
			publish(desc, in, payload.length(), fragmentationThreshold, cache);
		} finally {
			in.close();
		}
	}

	private static void publish(Descriptor desc, InputStream in, long length, int fragmentationThreshold,
			Cache cache) throws Exception {
		// A threshold of 0 or less makes the fragment size the whole document.
		int size = (fragmentationThreshold > 0) ? fragmentationThreshold : (int) length;
		// Length 10 with threshold 4 gives (10+3)/4 = 3 fragments of 4, 4 and 2 bytes. An empty
		// document gets size 0 but still 1 fragment, because 0 <= 0, so nothing is divided by
		// zero.
		int nbFragments = (length <= size) ? 1 : (int) ((length + size - 1) / size);
		// The id is set before any fragment is stored, because fragments are keyed by it.
		if (desc.getDocumentId() == null) {
			desc.setUniqueDocumentId();
		}
		if (desc.getDate() == null) {
			desc.setDate(new Date());
		}
		// The count goes on the descriptor before it is cached, so the cache knows how many
		// fragments make the document whole.
		desc.setNbFragments(nbFragments);
		cache.addDescriptor(desc);
		for (int fragId = 0; fragId < nbFragments; fragId++) {
			// readNBytes returns fewer bytes for the last fragment, as in the 2-byte fragment
			// above.
			cache.addPayload(desc.getDocumentId(), fragId, in.readNBytes(size));
		}
	}

	public static byte[] getAsBytes(String docId, Cache cache) throws Exception {
		int nbFragments = checkComplete(docId, cache);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(docId, nbFragments, out, cache);
		return out.toByteArray();
	}

	public static void getAsFile(String docId, File file, Cache cache) throws Exception {
		int nbFragments = checkComplete(docId, cache);
		OutputStream out = new FileOutputStream(file);
		try {
			write(docId, nbFragments, out, cache);
		} finally {
			out.close();
		}
	}

	private static int checkComplete(String docId, Cache cache) throws Exception {
		Descriptor desc = cache.getDescriptor(docId);
		// A count of 0 counts as incomplete too, so write never yields an empty result for a
		// document that has no fragments.
		if (desc == null || desc.getNbFragments() == 0 || !cache.isComplete(docId)) {
			throw new Exception("document " + docId + " is not complete in the cache");
		}
		return desc.getNbFragments();
	}

	private static void write(String docId, int nbFragments, OutputStream out, Cache cache) throws Exception {
		for (int fragId = 0; fragId < nbFragments; fragId++) {
			// Fragments are read by "docId-n" keys from 0 upwards, which rebuilds the bytes in
			// their original order.
			out.write(cache.getPayload(docId + "-" + fragId).getBytes());
		}
	}
}
