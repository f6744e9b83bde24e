// Stand-in for the licence service's client library (not the real library): the obfuscator of the cached answer.
package com.a.a.a.a;

public class a_2 {
	public a_2(byte[] salt, String packageName, String deviceId) {
	}
}
