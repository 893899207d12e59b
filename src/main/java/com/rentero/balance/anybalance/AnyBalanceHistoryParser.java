/*
 * Builds a readable change log from a provider's history XML file. The constructor resolves the
 * file's path from the provider's file map and the providers directory. getHistory resets the
 * shared history field, parses the file if it can be read, and returns the trimmed text.
 * readHistory walks each change element, reformats its date and appends a "v<major.>version
 * (date)" heading followed by the element's text.
 */
package com.rentero.balance.anybalance;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Xml;

import com.rentero.balance.UpdateService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AnyBalanceHistoryParser {
	/**
	 * A null namespace passed to require matches any namespace, which fits because namespace
	 * processing is turned off below.
	 */
	private static final String ns = null;
	String history;
	File historyfile;

	public AnyBalanceHistoryParser(AnyBalanceProvider provider, Context ctx) {
		history = "";
		try{
			String filename = provider.m_files.get("history");
			// The name is appended directly to the providers directory string, so that string must
			// end with a separator. If this throws, historyfile stays null; getHistory's canRead
			// call then fails inside its catch, and getHistory returns an empty string.
			historyfile = new File(UpdateService.getProvidersDir(ctx) + provider.m_textid + "/" + filename);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void parse(InputStream in) throws XmlPullParserException, IOException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser detect the encoding from the stream itself.
			parser.setInput(in, null);
			// nextTag moves to the root start tag, which readHistory then requires to be
			// "history".
			parser.nextTag();
			readHistory(parser);
		} finally {
			in.close();
		}
	}

	private void readHistory(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "history");
		// readText consumes each change element up to its end tag, so the END_TAG that stops this
		// loop is the closing history tag.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();
			if (name.equals("change")) {
				String version = parser.getAttributeValue(null, "version");
				String major_version = parser.getAttributeValue(null, "major_version");
				// A missing or empty major_version adds nothing. Otherwise a dot is appended, so
				// major "2" with version "15" gives "v2.15".
				if(TextUtils.isEmpty(major_version))
					major_version = "";
				else
					major_version += ".";
				String date = parser.getAttributeValue(null, "date");
				// For example, "2014-03-07" becomes "07.03.2014"; Time.month is zero-based, hence
				// the +1. If parsing fails, the raw attribute text stays in the heading.
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				try {
					Date myDate = df.parse(date);
					Time t = new Time();
					t.set(myDate.getTime());
					int day = t.monthDay;
					int month = t.month + 1;
					int year = t.year;
					date = String.format("%02d.%02d.%d", day, month, year);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				parser.require(XmlPullParser.START_TAG, ns, "change");
				// Text is read only when the very next event is TEXT, after which nextTag lands on
				// the end tag checked below. An empty change element yields "".
				String change = readText(parser).trim();
				parser.require(XmlPullParser.END_TAG, ns, "change");
				
				history += "v" + major_version + version + " (" + date + ")\n" + change + "\n\n";
			}
		}
	}

	private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = "";
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}

	public String getHistory() {
		// Cleared so repeated calls do not append to the previous result.
		history = "";
		try{
			if(historyfile.canRead()){
				FileInputStream fis =new FileInputStream(historyfile);
				// parse already closes the stream in its finally block, and closing a
				// FileInputStream a second time has no further effect.
				parse(fis);
				fis.close();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return history.trim();
	}

}
