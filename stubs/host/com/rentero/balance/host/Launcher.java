// Stand-in for the device: starts the app under Robolectric as Android would (MainActivity from the launcher,
// UpdateService created when the app starts it), with the provider server stand-in serving the provider folders
// of -Dproviders (default src/test/resources/providers). Prints the texts the main screen shows and writes a
// screenshot to target/start.png. Run it with `mvn -q test -Pstart`.
package com.rentero.balance.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rentero.balance.MainActivity;
import com.rentero.balance.PreferencesKeys;
import com.rentero.balance.UpdateService;
import com.rentero.balance.stubs.ProviderServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		ProviderServer server = new ProviderServer(new File(System.getProperty("providers", "src/test/resources/providers")));
		server.start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			PreferenceManager.getDefaultSharedPreferences(app).edit()
					.putString(PreferencesKeys.PREFS_PROVIDERS_SERVER, server.getUrl()).commit();
			System.out.println("Provider server stand-in: " + server.getUrl());

			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
			Intent service = shadowOf(app).getNextStartedService();
			if (service != null && UpdateService.class.getName().equals(service.getComponent().getClassName()))
				Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
			ShadowLooper.idleMainLooper();

			MainActivity activity = controller.get();
			View root = activity.getWindow().getDecorView();
			printTexts(root);
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) System.out.println("Started next: " + next.getComponent().getClassName());

			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			FileOutputStream out = new FileOutputStream("target/start.png");
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Screenshot: target/start.png");
		} finally {
			server.stop();
		}
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) System.out.println(text);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
		}
	}
}
