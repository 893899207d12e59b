package com.rentero.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Installing providers from zips, the providers page, provider info and deleting a provider. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
	/**
	 * The provider's version is built from major_version and id version: 2.0 and 13 give
	 * "v2.0.13". The author's mail is escaped XML, and the list shows only the part before it.
	 */
	static final String MANIFEST = "<provider><id version=\"13\" major_version=\"2.0\">ab-pack</id><name>Pack</name>"
			+ "<author>Ann &lt;ann@example.org&gt;</author><files><icon>icon.png</icon></files></provider>";

	@Before
	public void setUp() {
		TestSupport.reset();
	}

	@Test
	public void installFromProvidersFolderListsProvider() throws Exception {
		MainActivity a = TestSupport.startMain().get();
		// A zip in this folder makes the install menu offer a list of zips; when the folder holds
		// none, a file chooser opens instead.
		File dir = new File(Environment.getExternalStorageDirectory(), "AcmeApps/Balance widget/Providers");
		dir.mkdirs();
		Bitmap icon = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		icon.compress(Bitmap.CompressFormat.PNG, 100, png);
		// The manifest must have this exact name. The icon it names is unpacked beside it.
		zip(new File(dir, "pack.zip"), "anybalance-manifest.xml", MANIFEST.getBytes("UTF-8"), "icon.png", png.toByteArray());
		assertNotNull(TestSupport.clickMenu(a, R.string.menu_providers_install));
		// Picks the first, and only, zip in the list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		TestSupport.waitForToast(a.getString(R.string.toast_provider_installed));
		// The toast gives the name and version, then the installed message on a new line.
		assertEquals("Pack v2.0.13\n" + a.getString(R.string.toast_provider_installed), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(UpdateService.getProvidersDir(a) + "ab-pack/icon.png").exists());
		View row = row(0);
		assertEquals("Pack v2.0.13", text(row, R.id.label));
		assertEquals("ab-pack (Ann)", text(row, R.id.SystemName));
		// A width of 20 shows that the icon is the one from the zip, not a default image.
		assertEquals(20, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.icon)).getDrawable()).getBitmap().getWidth());
		// The providers count is refreshed after the install.
		assertEquals(a.getString(R.string.main_activity_providers_in_db) + " 1", MainActivityProvidersListFragment.ProvidersCount.getText().toString());
	}

	@Test
	public void chooserInstallsZipAndRefusesOneWithoutManifestOrWithEscapingEntry() throws Exception {
		MainActivity a = TestSupport.startMain().get();
		choose(a, TestSupport.zipProvider("ab-test-demo", new File(a.getCacheDir(), "demo.zip")), R.string.toast_provider_installed);
		assertEquals("Demo v2.0.13\n" + a.getString(R.string.toast_provider_installed), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(UpdateService.getProvidersDir(a) + "ab-test-demo/main.js").exists());
		assertEquals("Demo v2.0.13", text(row(0), R.id.label));

		String refused = a.getString(R.string.toast_provider_dont_installed);
		// A zip without anybalance-manifest.xml is refused.
		choose(a, zip(new File(a.getCacheDir(), "none.zip"), "main.js", "var a;".getBytes("UTF-8")), R.string.toast_provider_dont_installed);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(refused));
		// An entry named "../x" would land outside the package's folder. The whole zip is refused
		// even though its manifest is valid.
		choose(a, zip(new File(a.getCacheDir(), "evil.zip"), "../x", "x".getBytes("UTF-8"), "anybalance-manifest.xml", MANIFEST.getBytes("UTF-8")),
				R.string.toast_provider_dont_installed);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(refused));
		// Seen from the package's folder, "../x" is the providers folder itself, so that is where
		// it must not appear.
		assertFalse(new File(UpdateService.getProvidersDir(a) + "x").exists());
	}

	@Test
	public void infoButtonDescribesProvider() throws Exception {
		TestSupport.installProvider("ab-test-demo");
		MainActivity a = TestSupport.startMain().get();
		row(0).findViewById(R.id.InfoButton).performClick();
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(message, message.startsWith(a.getString(R.string.dialog_author) + ": Ivan Petrov\nE-mail: ivan@example.org\n\nBalance of the demo account.\n\n"));
		assertTrue(message, message.contains(a.getString(R.string.config_activity_stats_counters) + ":\nБаланс, Бонусы, Валюта, Действует до, Тариф\n\n"
				+ a.getString(R.string.dialog_history) + ":\n"));
		assertTrue(message, message.contains("Бонусы и срок действия"));
	}

	@Test
	public void deleteProviderDeletesItsAccounts() throws Exception {
		File demo = TestSupport.installProvider("ab-test-demo");
		TestSupport.installProvider("test_old");
		account(1, "ab-test-demo");
		account(2, "test_old");
		MainActivity a = TestSupport.startMain().get();
		ListView list = MainActivityProvidersListFragment.fr.getListView();
		// A long press on row 0, the demo provider, opens the action mode. Its item 0 asks to
		// delete, and the positive button confirms.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		MainActivityProvidersListFragment.mMode.getMenu().performIdentifierAction(0, 0);
		TestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertFalse(demo.exists());
		// Only account 2 remains: deleting a provider also deletes the accounts that use it.
		assertEquals("[2]", UpdateService.getAllIDs(a).toString());
		assertEquals(1, MainActivityAccountsListFragment.AdapterList.size());
		assertEquals(a.getString(R.string.main_activity_accounts_in_db) + " 1", MainActivityAccountsListFragment.ProfilesCount.getText().toString());
		assertEquals(a.getString(R.string.main_activity_providers_in_db) + " 1", MainActivityProvidersListFragment.ProvidersCount.getText().toString());
		// the old JS provider that stays is drawn struck through
		TextView old = (TextView) row(0).findViewById(R.id.label);
		assertEquals("Старый оператор 3", old.getText().toString());
		assertTrue((old.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
	}

	@Test
	public void oldProvidersPickerUpArrowGoesBackToCategoriesThenCloses() throws Exception {
		deprecated_ProfilesActivity a = Robolectric.buildActivity(deprecated_ProfilesActivity.class).setup().get();
		ListView list = a.getListView();
		// Opening the first category lists no providers here.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals(0, a.getListAdapter().getCount());
		shadowOf(a).clickMenuItem(android.R.id.home);
		// The first Up goes back to the 8 categories without finishing the activity; only the
		// second Up closes it.
		assertEquals(8, a.getListAdapter().getCount());
		assertFalse(a.isFinishing());
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertTrue(a.isFinishing());
	}

	/** Install menu with no zips in the Providers folder: the chooser opens and returns the zip; waits for the toast. */
	static void choose(MainActivity a, File zip, int toast) throws InterruptedException {
		assertNotNull(TestSupport.clickMenu(a, R.string.menu_providers_install));
		Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
		// Cleared before the result so that waitForToast sees only this install's toast.
		ShadowToast.reset();
		shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
		TestSupport.waitForToast(a.getString(toast));
	}

	static View row(int position) {
		ListView list = MainActivityProvidersListFragment.fr.getListView();
		// A null convertView builds a fresh row, as the list would draw it.
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static void account(int id, String provider) {
		// An account's preferences file is named by its id.
		TestSupport.app().getSharedPreferences("" + id, 0).edit().putString(PreferencesKeys.PREFS_PROFILE, provider)
				.putString(PreferencesKeys.PREFS_PROFILE_NAME, provider).putString(PreferencesKeys.PREFS_CUSTOM_PROFILE_NAME, "Acc" + id).commit();
	}

	/** Zips name / content pairs in that order. */
	static File zip(File zip, Object... entries) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		// Entries alternate name and bytes, so their count must be even; an odd count throws on
		// the missing content.
		for (int i = 0; i < entries.length; i += 2) {
			out.putNextEntry(new ZipEntry((String) entries[i]));
			out.write((byte[]) entries[i + 1]);
		}
		out.close();
		return zip;
	}
}
