/*
 * Sends auth and ACL requests to other components as Android broadcasts and turns each reply into
 * one callback on an ApiResponseReceiver, resending failed requests after a delay. privateRequest
 * picks the delivery style from the BcApi entry. When the response action equals the request
 * action, it sends an ordered broadcast and reads the reply from the result extras. Otherwise it
 * registers a receiver for the response action and sends a plain broadcast. Each request gets its
 * own BroadcastResponseReceiver holding its retry count, while the pending resend runnable and the
 * list of registered receivers are shared by the whole handler.
 */
package jp.co.velralio.advop.addressbook.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;

import jp.co.velralio.advop.addressbook.com.Logger;

/**
 * Implementation of {@link ApiHandler} for API access through broadcast.
 *
 */
public class BroadcastApiHandler extends ApiHandler {


	/**
	 * API list it can handle.
	 *
	 */
	public enum BcApi implements ApiIf {
		/**
		 * Request and response action are the same string, so this entry goes out as an ordered
		 * broadcast and its reply is read from the result extras.
		 */
		BC_GET_AUTH_SETTING(
				"jp.co.velralio.isdk.sdkservice.auth.GET_AUTH_SETTING",
				"jp.co.velralio.isdk.sdkservice.common.SdkService.APP_CMD_PERMISSION",
				"jp.co.velralio.isdk.sdkservice.auth.GET_AUTH_SETTING",
				null),

				BC_GET_AUTH_STATE(
						"jp.co.velralio.isdk.sdkservice.auth.GET_AUTH_STATE",
						"jp.co.velralio.isdk.sdkservice.common.SdkService.APP_CMD_PERMISSION",
						"jp.co.velralio.isdk.sdkservice.auth.GET_AUTH_STATE",
						null),

						/**
						 * The reply comes back as a separate broadcast, which is accepted only
						 * from senders holding the response permission. Any matching reply counts
						 * as success and is never retried.
						 */
						BC_GET_ACL_LIST(
								"jp.co.velralio.advop.auth.GET_ACL_LIST",
								null,
								"jp.co.velralio.advop.auth.GET_ACL_LIST_RESULT",
								"jp.co.velralio.isdk.sdkservice.common.SdkService.APP_CMD_PERMISSION"),

								/**
								 * Delivered like BC_GET_ACL_LIST, but the reply's int RESULT
								 * decides the outcome: 0 succeeds, 5 is retried, and any other or
								 * missing value fails.
								 */
								BC_SET_APP_ACL(
										"jp.co.velralio.advop.auth.SET_ACL_LIST",
										null,
										"jp.co.velralio.advop.auth.SET_ACL_LIST_RESULT",
										"jp.co.velralio.isdk.sdkservice.common.SdkService.APP_CMD_PERMISSION"),

										;

		final String mReqAction;
		final String mReqPermission;
		final String mResAction;
		final String mResPermission;

		/**
		 * A null request permission lets any receiver get the request, and a null response
		 * permission lets any sender deliver the reply.
		 */
		BcApi(String reqAction, String reqPermission, String resAction,
				String resPermission) {
			mReqAction = reqAction;
			mReqPermission = reqPermission;
			mResAction = resAction;
			mResPermission = resPermission;
		}

		public String getReqAction() {
			return mReqAction;
		}

		public String getReqPermission() {
			return mReqPermission;
		}

		public String getResAction() {
			return mResAction;
		}

		public String getResPermission() {
			return mResPermission;
		}
	}

	/**
	 * Broadcasting Receiver used in case if system broadcast the response.
	 *
	 */
	private class BroadcastResponseReceiver extends BroadcastReceiver {

		private final BcApi mBcApi;
		private final Intent mRequestIntent;
		private final ApiResponseReceiver mResponseReceiver;
		private final int mRetryInterval;
		/**
		 * Resends still allowed for this request; it counts down before each resend and is forced
		 * to 0 once the outcome is final.
		 */
		private int mNumOfRetries;

		private BroadcastResponseReceiver(BcApi bcApi, Intent requestIntent,
				ApiResponseReceiver responseReceiver, int numOfRetries,
				int retryInterval) {
			mBcApi = bcApi;
			mRequestIntent = requestIntent;
			mResponseReceiver = responseReceiver;
			mRetryInterval = retryInterval;
			mNumOfRetries = numOfRetries;
		}

