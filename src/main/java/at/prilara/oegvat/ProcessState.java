package at.prilara.oegvat;

import at.prilara.common.Error;
import at.prilara.common.SlCommandProcessor;
import at.prilara.oegvat.openid.QrCallback;

/**
 * Mutable per-process holder. processType starts at 0 and every reference starts null, so readers
 * must handle unset fields.
 */
public class ProcessState {

    public int processType;
    public SlCommandProcessor commandProcessor = null;
    public Error error = null;
    public QrCallback qrCallback = null;
}
