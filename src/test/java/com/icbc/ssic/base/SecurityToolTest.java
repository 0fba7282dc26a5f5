/*
 * Checks SecurityTool's key files, encryption, signatures and digests, and SSICService's key
 * loading, using the folder that Fixtures prepares. Most operations are tried both by key name and
 * folder and by key object, so the two forms must agree.
 */
package com.icbc.ssic.base;

import static com.icbc.ssic.base.Fixtures.*;
import static org.junit.Assert.*;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;

import org.junit.Test;

public class SecurityToolTest {

	@Test
	public void keyPairIsWrittenReadBackAndItsPasswordChanged() throws Exception {
		// The demo pair has its own name, so changing its password leaves alone the SSIC and SITE
		// keys that other tests use.
		assertTrue(SecurityTool.generateKeyPair("demo", "old", KEYS));
		PublicKey pub = SecurityTool.readPublicKey("demo", KEYS);
		assertEquals(2048, ((RSAPublicKey) pub).getModulus().bitLength());
		PrivateKey pri = SecurityTool.readPrivateKey("demo", "old", KEYS);
		assertTrue(SecurityTool.verify(pub, "pair", SecurityTool.sign(pri, "pair")));

		assertTrue(SecurityTool.updatePrivateKeyPasswd("demo", "old", "new", KEYS));
		// The file saved under the new password must hold the same key bytes, and the old password
		// must then fail with PKIException.
		assertArrayEquals(pri.getEncoded(), SecurityTool.readPrivateKey("demo", "new", KEYS).getEncoded());
		try {
			SecurityTool.readPrivateKey("demo", "old", KEYS);
			fail("the old password still opens the key");
		} catch (PKIException expected) {
		}
	}

	@Test
	public void encryptsAndDecryptsByKeyFileAndByKey() throws Exception {
		String cipher = SecurityTool.encrypt("SITE", KEYS, "secret 123");
		assertFalse(cipher.contains("secret"));
		assertEquals("secret 123", SecurityTool.decrypt(SITE_PRI, cipher));
		assertEquals("secret 123", SecurityTool.decrypt("SITE", "sitepwd", KEYS, SecurityTool.encrypt(SITE_PUB, "secret 123")));
	}

	@Test
	public void signsVerifiesAndDigests() throws Exception {
		String sign = SecurityTool.sign("SITE", "sitepwd", KEYS, "message");
		assertTrue(SecurityTool.verify(SITE_PUB, "message", sign));
		// Changing one letter of the message must break the signature.
		assertFalse(SecurityTool.verify("SITE", KEYS, "massage", sign));
		assertTrue(SecurityTool.verify("SITE", KEYS, "message", SecurityTool.sign(SITE_PRI, "message")));
		assertFalse(SecurityTool.verify(SSIC_PUB, "message", sign));

		String utf8 = SecurityTool.signUtf8(SITE_PRI, "柜员李四");
		assertTrue(SecurityTool.verifyUtf8(SITE_PUB, "柜员李四", utf8));
		assertFalse(SecurityTool.verifyUtf8(SITE_PUB, "柜员张三", utf8));

		assertEquals("qZk+NkcGgWq6PiVxeFDCbJzQ2J0=", SecurityTool.getMessageDigestBySHA1("abc"));
		// Both digest methods must give the same Base64 text for the same input.
		assertEquals("qZk+NkcGgWq6PiVxeFDCbJzQ2J0=", ClientSideAuthenticator.getMessageDigestBySHA1("abc"));
	}

	@Test
	public void siteServiceLoadsItsKeys() throws Exception {
		SSICService site = new SSICService("SITE");
		assertTrue(site.initialize("sitepwd", KEYS));
		assertArrayEquals(SITE_PUB.getEncoded(), site.getPublicKey().getEncoded());
		assertArrayEquals(SITE_PRI.getEncoded(), site.getPrivateKey().getEncoded());

		SSICService ssic = new SSICService("SSIC");
		ssic.initialize(KEYS);
		assertArrayEquals(SSIC_PUB.getEncoded(), ssic.getPublicKey().getEncoded());
		// Initializing with only a folder loads the public key alone, and the private key stays
		// null.
		assertNull(ssic.getPrivateKey());
		try {
			new SSICService("").initialize(KEYS);
			fail("a site without a name was initialized");
		} catch (PKIException expected) {
		}
	}
}
