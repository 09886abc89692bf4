/*
 * Lists the selectable VDA header settings, each with a numeric code and a display name prefixed
 * by that code, and maps codes back to constants.
 */
package at.prilara.common;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum VdaHeader {
	
	NO_AUTH (0, "No Auth"),
	
	EGIZ_DEMO (1, "EGIZ Demo"),
	A_TRUST_TEST (2, "A-Trust Test"),
	A_TRUST_PROD (3, "A-Trust Prod"),
	
	A_TRUST_TEST2 (4, "A-Trust Test"),
	A_TRUST_ABNAHME (5, "A-Trust Abnahme"),
	;
	
	public static final Logger logger = LoggerFactory.getLogger(VdaHeader.class);
	
	/**
	 * Relies on the constants being declared in code order from 0 without gaps: each add inserts
	 * at an index equal to the list's current size, and any other order makes add throw
	 * IndexOutOfBoundsException.
	 */
	public static List<String> toFriendlyNameList() {
		VdaHeader[] moaVdaHeaderValues = VdaHeader.values();
		List<String> friendlyNames = new ArrayList<>(moaVdaHeaderValues.length);	
		for (VdaHeader vdaHeaderValue : moaVdaHeaderValues) {
			friendlyNames.add(vdaHeaderValue.toInt(), vdaHeaderValue.getFriendlyName());
		}
		return friendlyNames;
	}
	
	public final int code;
	public final String friendlyName;
	
	private VdaHeader(int code, String friendlyName) {
		this.code = code;
		// The prefix tells apart constants with the same label: A_TRUST_TEST and A_TRUST_TEST2
		// become "2: A-Trust Test" and "4: A-Trust Test".
		this.friendlyName = code + ": " + friendlyName;
	}
	
	public String asString() {
		return String.valueOf(code);
	}
	
	public String getFriendlyName() {
		return friendlyName;
	}
	
	public int toInt() {
		return code;
	}
	
	/**
	 * Unknown codes such as 7 or -1 log a warning and return A_TRUST_PROD instead of failing.
	 */
	public static VdaHeader valueOf(int index) {
		for (VdaHeader value : VdaHeader.values()) {
			if (index == value.toInt()) {
				return value;
			}
		}
		//No matching value found, fall back to A_TRUST_PROD
		logger.warn("Requested moaVdaHeaderValue outside range " + index);
		return A_TRUST_PROD;
	}
	
}
