// Stand-in for the licence service's client library (not the real library): the policy that keeps the answer.
package com.a.a.a.a;

import android.content.Context;

public class t {
	public t(Context context, a_2 obfuscator) {
	}
}
