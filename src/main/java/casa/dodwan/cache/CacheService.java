/*
 * Wraps a Cache as a service that can be enabled, disabled, suspended and resumed, and fills that
 * cache from a persistence directory when it is built. load reads each descriptor file in the
 * directory's "descriptors" subfolder and puts unexpired ones into the cache. It hands expired
 * ones, or every one when flushing is forced, to flush, which either removes the entry from the
 * cache or deletes its descriptor and payload files directly. Suspend and resume act only while
 * the service is enabled, and one console is created lazily for interactive control.
 */
package casa.dodwan.cache;

import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.DescriptorZipBufferizer;
import casa.dodwan.util.Bufferizer;
import casa.dodwan.util.Console;
import casa.dodwan.util.Logger;
import casa.dodwan.util.Service;

import java.io.File;
import java.util.Date;

public class CacheService extends Service {

	public CacheService(File cacheDirectory) throws Exception {
		// The cache is built before load runs, since loading puts descriptors into it; a null
		// directory still yields an empty cache but skips loading.
		this.cache = new Cache(cacheDirectory);
		// Load cache persistence directory if not null
		if (cacheDirectory != null) {
			Logger.log("cache", "loading from filesystem");
			load(cacheDirectory, false);
		}			
		// Display some infos
		int cacheCapacity = DodwanEnvironment.getInstance().cache_capacity;
		long cacheWeight = cache.getWeight();
		int cacheElements = cache.getNbElements();
		// A capacity of zero or below gives a count-only line and so avoids dividing by zero;
		// percentages use integer division, so capacity 1000 and weight 333 log
		// used=333(33%),free=667(66%).
		if (cacheCapacity > 0) {
			long cacheFree = cacheCapacity - cacheWeight;
			Logger.log("cache", "status: nb="+cacheElements+","+"capacity="+cacheCapacity+","+"used="+cacheWeight+"("+(cacheWeight*100/cacheCapacity)+"%),free="+cacheFree+"("+((cacheFree*100)/cacheCapacity)+"%)"); 
		} else {
			Logger.log("cache", "status: nb="+cacheElements+","+"used="+cacheWeight);	
		}
	}

	public Cache cache;
	
	private Console console_ = null;
	
	public Console console() {
		// The console is built on the first request only, so later calls return the same instance.
		if (console_ == null) {
			console_ = new CacheServiceConsole(this);
		}
		return console_;
	}
	
	public void delete(String documentIds[]) throws Exception {
		// The loop starts at index 1, so the element at index 0 is never removed.
		for (int i = 1; i < documentIds.length; i++) {
			cache.remove(documentIds[i]);
		}
	}

	public void disable() {
		if (verbosity.isEnabled()) {
			System.out.println("CacheService.disable()");
		}
		if (isEnabled()) {
			super.disable();
		} else {
    	if (verbosity.isEnabled()) {
    		System.out.println("  Failure: this service is not enabled");
			}
		}
	}

	public void enable() {
		if (verbosity.isEnabled()) {
			System.out.println("CacheService.enable()");
		}
		if (!isEnabled()) {
			super.enable();
		} else {
    	if (verbosity.isEnabled()) {
    		System.out.println("  Failure: this service is already enabled");
			}
		}
	}

