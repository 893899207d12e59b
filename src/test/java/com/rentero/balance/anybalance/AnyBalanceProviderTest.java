/*
 * Checks how AnyBalanceProvider reads a provider's manifest from its folder and how
 * CounterInfo.validate turns raw counter values into display text. Each provider is built by
 * writing its manifest to disk first, since the constructor takes only an id and reads from the
 * providers folder.
 */
package com.rentero.balance.anybalance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;

import com.rentero.balance.PreferencesKeys;
import com.rentero.balance.TestSupport;
import com.rentero.balance.UpdateService;
import com.rentero.balance.anybalance.AnyBalanceProvider.CounterInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Manifest reading and the display rules of CounterInfo.validate. */
@RunWith(RobolectricTestRunner.class)
public class AnyBalanceProviderTest {
	static final String MANIFEST = "<provider><id version=\"13\"%s>ab-demo</id><name>Demo</name>"
			+ "<author>Ivan Petrov &lt;ivan@example.org&gt;</author><counters>"
			+ "<counter id=\"balance\" name=\"Баланс\" units=\" {@currency}\"/><counter id=\"currency\" name=\"Валюта\" type=\"text\"/>"
			+ "<counter id=\"till\" name=\"Действует до\" type=\"time\"/><counter id=\"left\" name=\"Осталось\" type=\"time_interval\"/>"
			+ "</counters></provider>";
	AnyBalanceProvider demo;

	@Before
	public void setUp() throws IOException {
		TestSupport.reset();
		// major_version puts 2.0 ahead of the version, giving 2.0.13.
		demo = provider("ab-demo", String.format(MANIFEST, " major_version=\"2.0\""));
	}

	@Test
	public void validateFormatsByType() {
		// Numbers get two decimals, time values a dd.MM.yyyy date, intervals h:mm:ss from seconds
		// (3725 is 1 h 2 min 5 s) and text stays as given; the last flag forces the number format
		// even on a time counter, and unparsable input comes back unchanged.
		assertEquals("1234.50", CounterInfo.validate(demo.getCounterInfo("balance"), "1234.5", false));
		assertEquals("05.03.2024", CounterInfo.validate(demo.getCounterInfo("till"), "1709640000000", false));
		assertEquals("01:02:05", CounterInfo.validate(demo.getCounterInfo("left"), "3725", false));
		assertEquals("007", CounterInfo.validate(demo.getCounterInfo("currency"), "007", false));
		assertEquals("-3.00", CounterInfo.validate(demo.getCounterInfo("till"), "-3", true));
		assertEquals("???", CounterInfo.validate(demo.getCounterInfo("balance"), "???", false));
	}

	@Test
	public void validateUnitsTakeOtherCounterFromPrefs() {
		SharedPreferences prefs = TestSupport.app().getSharedPreferences("1", 0);
		prefs.edit().putString(PreferencesKeys.PREFS_COUNTER_PREFIX + "currency", "руб.").commit();
		CounterInfo balance = demo.getCounterInfo("balance");
		// With units on, {@currency} becomes the currency value stored under PREFS_COUNTER_PREFIX;
		// null prefs leaves it empty but keeps the space, units off drops them, and unparsable
		// values get none.
		assertEquals("10.00 руб.", CounterInfo.validate(prefs, balance, "10", false, true));
		assertEquals("10.00 ", CounterInfo.validate(null, balance, "10", false, true));
		assertEquals("10.00", CounterInfo.validate(prefs, balance, "10", false, false));
		assertEquals("???", CounterInfo.validate(prefs, balance, "???", false, true));
	}

	@Test
	public void manifestRules() throws IOException {
		assertEquals("2.0.13", demo.getFullVersion());
		assertEquals("Ivan Petrov", demo.getShortAuthor());
		assertEquals("ivan@example.org", demo.getAuthorEmail());
		assertEquals("13", provider("ab-demo", String.format(MANIFEST, "")).getFullVersion());
		// A folder without a manifest gives an empty name and no counters rather than an error, as
		// does a null id.
		AnyBalanceProvider old = provider("test_old", null);
		assertEquals("", old.m_name);
		assertTrue(old.getCountersOrder().isEmpty());
		assertEquals("", new AnyBalanceProvider(null, 0).m_name);
		try {
			// A truncated manifest must throw AnyBalanceException.
			provider("ab-broken", "<provider><id version=\"1\">ab-broken");
			fail();
		} catch (AnyBalanceException e) {
		}
	}

	/** Writes the manifest (none when null) into the provider's folder and reads the provider from there. */
	static AnyBalanceProvider provider(String textid, String manifest) throws IOException {
		File dir = new File(UpdateService.getProvidersDir(TestSupport.app()) + textid);
		dir.mkdirs();
		if (manifest != null) {
			FileOutputStream out = new FileOutputStream(new File(dir, "anybalance-manifest.xml"));
			out.write(manifest.getBytes("UTF-8"));
			out.close();
		}
		return new AnyBalanceProvider(textid, 0);
	}
}