		/**
		 * For the ACL entries, a reply counts only when its REQUEST_ID extra equals this app's
		 * package name, so a reply with no REQUEST_ID is dropped without touching the retry count.
		 */
		boolean isToThisApp(Intent intent) {
			boolean isToThisApp;
			switch (mBcApi) {
			case BC_GET_ACL_LIST:
			case BC_SET_APP_ACL:
				isToThisApp = mContext.getPackageName().equals(
						intent.getStringExtra("REQUEST_ID"));
				break;
			default:
				isToThisApp = true;
				break;
			}
			return isToThisApp;
		}

		boolean isSuccess(Intent intent) {
			boolean isSuccess;
			switch (mBcApi) {
			case BC_GET_AUTH_SETTING:
			case BC_GET_AUTH_STATE:
				// getResultExtras(true) gives an empty bundle when the ordered broadcast left
				// none, so a missing RESULT reads as false and counts as a failure.
				isSuccess = getResultExtras(true).getBoolean("RESULT");
				break;
			case BC_GET_ACL_LIST:
				isSuccess = true;
				break;
			case BC_SET_APP_ACL:
				// RESULT: 0 = success, 6 = default when missing
				isSuccess = (intent.getIntExtra("RESULT", 6) == 0);
				break;
			default:
				isSuccess = false;
				break;
			}
			return isSuccess;
		}

		boolean needsRetry(Intent intent) {
			boolean needsRetry;
			switch (mBcApi) {
			case BC_GET_AUTH_SETTING:
			case BC_GET_AUTH_STATE:
				needsRetry = true;
				break;
			case BC_GET_ACL_LIST:
				needsRetry = false;
				break;
			case BC_SET_APP_ACL:
				// RESULT 5 means the request may succeed when retried
				needsRetry = (intent.getIntExtra("RESULT", 6) == 5);
				break;
			default:
				needsRetry = false;
				break;
			}
			return needsRetry;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// check the response contains matched request params or not (if needed)
			if (!isToThisApp(intent)) {
				// unmatched
				return;
			}
			// check whether the request succeeded
			if (isSuccess(intent)) {
				// success => report result
				Logger.i(getClass(), "REQ:" + mBcApi + " success");
				mNumOfRetries = 0; //stop retry
				// Ordered entries never went through registerReceiver, so only the separate-reply
				// path unregisters and leaves mRegisteredReceivers.
				if ( mBcApi.getResAction().equals(mBcApi.getReqAction()) ){
					mResponseReceiver.onApiResponseReceived(mBcApi, true,
						getResultExtras(true));
				}else{
					mContext.unregisterReceiver(this);
					mRegisteredReceivers.remove(this);
					mResponseReceiver.onApiResponseReceived(mBcApi, true,
							intent.getExtras());
				}
				return;
			}

			// failure => check if retry or not.
			if (!needsRetry(intent)) {
				// give up retrying
				mNumOfRetries = 0; //stop retry
				Logger.i(getClass(), "REQ:" + mBcApi + " no need to retry.");
			}
			// Example with a count of 30: failures take it 30, 29, ... down to 1 with a resend
			// each time, so the 31st failed reply arrives with 0 and reports failure.
			if (mNumOfRetries <= 0) {
				// no more retry => report failure result
				Logger.e(getClass(), "REQ:" + mBcApi + " failure");
				if ( mBcApi.getResAction().equals(mBcApi.getReqAction()) ){
					mResponseReceiver.onApiResponseReceived(mBcApi, false, getResultExtras(true));
				}else{
					mContext.unregisterReceiver(this);
					mRegisteredReceivers.remove(this);
					mResponseReceiver.onApiResponseReceived(mBcApi, false, intent.getExtras());
				}
				return;
			}

			// try again
			Logger.i(getClass(), "REQ:" + mBcApi + " retry(" + mNumOfRetries
					+ ")");
			mNumOfRetries--;
			// mBroadcastRunnable is shared by all requests, so at most one resend is pending.
			// Scheduling this one cancels whichever resend was pending, even one belonging to
			// another request.
			if (mBroadcastRunnable != null) {
				Logger.i(getClass(), "preRetry:removeCallbacks");
				mBroadcastHandler.removeCallbacks(mBroadcastRunnable);
			}
			// The ordered resend passes this same receiver as the result receiver, so its
			// countdown carries over. The plain resend relies on this receiver still being
			// registered for the response action.
			final BroadcastResponseReceiver receiver = this;
			mBroadcastRunnable = new Runnable() {
				@Override
				public void run() {
					// Cleared first so that onPauseApiHandler and a later retry do not try to
					// cancel a runnable that has already run.
					mBroadcastRunnable = null;
					if ( mBcApi.getResAction().equals(mBcApi.getReqAction()) ){
						Logger.i(getClass(), "sendOrderedBroadcast api:" + mBcApi);
						mContext.sendOrderedBroadcast(mRequestIntent, mBcApi.getReqPermission(), receiver, null, -99, null, null);	
					}else{
						Logger.i(getClass(), "sendBroadcast api:" + mBcApi);						
						mContext.sendBroadcast(mRequestIntent, mBcApi.getReqPermission());
					}
				}
			};
			mBroadcastHandler.postDelayed(mBroadcastRunnable, mRetryInterval);
		}
	}

