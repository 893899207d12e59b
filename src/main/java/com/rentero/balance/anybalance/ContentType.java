package com.rentero.balance.anybalance;

import java.util.Locale;

/**
 * A Content-Type header value such as "text/html; charset=windows-1251".
 */
public class ContentType
{
	private String m_type;
	private String m_charset;

	/**
	 * Only the charset parameter is kept. A first part without '/' is taken whole as the type,
	 * e.g. "text/html" gives "text". Quotes around the charset are dropped, so charset="utf-8"
	 * gives utf-8.
	 */
	public ContentType(String header) {
		String[] parts = header.split(";");
		int slash = parts[0].indexOf('/');
		m_type = (slash < 0 ? parts[0] : parts[0].substring(0, slash)).trim().toLowerCase(Locale.US);
		for (int i = 1; i < parts.length; i++) {
			String[] param = parts[i].split("=", 2);
			if (param.length == 2 && param[0].trim().equalsIgnoreCase("charset"))
				m_charset = param[1].trim().replace("\"", "");
		}
	}

	// The primary type: "text", "image", ...
	public String getType() {
		return m_type;
	}

	// The header's charset, or HTTP's default when it names none.
	public String getCharset() {
		return isInferredCharset() ? "ISO-8859-1" : m_charset;
	}

	public boolean isInferredCharset() {
		return m_charset == null;
	}
}
