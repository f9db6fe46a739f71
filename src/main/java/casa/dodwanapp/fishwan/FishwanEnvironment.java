/*
 * Resolves the Fishwan file locations inside the "fishwan" service environment. These are a base
 * directory named "filesharing" under the system var host path, a reception history file and a
 * subscriptions directory. The last two can be overridden by properties. The constructor resolves
 * the paths and creates the subscriptions directory if needed, and getInstance lazily builds one
 * shared instance on its first call. getReceptionDirectory computes the folder for received files
 * anew on each call.
 */
package casa.dodwanapp.fishwan;

import casa.dodwan.util.ServiceEnvironment;
import casa.dodwan.util.SystemEnvironment;

import java.io.File;
import java.io.IOException;

/**
 * A Fishwan specific ServiceEnvironment.
 * 
 * 
 */
public class FishwanEnvironment extends ServiceEnvironment {
	private static FishwanEnvironment instance_;
	private File fishwanVarHostPath_= null;
    
            private File receptionHistoryFile_= null;
            private File subscriptionsDir_= null;
	/**
	 * Constructs the Fishwan environment
	 */
    public FishwanEnvironment() {
    	super("fishwan");

	fishwanVarHostPath_= new File(SystemEnvironment.varHostPath, "filesharing");
	// Reception history
	String defaultReceptionHistoryFile= fishwanVarHostPath_.getPath() + File.separator+ "reception.history";
	// Property fishwan.reception_history_file overrides the default path <base>/reception.history.
	receptionHistoryFile_= new File(properties.getString("fishwan.reception_history_file", defaultReceptionHistoryFile));

	// Subscriptions backup
	String defaultSubscriptionsDir= fishwanVarHostPath_.getPath() + File.separator+ "subscriptions";
	subscriptionsDir_= new File(properties.getString("fishwan.subscriptions_dir", defaultSubscriptionsDir));
        // mkdirs also creates missing parents; its result is not checked.
        if(!subscriptionsDir_.exists()) subscriptionsDir_.mkdirs();
    }

	static public FishwanEnvironment getInstance() {
		if(instance_ == null) { instance_= new FishwanEnvironment(); }
		return instance_;
	}

    /** Saves the user configuration.
     */
    public void saveUserConfiguration() throws IOException {
    	properties.saveUserConfiguration();
    }

	/** Returns the fishwan var host path.
	 */
	public File getFishwanVarHostPath() { return fishwanVarHostPath_; }

	/** Returns the reception history file.
	 */
	public File getReceptionHistoryFile() { return receptionHistoryFile_; }
	   
	/** Returns subscriptions backup directory
	 */
	public File getSubscriptionsDir() { return subscriptionsDir_; }

    public File getReceptionDirectory() {
        String homeFolder= System.getProperty("user.home");
        if(homeFolder==null || homeFolder.equals(""))
        	homeFolder= new File(SystemEnvironment.homePath).getParentFile().getParent();
        // Example: with no user.home and homePath "/opt/x/home", the parent is "/opt/x" and its
        // parent "/opt", giving "/opt/DoDWAN-Files". The directory is not created here.
        return new File(homeFolder, "DoDWAN-Files");
    }
}
