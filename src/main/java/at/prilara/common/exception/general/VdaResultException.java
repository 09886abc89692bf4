/*
 * Checked exception whose message is the integer result in decimal digits, with the given
 * exception as cause.
 */
package at.prilara.common.exception.general;

import java.util.Locale;

public class VdaResultException extends Exception {

    public VdaResultException(int vdaResult, Exception exception) {
        super(String.format(Locale.ENGLISH, "%d", vdaResult), exception);
    }

}
