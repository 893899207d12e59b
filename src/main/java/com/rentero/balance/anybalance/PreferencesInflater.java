/*
 * Reads a provider's preference XML file with a pull parser and turns its elements into Android
 * Preference objects added under a given screen. inflate walks the parser events and hands each
 * start tag to create. It keeps a stack of open groups, so items inside a PreferenceCategory are
 * added to that category. create builds a preference from the tag name, copies the shared
 * attributes, and returns null for tags it does not know. split and getInputType turn
 * "|"-separated attribute text into entry arrays and input-type flags.
 */
package com.rentero.balance.anybalance;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

/**
 * Builds a provider's preferences file (a PreferenceScreen of EditTextPreference, ListPreference,
 * CheckBoxPreference and PreferenceCategory elements with attributes in no namespace) into a screen.
 */
public class PreferencesInflater {
	// the android:inputType flag names a provider may use, and their values
	static final String[] INPUT_NAMES = {"text", "textUri", "textEmailAddress", "textPersonName", "textPassword",
			"textVisiblePassword", "textMultiLine", "number", "numberSigned", "numberDecimal", "numberPassword",
			"phone", "datetime", "date", "time"};
	/**
	 * Must stay index-aligned with INPUT_NAMES: getInputType finds a name's position there and ORs
	 * in the value at the same position here.
	 */
	static final int[] INPUT_TYPES = {InputType.TYPE_CLASS_TEXT, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
			InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME,
			InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
			InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED,
			InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD,
			InputType.TYPE_CLASS_PHONE, InputType.TYPE_CLASS_DATETIME, InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE,
			InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME};

	public void inflate(File file, PreferenceScreen screen) throws XmlPullParserException, IOException {
		InputStream is = new FileInputStream(file);
		try {
			XmlPullParser parser = Xml.newPullParser();
			// A null encoding leaves the parser to detect the encoding from the document itself.
			parser.setInput(is, null);
			Stack<PreferenceGroup> groups = new Stack<PreferenceGroup>();
			// The screen stays at the bottom of the stack, so items outside any category are added
			// straight to it.
			groups.push(screen);
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					Preference p = create(screen.getContext(), parser);
					// Unknown tags, the root PreferenceScreen among them, add nothing; the loop
					// reads events flat, so their children are still visited.
					if (p == null)
						continue;
					groups.peek().addPreference(p);
					// Only categories are pushed, and the matching PreferenceCategory end tag pops
					// each one again.
					if (p instanceof PreferenceCategory)
						groups.push((PreferenceCategory) p);
				} else if (event == XmlPullParser.END_TAG && "PreferenceCategory".equals(parser.getName())) {
					// Each pop pairs with the push made for that category's start tag, so the
					// screen pushed first stays on the stack.
					groups.pop();
				}
			}
		} finally {
			is.close();
		}
	}

	Preference create(Context context, XmlPullParser parser) {
		String tag = parser.getName();
		Preference p;
		if ("EditTextPreference".equals(tag)) {
			EditTextPreference edit = new EditTextPreference(context);
			String type = parser.getAttributeValue(null, "inputType");
			if (type != null)
				edit.getEditText().setInputType(getInputType(type));
			p = edit;
		} else if ("ListPreference".equals(tag)) {
			ListPreference list = new ListPreference(context);
			// Entries are "|"-separated, e.g. "Day|Week" gives {"Day","Week"}; a missing attribute
			// gives an empty array rather than null.
			String[] entries = split(parser.getAttributeValue(null, "entries"));
			String values = parser.getAttributeValue(null, "entryValues");
			list.setEntries(entries);
			// Without entryValues the entries double as the stored values, so choosing "Week"
			// stores "Week".
			list.setEntryValues(values == null ? entries : split(values));
			p = list;
		} else if ("CheckBoxPreference".equals(tag)) {
			p = new CheckBoxPreference(context);
		} else if ("PreferenceCategory".equals(tag)) {
			p = new PreferenceCategory(context);
		} else {
			return null;
		}
		String title = parser.getAttributeValue(null, "title");
		p.setKey(parser.getAttributeValue(null, "key"));
		p.setTitle(title);
		p.setSummary(parser.getAttributeValue(null, "summary"));
		// EditTextPreference and ListPreference are DialogPreferences; their dialog falls back to
		// the item's title when dialogTitle is absent.
		if (p instanceof DialogPreference) {
			String dialogTitle = parser.getAttributeValue(null, "dialogTitle");
			((DialogPreference) p).setDialogTitle(dialogTitle == null ? title : dialogTitle);
		}
		String def = parser.getAttributeValue(null, "defaultValue");
		if (def != null)
			p.setDefaultValue(p instanceof CheckBoxPreference ? (Object) Boolean.valueOf(def) : def);
		return p;
	}

	static String[] split(String value) {
		// split takes a regex, where a bare "|" would match the empty string and split between
		// every character. Trailing empty parts are dropped, so "a|b|" gives {"a","b"}.
		return value == null ? new String[0] : value.split("\\|");
	}

	static int getInputType(String names) {
		int type = 0;
		// Names are trimmed and ORed together, e.g. "number | numberSigned" gives
		// TYPE_CLASS_NUMBER | TYPE_NUMBER_FLAG_SIGNED; unknown names add nothing.
		for (String name : names.split("\\|")) {
			for (int i = 0; i < INPUT_NAMES.length; i++) {
				if (INPUT_NAMES[i].equals(name.trim()))
					type |= INPUT_TYPES[i];
			}
		}
		// Nothing matched, e.g. "texts", yields TYPE_CLASS_TEXT.
		return type == 0 ? INPUT_TYPES[0] : type;
	}
}