	private final static int DEFAULT_NUM_OF_RETRIES = 30;
	private final static int DEFAULT_RETRY_INTERVAL_MS = 1000;/* 1000ms */
	/**
	 * Bound to the looper of the thread that constructs this handler, so that thread must have a
	 * looper; resends run there.
	 */
	private final Handler mBroadcastHandler = new Handler();
	private Runnable mBroadcastRunnable = null;
	/** Response receivers registered and still waiting; unregistered at destroy. */
	private final ArrayList<BroadcastResponseReceiver> mRegisteredReceivers = new ArrayList<>();
	private final Context mContext;

	protected BroadcastApiHandler(Context context) {
		super(DEFAULT_NUM_OF_RETRIES, DEFAULT_RETRY_INTERVAL_MS);
		mContext = context;
	}

	@Override
	protected void privateRequest(ApiIf api, Bundle extras,
			Integer numOfRetries, Integer retryIntervalMs,
			ApiResponseReceiver responseReceiver) {
		BcApi bcApi = (BcApi) api;
		Intent requestIntent = new Intent(bcApi.getReqAction());
		requestIntent.putExtras(extras);

		// A null response action means no reply is awaited: the request is reported successful
		// right after sending, with null extras and no retry.
		if (bcApi.getResAction() == null) {
			Logger.i(getClass(), "sendBroadcast api:" + bcApi);
			mContext.sendBroadcast(requestIntent, bcApi.getReqPermission());
			responseReceiver.onApiResponseReceived(bcApi, true, null);
			return;
		}

		// numOfRetries and retryIntervalMs are unboxed into int parameters here, so a null for
		// either throws.
		BroadcastResponseReceiver broadcastResponseReceiver = new BroadcastResponseReceiver(
				bcApi, requestIntent, responseReceiver, numOfRetries,
				retryIntervalMs);
		if ( bcApi.getResAction().equals(bcApi.getReqAction()) ){
			Logger.i(getClass(), "sendOrderedBroadcast api:" + bcApi);
			mContext.sendOrderedBroadcast(requestIntent, bcApi.getReqPermission(), broadcastResponseReceiver, null, -99, null, null);
		}else{
			Logger.i(getClass(), "sendBroadcast api:" + bcApi);			
			// Registered before sending so the receiver is listening before any reply can arrive.
			// It is recorded in mRegisteredReceivers so onDestroyApiHandler can unregister it if
			// no final reply ever comes.
			mContext.registerReceiver(broadcastResponseReceiver, new IntentFilter(
					bcApi.getResAction()), bcApi.getResPermission(), null);
			mRegisteredReceivers.add(broadcastResponseReceiver);
			mContext.sendBroadcast(requestIntent, bcApi.getReqPermission());
		}
	}

	@Override
	protected void onPauseApiHandler() {
		// Only the pending resend is cancelled. Registered receivers stay, so a late reply is
		// still handled, but the cancelled request gets no further resend.
		if (mBroadcastRunnable != null) {
			Logger.i(getClass(), "onPauseApiHandler():removeCallbacks");
			mBroadcastHandler.removeCallbacks(mBroadcastRunnable);
			mBroadcastRunnable = null;
		}
	}

	@Override
	protected void onDestroyApiHandler() {
		Logger.i(getClass(), "onDestroyApiHandler()");
		// Receivers already unregistered in onReceive were removed from the list, so none is
		// unregistered twice here.
		for (BroadcastResponseReceiver receiver : mRegisteredReceivers) {
			mContext.unregisterReceiver(receiver);
		}
		mRegisteredReceivers.clear();
	}

}
