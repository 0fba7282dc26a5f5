/*
 * Stand-in for IBM JDK's com.ibm.misc.BASE64Encoder (stubs/, not part of the war):
 * hands on to java.util.Base64.
 */
package com.ibm.misc;

import java.util.Base64;

public class BASE64Encoder {
	/** Base64 text in lines of 76 characters, each ending in a newline. */
	public String encodeBuffer(byte[] buf) {
		return Base64.getMimeEncoder(76, new byte[] { '\n' }).encodeToString(buf) + "\n";
	}
}
