/*
 * Builds the app's main tabbed screen, with five tabs that each host another activity, and clears
 * reception notifications as the user views tabs. If the service singleton is not running,
 * onCreate finishes the activity before building anything. Otherwise it registers itself with the
 * application singleton, sets a title from the user's full name, adds the tabs, and selects a
 * starting tab taken from the launching intent. onResume and onTabChanged pass a tab index to
 * BrowseReceptionListener.cancelNotification.
 */
package casa.dodwan.android;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import casa.dodwan.android.browser.BrowseReceptionListener;
import casa.dodwan.android.contacts.ContactListActivity;
import casa.dodwan.android.contacts.ContactsUtils;
import casa.dodwan.android.easyfish.FileBrowseActivity;
import casa.dodwan.android.preswan.PreswanActivity;
import casa.dodwan.android.textwan.TextBrowseActivity;
import casa.dodwanapp.contacts.ContactsEnvironment;

public class MainTabActivity extends TabActivity implements TabHost.OnTabChangeListener {
	
	// tab numbers
	public static int TAB_PRESWAN = 0;
	/**
	 * These indices must match the order of the addTab calls in onCreate, because TabHost numbers
	 * tabs by insertion. Index 1 is the contacts tab, which is added second but has no constant
	 * here.
	 */
	public static int TAB_TEXTWAN = 2;
	public static int TAB_EASYFISH = 3;
	public static int TAB_SETUP = 4;
	public static int NB_TAB = 5;
	
	// tab tags
	public static String TAG_PRESWAN = "preswan";
	/**
	 * Tags are passed to newTabSpec, and onTabChanged compares against them to find which tab was
	 * chosen.
	 */
	public static String TAG_CONTACTS = "contacts";
	public static String TAG_TEXTWAN = "textwan";
	public static String TAG_EASYFISH = "easyfish";
	public static String TAG_SETUP = "more";
	
    /**
     * Assigned only in onCreate; onResume reads it.
     */
    private TabHost tabHost;

	
		
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Finishing here skips all setup, so no tabs are added when the service is missing or
        // stopped.
        if ((DodwanDroidService.getInstance() == null) || (!DodwanDroidService.getInstance().isStarted()))
        {
        	this.finish();
    		return;
        }
        
        // Stores this instance in the application singleton so other code can reach the tab
        // activity.
        DodwanApplication.getInstance().tabActivity = this;
        
        setTitle(makeTitle(ContactsEnvironment.getInstance().getMyFullName()));
        setContentView(R.layout.main_tab);
        
        tabHost = getTabHost();  // The activity TabHost
	    TabHost.TabSpec spec;  // Reusable TabSpec for each tab
	    Intent intent;  // Reusable Intent for each tab
	
	    // Create an Intent to launch an Activity for the tab (to be reused)
	    intent = new Intent().setClass(this, PreswanActivity.class);
	
	    // Initialize a TabSpec for each tab and add it to the TabHost
	    spec = tabHost.newTabSpec(TAG_PRESWAN)
	    			  .setIndicator(getResources().getString(R.string.preswan_tab_title), getResources().getDrawable(R.drawable.ic_tab_neighbours))
	                  .setContent(intent);
	    tabHost.addTab(spec);
	
	    // Do the same for the other tabs
	    intent = new Intent().setClass(this, ContactListActivity.class);
	    spec = tabHost.newTabSpec(TAG_CONTACTS)
	                  .setIndicator(getResources().getString(R.string.contacts_title), getResources().getDrawable(R.drawable.ic_tab_neighbours))
	                  .setContent(intent);
	    tabHost.addTab(spec);
	    
	    intent = new Intent().setClass(this, TextBrowseActivity.class);
	    spec = tabHost.newTabSpec(TAG_TEXTWAN)
	                  .setIndicator(getResources().getString(R.string.textwan_browser_title), getResources().getDrawable(R.drawable.ic_tab_messages))
	                  .setContent(intent);
	    tabHost.addTab(spec);
	    
	    intent = new Intent().setClass(this, FileBrowseActivity.class);
	    spec = tabHost.newTabSpec(TAG_EASYFISH)
	                  .setIndicator(getResources().getString(R.string.easyfish_browser_title), getResources().getDrawable(R.drawable.ic_tab_files))
	                  .setContent(intent);
	    tabHost.addTab(spec);
	    
	    intent = new Intent().setClass(this, SetupActivity.class);
	    spec = tabHost.newTabSpec(TAG_SETUP)
	                  .setIndicator(getResources().getString(R.string.setup_title), getResources().getDrawable(R.drawable.ic_tab_more))
	                  .setContent(intent);
	    tabHost.addTab(spec);
	
	    // The starting tab comes from the "TAB_IDX" extra and defaults to 0. For example, a caller
	    // passing 3 opens the easyfish tab.
	    int defaultTab = TAB_PRESWAN;
	    
	    Intent activityIntent = getIntent();
	    if (activityIntent != null)
	    	defaultTab = activityIntent.getIntExtra("TAB_IDX", TAB_PRESWAN);
	    
	    tabHost.setCurrentTab(defaultTab);
	    
	    // The listener is set after setCurrentTab, so selecting the starting tab does not call
	    // onTabChanged.
	    tabHost.setOnTabChangedListener(this);
    }
    
    /**
     * Returns the app name alone when userId is null. Otherwise it appends an em dash and the
     * contact's full display name.
     */
    public String makeTitle(String userId)
    {
    	if (userId != null)
    		return getResources().getString(R.string.app_name) + " \u2014 " + ContactsUtils.getFullDisplayName(userId);
    	
    	return getResources().getString(R.string.app_name);
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	
    	// Clears the notification tied to whichever tab is showing each time the activity comes
    	// back to the foreground.
    	BrowseReceptionListener.cancelNotification(this, tabHost.getCurrentTab());
    }
    
    @Override
    public void onTabChanged(String tag)
    {
    	// Only the textwan and easyfish tabs clear a notification; other tags do nothing.
    	if (tag.equals(MainTabActivity.TAG_TEXTWAN))
    	{
    		BrowseReceptionListener.cancelNotification(this, MainTabActivity.TAB_TEXTWAN);
    	}
    	else if (tag.equals(MainTabActivity.TAG_EASYFISH))
    	{
    		BrowseReceptionListener.cancelNotification(this, MainTabActivity.TAB_EASYFISH);
    	}
    }

}
