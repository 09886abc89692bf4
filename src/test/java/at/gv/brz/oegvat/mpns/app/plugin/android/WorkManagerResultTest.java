/*
 * Checks that a WorkManagerResult written by toString and read back by fromString equals the
 * original, both fresh and with a FAILURE state and details text set, and that fromString throws
 * IllegalArgumentException for text not made by toString or whose state name was swapped for DONE.
 */
package at.gv.brz.oegvat.mpns.app.plugin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/** The id string that carries a job's callback through WorkManager and back in the result broadcast. */
public class WorkManagerResultTest {
    @Test
    public void toStringAndFromStringRoundTripAndRejectOtherText() {
        WorkManagerResult result = new WorkManagerResult();
        assertEquals(result, WorkManagerResult.fromString(result.toString()));
        result.setWorkManagerFinalState(WorkManagerResult.STATE.FAILURE);
        // The details hold braces, a comma and spaces, so the round trip is tested with
        // punctuation inside the free text and not just plain words.
        result.setResultDetails("Failure while executing register, {after} 5 retries");
        WorkManagerResult back = WorkManagerResult.fromString(result.toString());
        assertEquals(result, back);
        assertEquals(WorkManagerResult.STATE.FAILURE, back.getWorkManagerFinalState());

        assertThrows(IllegalArgumentException.class, () -> WorkManagerResult.fromString("participant-1"));
        assertThrows(IllegalArgumentException.class, () -> WorkManagerResult.fromString(result.toString().replace("FAILURE", "DONE")));
    }
}
