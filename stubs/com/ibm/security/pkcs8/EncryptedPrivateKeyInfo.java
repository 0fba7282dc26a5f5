/*
 * Stand-in for IBM JDK's com.ibm.security.pkcs8.EncryptedPrivateKeyInfo (stubs/, not part of the war):
 * a PKCS#8 key encrypted under a password with PKCS#12's pbeWithSHAAnd3-KeyTripleDES-CBC
 * ("SHA" with "3KeyTripleDES"), handing on to the JDK's PBEWithSHA1AndDESede and
 * javax.crypto.EncryptedPrivateKeyInfo.
 */
package com.ibm.security.pkcs8;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import com.ibm.misc.BASE64Decoder;
import com.ibm.misc.BASE64Encoder;

public class EncryptedPrivateKeyInfo {
	private static final String PBE = "PBEWithSHA1AndDESede";
	private final javax.crypto.EncryptedPrivateKeyInfo info;

	public EncryptedPrivateKeyInfo(char[] password, PrivateKeyInfo key, String digest, String cipher)
			throws GeneralSecurityException, IOException {
		if (!"SHA".equals(digest) || !"3KeyTripleDES".equals(cipher))
			throw new NoSuchAlgorithmException("unknown digest/cipher: " + digest + "/" + cipher);
		byte[] salt = new byte[8];
		new SecureRandom().nextBytes(salt);
		Cipher pbe = Cipher.getInstance(PBE);
		pbe.init(Cipher.ENCRYPT_MODE, secretKey(password), new PBEParameterSpec(salt, 2048));
		info = new javax.crypto.EncryptedPrivateKeyInfo(pbe.getParameters(), pbe.doFinal(key.getEncoded()));
	}

	public EncryptedPrivateKeyInfo(String file, boolean base64) throws IOException {
		byte[] bytes = Files.readAllBytes(Paths.get(file));
		info = new javax.crypto.EncryptedPrivateKeyInfo(
				base64 ? new BASE64Decoder().decodeBuffer(new String(bytes, "US-ASCII")) : bytes);
	}

	/** The PKCS#8 encoding of the key; a wrong password throws. */
	public byte[] decrypt(char[] password) throws GeneralSecurityException {
		Cipher pbe = Cipher.getInstance(PBE);
		pbe.init(Cipher.DECRYPT_MODE, secretKey(password), info.getAlgParameters());
		return info.getKeySpec(pbe).getEncoded();
	}

	public void write(String file, boolean base64) throws IOException {
		byte[] der = info.getEncoded();
		Files.write(Paths.get(file), base64 ? new BASE64Encoder().encodeBuffer(der).getBytes("US-ASCII") : der);
	}

	private static SecretKey secretKey(char[] password) throws GeneralSecurityException {
		return SecretKeyFactory.getInstance(PBE).generateSecret(new PBEKeySpec(password));
	}
}
