/*
 * Loads key-value pairs from config.properties in the app's assets into a Properties table and
 * answers lookups: single values by key, all entries under a prefix, and the distinct first-level
 * child keys under a dotted key. Loading runs in the constructor, so a missing asset fails
 * construction with IOException. Both prefix queries return null, not an empty collection, when
 * nothing matches.
 */
package at.telrozo.signaturelibrary;

import android.content.Context;
import android.content.res.AssetManager;

import at.telrozo.signaturelibrary.Positioning.ISettings;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 *This Class supports the settings functionality.
 *It basicly reads the properties file an returns the designed values .
 */
public class Settings implements ISettings {

	public Properties properties;
	
	public Settings(Context context) throws IOException {
		properties = new Properties();
		loadProperties(context);

	}
	
	public final void loadProperties(Context context) throws IOException {
		AssetManager assetManager = context.getAssets();
		// The stream is closed in finally even if parsing fails; calling loadProperties again adds
		// and overwrites keys without clearing old ones.
		InputStream propertiesFile = assetManager.open("config.properties");
		try {
			properties.load(propertiesFile);
		} finally {
			propertiesFile.close();
		}
		
		}
	
	public String getWorkingDirectory(){
		return null;
	}
	
	/**
	 * Example: with keys sig_obj.A.value.x and sig_obj.B, key "sig_obj" becomes "sig_obj." and
	 * yields sig_obj.A and sig_obj.B, each once, in keySet order.
	 */
	public Vector<String> getFirstLevelKeys(final String key) {
		String orgKey = key;
		final String token = ".";

		if (!orgKey.endsWith(token)) {
			orgKey = key + token;
		}
		final Set<Object> objList = properties.keySet();
		String temp;
		final Iterator<Object> it = objList.iterator();
		Vector<String> returnValue = null;
		int index = 0;
		int prefixIndex = 0;

		while (it.hasNext()) {
			temp = it.next().toString();

			if (temp.startsWith(orgKey)) {

				if (returnValue == null) {
					returnValue = new Vector<String>();
				}

				// The search starts after the prefix, so a found dot is past index 0; -1 means no
				// further dot and the whole key is kept.
				prefixIndex = temp.indexOf('.', orgKey.length());

				if (prefixIndex > 0) {
					index = prefixIndex;
				} else {
					index = temp.length();
				}

				temp = temp.substring(0, index);

				// Vector.contains keeps each child key once, at linear cost per match.
				if (!returnValue.contains(temp)) {
					returnValue.add(temp);
				}

			}
		}

		return returnValue;
	}

	public String getValue(final String key) {
		return properties.getProperty(key);
	}

	/**
	 * The prefix is matched as given, without appending a dot, so "table" also matches "tableX";
	 * the map uses full keys.
	 */
	public Map<String, String> getValuesPrefix(final String prefix) {
		final Set<Object> o = properties.keySet();
		String temp;
		final Iterator<Object> it = o.iterator();
		Map<String, String> returnValue = null;

		while (it.hasNext()) {
			temp = it.next().toString();

			if (temp.startsWith(prefix)) {

				if (returnValue == null) {
					returnValue = new HashMap<String, String>();
				}

				returnValue.put(temp, properties.getProperty(temp));
			}
		}
		return returnValue;
	}


}
