/*
 * Defines the base for request handlers that fill in retry defaults and then pass each request on
 * to a subclass transport. Subclasses implement privateRequest and the pause and destroy hooks.
 */
package jp.co.velralio.advop.addressbook.api;

import android.os.Bundle;

import jp.co.velralio.advop.addressbook.com.Logger;

public abstract class ApiHandler {

    public ApiHandler(int defaultNumOfRetry, int defaultRetryIntervalMs) {
        mDefaultNumOfRetry = defaultNumOfRetry;
        mDefaultRetryIntervalMs = defaultRetryIntervalMs;
    }

    public interface ApiIf { }

    protected interface ApiResponseReceiver {
        void onApiResponseReceived(ApiIf api, Boolean result, Bundle extras);
    }

    private final int mDefaultNumOfRetry;
    private final int mDefaultRetryIntervalMs;


    protected void request(ApiIf api, Bundle requestExtras, Integer numOfRetry, Integer retryIntervalMs, ApiResponseReceiver responseReceiver) {
        Logger.i(getClass(), "request(" + api + ")");

        // Minus one is let through, but anything below it falls back to the default. For example,
        // numOfRetry -3 with retryIntervalMs 500 becomes the default retry count with 500 ms.
        if (numOfRetry == null || numOfRetry < -1) {
            numOfRetry = mDefaultNumOfRetry;
        }

        if (retryIntervalMs == null || retryIntervalMs < 0) {
            retryIntervalMs = mDefaultRetryIntervalMs;
        }

        privateRequest(api, requestExtras, numOfRetry, retryIntervalMs, responseReceiver);
    }

    protected abstract void privateRequest(ApiIf api, Bundle requestExtras, Integer numOfRetry, Integer retryIntervalMs, ApiResponseReceiver responseReceiver);

    protected abstract void onPauseApiHandler();

    protected abstract void onDestroyApiHandler();
}
