/*
 * Lazily created single instance holding the "preswan" service settings. The constructor reads the
 * local user id and the group id string from the properties once, and the getters return those
 * stored values.
 */
package casa.dodwanapp.preswan;

import casa.dodwan.util.DataFormatting;
import casa.dodwan.util.ServiceEnvironment;

import java.io.IOException;

public class PreswanEnvironment extends ServiceEnvironment {

    private static PreswanEnvironment instance_ = null;
    private String myUid = null;
    private String myGids = null;

    public PreswanEnvironment() {
        super("preswan");

        myUid = DataFormatting.cleanIdentifier(properties.getString("preswan.my_uid", ""));
        // An unset or blank uid, after cleaning, becomes null, so callers test for null rather
        // than for an empty string.
        if (myUid.equals("")) myUid = null;

        // The group ids stay as one trimmed raw string and are not split here.
        myGids = properties.getString("preswan.my_gids", "").trim();
        System.out.println("PreswanEnvironment getMyStrGids() -> #"+ myGids+"#");
    }

    public static PreswanEnvironment getInstance() {
        // The first call builds the instance, and later calls return that same object.
        if (instance_ == null)
            instance_ = new PreswanEnvironment();
        return instance_;
    }

    public void saveUserConfiguration() throws IOException {
        properties.saveUserConfiguration();
    }

    public String getMyUid() {
        return myUid;
    }
    
    public String getMyGids() {
        return myGids;
    }

}
