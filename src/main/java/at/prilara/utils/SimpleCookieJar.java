/*
 * Keeps cookies in memory for an OkHttp client, combining cookies received from servers with fixed
 * headers added by the app. Cookies from responses and from addCookie(Cookie) go into the cookie
 * list. addCookie(String) instead stores a raw header that is parsed against each request URL.
 * That header is sent on every request until a received or added cookie of the same name replaces
 * it. Expired cookies are dropped lazily, when a request loads cookies.
 */
package at.prilara.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleCookieJar implements CookieJar {
    public final static Logger LOGGER = LoggerFactory.getLogger(SimpleCookieJar.class);
    public final List<Cookie> cookies = new ArrayList<>();
    /**
     * Maps a cookie name to the raw header string given to addCookie(String).
     */
    public final Map<String, String> pendingCookieHeaders = new HashMap<>();

    public void addCookie(String header) {
        LOGGER.debug("addCookie: for every request: {}", header);
        // The name is the text before the first '=', so "session=abc; Path=/" gives "session".
        // Stored cookies with that name, in any letter case, are removed so the pending header
        // takes over.
        final String name = header.split("=")[0];
        pendingCookieHeaders.put(name, header);
        final ArrayList<Cookie> toRemove = new ArrayList<>();
        for (Cookie cookie : cookies) {
            if (name != null && name.equalsIgnoreCase(cookie.name())) {
                toRemove.add(cookie);
            }
        }
        for (Cookie cookie : toRemove) {
            cookies.remove(cookie);
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl httpUrl) {
        final ArrayList<Cookie> toRemove = new ArrayList<>();
        final ArrayList<Cookie> others = new ArrayList<>();
        for (final Cookie cookie : cookies) {
            // Expired cookies are collected and removed after the loop, so the list is not
            // modified while it is being iterated.
            if (cookie.expiresAt() < System.currentTimeMillis()) {
                toRemove.add(cookie);
            } else if (cookie.matches(httpUrl)) {
                others.add(cookie);
            }
        }
        for (Cookie cookie : toRemove) {
            cookies.remove(cookie);
        }
        for (final Map.Entry<String, String> mapEntry : pendingCookieHeaders.entrySet()) {
            // Each pending header is parsed for this URL, so it takes the request host as its
            // default domain. A header that Cookie.parse rejects for this URL is skipped.
            final Cookie cookie = Cookie.parse(httpUrl, mapEntry.getValue());
            if (cookie != null) {
                others.add(cookie);
            }
        }

        LOGGER.debug("load for {}: {}", httpUrl, others);
        return others;
    }

    @Override
    public void saveFromResponse(HttpUrl httpUrl, List<Cookie> list) {
        LOGGER.debug("store for {}: {}", httpUrl, list);
        for (Cookie cookie : list) {
            // A received cookie replaces any stored one with the same name, domain and path.
            for (Iterator<Cookie> it = cookies.iterator(); it.hasNext(); ) {
                final Cookie old = it.next();
                if (old.name().equals(cookie.name()) && old.domain().equals(cookie.domain())
                        && old.path().equals(cookie.path())) {
                    it.remove();
                }
            }
            cookies.add(cookie);
            // A received cookie drops the pending header of the same name, so from then on the
            // server's value is sent.
            pendingCookieHeaders.remove(cookie.name());
        }
    }

    public void addCookie(Cookie cookie) {
        LOGGER.debug("addCookie: {}", cookie);
        cookies.add(cookie);
        pendingCookieHeaders.remove(cookie.name());
    }
}
