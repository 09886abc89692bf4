/*
 * Holds three maps from BindingEnvironment to string lists (fingerprints, SP URLs and return URLs)
 * and looks each one up by environment. A lookup uses the entry for the given environment when
 * that key is present. Otherwise it uses the entry stored under BindingEnvironment.ANY.
 */
package at.prilara.utils.ipc;

import at.prilara.common.BindingEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppInfo {

    /**
     * Logger
     */
    public final static Logger logger = LoggerFactory.getLogger(AppInfo.class);

    public final HashMap<BindingEnvironment, ArrayList<String>> fingerprints;
    public final HashMap<BindingEnvironment, ArrayList<String>> returnUrls;
    public final HashMap<BindingEnvironment, ArrayList<String>> spUrls;

    /**
     * The parameter order is fingerprints, spUrls, returnUrls, which differs from the field order,
     * so SP URLs go second. The maps are stored as given, not copied.
     */
    public AppInfo(
            HashMap<BindingEnvironment, ArrayList<String>> fingerprints,
            HashMap<BindingEnvironment, ArrayList<String>> spUrls,
            HashMap<BindingEnvironment, ArrayList<String>> returnUrls
    ) {
        this.fingerprints = fingerprints;
        this.spUrls = spUrls;
        this.returnUrls = returnUrls;
    }

    /**
     * A null map yields a new empty list. If neither the environment nor ANY is a key, HashMap.get
     * returns null. The returned list is the stored one, so a caller's changes alter this object.
     */
    public ArrayList<String> getFingerprint(BindingEnvironment environment) {
        if(fingerprints == null) {
            logger.warn("No fingerprints found");
            return new ArrayList<>();
        }

        if(fingerprints.containsKey(environment))
            return fingerprints.get(environment);

        return fingerprints.get(BindingEnvironment.ANY);
    }

    /**
     * Same lookup and fallback rules as getFingerprint, applied to returnUrls.
     */
    public ArrayList<String> getReturnUrlForType(BindingEnvironment environment) {
        if(returnUrls == null) {
            logger.warn("No return URLs found");
            return new ArrayList<>();
        }

        if(returnUrls.containsKey(environment))
            return returnUrls.get(environment);

        return returnUrls.get(BindingEnvironment.ANY);
    }

    /**
     * Same lookup and fallback rules as getFingerprint, applied to spUrls.
     */
    public ArrayList<String> getSpUrlForType(BindingEnvironment environment) {
        if(spUrls == null) {
            logger.warn("No SP URLs found");
            return new ArrayList<>();
        }

        if(spUrls.containsKey(environment))
            return spUrls.get(environment);

        return spUrls.get(BindingEnvironment.ANY);
    }
}
