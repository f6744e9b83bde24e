// Stand-in for the licence service's client library (not the real library): the callback a check answers through.
package com.a.a.a.a;

public interface m {
	/** The app is licensed. */
	void a();

	/** The check could not be made. */
	void a(int errorCode);

	/** The app is not licensed. */
	void b();
}
