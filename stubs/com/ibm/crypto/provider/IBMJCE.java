/*
 * Stand-in for IBM JDK's JCE provider "IBMJCE" (stubs/, not part of the war), registered by
 * stubs/ibmjce.security. Each service is a thin SPI handing on to the JDK's own.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.MessageDigest;
import java.security.MessageDigestSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.x509.X509Key;

public final class IBMJCE extends Provider {
	public IBMJCE() {
		// Only five services are registered, whereas IBM's real IBMJCE provider offers many more
		// algorithms, such as AES. Any other algorithm requested from this provider fails with
		// NoSuchAlgorithmException.
		super("IBMJCE", 1.0, "Stand-in for IBM's JCE provider: SHA1, RSA, SHA1withRSA");
		put("MessageDigest.SHA1", SHA1.class.getName());
		put("KeyPairGenerator.RSA", RSAKeyPairGenerator.class.getName());
		put("KeyFactory.RSA", RSAKeyFactory.class.getName());
		put("Cipher.RSA", RSACipher.class.getName());
		put("Signature.SHA1withRSA", SHA1withRSA.class.getName());
	}

	public static final class SHA1 extends MessageDigestSpi {
		private final MessageDigest md;

		public SHA1() throws GeneralSecurityException {
			md = MessageDigest.getInstance("SHA-1", "SUN");
		}

		protected void engineUpdate(byte input) {
			md.update(input);
		}

		protected void engineUpdate(byte[] input, int offset, int len) {
			md.update(input, offset, len);
		}

		protected byte[] engineDigest() {
			return md.digest();
		}

		protected void engineReset() {
			md.reset();
		}
	}

	/** Its public key is an X509Key and its private key a PrivateKeyInfo, as SecurityTool casts them. */
	public static final class RSAKeyPairGenerator extends KeyPairGeneratorSpi {
		private final KeyPairGenerator kpg;

		public RSAKeyPairGenerator() throws GeneralSecurityException {
			kpg = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
		}

		public void initialize(int keysize, SecureRandom random) {
			kpg.initialize(keysize, random);
		}

		public KeyPair generateKeyPair() {
			KeyPair pair = kpg.generateKeyPair();
			return new KeyPair(new X509Key("RSA", pair.getPublic().getEncoded()),
					new PrivateKeyInfo(pair.getPrivate().getEncoded()));
		}
	}

	public static final class RSAKeyFactory extends KeyFactorySpi {
		private final KeyFactory kf;

		public RSAKeyFactory() throws GeneralSecurityException {
			kf = KeyFactory.getInstance("RSA", "SunRsaSign");
		}

		protected PublicKey engineGeneratePublic(KeySpec spec) throws InvalidKeySpecException {
			return kf.generatePublic(spec);
		}

		protected PrivateKey engineGeneratePrivate(KeySpec spec) throws InvalidKeySpecException {
			return kf.generatePrivate(spec);
		}

		protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> spec) throws InvalidKeySpecException {
			return kf.getKeySpec(key, spec);
		}

		protected Key engineTranslateKey(Key key) throws InvalidKeyException {
			return kf.translateKey(key);
		}
	}

	/** RSA with PKCS#1 v1.5 padding. */
	public static final class RSACipher extends CipherSpi {
		private final Cipher cipher;

		public RSACipher() throws GeneralSecurityException {
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
		}

		protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
			// Every mode is refused, including ECB, so only the bare transformation "RSA" can be
			// obtained from this provider. A request for "RSA/ECB/PKCS1Padding" ends here and
			// fails, while IBM's real provider accepts that transformation.
			throw new NoSuchAlgorithmException(mode);
		}

		protected void engineSetPadding(String padding) throws NoSuchPaddingException {
			throw new NoSuchPaddingException(padding);
		}

		protected int engineGetBlockSize() {
			return 0;
		}

		protected int engineGetOutputSize(int inputLen) {
			return cipher.getOutputSize(inputLen);
		}

		protected byte[] engineGetIV() {
			return null;
		}

		protected AlgorithmParameters engineGetParameters() {
			return null;
		}

		protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
			cipher.init(opmode, key, random);
		}

		protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
				throws InvalidKeyException, InvalidAlgorithmParameterException {
			cipher.init(opmode, key, params, random);
		}

		protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
				throws InvalidKeyException, InvalidAlgorithmParameterException {
			cipher.init(opmode, key, params, random);
		}

		protected byte[] engineUpdate(byte[] input, int offset, int len) {
			return cipher.update(input, offset, len);
		}

		protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outputOffset)
				throws ShortBufferException {
			return cipher.update(input, offset, len, output, outputOffset);
		}

		protected byte[] engineDoFinal(byte[] input, int offset, int len)
				throws IllegalBlockSizeException, BadPaddingException {
			return cipher.doFinal(input, offset, len);
		}

		protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outputOffset)
				throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
			return cipher.doFinal(input, offset, len, output, outputOffset);
		}
	}

	public static final class SHA1withRSA extends SignatureSpi {
		private final Signature sig;

		public SHA1withRSA() throws GeneralSecurityException {
			sig = Signature.getInstance("SHA1withRSA", "SunRsaSign");
		}

		protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
			sig.initVerify(key);
		}

		protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
			sig.initSign(key);
		}

		protected void engineUpdate(byte b) throws SignatureException {
			sig.update(b);
		}

		protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
			sig.update(b, off, len);
		}

		protected byte[] engineSign() throws SignatureException {
			return sig.sign();
		}

		protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
			return sig.verify(sigBytes);
		}

		protected void engineSetParameter(String param, Object value) {
			throw new InvalidParameterException(param);
		}

		protected Object engineGetParameter(String param) {
			throw new InvalidParameterException(param);
		}
	}
}
