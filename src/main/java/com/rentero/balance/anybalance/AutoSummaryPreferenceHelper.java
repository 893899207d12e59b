package com.rentero.balance.anybalance;

import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * Keeps the summaries of EditTextPreference and ListPreference items by their summary templates:
 * "Text||Format {@s}" shows Text while the value is empty and Format with {@s} replaced by the
 * value (a ListPreference's entry) once set; a template without "||" shows as it is.
 */
public class AutoSummaryPreferenceHelper {
	/**The summary templates as the preferences were built, by preference key.*/
	HashMap<String, String> m_templates = new HashMap<String, String>();

	/**
	 * Walks nested groups recursively. Only keyed EditTextPreference and ListPreference items with
	 * a summary get a template; all others keep their summaries. The summary present at this point
	 * becomes the template, so this must run before any summary is rewritten.
	 */
	public void setInitialSummaries(PreferenceGroup group) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			if (p instanceof PreferenceGroup) {
				setInitialSummaries((PreferenceGroup) p);
			} else if ((p instanceof EditTextPreference || p instanceof ListPreference) && p.getKey() != null && p.getSummary() != null) {
				m_templates.put(p.getKey(), p.getSummary().toString());
				updateSummary(p);
			}
		}
	}

	public void onSharedPreferenceChanged(PreferenceScreen screen, SharedPreferences prefs, String key) {
		// Keys without a template are ignored, so updateSummary never gets a null template.
		if (key == null || !m_templates.containsKey(key))
			return;
		Preference p = screen.findPreference(key);
		if (p != null)
			updateSummary(p);
	}

	void updateSummary(Preference p) {
		String template = m_templates.get(p.getKey());
		int pos = template.indexOf("||");
		if (pos < 0) {
			p.setSummary(template);
			return;
		}
		// A ListPreference shows its entry, the label, rather than the stored value.
		CharSequence value = p instanceof ListPreference ? ((ListPreference) p).getEntry() : ((EditTextPreference) p).getText();
		if (TextUtils.isEmpty(value))
			p.setSummary(template.substring(0, pos));
		else
			p.setSummary(template.substring(pos + 2).replace("{@s}", value));
	}
}
