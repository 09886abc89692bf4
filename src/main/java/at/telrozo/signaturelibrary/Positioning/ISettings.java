/*
 * Key-value settings lookup: single values by key, maps and first-level key lists by prefix, and a
 * working directory.
 */
package at.telrozo.signaturelibrary.Positioning;

import java.util.Map;
import java.util.Vector;

public interface ISettings {

	public String getWorkingDirectory();
	
	public String getValue(String key);
	
	public Map<String,String> getValuesPrefix(String prefix);
	
	public Vector<String> getFirstLevelKeys(String prefix);

}
