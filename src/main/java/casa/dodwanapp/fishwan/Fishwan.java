package casa.dodwanapp.fishwan;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.DescriptorBufferizer;
import casa.dodwan.message.MessageReceiver;
import casa.dodwan.pubsub.PubSubService;
import casa.dodwan.run.Dodwan;
import casa.dodwan.util.Console;
import casa.dodwan.util.Logger;
import casa.dodwan.util.Service;
import casa.dodwanapp.contacts.ContactsEnvironment;
import casa.dodwanapp.contacts.MyDetailsListener;

import java.io.File;
import java.net.URI;
import java.util.Iterator;
import java.util.Set;

/**
 * The file sharing application provides the ability for users to publish or
 * register their interests in files.
 * 
 * @see casa.dodwan.pubsub.PubSubService
 * 
 */
public class Fishwan extends Service implements MyDetailsListener {
	/**
	 * Set by the constructor; getInstance returns the most recently built service, or null before
	 * any exists.
	 */
	private static Fishwan instance_;
	
	/**
	 * This service's environment.
	 */
	public static FishwanEnvironment env = new FishwanEnvironment();

	/** Command line console interface.
	 */
	private Console console_= null;

	/**
	 * The pubsub service used for processing publications, subscriptions, and
	 * requests.
	 * 
	 */
	private PubSubService pubSubService_;

	/**
	 * A service pattern used by methods to get receivers pattern.
	 */
	private Descriptor servicePattern_;

	/**
	 * A Descriptor Bufferizer used for saving and loading Descriptor from
	 * files.
	 */
	private DescriptorBufferizer descriptorBufferizer_= new DescriptorBufferizer();
	
	/** The event logger.
	 */
	public FishwanListener logger_= new FishwanLogger();
	
	/**
	 * Dispatcher that dispatch received events.
	 */
	private FishwanEventDispatcher eventDispatcher_ = new FishwanEventDispatcher();

	/**
	 * The directory where subscriptions are saved.
	 */
	private File subscriptionsDir_= null;

	// Keys used by the file sharing application
	/** Publisher of the document */
	public static final String KEY_SRC = "filesrc"; // Publisher of the document
	private static final String FISHWAN_KEY_RECEPTION = "reception"; // Subscription activated when a file is received
	private static final String FISHWAN_KEY_RELAY = "fishwan:relay"; // Subscription activated when any file is received (for relaying)
	/** Destination of the document */
	public static final String KEY_DEST = "filedst"; // Destination of the document

	private File receptionDirectory= FishwanEnvironment.getInstance().getReceptionDirectory();
	/** Name of the Dodwan associated attribute that field is used for storing the destination name.
	 */
	public static final String DODWAN_DST= "_dst";
	
	/** Used for prepending real subscription to the PubSubService to be captured
	 * by the Fishwan service.
	 */
	private static String SUBSCRIPTION_PREFIX = "fishwan:";
	
	// Methods
	/**
	 * Creates a file sharing service which happens to be enabled.
	 * 
	 * @param dodwan
	 *            the DoDWAN instance providing the pubsub service to use
	 * @throws Exception
	 */
	public Fishwan(Dodwan dodwan) throws Exception {
		Logger.log("Fishwan", "Starting Fishwan ");						
		instance_ = this;
		// Kept suspended while listeners, saved subscriptions and standard subscriptions are set
		// up, and resumed only at the end.
		super.suspend();
		pubSubService_ = dodwan.pubSubService;		
		setVerbosity(0);

		servicePattern_ = new Descriptor();
		servicePattern_.setAttribute("_stype", "service/filesharing");
		
		subscriptionsDir_ = env.getSubscriptionsDir();
		// Registering:
		addFishwanListener(logger_);
		addFileReceptionHistoryArchiver();
		
		// Subscriptions saved by earlier runs are subscribed again from their files. deleteFile is
		// false because subscribe saves each one back under its file name in this same directory,
		// so deleting afterwards would remove the copy just written.
		load(subscriptionsDir_, false);
		
		// Adding FISHWAN's standard subscription
    	ContactsEnvironment cEnv = ContactsEnvironment.getInstance();
    	// The reception pattern is built from the contacts uid and gids, so the standard
    	// subscriptions are added only when a Contacts environment exists; this service is then
    	// told of later uid or gid changes.
    	if(cEnv!= null) {
    		addReceptionSubscription();
    		addRelaySubscription();
    		cEnv.addMyDetailsListener(this);
    	} else System.err.println("Fishwan: no Contacts instance found");
		
		if (!receptionDirectory.exists())
			receptionDirectory.mkdirs();
		super.enable();
		super.resume();
	}


