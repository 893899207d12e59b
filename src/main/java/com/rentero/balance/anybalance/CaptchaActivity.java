/*
 * Shows a code prompt and hands the answer back to a thread blocked in
 * CodeRetrieverManual.retrieveCode. onCreate fills the title from the account's saved provider
 * profile and shows the image and comment passed as extras, hiding whichever is absent. While the
 * screen is resumed, a daemon timer ticks every second on the UI thread. Each tick shows the
 * remaining time from CodeRetrieverManual.timeLeft on the OK button, and the screen closes when
 * that time reaches zero. OK, Cancel and Back all go through getOff, which stores the typed text
 * only for OK and signals the shared condition under the shared lock.
 */
package com.rentero.balance.anybalance;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentero.balance.PreferencesKeys;
import com.rentero.balance.R;
import net.iharder.Base64;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class CaptchaActivity extends Activity implements View.OnClickListener
{
    public static final String TAG = "CaptchaActivity";

    ImageView ivCaptcha;
    TextView tvCaptcha;
    EditText etCaptcha;
    Button buttonOk;
    Button buttonCancel;
    TextView tvTitle;
    ImageView ivTitle;
    Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.captcha);
	ivCaptcha = (ImageView) findViewById(R.id.imageViewCaptcha);
	tvCaptcha = (TextView) findViewById(R.id.textViewCaptcha);
	etCaptcha = (EditText) findViewById(R.id.editTextCaptcha);
	buttonOk = (Button) findViewById(R.id.buttonOk);
	buttonCancel = (Button) findViewById(R.id.buttonCancel);

	ivTitle = (ImageView) findViewById(R.id.imageTitle);
	tvTitle = (TextView) findViewById(R.id.textTitle);

	try
	{
	    // A missing extra gives account ID 0. The preferences file is named after the account ID.
	    long accid = getIntent().getLongExtra(CodeRetrieverManual.EXTRA_ACCOUNTID, 0);
	    SharedPreferences prefs = getSharedPreferences(String.valueOf(accid), Context.MODE_PRIVATE);
	    String provider = prefs.getString(PreferencesKeys.PREFS_PROFILE, null);
	    if (provider != null)
	    {
		// The provider object is built only to look up its icon. A null path leaves the layout's
		// default title image.
		String path = new AnyBalanceProvider(provider, 0).getIconPath(false);
		if (path != null)
		{
		    Drawable drawable = Drawable.createFromPath(path);

		    ivTitle.setImageDrawable(drawable);
		}
		tvTitle.setText(prefs.getString(PreferencesKeys.PREFS_CUSTOM_PROFILE_NAME, null));
	    }
	}
	catch (AnyBalanceException e)
	{
	    // A placeholder title is shown when the provider cannot be built from the saved profile.
	    tvTitle.setText("???");
	    Log.e(TAG, "Error creating account by ID", e);
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	}
	
	

	byte[] image = getIntent().getByteArrayExtra(CodeRetrieverManual.EXTRA_IMAGE);
	if (image != null)
	{
	    Bitmap bm;
	    // decodeByteArray returns null for data it cannot decode. The bytes are then logged as
	    // Base64, and setImageBitmap(null) leaves the view empty.
	    bm = BitmapFactory.decodeByteArray(image, 0, image.length);
	    if (bm == null)
	    {
		String str = Base64.encodeBytes(image);
		Log.v(TAG, "Can not parse image: " + image.length);
		Log.v(TAG, str);
	    }
	    else
		Log.v(TAG, "image parsed: " + image.length);
	    ivCaptcha.setImageBitmap(bm);
	}
	else
	    ivCaptcha.setVisibility(View.GONE);

	String comment = getIntent().getStringExtra(CodeRetrieverManual.EXTRA_COMMENT);
	if (comment != null)
	    tvCaptcha.setText(comment);
	else
	    tvCaptcha.setVisibility(View.GONE);
	buttonOk.setOnClickListener(this);
	buttonCancel.setOnClickListener(this);
    }

    /**
     * Reads timeLeft, which the retrieveCode loop rewrites about once a second. At zero the screen
     * closes on its own, and retrieveCode reports a timeout.
     */
    Runnable updateSeconds = new Runnable()
    {
	public void run()
	{
	    if (CodeRetrieverManual.timeLeft <= 0)
	    {
		finish();
	    }
	    else
	    {
		String time = Misc.formatElapsedTime(CodeRetrieverManual.timeLeft);
		buttonOk.setText(getString(R.string.dialog_ok) + " (" + time + ")");
	    }
	}
    };

    private void initTimer()
    {
	// A daemon timer firing now and then every 1000 ms. TimerTask runs off the UI thread, so it
	// posts updateSeconds through runOnUiThread before touching views.
	timer = new Timer(true);
	timer.schedule(new TimerTask()
	{
	    @Override
	    public void run()
	    {
		runOnUiThread(updateSeconds);
	    }
	}, new Date(), 1000);
    }

    @Override
    public void onClick(View v)
    {
	if (v.getId() == R.id.buttonOk || v.getId() == R.id.buttonCancel)
	{
	    boolean confirm = v.getId() == R.id.buttonOk;
	    getOff(confirm);
	}
    }

    /**
     * retrieveCode holds lockCaptcha, but its await releases it, so this lock call succeeds.
     * Holding the lock is required to call signal on the Condition. On cancel, captchaRecognized
     * keeps the null that retrieveCode set, which retrieveCode reports as a cancellation. finish
     * sits in finally so the screen closes even if signalling throws.
     */
    private void getOff(boolean b)
    {
	CodeRetrieverManual.lockCaptcha.lock();
	try
	{
	    if (b)
		CodeRetrieverManual.captchaRecognized = etCaptcha.getText().toString();
	    CodeRetrieverManual.conditionCaptchaRecognized.signal();
	}
	finally
	{
	    CodeRetrieverManual.lockCaptcha.unlock();
	    finish();
	}

    }

    @Override
    protected void onResume()
    {
	super.onResume();
	// The timer is created on every resume and cancelled in onPause, so the countdown display runs
	// only while the screen is visible. onPause depends on this having run first.
	initTimer();
    }

    @Override
    protected void onPause()
    {
	timer.cancel();
	timer.purge();
	timer = null;
	super.onPause();
    }

    @Override
    public void onBackPressed()
    {
	// Back signals exactly like Cancel, so the waiting thread wakes at once instead of waiting for
	// the time limit.
	getOff(false);
	super.onBackPressed();
    }

}
