/*
 * Holds document descriptors and their payload fragments, keyed by document id, in memory when the
 * path is null or on disk under "descriptors" and "payloads" otherwise. Each descriptor gets a
 * Fragments record of which fragment ids are stored and their byte size, and weight_ is the sum
 * over all documents; payloads are keyed "docId-fragId". Adding, loading, updating, removing and
 * completing a document notify the registered CacheListeners, and descriptors with a lifetime or
 * deadline are scheduled for termination through a PersistenceManager. Cancelling only flags a
 * descriptor; purgePayload then drops the payloads of a flagged one and keeps a descriptor with
 * zero fragments.
 */
package casa.dodwan.cache;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.DescriptorZipBufferizer;
import casa.dodwan.docware.Payload;
import casa.dodwan.docware.PayloadBufferizer;
import casa.dodwan.message.Message;
import casa.dodwan.util.DataFormatting;
import casa.dodwan.util.FileBasedRepository;
import casa.dodwan.util.HybridRepository;
import casa.dodwan.util.Listenable;
import casa.dodwan.util.Logger;
import casa.dodwan.util.MemoryBasedRepository;
import casa.dodwan.util.Repository;
import casa.dodwan.util.Verbosity;

import java.io.File;
import java.io.IOException;
import java.util.BitSet;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Cache extends Listenable<CacheListener> {

	public Verbosity verbosity = new Verbosity();
	/**
	 * One Fragments record per document id, created when a descriptor is added or loaded.
	 */
	protected Map<String, Fragments> fragments_ = new HashMap<String, Fragments>();
	protected Repository<String, Descriptor> descriptors_;
	protected Repository<String, Payload> payloads_;
	protected PersistenceManager persistenceManager_;
	private File path_ = null;
	/**
	 * Total payload bytes held; raised by load and addPayload, lowered by purgePayload and remove.
	 */
	private int weight_ = 0;

	/**
	 * Tracks received fragment ids in a BitSet; weight counts each fragment's length once.
	 */
	public class Fragments {

		private BitSet has_;
		private int nbFragments_ = 0;
		private int weight_ = 0;

		public Fragments(int nbFragments) {
			nbFragments_ = nbFragments;
			// The size passed to BitSet is only an initial capacity.
			has_ = new BitSet(nbFragments);
		}

		public int nbFragments() {
			return nbFragments_;
		}

		public int nbAvailableFragments() {
			return has_.cardinality();
		}

		/**
		 * For example, 5 fragments with 3 stored leaves 2 missing; 0 means the document is
		 * complete.
		 */
		public int nbMissingFragments() {
			return nbFragments_ - has_.cardinality();
		}

		/**
		 * A repeated id is ignored, so its length is not counted twice.
		 */
		public void setFragment(int id, int length) {
			if (!has_.get(id)) {
				has_.set(id);
				weight_ += length;
			}
		}

		public boolean hasFragment(int id) {
			return has_.get(id);
		}

		/**
		 * Returns the live BitSet itself, so the caller sees later changes.
		 */
		public BitSet getFragments() {
			return has_;
		}

		/**
		 * Also zeroes the fragment count, so a cleared record reports 0 missing.
		 */
		public void clear() {
			has_.clear();
			weight_ = 0;
			nbFragments_ = 0;
		}

		public int weight() {
			return weight_;
		}
	}

	/**
	 * Null path: both stores are memory maps; otherwise descriptors go to a HybridRepository and
	 * payloads to a FileBasedRepository under path.
	 */
	public Cache(File path) throws Exception {
		path_ = path;
		if (path_ == null) {
			descriptors_ = new MemoryBasedRepository<String, Descriptor>();
			payloads_ = new MemoryBasedRepository<String, Payload>();

		} else {
			descriptors_ = new HybridRepository<Descriptor>(new File(path_, "descriptors"),
					new DescriptorZipBufferizer());
			payloads_ = new FileBasedRepository<Payload>(new File(path_, "payloads"),
					new PayloadBufferizer());
		}
		persistenceManager_ = new PersistenceManager(this);
	}

	/**
	 * Registers a descriptor whose payloads may already be on disk and rebuilds its fragment
	 * record from the files present; unlike addDescriptor it does no id or duplicate check.
	 */
	public void load(String docId, Descriptor desc) {
		try {
			if (descriptors_ instanceof HybridRepository<?>) {
				((HybridRepository<Descriptor>) descriptors_).load(docId, desc);
			} else {
				descriptors_.put(docId, desc);
			}

			scheduleRemoval(desc);
			int nbFragments = desc.getNbFragments();
			Fragments fragments = new Fragments(nbFragments);
			fragments_.put(docId, fragments);
			File path = new File(path_, "payloads");

			// Rebuild the fragment map from the payload files already on disk
			for (int fragmentId = 0; fragmentId < nbFragments; fragmentId++) {
				// Looks for a file named like the payload key.
				File file = new File(path, docId + "-" + fragmentId);
				if (file.exists()) {
					int len = (int) file.length();
					fragments.setFragment(fragmentId, len);
					// For example, if fragments 0 and 2 of 3 exist with 100 and 40 bytes, the
					// cache weight grows by 140 and 1 fragment is missing.
					weight_ += len;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Listeners are told even when loading threw.
		for (CacheListener l : getListeners()) {
			l.addDescriptor(desc);
		}
	}

	/**
	 * True for an in-memory cache; otherwise both paths are canonicalised and the target must lie
	 * strictly below base, so a name like "a/../../x" is rejected.
	 */
	private boolean isInside(String dir, String name) {
		if (path_ == null) {
			return true;
		}
		try {
			File base = new File(path_, dir).getCanonicalFile();
			File file = new File(base, name).getCanonicalFile();
			return file.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * A lifetime other than -1 takes precedence over a deadline; with neither, nothing is
	 * scheduled, and an exception is logged before falling through to the no-termination message.
	 */
	private void scheduleRemoval(Descriptor desc) {
		String docId = desc.getDocumentId();
		if (docId == null) {
			System.out.println("Cache.scheduleRemoval(desc): abort (this document has no key)");
			return;
		}

		try {
			long lifetime = desc.getLifetime();

			if (lifetime != -1) {
				persistenceManager_.schedule(docId, lifetime);

				if (verbosity.isEnabled()) {
					System.out.println("  This document will be terminated in "
							+ DataFormatting.to_hh_mm_ss(lifetime) + " (hh:mm:ss)");
				}

				return;
			}

			Date deadline = desc.getDeadline();
			if (deadline != null) {
				persistenceManager_.schedule(docId, deadline);

				if (verbosity.isEnabled()) {
					System.out.println("  This document will be terminated on " + deadline);
				}

				return;
			}
		} catch (Exception e) {
			System.out.println("Cache.scheduleRemoval(desc): failed");
		}

		if (verbosity.isEnabled()) {
			System.out.println("  This document requires no termination");
		}
	}

	public synchronized void addDescriptor(Descriptor desc) {
		String docId = desc.getDocumentId();
		if (verbosity.isEnabled()) {
			System.out.println("Cache.addDescriptor(" + docId + ")");
		}

		// A null id skips the path check.
		if (docId != null && !isInside("descriptors", docId)) {
			if (verbosity.isEnabled()) {
				System.out.println("  Abort: invalid document id");
			}

			return;
		}

		// A duplicate is ignored, and listeners are not told about it.
		if (descriptors_.contains(docId)) {
			if (verbosity.isEnabled()) {
				System.out.println("  Abort: this document is already in the cache");
			}

			return;
		}

		try {
			Logger.log("cache", "addDesc " + docId);
			descriptors_.put(docId, desc);
			int nbFragments = desc.getNbFragments();
			Fragments fragments = new Fragments(nbFragments);
			fragments_.put(docId, fragments);
			scheduleRemoval(desc);
		} catch (Exception e) {
			e.printStackTrace();
		}

		for (CacheListener l : getListeners()) {
			l.addDescriptor(desc);
		}
	}

	/**
	 * Checks run in order: the descriptor must exist, the fragment id must be below the count, the
	 * key must stay inside the payloads directory, and the fragment must be new.
	 */
	public synchronized void addPayload(String docId, int fragId, byte[] data) {
		if (verbosity.isEnabled()) {
			System.out.println("Cache.addPayload(" + docId + ", " + fragId + ")");
		}

		Descriptor desc = descriptors_.get(docId);
		if (desc == null) {
			if (verbosity.isEnabled()) {
				System.out.println("  Abort: no descriptor in the cache for this payload");
			}

			return;
		}

		final int nbFragments = desc.getNbFragments();
		if (fragId >= nbFragments) {
			if (verbosity.isEnabled()) {
				System.out.println("  Abort: invalid fragment id");
			}
			return;
		}

		if (!isInside("payloads", docId + "-" + fragId)) {
			if (verbosity.isEnabled()) {
				System.out.println("  Abort: invalid document id");
			}
			return;
		}

		try {
			Fragments fragments = fragments_.get(docId);
			if (fragments.hasFragment(fragId)) {
				if (verbosity.isEnabled()) {
					System.out.println("  Abort: this fragment is already in the cache");
				}

				return;
			}

			// Counts the fragment being added, e.g. 2 of 4 held gives 3*100/4 = 75%.
			int avail = fragments.nbAvailableFragments() + 1;
			Logger.log("cache", "addPayload " + docId + "/" + fragId + " (" + (avail * 100 / nbFragments) + "%)");
			payloads_.put(docId + "-" + fragId, new Payload(data));
			fragments.setFragment(fragId, data.length);
			weight_ += data.length;
			for (CacheListener l : getListeners()) {
				l.addPayload(docId, fragId);
			}

			// Fires once per document, because a duplicate fragment returns before reaching here.
			if (fragments.nbMissingFragments() == 0) {
				for (CacheListener l : getListeners()) {
					l.messageComplete(desc);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the descriptor's key rather than its document id.
	 */
	public synchronized void cancel(Descriptor desc) throws Exception {
		cancel(desc.getKey());
	}

	/**
	 * Only sets _cancelled to "true" and stores the descriptor again; payloads stay, no listener
	 * is notified, and a second call returns early.
	 */
	public synchronized void cancel(String docId) throws Exception {
		if (verbosity.isEnabled()) {
			System.out.println("Cache.cancel(" + docId + ")");
		}

		Descriptor desc = descriptors_.get(docId);
		if (desc == null) {
			return;
		}

		String bool = desc.getAttribute("_cancelled");
		if (bool != null) {
			if (bool.equals("true")) {
				return;
			}
		}

		Logger.log("cache", "cancel " + docId);
		desc.setAttribute("_cancelled", "true");
		descriptors_.put(docId, desc);
	}

	/**
	 * Acts only on a cancelled descriptor that still has fragments, replacing it with one that
	 * keeps the id, the flag and the deadline but has 0 fragments, so repeat calls stop at the
	 * zero check.
	 */
	public synchronized void purgePayload(String docId) throws Exception {
		if (verbosity.isEnabled()) {
			System.out.println("Cache.purgePayload(" + docId + ")");
		}

		Descriptor desc = descriptors_.get(docId);
		if (desc == null) {
			return;
		}

		String bool = desc.getAttribute("_cancelled");
		if (bool != null) {
			if (!bool.equals("true")) {
				return;
			}
		} else {
			return;
		}

		if (desc.getNbFragments() == 0) {
			return;
		}

		Logger.log("cache", "purge " + docId);
		Descriptor newDesc = new Descriptor();
		newDesc.setDocumentId(docId);
		newDesc.setAttribute("_cancelled", "true");
		newDesc.setDeadline(desc.getDeadline());
		newDesc.setNbFragments(0);
		descriptors_.put(docId, newDesc);

		Fragments fragments = fragments_.get(docId);
		// The loop uses the old fragment count, which clear() resets only afterwards.
		for (int fragId = 0; fragId < fragments.nbFragments(); fragId++) {
			if (fragments.hasFragment(fragId)) {
				payloads_.delete(docId + "-" + fragId);
			}
		}

		// Subtracted before clear(), which zeroes the record's weight.
		weight_ -= fragments.weight();
		fragments.clear();
	}

	/**
	 * Cancels any scheduled termination, deletes the descriptor and every stored fragment, adjusts
	 * the weight and notifies listeners.
	 */
	public synchronized void remove(String docId) throws Exception {
		if (verbosity.isEnabled()) {
			System.out.println("Cache.remove((" + docId + "()");
		}

		if (!descriptors_.contains(docId)) {
			if (verbosity.isEnabled()) {
				System.out.println("  Abort: this document is not in the cache");
			}

			return;
		}

		Logger.log("cache", "remove " + docId);
		persistenceManager_.cancel(docId);
		descriptors_.delete(docId);
		Fragments fragments = fragments_.get(docId);
		for (int fragId = 0; fragId < fragments.nbFragments(); fragId++) {
			if (fragments.hasFragment(fragId)) {
				payloads_.delete(docId + "-" + fragId);
			}
		}

		weight_ -= fragments.weight();
		fragments.clear();
		for (CacheListener l : getListeners()) {
			l.remove(docId);
		}
	}

	public synchronized void clear() throws Exception {
		Logger.log("cache", "clear");

		// Iterates over a copy because remove changes the descriptor store.
		Set<String> keys = new HashSet<String>();
		keys.addAll(getKeys());

		for (String key : keys) {
			remove(key);
		}
	}

	/**
	 * Replaces the descriptor and reschedules termination from its new lifetime or deadline; the
	 * fragment record is left unchanged.
	 */
	public synchronized void update(Descriptor desc) throws Exception {
		String docId = desc.getDocumentId();
		if (verbosity.isEnabled()) {
			System.out.println("Cache.update('" + docId + "')");
		}

		if (!descriptors_.contains(docId)) {
			if (verbosity.isEnabled()) {
				System.out.println("  Abort: this document is not in the cache");
			}

			return;
		}

		Logger.log("cache", "update " + docId);
		descriptors_.put(docId, desc);
		persistenceManager_.cancel(docId);
		scheduleRemoval(desc);
		for (CacheListener l : getListeners()) {
			l.update(desc);
		}
	}

	public synchronized void update(Message msg) throws Exception {
		update(msg.getDescriptor());
	}

	public synchronized boolean contains(String docId) {
		return descriptors_.contains(docId);
	}

	public synchronized boolean contains(String docId, int fragId) {
		Fragments fragments = fragments_.get(docId);
		if (fragments == null) {
			return false;
		}
		return fragments.hasFragment(fragId);
	}

	/**
	 * False for unknown ids and for descriptors without the flag.
	 */
	public synchronized boolean isCancelled(String docId) {
		Descriptor desc = getDescriptor(docId);
		boolean bool = false;

		if (desc != null) {
			String b = desc.getAttribute("_cancelled");
			if (b != null) {
				bool = b.equals("true");
			}
		}

		return bool;
	}

	public synchronized Descriptor getDescriptor(String docId) {
		return descriptors_.get(docId);
	}

	/**
	 * Null for unknown ids; otherwise the live BitSet.
	 */
	public synchronized BitSet getFragments(String docId) {
		Fragments fragments = fragments_.get(docId);
		if (fragments == null) {
			return null;
		}

		return fragments.getFragments();
	}

	public synchronized int getWeight() {
		return weight_;
	}

	/**
	 * False for ids with no fragment record.
	 */
	public synchronized boolean isComplete(String docId) {
		Fragments fragments = fragments_.get(docId);
		if (fragments == null) {
			return false;
		}

		return fragments.nbMissingFragments() == 0;
	}

	public synchronized int getWeight(String docId) {
		Fragments fragments = fragments_.get(docId);
		if (fragments == null) {
			return 0;
		}

		return fragments.weight();
	}

	/**
	 * The key must be in the "docId-fragId" form used by addPayload.
	 */
	public synchronized Payload getPayload(String docId) {
		return payloads_.get(docId);
	}

	public Collection<Descriptor> getDescriptors() {
		return descriptors_.getElements();
	}

	public synchronized Set<String> getKeys() {
		return new HashSet<String>(descriptors_.getKeys());
	}

	/**
	 * The matching itself is done by the descriptor over all stored descriptors.
	 */
	public synchronized Collection<String> getKeys(Descriptor desc) {
		return desc.getMatchingKeys(descriptors_.getElements());
	}

	public synchronized int getNbElements() {
		return descriptors_.size();
	}
}