	/** Add a listener to Fishwan.
	 * @param listener the listener added.
	 */
	public void addFishwanListener(FishwanListener listener) {
		eventDispatcher_.addListener(listener);
	}
	
	/** Removes a listener to Fishwan.
	 * @param listener the listener removed.
	 */
	public void removeFishwanListener(FishwanListener listener) {
		eventDispatcher_.removeListener(listener);
	}

	/** File reception archiver.
	 */
	private FishwanListener fileReceptionHistoryArchiver_;
	/** Add the listener listening incoming file reception.
	 * Here it is only the Listenable dispatcher which is needed.
	 */
	private void addFileReceptionHistoryArchiver() {
		fileReceptionHistoryArchiver_= new FileReceptionHistoryArchiver();
		addFishwanListener(fileReceptionHistoryArchiver_);
	}
	/** Remove the listener listening incoming file reception.
	 * Here it is only the listenable dispatcher which is needed.
	 */
	private void removeFileReceptionHistoryArchiver() {
		removeFishwanListener(fileReceptionHistoryArchiver_);
	}

	/** Access to the pubSubService_.
	 * @return the pubpsub service used by this Fishwan instance
	 */
	public PubSubService getPubSubService() { return pubSubService_; }

    /** Load subscriptions from a file or directory.
     */
    public void load(File h, boolean deleteFile) throws Exception {
        if(verbosity.isEnabled()) System.out.println("fishwan#Fishwan.load("+ h.getPath() +")");
        // A directory loads every entry it lists; any other path is treated as one subscription
        // file.
        File[] loadedFiles= h.isDirectory() ? h.listFiles() : new File[] { h };
        for(int i= 0; i< loadedFiles.length; i++) {
            File loadedFile= loadedFiles[i];
            loadSubscription(loadedFile);
            if(deleteFile) deleteSubscription(loadedFile);
        }
    }

    /** Load  subscription.
     */
    public void loadSubscription(File loadedFile_) {
        if(verbosity.isEnabled()) System.out.println("fishwan#Fishwan.loadSubscription("+ loadedFile_ +")");
        try {
            Descriptor d= descriptorBufferizer_.fromFile(loadedFile_);
            String executable= d.getAttribute("_executable");
            String path= d.getAttribute("_path");
            // _path and _executable are kept in the file only to rebuild the processor; they are
            // stripped so they are not part of the match pattern.
            d.removeAttribute("_path");
            d.removeAttribute("_executable");
            // The file name becomes the subscription key.
            subscribe(loadedFile_.getName(), d, path, executable);
        } catch(Exception e) {
            e.printStackTrace();
            System.err.println("fishwan#Fishwan.loadSubscription(): Failed to load subscription from "+ loadedFile_);
        }
    }

