/*
 * Tracks the elapsed time of one session against configurable thresholds, all in seconds, in one
 * eagerly created instance shared by all callers. startTime marks the beginning and clears the
 * skipped and aborted flags. getTimeSinceStart and getRemainingTimeInSession measure from that
 * point, and shouldSkipIdPage compares the remaining time with the skip and abort thresholds. The
 * setters can change the thresholds at any time.
 */
package at.lanrotia.mobsig.library.preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionTimer {

    private static final Logger LOGGER = LoggerFactory.getLogger(SessionTimer.class);

    private static SessionTimer m_instance = new SessionTimer();

    private int m_SessionTimeout;
    private int m_RemainingTimeToSkipIdScreen;
    private int m_RemainingTimeToAbortIdScreen;
    private boolean m_IdScreenSkipped;
    private boolean m_IdScreenAborted;
    private long m_StartTime;

    private SessionTimer() {
        // Defaults: a 300 s session, skip below 120 s remaining, and an abort threshold of 45 s.
        this.m_SessionTimeout = 300;
        this.m_RemainingTimeToSkipIdScreen = 120;
        this.m_RemainingTimeToAbortIdScreen = 45;
        this.m_IdScreenSkipped = false;
        this.m_IdScreenAborted = false;
        this.m_StartTime = 0;
    }

    public static SessionTimer Instance() {
        return m_instance;
    }

    public void setSessionTimeout(int sessionTimeout) {
        this.m_SessionTimeout = sessionTimeout;
    }

    public int getSessionTimeout() {
        return this.m_SessionTimeout;
    }

    public void setRemainingTimeToSkipIdScreen(int remainingTime) {
        this.m_RemainingTimeToSkipIdScreen = remainingTime;
    }

    public int getRemainingTimeToSkipIdScreen() {
        return this.m_RemainingTimeToSkipIdScreen;
    }

    public void setRemainingTimeToAbortIdScreen(int remainingTime) {
        this.m_RemainingTimeToAbortIdScreen = remainingTime;
    }

    public int getRemainingTimeToAbortIdScreen() {
        return this.m_RemainingTimeToAbortIdScreen;
    }

    public void startTime() {
        this.m_StartTime = System.currentTimeMillis();
        this.m_IdScreenSkipped = false;
        this.m_IdScreenAborted = false;
    }

    public int getTimeSinceStart() {
        long now = System.currentTimeMillis();
        long diff = now - m_StartTime;
        // Integer division truncates, so 1999 ms counts as 1 s. Before startTime runs the start is
        // 0, so the result is seconds since the epoch and the remaining time goes negative.
        return (int) (diff / 1000);
    }

    public int getRemainingTimeInSession() {
        int timeSinceStart = getTimeSinceStart();
        int timeout = getSessionTimeout();
        return timeout - timeSinceStart;
    }

    /**
     * Example: timeout 300 and started 200 s ago gives 100 s remaining, which is below 120, so the
     * result is true. With the defaults, anything below 45 is already caught by the first test.
     * The second test only decides the outcome when the abort threshold is larger than the skip
     * threshold.
     */
    public boolean shouldSkipIdPage() {
        Integer remainingTimeInSession = getRemainingTimeInSession();
        LOGGER.info("time remaining " + remainingTimeInSession.toString() + " sec");

        if (remainingTimeInSession < getRemainingTimeToSkipIdScreen()) {
            LOGGER.info("skip doc number page (1)");
            return true;
        }

        if (remainingTimeInSession < getRemainingTimeToAbortIdScreen()) {
            LOGGER.info("skip doc number page (2)");
            return true;
        }

        return false;
    }

    /**
     * These flags stay set until the next startTime call.
     */
    public void setIdScreenSkipped() {
        this.m_IdScreenSkipped = true;
    }

    public boolean getIdScreenSkipped() {
        return m_IdScreenSkipped;
    }

    public void setIdScreenAborted() {
        this.m_IdScreenAborted = true;
    }

    public boolean getIdScreenAborted() {
        return m_IdScreenAborted;
    }
}
