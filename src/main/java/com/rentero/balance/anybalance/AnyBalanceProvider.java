/*
 * Reads a provider's anybalance-manifest.xml, from a package zip or from the installed copy under
 * the providers directory, into its id, versions, name, author, files by role, counters and
 * description. Both constructors go through parse, which checks the id and wraps any other failure
 * in AnyBalanceException; with nothing to parse, the object stays empty, with m_name "". The
 * getters turn this into paths, version and author strings, counter lookups and formatted values.
 * Installed lookups read UpdateService.context, so UpdateService.init must have run first.
 */
package com.rentero.balance.anybalance;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.rentero.balance.PreferencesKeys;
import com.rentero.balance.UpdateService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AnyBalanceProvider {
	static final String MANIFEST = "anybalance-manifest.xml";

	public String m_name = "";
	public String m_textid;
	public int m_version;
	// File names by role: "icon", "preferences", "history"; the js files as "js0", "js1", ... in manifest order.
	public LinkedHashMap<String, String> m_files = new LinkedHashMap<String, String>();
	public Description m_description = new Description();
	String m_major_version = "";
	String m_author = "";
	List<CounterInfo> m_counters = new ArrayList<CounterInfo>();
	/**
	 * The same counters keyed by id for getCounterInfo; if two counters share an id, the list
	 * keeps both and the map only the later one.
	 */
	HashMap<String, CounterInfo> m_countersByKey = new HashMap<String, CounterInfo>();

	public static class Description {
		String text = "";
		boolean html;

		public String getHtmlDescription() {
			// Plain text is HTML-escaped and each newline gets a <br>, so line breaks survive when
			// the text is shown as HTML.
			return html ? text : TextUtils.htmlEncode(text).replace("\n", "<br>\n");
		}
	}

	public static class CounterInfo {
		public enum Type { NUMERIC, TEXT, HTML, TIME, TIME_INTERVAL }

		public String key;
		public String name;
		public String units;
		public Type type = Type.NUMERIC;

		/**
		 * These types are stored and compared as numbers; TEXT and HTML stay strings.
		 */
		public boolean isNumericInEssence() {
			return type == Type.NUMERIC || type == Type.TIME || type == Type.TIME_INTERVAL;
		}

		public static String validate(CounterInfo ci, String value, boolean derived) {
			return validate(null, ci, value, derived, false);
		}

		public static String validate(SharedPreferences prefs, CounterInfo ci, String value, boolean derived, boolean showUnits) {
			if (value == null || value.equals("???"))
				return value;
			try {
				// Derived figures and NUMERIC values get two decimals and may use a comma: "12,5"
				// becomes "12.50". TIME is milliseconds, shown as dd.MM.yyyy.
				if (derived || ci.type == Type.NUMERIC)
					value = String.format(Locale.US, "%.2f", Double.parseDouble(value.replace(',', '.')));
				else if (ci.type == Type.TIME)
					value = new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date((long) Double.parseDouble(value)));
				else if (ci.type == Type.TIME_INTERVAL) {
					// TIME_INTERVAL is seconds: 90061 gives hours 25 % 24 = 1, minutes 1501 % 60 =
					// 1 and seconds 1, so "01:01:01", and since it is at least 86400 the day count
					// 1 goes in front.
					long s = (long) Double.parseDouble(value);
					value = String.format(Locale.US, "%02d:%02d:%02d", s / 3600 % 24, s / 60 % 60, s % 60);
					if (s >= 86400)
						value = s / 86400 + " д. " + value;
				}
			} catch (NumberFormatException e) {
			}
			// A value that failed to parse is kept as given. Units may hold {@key} placeholders,
			// filled with that counter's stored text, else its stored balance, else an empty
			// string.
			if (showUnits && !TextUtils.isEmpty(ci.units)) {
				Matcher m = Pattern.compile("\\{@([^}]*)\\}").matcher(ci.units);
				StringBuffer units = new StringBuffer();
				while (m.find()) {
					String other = prefs == null ? "" : prefs.getString(PreferencesKeys.PREFS_COUNTER_PREFIX + m.group(1), null);
					if (other == null)
						other = prefs.getString(m.group(1) + PreferencesKeys.PREFS_BALANCE, "");
					m.appendReplacement(units, Matcher.quoteReplacement(other));
				}
				m.appendTail(units);
				value += units;
			}
			return value;
		}
	}

	public AnyBalanceProvider(String zipPath) {
		try {
			ZipFile zip = new ZipFile(zipPath);
			try {
				ZipEntry entry = zip.getEntry(MANIFEST);
				// A zip without a manifest entry leaves the provider empty instead of failing;
				// only read errors throw.
				if (entry != null)
					parse(zip.getInputStream(entry));
			} finally {
				zip.close();
			}
		} catch (IOException e) {
			throw new AnyBalanceException("Can not read provider package " + zipPath, e);
		}
	}

	public AnyBalanceProvider(String textid, int flags) {
		m_textid = textid;
		// An empty id, or a provider that is not installed, gives an empty object with m_name "",
		// which callers test for.
		if (TextUtils.isEmpty(textid))
			return;
		File manifest = new File(UpdateService.getProvidersDir(UpdateService.context) + textid + "/" + MANIFEST);
		if (!manifest.exists())
			return;
		try {
			parse(new FileInputStream(manifest));
		} catch (IOException e) {
			throw new AnyBalanceException("Can not read manifest of " + textid, e);
		}
	}

	void parse(InputStream in) {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			Element id = child(root, "id");
			m_textid = id.getTextContent().trim();
			// The id becomes a directory name under the providers directory, so it must start with
			// ab- and may contain no / or \.
			if (!m_textid.startsWith("ab-") || m_textid.indexOf('/') >= 0 || m_textid.indexOf('\\') >= 0)
				throw new AnyBalanceException("Wrong provider id: " + m_textid);
			// A missing id element, or a missing or non-numeric version attribute, throws here and
			// ends up as "Wrong provider manifest".
			m_version = Integer.parseInt(id.getAttribute("version").trim());
			m_major_version = id.getAttribute("major_version").trim();
			m_name = text(root, "name");
			m_author = text(root, "author");
			Element files = child(root, "files");
			int js = 0;
			// js elements are numbered in order, the rest are keyed by tag: js a.js, icon i.png,
			// js b.js gives js0=a.js, icon=i.png, js1=b.js. A repeated non-js tag keeps its last
			// value.
			for (Node n = files == null ? null : files.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element)
					m_files.put(n.getNodeName().equals("js") ? "js" + js++ : n.getNodeName(), n.getTextContent().trim());
			Element counters = child(root, "counters");
			for (Node n = counters == null ? null : counters.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (!(n instanceof Element) || !n.getNodeName().equals("counter"))
					continue;
				Element e = (Element) n;
				CounterInfo ci = new CounterInfo();
				ci.key = e.getAttribute("id");
				ci.name = e.getAttribute("name");
				ci.units = e.getAttribute("units");
				// type is upper-cased before matching Type; an unknown name throws
				// IllegalArgumentException, which fails the whole manifest.
				if (!TextUtils.isEmpty(e.getAttribute("type")))
					ci.type = CounterInfo.Type.valueOf(e.getAttribute("type").toUpperCase(Locale.US));
				m_counters.add(ci);
				m_countersByKey.put(ci.key, ci);
			}
			Element description = child(root, "description");
			if (description != null) {
				m_description.text = description.getTextContent().trim();
				m_description.html = "true".equals(description.getAttribute("html"));
			}
		} catch (AnyBalanceException e) {
			// Passed on as it is, so the id message is not wrapped a second time by the catch
			// below.
			throw e;
		} catch (Exception e) {
			throw new AnyBalanceException("Wrong provider manifest: " + e, e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Searches only direct children, and the first match wins; null when there is none.
	 */
	static Element child(Element parent, String tag) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && n.getNodeName().equals(tag))
				return (Element) n;
		return null;
	}

	static String text(Element parent, String tag) {
		Element e = child(parent, tag);
		return e == null ? "" : e.getTextContent().trim();
	}

	File getFile(String role) {
		String name = m_files.get(role);
		// Null when the manifest names no file for that role; whether the file exists is not
		// checked.
		return TextUtils.isEmpty(name) ? null : new File(UpdateService.getProvidersDir(UpdateService.context) + m_textid + "/" + name);
	}

	public String getFullVersion() {
		// Major version 2 and version 15 give "2.15"; with no major version it is just "15".
		return TextUtils.isEmpty(m_major_version) ? String.valueOf(m_version) : m_major_version + "." + m_version;
	}

	public String getShortAuthor() {
		// For an author such as "X <y>" this gives "X"; without a < it is the whole text.
		int i = m_author.indexOf('<');
		return i < 0 ? m_author : m_author.substring(0, i).trim();
	}

	public String getAuthorEmail() {
		// The > is searched after the <, so "X <y>" gives "y"; a missing < or > gives an empty
		// string.
		int i = m_author.indexOf('<'), j = m_author.indexOf('>', i + 1);
		return i < 0 || j < 0 ? "" : m_author.substring(i + 1, j).trim();
	}

	// Absolute path of the installed icon; null when the manifest names none or, unless evenIfMissing, the file is absent.
	public String getIconPath(boolean evenIfMissing) {
		File icon = getFile("icon");
		return icon != null && (evenIfMissing || icon.exists()) ? icon.getAbsolutePath() : null;
	}

	public List<CounterInfo> getCountersOrder() {
		return m_counters;
	}

	public CounterInfo getCounterInfo(String key) {
		return m_countersByKey.get(key);
	}

	public Set<String> getPreferenceNames() {
		Set<String> names = new LinkedHashSet<String>();
		File file = getFile("preferences");
		if (file == null || !file.exists())
			return names;
		try {
			// Every element in the file with a non-empty key attribute counts, in document order;
			// the set drops repeats.
			NodeList all = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("*");
			for (int i = 0; i < all.getLength(); i++) {
				String key = ((Element) all.item(i)).getAttribute("key");
				if (!TextUtils.isEmpty(key))
					names.add(key);
			}
		} catch (Exception e) {
			throw new AnyBalanceException("Wrong preferences file of " + m_textid, e);
		}
		return names;
	}
}