    /** Save the subscription desc with key in this service subscriptions directory.
     * The subscription is not saved if this service subscriptionsDir_ is equal to null.
     */
    public void saveSubscription(String key, Descriptor desc, String path, String executable) {
        if(subscriptionsDir_== null) return;
        if(verbosity.isEnabled()) System.out.println("fishwan#Fishwan.saveSubscription("+ key +", "+ desc +", "+ path +", "+ executable +")");
        // The file is named after the bare key, without SUBSCRIPTION_PREFIX; a later save with the
        // same key overwrites it.
        File subscriptionFile= new File(subscriptionsDir_, key);
        // Copied so the _path and _executable attributes written to the file do not end up in the
        // caller's descriptor.
        Descriptor cleanDesc= new Descriptor(desc);
        if(path!= null) cleanDesc.setAttribute("_path", path);
        if(executable!= null) cleanDesc.setAttribute("_executable", executable);
        try {
            descriptorBufferizer_.toFile(cleanDesc, subscriptionFile);
        } catch(Exception e) {
            System.err.println("fishwan#Fishwan.saveSubscription(): failed to save subscription in "+ subscriptionFile);
        }
    }

    /** Deletes a subscription file.
     */
    public void deleteSubscription(File h) {
        if(verbosity.isEnabled()) System.out.println("fishwan#Fishwan.deleteSubscription("+ h +")");
        try {
            h.delete();
        } catch(Exception e) {
            System.err.println("fishwan#Fishwan.deleteSubscription("+ h +"): failed to delete file");
        }
    }
    
	/**
	 * Returns the console associated with this file sharing application. The
	 * result is either created or reused.
	 * 
	 * @return the console which controls this application
	 */
	public Console console() {
		if (console_ == null)
			console_ = new FishwanConsole(this);
		return console_;
	}

	/**
	 * Gets whether this file sharing service is subscribed with the given key.
	 * 
	 * @param key
	 *            a key to query
	 * @return <code>true</code> if this file sharing service is subscribed,
	 *         false otherwise
	 */
	public boolean isSubscribed(String key) {
		// Pubsub keys carry SUBSCRIPTION_PREFIX, so the bare key is prefixed before the lookup.
		return getKeys().contains(SUBSCRIPTION_PREFIX+ key);
	}

	/**
	 * Subscribes. A processor is attached only if a path or an executable is
	 * given.
	 * 
	 * @param key
	 *            a unique identifier for this subscription
	 * @param desc
	 *            the file descriptor. This descriptor may contain
	 *            extra information such as an original sender id (KEY_SRC)
	 * @param path
	 *            optional: not null if the user expects to keep the file at
	 *            this position
	 * @param executable
	 *            optional: not null if the user expects the executable to be
	 *            run on the file after it is received
	 * @throws Exception
	 *             may be thrown if there is a problem with the descriptor
	 */
	public void subscribe(String key, Descriptor desc, String path, String executable) throws Exception {
		if (verbosity.isEnabled())
			System.out.println("fishwan#Fishwan.subscribe("+ key +", "+ desc 
					+", "+ path +", "+ executable +")");
		// Forced so that getKeys, which filters on servicePattern_, includes this subscription.
		desc.setAttribute("_stype", "service/filesharing");
		FishwanProcessor fishwanProcessor= (path!= null || executable!= null)? new FishwanProcessor(path, executable, eventDispatcher_ , pubSubService_ ) : null;
		// logger_ is called directly here; eventDispatcher_ is the listener handed to the
		// processor.
		logger_.subscribe(key, desc, path, executable);
		pubSubService_.addSubscription(SUBSCRIPTION_PREFIX+ key, desc, fishwanProcessor);
		saveSubscription(key, desc, path, executable);
	}

	/**
	 * Removes the subscription with the given key (if any) from this file
	 * sharing service.
	 * 
	 * @param key
	 *            the key of the subscription to remove
	 */
	public void remove(String key) {
		if (verbosity.isEnabled())
			System.out.println("fishwan#Fishwan.remove(" + key + ")");
		logger_.removeSubscription(key);
		pubSubService_.removeSubscription(SUBSCRIPTION_PREFIX+ key);
		// The saved file is deleted too, so the key is not restored by load at the next start.
		if(subscriptionsDir_!= null) deleteSubscription(new File(subscriptionsDir_, key));
	}

