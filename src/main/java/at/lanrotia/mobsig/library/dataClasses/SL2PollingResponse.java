package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

/**
 * State of a polling id: not successful on an error, else finished or still waiting.
 */
public class SL2PollingResponse extends SL2Response {
    private boolean finished = false;
    private boolean waiting = false;

    public SL2PollingResponse(boolean success) {
        successful = success;
        status = success ? Status.OK : Status.FAILURE;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isWaiting() {
        return waiting;
    }

    public void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }
}
