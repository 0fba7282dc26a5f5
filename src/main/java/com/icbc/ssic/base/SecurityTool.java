/*
 * Wraps RSA key management, encryption and SHA1withRSA signing around the IBMJCE provider, with
 * key files and all binary results carried as Base64. generateKeyPair writes <dir>/<sDN>.pub as
 * Base64 X.509 and <dir>/<sDN>.pri as a password-encrypted PKCS#8 key, and the readPublicKey and
 * readPrivateKey methods rebuild keys from those same names. Each operation comes in two forms:
 * one reads the key file on every call, the other takes an already loaded key. Every failure is
 * rethrown as PKIException carrying only the original exception's toString text.
 */
package com.icbc.ssic.base;

import com.ibm.misc.BASE64Decoder;
import com.ibm.misc.BASE64Encoder;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.x509.X509Key;

import java.io.FileInputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class SecurityTool
{

	/**
	 * Hashes the string's bytes in the platform default charset and returns the digest as Base64;
	 * trim strips the line break encodeBuffer appends, so a 20-byte SHA-1 digest comes back as
	 * exactly 28 characters.
	 */
	public static String getMessageDigestBySHA1(String sSrcContent) throws PKIException
	{
		try
		{
			// digest with the SHA1 message digest algorithm
			MessageDigest md = MessageDigest.getInstance("SHA1", "IBMJCE");
			byte[] bytSrc = sSrcContent.getBytes();

			md.reset();
			md.update(bytSrc);
			byte[] bytTmp = md.digest();

			String sBase64Sign = new BASE64Encoder().encodeBuffer(bytTmp);

			return sBase64Sign.trim();
		}
		catch (java.lang.Exception e)
		{
			throw new PKIException(e.toString());
		}
	}

	/**
	 * Returns true or throws, never false; the key files are named by joining the path, the
	 * platform separator and sDN, so "/keys" and "client" give "/keys/client.pub" and
	 * "/keys/client.pri".
	 */
	public static boolean generateKeyPair(String sDN, String sPwd,
			String sTarPath) throws PKIException
	{
		KeyPairGenerator kpr;
		try
		{
			kpr = KeyPairGenerator.getInstance("RSA", "IBMJCE");
		}
		catch (Exception e)
		{
			throw new PKIException(e.toString());
		}
		// A 2048-bit modulus makes every ciphertext and signature 256 bytes and caps how much
		// plaintext encrypt can take in one block.
		kpr.initialize(2048);
		KeyPair kpKeyPair = kpr.generateKeyPair();

		if (kpKeyPair == null)
		{
			throw new PKIException(
					"Key generation failure. KeyPair was not generated.");
		}

		try
		{
			// store the key
			String sTarFile = sTarPath + System.getProperty("file.separator")
					+ sDN;
			((X509Key) kpKeyPair.getPublic()).writeBASE64(sTarFile + ".pub");
			// An empty password yields a zero-length char array, which is still passed on to the
			// encryption.
			char[] pass = new char[sPwd.length()];
			sPwd.getChars(0, sPwd.length(), pass, 0);
			// The casts depend on the IBMJCE generator returning its own key classes; a
			// ClassCastException here is wrapped like any other failure.
			PrivateKeyInfo priinfo = (PrivateKeyInfo) kpKeyPair.getPrivate();
			// readPrivateKey and updatePrivateKeyPasswd read this file back, passing the same true
			// flag that write uses here, so the format must stay in step with them.
			EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo(pass, priinfo, "SHA",
					"3KeyTripleDES");
			epki.write(sTarFile+".pri", true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new PKIException(e.toString());
		}
		return true;
	}

	/**
	 * A wrong password or a missing file fails in decrypt or the constructor and surfaces as
	 * PKIException; the KeyFactory algorithm comes from the decoded PKCS#8 data, with no provider
	 * named.
	 */
	public static PrivateKey readPrivateKey(String sDN, String sPwd, String sPath)
			throws PKIException
	{
		try
		{
			// read private key from input path and dn name
			String sTarFile = sPath + System.getProperty("file.separator")
					+ sDN;
			sTarFile += ".pri";
			char[] pass = new char[sPwd.length()];
			sPwd.getChars(0, sPwd.length(), pass, 0);
			EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo(sTarFile, true);
			byte[] encodedKey = epki.decrypt(pass);
			KeyFactory rsaFact = KeyFactory.getInstance(new PrivateKeyInfo(
					encodedKey).getAlgorithm());
			// Decode the key and assign it to the PrivateKey variable.
			PKCS8EncodedKeySpec privSpec = new PKCS8EncodedKeySpec(encodedKey);
			PrivateKey priKey = rsaFact.generatePrivate(privSpec);
			return priKey;
		}
		catch (Exception e)
		{
			throw new PKIException(e.toString());
		}
	}

	/**
	 * The whole file is Base64-decoded into X.509 key bytes, and the finally block closes the
	 * stream even when decoding fails.
	 */
	public static PublicKey readPublicKey(String sDN, String sPath)
			throws PKIException
	{
		try
		{
			// public key file name
			String sTarFile = sPath + System.getProperty("file.separator")
					+ sDN;
			sTarFile += ".pub";

			// read key
			FileInputStream in = new FileInputStream(sTarFile);
			BASE64Decoder b64dec = new BASE64Decoder();
			byte[] pub_keybits;
			try
			{
				pub_keybits = b64dec.decodeBuffer(in);
			}
			finally
			{
				in.close();
			}

			// get public key
			X509EncodedKeySpec pubSpec = new X509EncodedKeySpec(pub_keybits);
			// The algorithm here is fixed to RSA, unlike readPrivateKey, which takes it from the
			// key data.
			PublicKey pubKey = KeyFactory.getInstance("RSA", "IBMJCE")
					.generatePublic(pubSpec);

			return pubKey;

		}
		catch (Exception e)
		{
			throw new PKIException(e.toString());
		}
	}

	/**
	 * This form re-reads and re-decrypts the .pri file on each call; for repeated use, load the
	 * key once and call the PrivateKey form.
	 */
	public static String decrypt(String sDN, String sPwd, String sPath,
			String sCipherdata) throws PKIException
	{
		try
		{
			PrivateKey privateKey = readPrivateKey(sDN, sPwd, sPath);

			BASE64Decoder b64d = new BASE64Decoder();
			byte b[] = b64d.decodeBuffer(sCipherdata);

			// The bare "RSA" transformation leaves mode and padding to provider defaults, so
			// encrypt and decrypt match only because both use the same string and provider.
			Cipher cipher = Cipher.getInstance("RSA", "IBMJCE");
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			byte[] result = cipher.doFinal(b);

			// The bytes become text in the platform default charset, the same one encrypt used; if
			// the two machines use different charsets, non-ASCII text comes out garbled.
			String sPlaintext = new String(result);
			return sPlaintext;
		}
		catch (Exception e)
		{
			throw new PKIException(e.toString());
		}
	}

	public static String decrypt(PrivateKey priKey, String sCipherdata)
			throws PKIException
	{
		try
		{
			BASE64Decoder b64d = new BASE64Decoder();
			byte b[] = b64d.decodeBuffer(sCipherdata);

			Cipher cipher = Cipher.getInstance("RSA", "IBMJCE");
			cipher.init(Cipher.DECRYPT_MODE, priKey);
			byte[] result = cipher.doFinal(b);

			String sPlaintext = new String(result);
			return sPlaintext;
		}
		catch (Exception e)
		{
			throw new PKIException(e.toString());
		}
	}

	/**
	 * The whole plaintext goes through a single doFinal with no chunking, so it must fit in one
	 * RSA block under the 2048-bit modulus less padding; longer input fails and is wrapped.
	 */
	public static String encrypt(String sDN, String sPath, String sPlaintext)
			throws PKIException
	{
		try
		{
			PublicKey publicKey = readPublicKey(sDN, sPath);
			byte[] plaintext = sPlaintext.getBytes();
			Cipher cipher = Cipher.getInstance("RSA", "IBMJCE");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			byte[] cipherdata = cipher.doFinal(plaintext);

			// Unlike the digest method, this result is not trimmed and keeps the line breaks
			// encodeBuffer adds; decrypt accepts it as is.
			String sCipherdata = new BASE64Encoder().encodeBuffer(cipherdata);

			return sCipherdata;
		}
		catch (Exception e)
		{
			throw new PKIException(e.toString());
		}
	}

	public static String encrypt(PublicKey pubKey, String sPlaintext)
			throws PKIException
	{
		try
		{
			byte[] plaintext = sPlaintext.getBytes();
			Cipher cipher = Cipher.getInstance("RSA", "IBMJCE");
			cipher.init(Cipher.ENCRYPT_MODE, pubKey);
			byte[] cipherdata = cipher.doFinal(plaintext);

			String sCipherdata = new BASE64Encoder().encodeBuffer(cipherdata);

			return sCipherdata;
		}
		catch (Exception e)
		{
			throw new PKIException(e.toString());
		}
	}

	/**
	 * The message is signed in the default charset; a signature made here checks only against the
	 * same bytes, so pair it with verify rather than verifyUtf8 when the text is not ASCII.
	 */
	public static String sign(String sDN, String sPwd, String sPath,
			String sMessage) throws PKIException
	{
		try
		{
			PrivateKey privateKey = readPrivateKey(sDN, sPwd, sPath);

			// sign use the (standard) SHA1withRSA signature algorithm
			byte[] bytMessage = sMessage.getBytes();
			java.security.Signature sig = java.security.Signature.getInstance(
					"SHA1withRSA", "IBMJCE");
			sig.initSign(privateKey);
			sig.update(bytMessage);
			byte[] realSig = sig.sign();
			String sBase64Sign = new BASE64Encoder().encodeBuffer(realSig);
			return sBase64Sign;
		}
		catch (java.lang.Exception e)
		{
			throw new PKIException(e.toString());
		}
	}

	public static String sign(PrivateKey priKey, String sMessage)
			throws PKIException
	{
		try
		{
			// sign use the (standard) SHA1withRSA signature algorithm
			byte[] bytMessage = sMessage.getBytes();
			java.security.Signature sig = java.security.Signature.getInstance(
					"SHA1withRSA", "IBMJCE");
			sig.initSign(priKey);
			sig.update(bytMessage);
			byte[] realSig = sig.sign();
			String sBase64Sign = new BASE64Encoder().encodeBuffer(realSig);
			return sBase64Sign;
		}
		catch (java.lang.Exception e)
		{
			throw new PKIException(e.toString());
		}
	}

	/**
	 * A signature that does not match returns false, but malformed Base64, a missing key file or a
	 * bad key throws PKIException.
	 */
	public static boolean verify(String sDN, String sPath, String sMessage,
			String sBase64Sign) throws PKIException
	{
		try
		{
			PublicKey pubKey = readPublicKey(sDN, sPath);

			// verify use the (standard) SHA1withRSA signature algorithm
			byte[] bytMessage = sMessage.getBytes();
			java.security.Signature sig = java.security.Signature.getInstance(
					"SHA1withRSA", "IBMJCE");
			BASE64Decoder b64d = new BASE64Decoder();
			byte realSig[] = b64d.decodeBuffer(sBase64Sign);
			sig.initVerify(pubKey);
			sig.update(bytMessage);
			boolean bVerify = sig.verify(realSig);
			return bVerify;
		}
		catch (java.lang.Exception e)
		{
			throw new PKIException(e.toString());
		}
	}

	public static boolean verify(PublicKey pubKey, String sMessage,
			String sBase64Sign) throws PKIException
	{
		try
		{

			// verify use the (standard) SHA1withRSA signature algorithm
			byte[] bytMessage = sMessage.getBytes();
			java.security.Signature sig = java.security.Signature.getInstance(
					"SHA1withRSA", "IBMJCE");
			BASE64Decoder b64d = new BASE64Decoder();
			byte realSig[] = b64d.decodeBuffer(sBase64Sign);
			sig.initVerify(pubKey);
			sig.update(bytMessage);
			boolean bVerify = sig.verify(realSig);
			return bVerify;
		}
		catch (java.lang.Exception e)
		{
			throw new PKIException(e.toString());
		}
	}

	/**
	 * The key is decrypted with the old password first, so a wrong old password throws before
	 * anything is written; the .pri file is then overwritten in place and the .pub file is left
	 * alone.
	 */
	public static boolean updatePrivateKeyPasswd(String sDN, String sOldPwd,
			String sNewPwd, String sPath) throws PKIException
	{
		try
		{
			String sTarFile = sPath + System.getProperty("file.separator")
					+ sDN;
			sTarFile += ".pri";

			// read oldPwd privateKey from input path and dn name
			char[] pass2 = new char[sOldPwd.length()];
			sOldPwd.getChars(0, sOldPwd.length(), pass2, 0);
			EncryptedPrivateKeyInfo epki2 = new EncryptedPrivateKeyInfo(sTarFile, true);
			byte[] encodedKey = epki2.decrypt(pass2);
			PrivateKeyInfo priinfo = new PrivateKeyInfo(encodedKey);

			// write newPwd privateKey to input path and dn name
			char[] pass = new char[sNewPwd.length()];
			sNewPwd.getChars(0, sNewPwd.length(), pass, 0);
			EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo(pass, priinfo,
					"SHA", "3KeyTripleDES");
			epki.write(sTarFile, true);
			return true;

		}
		catch (Exception e)
		{
			throw new PKIException(e.toString());
		}
	}

	/**
	 * The message is hashed as UTF-8, so the result is the same on any platform; for ASCII-only
	 * text this matches verify, since both encodings give the same bytes.
	 */
	public static boolean verifyUtf8(PublicKey pubKey, String sMessage,
			String sBase64Sign) throws PKIException
	{
		try
		{
			byte[] bytMessage = sMessage.getBytes("UTF-8");
			java.security.Signature sig = java.security.Signature.getInstance(
					"SHA1withRSA", "IBMJCE");
			BASE64Decoder b64d = new BASE64Decoder();
			byte realSig[] = b64d.decodeBuffer(sBase64Sign);
			sig.initVerify(pubKey);
			sig.update(bytMessage);
			boolean bVerify = sig.verify(realSig);
			return bVerify;
		}
		catch (java.lang.Exception e)
		{
			throw new PKIException(e.toString());
		}
	}

	/**
	 * Like sign, but the bytes are always UTF-8, so a signature made on one platform checks with
	 * verifyUtf8 on another whatever the default charset.
	 */
	public static String signUtf8(PrivateKey priKey, String sMessage)
			throws PKIException
	{
		try
		{
			// sign use the (standard) SHA1withRSA signature algorithm
			byte[] bytMessage = sMessage.getBytes("UTF-8");
			java.security.Signature sig = java.security.Signature.getInstance(
					"SHA1withRSA", "IBMJCE");
			sig.initSign(priKey);
			sig.update(bytMessage);
			byte[] realSig = sig.sign();
			String sBase64Sign = new BASE64Encoder().encodeBuffer(realSig);
			return sBase64Sign;
		}
		catch (java.lang.Exception e)
		{
			throw new PKIException(e.toString());
		}
	}
}