	 /**
	 * Publishes the file designated by the given URI with the given descriptor.
	 * 
	 * @param d
	 *            the file descriptor. This descriptor may contain
	 *            extra information such as an original sender id (KEY_SRC)
	 * @param filePath
	 *            the URI of the user's file
	 * @throws Exception
	 *             may be thrown if there is a problem with the descriptor
	 */
	public void publish(Descriptor d, String filePath) throws Exception {
		System.out.println("fishwan#Fishwan.publish("+ d +","+ filePath+")");
		if (isSuspended()) {
			if (verbosity.isEnabled())
				System.out.println("fishwan#Fishwan.publish(): "
						+ " Failure, this service is suspended. Aborting...");
			return;
		}
		
		String filePathName= null;
		try {
		    // filePath is parsed as a URI and only its decoded path is used, e.g.
		    // "file:/tmp/a.txt" gives "/tmp/a.txt"; text that is not a valid URI ends in the
		    // failure message below.
		    URI uri= new URI(filePath);
		    String path= uri.getPath();
			File f = new File(path);
			if (!f.exists()) {
				System.err
						.println("fishwan#Fishwan.publish(): Unknown file "
								+ path);
				return;
			}
			filePathName = f.getAbsolutePath();

			int size = ((int) f.length());
			// Every publication gets a new document id, even when the same descriptor is published
			// again.
			d.setUniqueDocumentId();
			d.setAttribute("_cachable", "true");
			d.setAttribute("_fname", f.getName());
			d.setAttribute("_stype", "service/filesharing");
			d.setAttribute("_fsize", Integer.toString(size));
			if (verbosity.isEnabled())
				System.out.println("Publishing file: " + filePathName
						+ " with key " + d.getDocumentId());
			logger_.publish(d);
			pubSubService_.publish(d, f);
		} catch (Exception e) {
			System.err.println("fishwan#Fishwan.publish(): Failed to publish file "+ filePathName);
		}
	}

	/**
	 * Returns a collection of all the keys used by file sharing subscriptions.
	 * 
	 * @return a collection of subscription keys
	 */
	public Set<String> getKeys() {
		// Keys are returned as stored in the pubsub service, with SUBSCRIPTION_PREFIX.
		return pubSubService_.getKeys(servicePattern_);
	}

	/**
	 * Returns the message receiver associated with the given key. The message
	 * receiver processes messages that match a specific subscription.
	 * 
	 * @param key
	 *            the identifier for the subscription
	 * @return the receiver associated with the key or <code>null</code> if no
	 *         such subscription exists
	 */
	public MessageReceiver getReceiver(String key) {
		if (verbosity.isEnabled())
			System.out.println("fishwan#Fishwan.getReceiver("+ key + ")");
		// key must be given as getKeys returns it, prefix included; a bare subscription key is not
		// found and yields null.
		return (pubSubService_.getKeys(servicePattern_).contains(key)) ? pubSubService_.getReceiver(key)
				: null;
	}

	/**
	 * Suspends the file sharing application if it is enabled.
	 */
	public void suspend() {
		if (verbosity.isEnabled())
			System.out.println("fishwan#Fishwan.suspend()");
		// Suspend and resume are ignored while the service is disabled.
		if (isEnabled()) {
			super.suspend();
		} else {
			if (verbosity.isEnabled())
				System.out.println("fishwan#Fishwan.suspend(): "
						+ " Failure, this service is disabled");
		}
	}

	/**
	 * Resumes a suspended file sharing application if it is enabled.
	 */
	public void resume() {
		if (verbosity.isEnabled())
			System.out.println("fishwan#Fishwan.resume()");
		if (isEnabled()) {
			super.resume();
		} else {
			if (verbosity.isEnabled())
				System.out.println("fishwan#Fishwan.resume(): "
						+ " Failure, this service is disabled");
		}
	}

