/*
 * Carries a signature button label as a bare int, so any code can be passed on; DEFAULT holds 0
 * and SIGN_SEND holds 1.
 */
package at.prilara.common;

public class SignatureButtonLabelHolder {
    public static final SignatureButtonLabelHolder DEFAULT = new SignatureButtonLabelHolder(0);

    public static final SignatureButtonLabelHolder SIGN_SEND = new SignatureButtonLabelHolder(1);

    public final int value;

    public SignatureButtonLabelHolder(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
