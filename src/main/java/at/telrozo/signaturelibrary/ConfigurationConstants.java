/*
 * Holds the string keys and prefixes used to look up configuration values, such as signature date,
 * column widths, style and reserved size, plus one-letter type codes for image, caption and value
 * entries.
 */
package at.telrozo.signaturelibrary;

public interface ConfigurationConstants {

	/** The Constant SIG_DATE. */
	public static final String SIG_DATE = "SIG_DATE";

	/** The Constant COLS_WITH. */
	public static final String COLS_WITH = "ColsWidth";

	/** The Constant STYLE. */
	public static final String STYLE = "Style";

	/** The Constant SIG_RESERVED_SIZE. */
	public static final String SIG_RESERVED_SIZE = "signatureSize";

	public static final String MAIN = "main";

	public static final String TABLE = "table.";

	public static final String TYPE_IMAGE = "i";
	public static final String TYPE_CAPTION = "c";
	public static final String TYPE_VALUE = "v";
	public static final String TYPE_TABLE = "TABLE";

	public static final String SIG_OBJ = "sig_obj.";


}