	public void load(File cacheDirectory, boolean forceFlush) throws Exception {
		if (verbosity.isEnabled()) {
			System.out.println("CacheService.load("+cacheDirectory.getAbsoluteFile()+")");
		}
		// Get the list of files to be loaded
		File descriptorDirectory = new File(cacheDirectory, "descriptors");
		// When "descriptors" is not a directory, that path itself is tried as a single descriptor
		// file.
		File files[] = (descriptorDirectory.isDirectory() ? descriptorDirectory.listFiles() : new File[] {descriptorDirectory});
		Bufferizer<Descriptor> bufferizer = new DescriptorZipBufferizer();
		// Process the files one by one
		long loadStart = System.currentTimeMillis();
    for (int i = 0; i < files.length; i++) {
    	File file = files[i];
    	if (verbosity.isEnabled()) {
    		System.out.println("Loading "+file.getAbsoluteFile());
    	}
    	try {
    		// Get document identifier and determines if has expired
    		Descriptor descriptor = bufferizer.fromFile(file);
    		String documentId = descriptor.getDocumentId();
    		Date deadline = descriptor.getDeadline();
    		// A deadline at or before the moment loading began counts as expired; a deadline equal
    		// to loadStart gives a difference of 0 and is discarded. Using one start time keeps
    		// the test the same for every file.
    		boolean expired = (deadline != null) && ((deadline.getTime() - loadStart) <= 0);
    		// Determines if cancelled
    		String value = descriptor.getAttribute("_cancelled");
    		boolean cancelled = (value != null) && value.equals("true");
    		if (!expired) {
    			Logger.log("cache", "load "+documentId+(cancelled?" (cancelled)":""));
					cache.load(documentId, descriptor);
    		} else {
    			Logger.log("cache", "discard "+documentId+" (obsolete)");
    			if (verbosity.isEnabled()) {
    				System.out.println("  Obsolete");
    			}
    		}
    		// If flushing is forced or object expired then flush from cache and from file system
				if (forceFlush || expired) {
    			if (verbosity.isEnabled()) {
    				System.out.println("  Flushing "+documentId);
    			}
    			flush(cacheDirectory, documentId, descriptor.getNbFragments());
    		}
    	} catch (Exception exception) {
    		if (verbosity.isEnabled()) {
    			System.out.println("  Failure");
    		}
  		}
    }
	}

	private void flush(File cacheDirectory, String documentId, int nbFragments) {
		if (verbosity.isEnabled()) {
			System.out.println("CacheService.flush("+cacheDirectory.getAbsoluteFile()+", "+documentId+")");
		}
		// Remove object from cache
  	if (cache.contains(documentId)) {
			try {
		    cache.remove(documentId);
			} catch (Exception exception) {
				// do nothing
			}
  	// If not in cache remove descriptor file and payload files
  	} else {
  		try {
  			File descriptorDirectory = new File(cacheDirectory, "descriptors");
  			File descriptorFile = new File(descriptorDirectory, documentId);
  			descriptorFile.delete();
  		} catch (Exception exception) {
  			// do nothing
  		}
  		try {
  			File payloadDirectory = new File(cacheDirectory, "payloads");
  			// Payload files are named by id and fragment index, so 3 fragments for id "d" means
  			// files d-0, d-1 and d-2.
  			for (int fragment = 0; fragment < nbFragments; fragment++) {
  				File payloadFile = new File(payloadDirectory, documentId+"-"+fragment);
  				payloadFile.delete();
  			}
  		} catch (Exception exception) {
  			// do nothing
  		}
  	}

	}

	public void setVerbosity(int level) {
		// Only level 0 turns logging off; any other value, negative included, turns it on for both
		// the service and its cache.
		switch (level) {
	  	case 0:
	  		verbosity.disable();
	  		cache.verbosity.disable();
	  	break;
	  	default:
	  		verbosity.enable();
	  		cache.verbosity.enable();
	  	break;
		}
		// This line prints whatever the new level is, even when verbosity has just been disabled.
		System.out.println("CacheService.setVerbosity("+level+")");
	}

	public void resume() {
		if (verbosity.isEnabled()) {
			System.out.println("CacheService.resume()");
		}
		// A disabled service is neither resumed nor suspended; it only reports the failure when
		// verbose.
		if (isEnabled()) {
			super.resume();
		} else {
			if (verbosity.isEnabled()) {
				System.out.println("  Failure: this service is disabled");
			}
		}
	}

	public void suspend() {
		if (verbosity.isEnabled()) {
			System.out.println("CacheService.suspend()");
		}
		if (isEnabled()) {
			super.suspend();
		} else {
			if (verbosity.isEnabled()) {
				System.out.println("  Failure: this service is disabled");
			}
		}
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CacheService");
		buffer.append("\n isEnabled:"+isEnabled());
		buffer.append("\n isSuspended: "+isSuspended());
		return buffer.toString();
	}
	
}
