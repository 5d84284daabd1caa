package unnamed;

import android.os.CountDownTimer;

/**
 * The resend countdown after a verification code is sent. Each tick also gets how far the
 * countdown has run, in percent (0 at the start, 100 at the end).
 */
public abstract class SmsCountDownTimer extends CountDownTimer {

    private final long millisInFuture;

    public SmsCountDownTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.millisInFuture = millisInFuture;
    }

    public abstract void onTick(long millisUntilFinished, int percent);

    @Override
    public final void onTick(long millisUntilFinished) {
        onTick(millisUntilFinished, (int) ((millisInFuture - millisUntilFinished) * 100 / millisInFuture));
    }
}
