/*
 * Holds a status, newAES, a session id and a list of app token entries. The list is kept sorted so
 * that the most recently used entry comes first.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AppInfoResponse implements Serializable {
    private static final Logger LOGGER = LoggerFactory.getLogger(AppInfoResponse.class);
    public Status status = null;
    public String newAES = null;
    public String sessionId = null;
    /**
     * The list is final and owned by this object. getAppTokenData hands out this same list, so a
     * caller that changes it changes the stored data.
     */
    private final List<AppTokenInfo> data = new ArrayList<>();

    public void setAppTokenData(List<AppTokenInfo> list) {
        // Clearing first means each call replaces the entries rather than appending to them. A
        // null argument leaves the list empty.
        data.clear();

        if (list != null) {
            data.addAll(list);
        }

        // sort, most recently used first
        if (data.size() > 1) {
            Collections.sort(data, new Comparator<AppTokenInfo>() {
                @Override
                public int compare(final AppTokenInfo object1, final AppTokenInfo object2) {
                    // Swapping the arguments gives descending order of lastUsed, compared as plain
                    // strings, so "b" sorts before "a".
                    return object2.lastUsed.compareTo(object1.lastUsed);
                }
            });
        }
        for (AppTokenInfo obj : data) {
            LOGGER.debug("last used " + obj.lastUsed);
        }
    }

    public List<AppTokenInfo> getAppTokenData() {return data;}

    public boolean hasStatusOk() {return status == Status.OK;}
}
