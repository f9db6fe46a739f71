package casa.dodwan.android.easyfish;

import android.util.Log;

import casa.dodwanapp.fishwan.Fishwan;

/**
 * Entry point of the EasyFish service, built on top of Fishwan.
 * <p>
 * This class allows the management of FileEntrys exchanged between Dodwan hosts.
 */
public class EasyFish {

	/**
	 * Set only by the constructor, so this stays null until an EasyFish has been created; a later
	 * construction replaces it.
	 */
	private static EasyFish instance;	

	public static EasyFish getInstance() {
		return instance;
	}

	private Fishwan fishwan_;
	private FishwanAdapter fishwanAdapter_;
	public FileReceptionListener fileReceptionListener_;
	
	/**
	 * Creates the EasyFish's instance.
	 * @param fishwan fish instance
	 */
	public EasyFish(Fishwan fishwan) throws Exception {
		fishwan_=fishwan;
		fishwanAdapter_ = new FishwanAdapter(fishwan_);
		
		fileReceptionListener_ = new FileReceptionListener();
		// The listener must be registered before any reception, and close() unregisters this same
		// object.
		fishwan_.addFishwanListener(fileReceptionListener_);
		
		// Published last, so getInstance() never returns a partly built instance.
		instance=this;
		Log.i("DodwanDroid","EasyFish is created");
	}
	
	/**
	 * Free resources 
	 */
	public void close() {
		fishwan_.removeFishwanListener(fileReceptionListener_);
	}
}
