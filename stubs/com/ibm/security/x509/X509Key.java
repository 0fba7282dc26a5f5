/*
 * Stand-in for IBM JDK's com.ibm.security.x509.X509Key (stubs/, not part of the war):
 * a public key in its X.509 encoding, as the IBMJCE stand-in's RSA key pair generator makes it.
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PublicKey;

import com.ibm.misc.BASE64Encoder;

public class X509Key implements PublicKey {
	private final String algorithm;
	private final byte[] encoded;

	public X509Key(String algorithm, byte[] encoded) {
		this.algorithm = algorithm;
		this.encoded = encoded.clone();
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public String getFormat() {
		return "X.509";
	}

	public byte[] getEncoded() {
		return encoded.clone();
	}

	/** Writes the X.509 encoding as Base64 text, as SecurityTool.readPublicKey reads it back. */
	public void writeBASE64(String file) throws IOException {
		Files.write(Paths.get(file), new BASE64Encoder().encodeBuffer(encoded).getBytes("US-ASCII"));
	}
}
