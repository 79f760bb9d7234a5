package jp.co.velralio.advop.addressbook.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import jp.co.velralio.advop.addressbook.com.Logger;
import jp.co.velralio.advop.addressbook.ui.layer.AddressBookViewFlipper;
import jp.co.velralio.advop.addressbook.ui.main.MainActivity;
import jp.co.velralio.advop.cats.CatsClient;
import jp.co.velralio.advop.cats.resources.AppliOfflineExecute;

/**
 * {@link ApiHandler} Implementation for CATS Access
 *
 */
public class CatsApiHandler extends ApiHandler {

	public enum CatsApi implements ApiIf {
		/** Runs the appli-offline command given by the "mode" extra (ex_offline, online or go_on). */
		DO_APL_OFFLINE,
		APL_OFFLINE_GO_ON,
	}

	private class AplOfflineRunnable implements Runnable {

		private final CatsApi mCatsApi;
		private final String mMode;
		private int mNumOfRetries;
		private final int mRetryInterval;
		private final ApiResponseReceiver mResponseReceiver;

		/**
		 * Constructor.
		 *
		 * @param catsApi CatsApi
		 * @param extras request extras
		 * @param numOfRetries Number of retries if the request failed.
		 * @param retryInterval Interval (in msec) to retry the request
		 * @param responseReceiver receiver to be notified when API reqest is finished.
		 */
		public AplOfflineRunnable(CatsApi catsApi, Bundle extras,
				int numOfRetries, int retryInterval,
				ApiResponseReceiver responseReceiver) {
			mCatsApi = catsApi;
			mMode = extras.getString("mode");
			mNumOfRetries = numOfRetries;
			mRetryInterval = retryInterval;
			mResponseReceiver = responseReceiver;
		}

		/**
		 * run API access and return response
		 */
		@Override
		public void run() {
			if (!"online".equals(mMode)) {
				mAplOfflineRunnable = null;
			}
			if (("ex_offline".equals(mMode) && mHasAplOffline)
					|| ("online".equals(mMode) && !mHasAplOffline)) {
				// already ex_offline/online => nothing to do. Just return true.
				Logger.i(getClass(), "already " + mMode);
				postResult(true);
				return;
			}
			if ("go_on".equals(mMode)) {
				// go_on is only sent while offline; otherwise finish without a result
				Logger.i(getClass(), mMode + (mHasAplOffline ? " api call" : " finish"));
				if (!mHasAplOffline ) {
					return;
				}
			}
			try {
				// run the task
				AppliOfflineExecute appliOfflineExecute = mCatsClient
						.doAplioffline(mMode, "false");
				if (appliOfflineExecute.getResult().intValue() == 0) {
					if ("ex_offline".equals(mMode)) {
						mHasAplOffline = true;
						postResult(true);
						postGoOn();
					} else if ("online".equals(mMode)) {
						mHasAplOffline = false;
						postResult(true);
					} else if ("go_on".equals(mMode)) {
						postGoOn();
					}
				} else {
					Logger.w(getClass(), "(appliOfflineExecute.getResult()="
							+ appliOfflineExecute.getResult());
					retry();
				}
			} catch (Exception e) {
				Logger.w(getClass(), e.toString());
				retry();
			}

		}

