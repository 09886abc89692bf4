/*
 * Drives a determinate progress bar as a one-second countdown and calls a time-over handler when
 * it reaches zero. The constructor sets the bar's maximum to the full duration and shows the
 * seconds already used. startCountdown then runs a CountDownTimer over only the remaining seconds,
 * and cancelCountdown stops it.
 */
package at.lanrotia.mobsig.library.used;

import android.os.CountDownTimer;
import android.widget.ProgressBar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgressBarCountdownTimer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProgressBarCountdownTimer.class);

    private final ProgressBar bar;
    private final int duration;
    private final int elapsedSeconds;
    private final ITimeOverHandler timeOverCallback;
    private CountDownTimer countDownTimer;

    public ProgressBarCountdownTimer(ProgressBar bar, int duration, int elapsedSeconds, ITimeOverHandler timeOverCallback) {
        this.bar = bar;
        this.duration = duration;
        this.elapsedSeconds = elapsedSeconds;
        this.timeOverCallback = timeOverCallback;

        bar.setIndeterminate(false);
        bar.setMax(duration);
        bar.setProgress(this.elapsedSeconds);
    }

    public void startCountdown() {
        int timeRemain = this.duration - this.elapsedSeconds;

        long millisecondsRemain = timeRemain * 1000L;
        long ticksize = 1000L;

        countDownTimer = new CountDownTimer(millisecondsRemain, ticksize) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Progress counts seconds used: with duration 300 and 239,500 ms left, integer
                // division gives 239, so the bar shows 61.
                int progress = duration - (int) (millisUntilFinished / 1000L);
                bar.setProgress(progress);
            }

            @Override
            public void onFinish() {
                LOGGER.debug("Time over");
                timeOverCallback.timeOver();
            }
        }.start();
    }

    public void cancelCountdown() {
        // Only valid after startCountdown, the sole place countDownTimer is assigned; a second
        // start replaces the reference, so only the latest timer can be cancelled here.
        countDownTimer.cancel();
    }

}
