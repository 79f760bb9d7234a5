package jp.co.velralio.advop.cats.resources;

/**
 * Stand-in for the CATS library's answer to an app-offline command: its result code, 0 on
 * success.
 */
public class AppliOfflineExecute {

	private final Integer mResult;

	public AppliOfflineExecute(int result) {
		mResult = result;
	}

	public Integer getResult() {
		return mResult;
	}
}