		private void postResult(final boolean isSuccess) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Logger.i(getClass(),
							"REQ:" + mCatsApi + "(" + mMode + ") "
									+ (isSuccess ? "success" : "failure"));
					mResponseReceiver.onApiResponseReceived(mCatsApi, isSuccess,
							null);
				}
			});
		}

		private void retry() {

			if (mNumOfRetries <= 0) {
				// no more retry => report failure result
				postResult(false);
				return;
			}

			// try again
			Logger.i(getClass(), "REQ:" + mCatsApi + "(" + mMode + ") retry("
					+ mNumOfRetries + ")");
			mNumOfRetries--;
			if ("online".equals(mMode)) {
				// online is kept out of mAplOfflineRunnable, as privateRequest posts it
				mCatsHandler.postDelayed(this, mRetryInterval);
				return;
			}
			if (mAplOfflineRunnable != null) {
				Logger.i(getClass(), "retry:removeCallbacks");
				mCatsHandler.removeCallbacks(mAplOfflineRunnable);
			}
			mAplOfflineRunnable = this;
			mCatsHandler.postDelayed(mAplOfflineRunnable, mRetryInterval);
		}

		private void postGoOn() {
			Bundle goOnExtras = new Bundle();
			goOnExtras.putString("mode", "go_on");
			if (mAplOfflineRunnable != null) {
				Logger.i(getClass(), "go_on:removeCallbacks");
				mCatsHandler.removeCallbacks(mAplOfflineRunnable);
			}
			mAplOfflineRunnable = new AplOfflineRunnable(
					CatsApi.APL_OFFLINE_GO_ON, goOnExtras, 12, 10000,
					new ApiResponseReceiver() {
						@Override
						public void onApiResponseReceived(ApiIf apiIf,
								Boolean isSuccess, Bundle extras) {
							// API 異常
							mMainActivity.openView(AddressBookViewFlipper.ViewId.ERROR);
						}
					});
			mCatsHandler.postDelayed(mAplOfflineRunnable, 60 * 1000);
		}
	}

	private final static int DEFAULT_NUM_OF_RETRIES = 30;
	private final static int DEFAULT_RETRY_INTERVAL_MS = 1000;/* 1000ms */

	private final Handler mCatsHandler;
	private final CatsClient mCatsClient;
	private final MainActivity mMainActivity;

	private boolean mHasAplOffline = false;
	private AplOfflineRunnable mAplOfflineRunnable = null;

	/**
	 * Constructor.
	 *
	 * @param context Context to retrieve resources.
	 */
	protected CatsApiHandler(Context context) {
		super(DEFAULT_NUM_OF_RETRIES, DEFAULT_RETRY_INTERVAL_MS);

		HandlerThread catsThread = new HandlerThread("cats_thread");
		catsThread.start();
		mCatsHandler = new Handler(catsThread.getLooper());

		mCatsClient = new CatsClient(30000);

		mMainActivity = (MainActivity) context;
	}

	@Override
	protected void privateRequest(ApiIf api, Bundle extras,
			Integer numOfRetries, Integer retryIntervalMs,
			ApiResponseReceiver responseReceiver) {
		CatsApi catsApi = (CatsApi) api;
		switch (catsApi) {
		case DO_APL_OFFLINE:
			String mode = extras.getString("mode");
			if ("online".equals(mode)) {
				// online may wait for complete of the other command like go_on.
				mCatsHandler.post(new AplOfflineRunnable(catsApi, extras,
						numOfRetries, retryIntervalMs, responseReceiver));
			} else {
				// ex_offline and go_on will not have concurrent execution.
				// mAplOfflineRunnable is read and set on the cats thread only, as retry and
				// postGoOn set it there.
				mCatsHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mAplOfflineRunnable == null) {
							mAplOfflineRunnable = new AplOfflineRunnable(catsApi, extras,
									numOfRetries, retryIntervalMs, responseReceiver);
							mCatsHandler.post(mAplOfflineRunnable);
						} else {
							// the pending one goes on; answer as an "already ex_offline" would
							new AplOfflineRunnable(catsApi, extras, numOfRetries,
									retryIntervalMs, responseReceiver).postResult(mHasAplOffline);
						}
					}
				});
			}
			break;
		case APL_OFFLINE_GO_ON:
			break;
		default:
			Logger.w(getClass(), "invalid api: " + catsApi);
			break;
		}
	}

	@Override
	protected void onPauseApiHandler() {
		// On the cats thread, so a command in progress has posted its retry or go_on first.
		mCatsHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mAplOfflineRunnable != null) {
					Logger.i(getClass(), "onPauseApiHandler():removeCallbacks");
					mCatsHandler.removeCallbacks(mAplOfflineRunnable);
					mAplOfflineRunnable = null;
				}
			}
		});
	}

	@Override
	protected void onDestroyApiHandler() {
		// Dispose thread
		mCatsHandler.post(new Runnable() {
			@Override
			public void run() {
				Logger.i(getClass(), "mCatsHandler.getLooper().quit()");
				mCatsHandler.getLooper().quit();
			}
		});
	}

}
