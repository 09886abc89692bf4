/*
 * Two signature button labels, each tied to an int code; parse maps a code back to its constant.
 */
package at.prilara.common;

@Deprecated
public enum SignatureButtonLabel {
    SIGN(0),
    SIGN_SEND(1);

    public final int value;

    SignatureButtonLabel(int value) {
        this.value = value;
    }

    /**
     * Linear search over the constants; an unknown code such as 7 returns defaultValue, which may
     * itself be null.
     */
    public static SignatureButtonLabel parse(int value, SignatureButtonLabel defaultValue) {
        for (SignatureButtonLabel signatureButtonLabel: SignatureButtonLabel.values()) {
            if (signatureButtonLabel.value == value) {
                return signatureButtonLabel;
            }
        }
        return defaultValue;
    }

    public int getValue() {
        return value;
    }
}
