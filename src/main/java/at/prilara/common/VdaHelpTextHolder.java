package at.prilara.common;

/**
 * Holds the value identifying a help text.
 */
public class VdaHelpTextHolder {

    /**
     * Uses value 0, the same as VdaHelpText.DEFAULT.
     */
    public static final VdaHelpTextHolder DEFAULT = new VdaHelpTextHolder(0);

    public final int value;

    public VdaHelpTextHolder(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
