/*
 * Plain JUnit checks, with no Android runtime, of helpers a refresh uses: time formatting, stream
 * decoding, Content-Type parsing and reflective method lookup.
 */
package com.rentero.balance.anybalance;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import net.iharder.Base64;

import org.junit.Test;

/** Rules a refresh rests on: the captcha countdown, decoding responses, content types, finding RPC methods. */
public class RefreshRulesTest {
	@Test
	public void countdownShowsMinutesAndTwoDigitSeconds() {
		// Seconds become minutes and two-digit seconds: 75 is 1:15.
		assertEquals("1:15", Misc.formatElapsedTime(75));
		assertEquals("0:05", Misc.formatElapsedTime(5));
		assertEquals("10:00", Misc.formatElapsedTime(600));
	}

	@Test
	public void responsesDecodeInTheirCharsetAndImagesAsBase64() throws Exception {
		byte[] text = "Баланс".getBytes("windows-1251");
		assertEquals("Баланс", Misc.inputStreamToString(new ByteArrayInputStream(text), "windows-1251", true));
		// With base64 as the charset the bytes come back encoded, zero and 0xff included, and
		// decode to the same bytes.
		byte[] image = {(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff};
		assertArrayEquals(image, Base64.decode(Misc.inputStreamToString(new ByteArrayInputStream(image), "base64", false)));
	}

	@Test
	public void contentTypeGivesPrimaryTypeAndNamedCharset() {
		// The type comes back lowercased and the charset without quotes; with no charset given, it
		// is marked as inferred.
		ContentType named = new ContentType("Text/HTML; Charset=\"windows-1251\"");
		assertEquals("text", named.getType());
		assertEquals("windows-1251", named.getCharset());
		assertFalse(named.isInferredCharset());
		assertEquals("image", new ContentType("image/png").getType());
		assertTrue(new ContentType("text/html").isInferredCharset());
	}

	@Test
	public void rpcMethodIsTheOnlyPublicOneOfItsName() throws Exception {
		assertEquals(3, ReflectionUtils.findOnlyMethod(AnyBalanceAPI.class, "requestGet").getParameterTypes().length);
		// A missing name and an overloaded one both throw; String has several valueOf methods.
		for (String name : new String[] {"noSuchMethod", "valueOf"})
			try {
				ReflectionUtils.findOnlyMethod(String.class, name);
				fail(name);
			} catch (NoSuchMethodException expected) {
			}
	}
}
