/*
 * Builds a preference screen from an XML file through PreferencesInflater and checks the summaries
 * AutoSummaryPreferenceHelper gives. setInitialSummaries sets them from the start; set mimics a
 * user edit by changing the preference and then calling onSharedPreferenceChanged itself, as the
 * helper isn't registered as a listener here.
 */
package com.rentero.balance.anybalance;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The provider items' summary rule: "Text||Format {@s}", Text while empty, Format with the value once set. */
@RunWith(RobolectricTestRunner.class)
public class SummaryRuleTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	PreferenceScreen screen;
	AutoSummaryPreferenceHelper helper = new AutoSummaryPreferenceHelper();

	void set(String key, String value) {
		if (screen.findPreference(key) instanceof ListPreference) ((ListPreference) screen.findPreference(key)).setValue(value);
		else ((EditTextPreference) screen.findPreference(key)).setText(value);
		helper.onSharedPreferenceChanged(screen, screen.getSharedPreferences(), key);
	}

	String summary(String key) {
		// String.valueOf turns a null summary into the text null, so a missing summary fails the
		// comparison.
		return String.valueOf(screen.findPreference(key).getSummary());
	}

	@Test
	public void summariesFollowTheRule() throws Exception {
		File xml = dir.newFile("preferences.xml");
		FileOutputStream out = new FileOutputStream(xml);
		// login sits inside a category, so the helper must reach into groups.
		out.write(("<PreferenceScreen><PreferenceCategory key=\"group\" title=\"Вход\">"
				+ "<EditTextPreference key=\"login\" summary=\"Введите логин||Логин: {@s}\"/></PreferenceCategory>"
				+ "<EditTextPreference key=\"note\" summary=\"Как есть\"/>"
				+ "<EditTextPreference key=\"twice\" summary=\"||{@s} / {@s}\"/>"
				+ "<ListPreference key=\"type\" summary=\"Тип не выбран||Тип: {@s}\" entries=\"Частный|Корпоративный\" entryValues=\"p|c\"/>"
				+ "</PreferenceScreen>").getBytes("UTF-8"));
		out.close();
		Context c = RuntimeEnvironment.getApplication();
		// PreferenceManager's constructor isn't public, so it is called by reflection.
		PreferenceManager pm = ReflectionHelpers.callConstructor(PreferenceManager.class, ClassParameter.from(Context.class, c));
		screen = pm.createPreferenceScreen(c);
		new PreferencesInflater().inflate(xml, screen);
		helper.setInitialSummaries(screen);
		assertEquals("Введите логин", summary("login"));
		assertEquals("Как есть", summary("note"));
		// With nothing before ||, the summary while empty is empty.
		assertEquals("", summary("twice"));
		assertEquals("Тип не выбран", summary("type"));

		set("login", "user1");
		set("note", "text");
		set("twice", "a");
		set("type", "c");
		assertEquals("Логин: user1", summary("login"));
		// A summary without || stays the same whatever the value.
		assertEquals("Как есть", summary("note"));
		// Every {@s} is replaced, not only the first.
		assertEquals("a / a", summary("twice"));
		// A list item shows the entry's label, not the stored value c.
		assertEquals("Тип: Корпоративный", summary("type"));

		set("login", "");
		// Clearing the value brings back the text before ||.
		assertEquals("Введите логин", summary("login"));
	}
}
