/*
 * Deprecated help text identifiers, each carrying the int that the selector's deprecated overloads
 * wrap in a VdaHelpTextHolder.
 */
package at.prilara.common;

/**
 * @deprecated Use {@link VdaComponentAdapter#showSignatureScreen(VdaHelpTextHolder, IpcCallback)} and {@link VdaComponentAdapter#activate(String, VdaHelpTextHolder, IpcCallback, VdaComponentAdapter.Success)} instead
 */
@Deprecated
public enum VdaHelpText {
    DEFAULT(0),
    EID_REGISTRATION_PRE(1),
    EID_REGISTRATION_APP(2),
    ;

    public final int value;

    VdaHelpText(int value) {
        this.value = value;
    }

    /**
     * Searches the values one by one; when nothing matches it returns _default, so parse(7,
     * DEFAULT) gives DEFAULT and parse(7, null) gives null.
     */
    public static VdaHelpText parse(int value, VdaHelpText _default) {
        for (VdaHelpText helpText : values()) {
            if (helpText.value == value)
                return helpText;
        }
        return _default;
    }

    public int getValue() {
        return value;
    }
}
