package android.net.http;

/**
 * Stand-in for the AndroidHttpClient that SDK 35 no longer holds: BitmapUtil only declares one
 * and closes it.
 */
public final class AndroidHttpClient {

	public void close() {
	}
}
