/*
 * Gets a code from the user by opening CaptchaActivity and blocking the calling thread until the
 * user answers, cancels or one minute passes. retrieveCode takes lockCaptcha, clears
 * captchaRecognized and starts the activity with the comment, image and account ID as extras. It
 * then loops, recomputing timeLeft, refreshing an ongoing countdown notification and waiting up to
 * one second on conditionCaptchaRecognized. The static lock, condition and two volatile fields are
 * shared by all instances and are the channel to the activity. An answer comes back as text;
 * timeout, cancel and interruption become AnyBalanceException.
 */
package com.rentero.balance.anybalance;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;

import com.rentero.balance.R;
import com.rentero.balance.UpdateService;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class CodeRetrieverManual implements CodeRetriever
{
    public static final String	   EXTRA_COMMENT			= "cru_comment";
    public static final String	   EXTRA_IMAGE				= "cru_image";
    public static final String	   EXTRA_ACCOUNTID			= "cru_accountid";

    public static final int	   NOTIFICATION_ID			= 35;
    /**
     * Wait limit in milliseconds: 60000, shown to the user as 60 seconds.
     */
    public static final int	   WAITING_TIME				= 1000 * 60;	// 1 min

    /**
     * Written by CaptchaActivity only when OK is pressed. If it is still null after a signal, the
     * request was cancelled.
     */
    public static volatile String  captchaRecognized			= null;
    public static final ReentrantLock lockCaptcha = new ReentrantLock();
    public static final Condition  conditionCaptchaRecognized	= lockCaptcha.newCondition();
    /**
     * Whole seconds remaining. Written by the loop below and read by CaptchaActivity's timer.
     */
    public static volatile int	   timeLeft					= 0;

    private long accountid;
    
    public CodeRetrieverManual(long accountid)
    {
	this.accountid = accountid;
    }
    
    @Override
    public String retrieveCode(String comment, byte[] image)
    {
	try
	{
	    // The lock stays held for the whole request except inside await, which releases it so
	    // CaptchaActivity.getOff can lock and signal.
	    lockCaptcha.lock();
	    long time = WAITING_TIME;
	    long begin = new Date().getTime();
	    // Cleared so that a value left over from an earlier request is not taken as this request's
	    // answer.
	    captchaRecognized = null;
	    Context ctx = UpdateService.context;
	    NotificationManager mNM = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	    Intent intent = new Intent(ctx, CaptchaActivity.class);
	    // NO_HISTORY keeps the prompt off the back stack once the user leaves it. NEW_TASK, added
	    // just before startActivity, permits starting an activity from a context that is not an
	    // Activity.
	    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	    intent.putExtra(EXTRA_COMMENT, comment);
	    intent.putExtra(EXTRA_IMAGE, image);
	    intent.putExtra(EXTRA_ACCOUNTID, accountid);
	    PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent,
		    PendingIntent.FLAG_UPDATE_CURRENT);

	    // The progress maximum is the limit in seconds (60). The ticker shows the limit formatted
	    // by DateUtils.formatElapsedTime, for example "1:00".
	    NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
		    .setContentTitle(ctx.getString(R.string.captcha_notification_title)).setSmallIcon(android.R.drawable.ic_menu_view)
		    .setContentIntent(contentIntent).setOngoing(true).setProgress((int) (time / 1000), (int) (time / 1000), false)
		    .setTicker(ctx.getString(R.string.captcha_notification_text, DateUtils.formatElapsedTime(time / 1000)));
	    builder.setVibrate(new long[] { 500, 500, 500, 500, 500, 500, 500 });
	    builder.setOnlyAlertOnce(true);
	    builder.setLights(Color.YELLOW, 500, 500);
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    ctx.startActivity(intent);
	    boolean recognized;
	    do
	    {
		// Example: 2500 ms after begin, (60000 - 2500) / 1000 = 57 seconds left.
		timeLeft = (int) (time - (new Date().getTime() - begin)) / 1000;
		String text = ctx.getString(R.string.captcha_notification_comment) + " ("
			+ Misc.formatElapsedTime(timeLeft) + ")";
		builder.setContentInfo(text);
		builder.setProgress((int) (time / 1000), timeLeft, false);
		mNM.notify(NOTIFICATION_ID, builder.build());
		// await returns true when signalled and false after one second passes without a signal.
		// The loop ends on a signal or once timeLeft drops to 0 or below.
		recognized = conditionCaptchaRecognized.await(1000, TimeUnit.MILLISECONDS);
	    }
	    while (!recognized && timeLeft > 0);
	    mNM.cancel(NOTIFICATION_ID);
	    if (recognized)
	    {
		// A signal with no stored text comes from Cancel or Back.
		if (captchaRecognized == null)
		    throw new AnyBalanceException(ctx.getString(R.string.captcha_error_cancelled));
		return captchaRecognized;
	    }
	    if (timeLeft <= 0)
		throw new AnyBalanceException(ctx.getString(R.string.captcha_error_timeout));
	    throw new AnyBalanceException(ctx.getString(R.string.captcha_error_cancelled));
	}
	catch (InterruptedException e)
	{
	    // AnyBalanceException is thrown here without a throws clause, so interruption reaches
	    // callers as an unchecked exception that keeps the cause.
	    throw new AnyBalanceException("Waiting for a code was interrupted!", e);
	}
	finally
	{
	    lockCaptcha.unlock();
	}
    }

}
