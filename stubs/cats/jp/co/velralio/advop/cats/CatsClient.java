package jp.co.velralio.advop.cats;

import jp.co.velralio.advop.cats.resources.AppliOfflineExecute;

/**
 * Stand-in for the device's CATS client library (not the real library): it keeps the panel's
 * app-offline mode itself. A test may make it refuse with {@link #setRefusal(int)}.
 */
public class CatsClient {

	private static String sMode = "online";
	private static int sRefusal = 0;

	public CatsClient(int timeoutMs) {
	}

	/**
	 * Runs an app-offline command: "ex_offline" takes the panel offline, "online" brings it back,
	 * "go_on" keeps it offline. Result 0 is success.
	 */
	public AppliOfflineExecute doAplioffline(String mode, String force) {
		synchronized (CatsClient.class) {
			if (sRefusal != 0) {
				return new AppliOfflineExecute(sRefusal);
			}
			if ("go_on".equals(mode) && !"ex_offline".equals(sMode)) {
				return new AppliOfflineExecute(1);
			}
			if (!"go_on".equals(mode)) {
				sMode = mode;
			}
			return new AppliOfflineExecute(0);
		}
	}

	/** The panel's current mode: "online" or "ex_offline". */
	public static synchronized String getMode() {
		return sMode;
	}

	/** Makes every later command answer this result; 0 accepts again. */
	public static synchronized void setRefusal(int result) {
		sRefusal = result;
	}

	/** Back to an online panel that accepts commands. */
	public static synchronized void reset() {
		sMode = "online";
		sRefusal = 0;
	}
}
