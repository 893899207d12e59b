/*
 * Encodes JSON objects and strings with two schemes. encodeRSA makes a fresh random 16-byte key
 * and XORs the UTF-8 JSON text with it. It then wraps that key with RSA using the public key and
 * returns both as Base64 fields "code" and "key". decodeRSA reverses this with the private key.
 * encodeXOR and decodeXOR apply the s_keyAES array and Base64 to plain strings. The static key
 * fields are filled from the embedded arrays by initKeys when the class loads, and generateKeys
 * can replace them with a new in-memory RSA pair.
 */
package com.rentero.balance.anybalance;

import android.util.Log;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;
import net.iharder.Base64;

public class Codec
{
    private static final String TAG = "AnyBalance:Codec";

    static PrivateKey		s_privateKey;
    static PublicKey		s_publicKey;

    /**
     * initKeys parses this as an X.509 public key encoding.
     */
    static byte[]		s_publicKeyInit	= new byte[] {};

    /**
     * initKeys parses this as a PKCS#8 private key encoding.
     */
    static byte[]		s_privateKeyIn1t	= new byte[] {};

    static byte[]		s_publicKeyIn1t	= new byte[] {};

    static byte[]		s_privateKeyInit	= new byte[] {};

    /**
     * Key for the string XOR methods. Its 16-byte length sets the period after which key bytes
     * repeat.
     */
    static byte[]		s_keyAES			= new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
	    0										};
    
    /**
     * Returns a new array in which byte i is XORed with key[i % key.length]. With a 16-byte key,
     * index 16 uses key[0] again. XORing twice with the same key restores the input, which is why
     * encoding and decoding share this routine. A zero-length key makes the modulo throw
     * ArithmeticException.
     */
    private static byte[] xorWithKey(byte[] a, byte[] key) {
        byte[] out = new byte[a.length];
        int keylength = key.length;
        int length = a.length;
        for (int i = 0; i < length; i++) {
            out[i] = (byte) (a[i] ^ key[i % keylength]);
        }
        return out;
    }
    
    /**
     * Runs once when the class loads, so key parsing is attempted before any method uses the key
     * fields.
     */
    static
    {
	initKeys();
    }

    /**
     * Stores a new RSA pair of the provider's default size in the static fields. Because
     * s_publicKey is then non-null, the closing initKeys call parses the embedded arrays only if
     * generation failed.
     */
    public static void generateKeys()
    {
	try
	{
	    KeyPairGenerator kpg;
	    kpg = KeyPairGenerator.getInstance("RSA");
	    KeyPair myPair = kpg.generateKeyPair();
	    s_publicKey = myPair.getPublic();
	    s_privateKey = myPair.getPrivate();
	    s_privateKey.getEncoded();
	    s_publicKey.getEncoded();
	    KeyGenerator kgen;
	     kgen = KeyGenerator.getInstance("AES");
	    kgen.init(128);
	    SecretKey skey = kgen.generateKey();
	    skey.getEncoded();	   
	}
	catch (NoSuchAlgorithmException e)
	{
	    Log.e(TAG, "Error generating keys!", e);
	}
	initKeys();
    }

    public static void initKeys()
    {
	try
	{
	    // Parses only while no public key is loaded, so keys from generateKeys are not
	    // overwritten. Parse errors are logged, not thrown.
	    if (s_publicKey == null)
	    {
		KeyFactory kf;
		kf = KeyFactory.getInstance("RSA");
		Codec.s_publicKey = kf.generatePublic(new X509EncodedKeySpec(s_publicKeyInit));
		Codec.s_privateKey = kf.generatePrivate(new PKCS8EncodedKeySpec(s_privateKeyIn1t));
	    }
	}
	catch (InvalidKeySpecException e)
	{
	    Log.e(TAG, "Error initializing keys!", e);
	}
	catch (NoSuchAlgorithmException e)
	{
	    Log.e(TAG, "Error initializing keys!", e);
	}
    }

    public static JSONObject encodeRSA(JSONObject obj)
    {
	try
	{
	    final byte[] decoded = obj.toString().getBytes("utf-8");

	    SecureRandom random = new SecureRandom();
	    // Each call gets its own 16 random bytes. Only this short key passes through RSA, so the
	    // JSON text is not bounded by PKCS#1's limit of key size minus 11 bytes.
	    byte[] rawKey = new byte[16];
	    random.nextBytes(rawKey);
	    byte[] encoded = xorWithKey(decoded, rawKey);
	    Cipher c = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
	    c.init(Cipher.ENCRYPT_MODE, s_publicKey);
	    byte[] encodedKey = c.doFinal(rawKey);
	    JSONObject ret;
	    ret = new JSONObject();
	    // Option 0 requests no Base64 options.
	    ret.put("code", Base64.encodeBytes(encoded, 0));
	    ret.put("key", Base64.encodeBytes(encodedKey, 0));
	    return ret;
	}
	catch (NoSuchAlgorithmException e)
	{
	    // Each checked exception is rethrown as a RuntimeException that carries the original as
	    // its cause, so callers need no checked handling.
	    throw new RuntimeException(e);
	}
	catch (NoSuchPaddingException e)
	{
	    throw new RuntimeException(e);
	}
	catch (InvalidKeyException e)
	{
	    throw new RuntimeException(e);
	}
	catch (IOException e)
	{
	    throw new RuntimeException(e);
	}
	catch (IllegalBlockSizeException e)
	{
	    throw new RuntimeException(e);
	}
	catch (BadPaddingException e)
	{
	    throw new RuntimeException(e);
	}
	catch (JSONException e)
	{
	    throw new RuntimeException(e);
	}
    }

    /**
     * Same XOR as xorWithKey, but overwrites the given array instead of allocating a new one.
     */
    private static void xorWithKeyInPlace(byte[] a, byte[] key)
    {
	int length = a.length;
	int keylength = key.length;
	for (int i = 0; i < length; i++)
	{
	    a[i] ^= key[i % keylength];
	}

    }
    
    /**
     * Expects the shape produced by encodeRSA. A missing "key" or "code" field raises
     * JSONException, wrapped below. The private key must match the public key that wrapped the
     * random key.
     */
    public static JSONObject decodeRSA(JSONObject obj)
    {
	try
	{
	    byte[] rawKeyEncoded = Base64.decode(obj.getString("key"), 0);
	    byte[] encoded = Base64.decode(obj.getString("code"), 0);
	    
	    Cipher dec;

	    dec = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
	    dec.init(Cipher.DECRYPT_MODE, s_privateKey);
	    byte[] rawKey = dec.doFinal(rawKeyEncoded);
	    byte[] decoded = xorWithKey(encoded, rawKey);
	    String json = new String(decoded, "utf-8");
	    return new JSONObject(json);
	}
	catch (NoSuchAlgorithmException e)
	{
	    throw new RuntimeException(e);
	}
	catch (NoSuchPaddingException e)
	{
	    throw new RuntimeException(e);
	}
	catch (InvalidKeyException e)
	{
	    throw new RuntimeException(e);
	}
	catch (IOException e)
	{
	    throw new RuntimeException(e);
	}
	catch (JSONException e)
	{
	    throw new RuntimeException(e);
	}
	catch (IllegalBlockSizeException e)
	{
	    throw new RuntimeException(e);
	}
	catch (BadPaddingException e)
	{
	    throw new RuntimeException(e);
	}
    }

    public static String encodeXOR(String str)
    {

	try
	{
	    // getBytes and decodeXOR's new String both use the platform default charset, so a round
	    // trip holds on the same device.
	    return Base64.encodeBytes(xorWithKey(str.getBytes(), s_keyAES), 0);
	}
	catch (IOException e)
	{
	    throw new RuntimeException(e);
	}

    }
    
    public static byte[] decodeXORToBytes(String str)
    {
	try
	{
	    return xorWithKey(Base64.decode(str, 0), s_keyAES);
	}
	catch (IOException e)
	{
	    throw new RuntimeException(e);
	}
    }

    public static String decodeXOR(String str)
    {
	byte[] ret = decodeXORToBytes(str);
	return ret != null ? new String(ret) : "";
    }

    /**
     * Each byte is XORed with the single constant 0x12 and decoded with the default charset; no
     * key array is involved.
     */
    public static String XOR(byte[] bs)
    {
	byte[] out = new byte[bs.length];
	for (int i = 0; i < bs.length; i++)
	{
	    out[i] = (byte) (0x12 ^ bs[i]);
	}
	return new String(out);
    }
}
