// Stand-in for the licence service's client library (not the real library): the checker.
// No licence server is reachable here, so every check is refused: the callback always gets b().
package com.a.a.a.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class i {
	private Handler handler = new Handler(Looper.getMainLooper());

	public i(Context context, t policy, String publicKey) {
	}

	/** Starts a check; its answer arrives on the main thread. */
	public synchronized void a(final m callback) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.b();
			}
		});
	}

	/** Releases the check. */
	public synchronized void a() {
		handler.removeCallbacksAndMessages(null);
	}
}