	/**
	 * Returns a string representation of this file sharing application.
	 * Provides information about the current status of the service.
	 * 
	 * @return a string representation of this application
	 */
	public String toString() {
		return "Fishwan(isEnabled=" + isEnabled() + ", isSuspended="
				+ isSuspended();
	}

	/**
	 * setVerboseness of this service. 0: Off 1: Messages
	 */
	public void setVerbosity(int v) {
		// Only 0 disables messages; any other value, negative included, enables them.
		switch (v) {
		case 0:
			verbosity.disable();
			break;
		default:
			verbosity.enable();
			break;
		}
		System.out.println("fishwan#Fishwan.setVerbosity(" + v + ")");
	}

	/** Removes the listeners and the standard subscriptions.
	 */
	public void stop() {
		// Only the listeners and the standard subscriptions are removed; user subscriptions stay
		// registered and saved. The reception one goes through remove, which also deletes its
		// saved file.
		removeFileReceptionHistoryArchiver();
		removeFishwanListener(logger_);
		removeReceptionSubscription();
		removeRelaySubscription();
	}
	
	public static Fishwan getInstance() { return instance_; }


    /** Subscribe to a standard subscription. Here its about filedst.
     */
    private void addReceptionSubscription() {
        // The pattern is a regex alternation over the comma-separated destination list: uid "u1"
        // and gid "g1" give ".*,u1,.*|.*,g1,.*", which matches ",g2,g1,". A name must be enclosed
        // by commas in KEY_DEST to match.
        StringBuffer pattern= new StringBuffer(200);
    	ContactsEnvironment cEnv = ContactsEnvironment.getInstance();
    	String myUid= cEnv.getMyFullName();
        if(myUid!= null) pattern.append(".*,"+ myUid +",.*");
        Iterator<String> iter= cEnv.getMyGids().iterator();
        while(iter.hasNext()) {
            String gid= iter.next();
            pattern.append("|.*,"+ gid +",.*");
        }

        Descriptor d= new Descriptor();
        d.setAttribute(KEY_DEST, new String(pattern));
        // Received files go to the reception directory, which the constructor creates only after
        // this call.
        String path= receptionDirectory.getAbsolutePath();
        System.out.println("Fishwan adding subscription "+FISHWAN_KEY_RECEPTION+ " : "+ d + " path: "+path);
        try {
        	// Goes through subscribe, so the reception subscription is logged and saved under its
        	// key like a user subscription.
        	subscribe(FISHWAN_KEY_RECEPTION, d, path, null);
        } catch(Exception e) {
        	System.out.println("Fishwan: "+FISHWAN_KEY_RECEPTION+" subscription failed. Reception dir="+ path);
        	e.printStackTrace();
        }        
    }
    
    /** Remove the standard reception subscription.
     */
    private void removeReceptionSubscription() {
        remove(FISHWAN_KEY_RECEPTION);
    }
    
    /** Subscribe to a standard relay subscription (filesharing subscription type).
     */
    private void addRelaySubscription() {    		
        Descriptor d= new Descriptor();
        d.setAttribute("_stype", "service/filesharing");
        System.out.println("Fishwan adding subscription "+FISHWAN_KEY_RELAY+ " : "+ d);
        // Added straight to the pubsub service with no processor, so it is neither logged nor
        // saved; its key already begins with the same text as SUBSCRIPTION_PREFIX.
        pubSubService_.addSubscription(FISHWAN_KEY_RELAY, d, null);
    }
    
    /** Remove the standard relay subscription.
     */
    private void removeRelaySubscription() {
        pubSubService_.removeSubscription(FISHWAN_KEY_RELAY);
    }
    
    // Implements MyDetailsListener
	public void myUidUpdated(String newUid) {
		// The pattern depends on uid and gids, so it is dropped and rebuilt on either change.
		removeReceptionSubscription();
		addReceptionSubscription();
	}
	
	public void myGidsUpdated(Set<String> newGids) {
		removeReceptionSubscription();
		addReceptionSubscription();
	}
}
