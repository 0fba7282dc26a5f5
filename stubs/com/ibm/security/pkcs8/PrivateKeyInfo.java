/*
 * Stand-in for IBM JDK's com.ibm.security.pkcs8.PrivateKeyInfo (stubs/, not part of the war):
 * a private key in its PKCS#8 encoding.
 */
package com.ibm.security.pkcs8;

import java.security.PrivateKey;

public class PrivateKeyInfo implements PrivateKey {
	private final byte[] encoded;

	public PrivateKeyInfo(byte[] encoded) {
		this.encoded = encoded.clone();
	}

	/**
	 * The key's algorithm, read from the encoding:
	 * SEQUENCE { version INTEGER, SEQUENCE { algorithm OID, ... }, privateKey OCTET STRING }.
	 * "RSA" for rsaEncryption, else the OID in dotted form (which KeyFactory also takes).
	 */
	public String getAlgorithm() {
		int[] version = header(header(0)[0]);
		int[] oid = header(header(version[0] + version[1])[0]);
		StringBuilder dotted = new StringBuilder().append(encoded[oid[0]] / 40).append('.').append(encoded[oid[0]] % 40);
		long arc = 0;
		for (int i = oid[0] + 1; i < oid[0] + oid[1]; i++) {
			arc = (arc << 7) | (encoded[i] & 0x7f);
			if ((encoded[i] & 0x80) == 0) {
				dotted.append('.').append(arc);
				arc = 0;
			}
		}
		return "1.2.840.113549.1.1.1".equals(dotted.toString()) ? "RSA" : dotted.toString();
	}

	/** Start and length of the contents of the DER element at pos. */
	private int[] header(int pos) {
		int start = pos + 2;
		int length = encoded[pos + 1] & 0xff;
		if (length > 0x80) {
			int bytes = length - 0x80;
			length = 0;
			while (bytes-- > 0)
				length = (length << 8) | (encoded[start++] & 0xff);
		}
		return new int[] { start, length };
	}

	public String getFormat() {
		return "PKCS#8";
	}

	public byte[] getEncoded() {
		return encoded.clone();
	}
}
