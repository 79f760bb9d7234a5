/*
 * Runs address-book and access-permission requests against content providers on a dedicated
 * background thread, and reports each result to the caller on the main thread. privateRequest
 * turns each PsApi value into a PsRunnable subclass and posts it to the ps thread. Each subclass's
 * accessPsContent queries, updates or inserts, then returns a result Bundle, null for failure, or
 * a Bundle flagged NEED_TO_RETRY when the provider reports it is busy. PsRunnable.run then posts
 * success or failure to the main looper, or reposts itself with a delay and records it so a pause
 * can cancel it. Separately, four ContentObservers forward provider change notifications to one
 * listener.
 */
package jp.co.velralio.advop.addressbook.api;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.velralio.advop.addressbook.com.Const;
import jp.co.velralio.advop.addressbook.com.Logger;
import jp.co.velralio.advop.addressbook.ui.content.EntryItem;

/**
 * Request handler bound to the ps HandlerThread created in the constructor; all request work and
 * the pending-retry bookkeeping run on that thread, while responses are delivered on the main
 * looper.
 */
public class PsApiHandler extends ApiHandler {

    /**
     * Passed to the base class as defaults; with 30 retries and 1000 ms spacing a request that
     * keeps getting the busy signal makes 31 attempts and gives up roughly 30 seconds after the
     * first one.
     */
    private static final int DEFAULT_NUM_OF_RETRIES = 30;                                       // リトライ回数 = 30回
    private static final int DEFAULT_RETRY_INTERVAL_MS = 1000;                                  // リトライ間隔 = 1000ms

    /**
     * Handler on the ps thread's looper; every PsRunnable, retry, pause step and the final quit
     * are queued here, so they execute one at a time in posting order.
     */
    private final Handler mPsHandler;                                                           // Handler
    private final ContentResolver mContentResolver;                                             // ContentResolver
    private final ContentObserver mTagsObserver;                                                // ContentObserver
    private final ContentObserver mEntriesObserver;                                             // ContentObserver
    /**
     * Most recently scheduled delayed retry, or null; it is read and written only from code
     * running on the ps thread, which keeps run and the pause step from racing on it.
     */
    private PsRunnable mPsRunnable = null;                                                      // リトライ待ちのRunnable
    /**
     * Single listener shared by all four observers; it must be set before changes arrive or
     * notifications are only logged and dropped.
     */
    private OnPsContentChangedListener mOnPsContentChangedListener;
    private final ContentObserver mAclInfoObserver;                                             // ContentObserver
    private final ContentObserver mAplInfoObserver;                                             // ContentObserver

    /**
     * Request kinds accepted by privateRequest; each value maps to exactly one PsRunnable subclass
     * there.
     */
    public enum PsApi implements ApiIf {
        PS_GET_TAGS,                                                                            // GetTags
        PS_GET_ENTRIES,                                                                         // GetEntries
        PS_GET_ACL_INFO,                                                                        // GetAclInfo
        PS_SET_ACL_INFO,                                                                        // SetAclInfo
        PS_SET_ACL_INFO_NEW                                                                     // SetAclInfo New
    }

    /**
     * Identifies which observed provider path changed; passed unchanged to the listener.
     */
    public enum PsContent {
        TAGS,                                                                                   // Tags
        ENTRIES,                                                                                // Entries
        ACL_INFO,                                                                               // AclInfo
        APL_INFO                                                                                // AplInfo
    }

    /**
     * Dispatches a request onto the ps thread and returns at once; numOfRetries and
     * retryIntervalMs must be non-null because they are unboxed into the int constructor
     * parameters, and extras must be non-null for the GetAclInfo and SetAclInfo kinds, whose
     * constructors read from it on the calling thread.
     */
    @Override
    protected void privateRequest(
            ApiHandler.ApiIf api, Bundle extras, Integer numOfRetries,
            Integer retryIntervalMs,
            ApiHandler.ApiResponseReceiver responseReceiver) {

        // Any ApiIf that is not a PsApi throws ClassCastException here, before anything is posted.
        PsApi psApi = (PsApi) api;

        switch (psApi) {
            case PS_GET_TAGS:                                                                   // GetTags
                mPsHandler.post(new GetTagsRunnable(
                        psApi, extras, numOfRetries, retryIntervalMs, responseReceiver));
                break;
            case PS_GET_ENTRIES:                                                                // GetEntries
                mPsHandler.post(new GetEntriesRunnable(
                        psApi, extras, numOfRetries, retryIntervalMs, responseReceiver));
                break;

            case PS_GET_ACL_INFO:                                                               // GetAclInfo
                mPsHandler.post(new GetAclInfoRunnable(
                        psApi, extras, numOfRetries, retryIntervalMs, responseReceiver));
                break;

            case PS_SET_ACL_INFO:                                                               // SetAclInfo
                mPsHandler.post(new SetAclInfoRunnable(
                        psApi, extras, numOfRetries, retryIntervalMs, responseReceiver));
                break;

            case PS_SET_ACL_INFO_NEW:                                                            // SetAclInfo New
                mPsHandler.post(new SetAclInfoNewRunnable(
                        psApi, extras, numOfRetries, retryIntervalMs, responseReceiver));
                break;

            default:
                break;
        }
    }

    @Override
    protected void onPauseApiHandler() {
        // Only a delayed retry is removed. Requests already posted but not yet started still run.
        // A cancelled retry never reports a response. This runs on the ps thread, after them, so
        // a retry that they or a running request post is the one removed.
        mPsHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPsRunnable != null) {
                    Logger.i(getClass(), "onPauseApiHandler():removeCallbacks");
                    mPsHandler.removeCallbacks(mPsRunnable);
                    mPsRunnable = null;
                }
            }
        });
    }

    @Override
    protected void onDestroyApiHandler() {

        // まだ処理している可能性が残っているので処理後に消す
        mPsHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.i(getClass(), "mPsHandler.getLooper().quit()");
                // Quitting discards messages still queued, including delayed retries scheduled
                // further out, so those requests never get a response; posting the quit lets work
                // queued ahead of it finish first.
                mPsHandler.getLooper().quit();
            }
        });
    }

    /**
     * Starts the ps thread and builds the observers; no observer is registered until
     * registerObserver is called.
     */
    protected PsApiHandler(Context context) {
        super(DEFAULT_NUM_OF_RETRIES, DEFAULT_RETRY_INTERVAL_MS);

        // Psスレッド作成
        HandlerThread psThread = new HandlerThread("ps_thread");
        // The thread must be started before getLooper is called, otherwise getLooper returns null
        // and the Handler constructor below fails.
        psThread.start();


        mPsHandler = new Handler(psThread.getLooper());


        mContentResolver = context.getContentResolver();

        // Handler() binds to the looper of the thread running this constructor, so onChange
        // callbacks are delivered on that thread, not on the ps thread.
        mTagsObserver = new PsContentObserver(new Handler(), PsContent.TAGS);
        mEntriesObserver = new PsContentObserver(new Handler(), PsContent.ENTRIES);
        mAclInfoObserver = new PsContentObserver(new Handler(), PsContent.ACL_INFO);
        mAplInfoObserver = new PsContentObserver(new Handler(), PsContent.APL_INFO);
    }

    /**
     * Shared run-and-retry logic; subclasses supply only accessPsContent, whose result decides the
     * outcome: null means failure, NEED_TO_RETRY means try again, anything else is the success
     * payload.
     */
    private abstract class PsRunnable implements Runnable {
        private final PsApi mPsApi;
        private final ApiHandler.ApiResponseReceiver mResponseReceiver;
        private final int mRetryInterval;
        /**
         * Retries left; decremented once per retry, so a value of 2 allows three attempts in
         * total.
         */
        private int mNumOfRetries;

        public PsRunnable(
                PsApi psApi,
                Bundle extras,
                int numOfRetries,
                int retryInterval,
                ApiHandler.ApiResponseReceiver responseReceiver) {
            mPsApi = psApi;
            mResponseReceiver = responseReceiver;
            mRetryInterval = retryInterval;
            mNumOfRetries = numOfRetries;
        }

        @Override
        public void run() {
            // This instance is now running rather than waiting, so the pending-retry record is
            // cleared; it is set again below only if another retry is scheduled.
            mPsRunnable = null;

            // PS情報を管理するコンテントプロバイダにアクセスする.
            final Bundle extras = accessPsContent();

            // A null result counts as final failure with no retry, whatever retries remain.
            if (extras == null) {
                // REQ:<req> failure
                Logger.e(getClass(), "REQ:" + mPsApi + " failure");

                // Responses are posted to the main looper so the receiver is always called on the
                // main thread, never on the ps thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mResponseReceiver.onApiResponseReceived(mPsApi, false, null);
                    }
                });

            } else if (extras.getBoolean("NEED_TO_RETRY")) {
                // NEED_TO_RETRY が true の場合

                if (mNumOfRetries <= 0) {
                    // リトライ回数を全て消化したので FAILURE 設定

                    // REQ:<req> failure
                    Logger.e(getClass(), "REQ:" + mPsApi + " failure");

                    // Example with mNumOfRetries 2 and the provider busy every time: attempt one
                    // leaves 1, attempt two leaves 0, attempt three reaches this branch and
                    // reports failure.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mResponseReceiver.onApiResponseReceived(mPsApi, false, null);
                        }
                    });

                } else {
                    // リトライ回数がまだある場合

                    Logger.i(getClass(), "REQ:" + mPsApi + " retry(" + mNumOfRetries + ")");

                    // もう1回実行
                    mNumOfRetries--;
                    // Recorded before posting so a pause queued behind this run can find and
                    // remove the delayed retry.
                    mPsRunnable = this;
                    // The same instance is reposted, so its decremented counter carries over to
                    // the next attempt.
                    mPsHandler.postDelayed(mPsRunnable, mRetryInterval);

                }

            } else {
                // リトライ不要の場合

                // extras が null 以外の場合
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    // The success path passes the subclass's Bundle unchanged, including the empty
                    // Bundles returned by the two set requests.
                    @Override
                    public void run() {

                        Logger.i(getClass(), "REQ:" + mPsApi + " success");

                        // 通知する
                        mResponseReceiver.onApiResponseReceived(mPsApi, true, extras);

                    }
                });
            }
        }

        /**
         * PS情報を管理するコンテントプロバイダにアクセスする.
         *
         * @return Bundle アクセス結果を格納したBundle
         */
        abstract Bundle accessPsContent();
    }

    /**
     * GetTags
     */
    private class GetTagsRunnable extends PsRunnable {

        public GetTagsRunnable(PsApi psApi, Bundle extras, int numOfRetries, int retryInterval,
                               ApiHandler.ApiResponseReceiver responseReceiver) {
            super(psApi, extras, numOfRetries, retryInterval, responseReceiver);
        }

        /**
         * Tagsを取得
         *
         * @return Bundle アクセス結果を格納したBundle
         */
        @Override
        Bundle accessPsContent() {
            // Builds an array indexed by tag id, with slot 0 fixed to "All" and the other slots
            // filled from the provider rows.
            Bundle extras;
            // Slots whose tag id never appears in the cursor remain null in the result.
            String[] tagNames = new String[Const.NUM_OF_ADDRESS_TAGS];

            // Tagsを取得
            Uri.Builder uriBuilder = new Uri.Builder().scheme("content")
                    .authority("jp.co.velralio.advop.personalization.addressbook").path("/tags");
            final String[] COLUMN = {"tagId", "keyDisplay"};

            Cursor cursor = null;

            try {
                // Only the query call is guarded; a busy signal yields a retry Bundle, any other
                // exception yields null and fails the request.
                cursor = mContentResolver.query(uriBuilder.build(), COLUMN, null, null, null);
            } catch (Exception e) {
                extras = parseExceptionForNeedsRetry(e);
                return extras;
            }

            // Both the null-cursor and wrong-count cases return null, so the request fails at once
            // rather than retrying.
            if (cursor == null) {
                Logger.w(getClass(), "cursor == null");
                extras = null;

            } else if (cursor.getCount() != Const.ADDRESS_TAG_ID_MAX) {
                // The result is accepted only when the row count equals Const.ADDRESS_TAG_ID_MAX.
                Logger.w(getClass(), "getTags() continue " + cursor.getCount() + "/26");
                cursor.close();
                extras = null;

            } else {

                tagNames[0] = "All";

                boolean isFinished = cursor.moveToFirst();
                while (isFinished) {
                    String tagId = cursor.getString(cursor.getColumnIndex("tagId"));
                    String keyDisplay = cursor.getString(cursor.getColumnIndex("keyDisplay"));

                    // tagId is parsed as an integer and used directly as the array index, so each
                    // value must parse and fall inside the array; the same id appearing twice
                    // keeps the later row's text.
                    tagNames[Integer.parseInt(tagId)] = keyDisplay;

                    isFinished = cursor.moveToNext();
                }

                cursor.close();

                // Results go back under the key "tags".
                extras = new Bundle();
                extras.putStringArray("tags", tagNames);
            }

            return extras;
        }
    }

    /**
     * GetEntries
     */
    private class GetEntriesRunnable extends PsRunnable {

        public GetEntriesRunnable(PsApi psApi, Bundle extras, int numOfRetries, int retryInterval,
                                  ApiHandler.ApiResponseReceiver responseReceiver) {
            super(psApi, extras, numOfRetries, retryInterval, responseReceiver);
        }

        @Override
        Bundle accessPsContent() {

            Bundle extras;

            // One list per tag index, from 0 up to Const.NUM_OF_ADDRESS_TAGS, including slot 0.
            @SuppressWarnings("unchecked")
            ArrayList<EntryItem>[] entriesInTag = new ArrayList[Const.NUM_OF_ADDRESS_TAGS];

            // Tags are fetched one query at a time; the first failure stops the loop and discards
            // lists already fetched.
            for (int i = 0; i < Const.NUM_OF_ADDRESS_TAGS; i++) {
                ArrayList<EntryItem> entries;

                try {
                    entries = getEntries(i);

                    // getEntries returns null when the query yields no cursor or threw a non-busy
                    // exception, and any such tag fails the whole request without retry.
                    if (entries == null) {
                        // queryの結果がnull
                        return null;
                    }
                } catch (Exception e) {
                    // Only IllegalStateException escapes getEntries, so this is where the busy
                    // signal can turn into a retry, restarting all tags from index 0.
                    extras = parseExceptionForNeedsRetry(e);
                    return extras;
                }

                entriesInTag[i] = entries;
            }

            extras = new Bundle();
            // The array is stored as a Serializable under "entries"; the receiver reads it back by
            // index as tag id.
            extras.putSerializable("entries", entriesInTag);

            return extras;
        }
    }

    /**
     * SetAclInfo
     */
    private class SetAclInfoRunnable extends PsRunnable {
        /**
         * The entry id and permission map are taken from the request Bundle in the constructor, on
         * the caller's thread, not when the update runs.
         */
        private final long entryId;
        private final HashMap<String, Boolean> aclInfo;

        public SetAclInfoRunnable(PsApi psApi, Bundle extras, int numOfRetries, int retryInterval,
                                  ApiHandler.ApiResponseReceiver responseReceiver) {
            super(psApi, extras, numOfRetries, retryInterval, responseReceiver);
            // getLong yields 0 when "entry" is absent, so a missing key targets entry id 0 rather
            // than failing.
            this.entryId = extras.getLong("entry");
            // aclInfo must be present; a null map would fail at the loop in accessPsContent,
            // outside the try block.
            aclInfo = (HashMap<String, Boolean>) extras.getSerializable("aclInfo");
        }

        /**
         * 機能使用権限を設定する
         *
         * @return Bundle アクセス結果を格納したBundle
         */
        @Override
        Bundle accessPsContent() {
            ContentValues contentValues;
            int numOfChangedRows;
            Bundle extras;

            Uri.Builder uriBuilder = new Uri.Builder().scheme("content")
                    .authority("jp.co.velralio.advop.personalization.acl").path("/aclInfo");
            uriBuilder.appendQueryParameter("entryId", String.valueOf(entryId));

            contentValues = new ContentValues();
            for (Map.Entry<String, Boolean> entry : aclInfo.entrySet()) {
                // Each permission becomes one column named by its map key, stored as 1 for true
                // and 0 for false; for example {"X": true, "Y": false} becomes X=1, Y=0.
                contentValues.put(entry.getKey(), (entry.getValue()) ? 1 : 0);
            }

            try {
                // The row is chosen by the entryId query parameter on the URI, with no selection
                // clause.
                numOfChangedRows = mContentResolver.update(
                        uriBuilder.build(), contentValues, null, null);

            } catch (Exception e) {
                extras = parseExceptionForNeedsRetry(e);
                return extras;
            }

            Logger.i(getClass(), "setAclInfo(" + entryId + ") numOfChangedRows="
                    + numOfChangedRows);
            // The changed-row count is only logged; even zero changed rows is reported as success
            // with an empty Bundle.
            extras = new Bundle();

            return extras;
        }
    }

    /**
     * SetAclInfo New
     */
    private class SetAclInfoNewRunnable extends PsRunnable {
        /**
         * Same inputs and column encoding as SetAclInfoRunnable, but it inserts a row instead of
         * updating one.
         */
        private final long entryId;
        private final HashMap<String, Boolean> aclInfo;

        public SetAclInfoNewRunnable(PsApi psApi, Bundle extras, int numOfRetries,
                                     int retryInterval,
                                     ApiHandler.ApiResponseReceiver responseReceiver) {
            super(psApi, extras, numOfRetries, retryInterval, responseReceiver);
            this.entryId = extras.getLong("entry");
            aclInfo = (HashMap<String, Boolean>) extras.getSerializable("aclInfo");
        }

        /**
         * 機能使用権限を設定する
         *
         * @return Bundle アクセス結果を格納したBundle
         */
        @Override
        Bundle accessPsContent() {
            ContentValues contentValues;
            Uri createdRowUri;
            Bundle extras;

            Uri.Builder uriBuilder = new Uri.Builder().scheme("content")
                    .authority("jp.co.velralio.advop.personalization.acl").path("/aclInfo");

            uriBuilder.appendQueryParameter("entryId", String.valueOf(entryId));

            contentValues = new ContentValues();
            for (Map.Entry<String, Boolean> entry : aclInfo.entrySet()) {
                contentValues.put(entry.getKey(), (entry.getValue()) ? 1 : 0);
            }

            try {
                // The URI of the inserted row is only logged; success is reported even if the
                // provider returns null here.
                createdRowUri = mContentResolver.insert(uriBuilder.build(), contentValues);

            } catch (Exception e) {
                extras = parseExceptionForNeedsRetry(e);
                return extras;
            }

            Logger.i(getClass(), "setAclInfoNew(" + entryId + ") createdRowUri=" + createdRowUri);
            extras = new Bundle();

            return extras;
        }
    }

    /**
     * GetAclInfo
     */
    private class GetAclInfoRunnable extends PsRunnable {
        /**
         * Only the entry id is read from the request; getLong yields 0 when the key is absent.
         */
        private final long entryId;

        public GetAclInfoRunnable(PsApi psApi, Bundle extras, int numOfRetries, int retryInterval,
                                  ApiHandler.ApiResponseReceiver responseReceiver) {
            super(psApi, extras, numOfRetries, retryInterval, responseReceiver);
            this.entryId = extras.getLong("entry");
        }

        /**
         * 機能使用権限を取得する
         *
         * @return Bundle アクセス結果を格納したBundle
         */
        @Override
        Bundle accessPsContent() {
            Bundle extras;
            String componentName;
            int aclInfoVal;
            final HashMap<String, Boolean> activityAclInfoMap = new HashMap<String, Boolean>();

            Uri.Builder uriBuilder = new Uri.Builder().scheme("content")
                    .authority("jp.co.velralio.advop.personalization.acl").path("/aclInfo");
            final String[] COLUMN = {"entryId", "componentName", "aclInfo"};
            // The entry id is bound as a selection argument to the entryId=? clause, not appended
            // to the URI as the set requests do.
            final String[] selectionArgs = {String.valueOf(entryId)};

            Cursor cursor;

            try {
                cursor = mContentResolver.query(uriBuilder.build(), COLUMN, "entryId=?",
                        selectionArgs, null);

                // Returning null inside the try makes a missing cursor a plain failure without
                // retry.
                if (cursor == null) {
                    // queryの結果がnull
                    return null;
                }

            } catch (Exception e) {
                extras = parseExceptionForNeedsRetry(e);
                return extras;
            }

            // An empty cursor is not an error: the loop is skipped and an empty map is returned as
            // success.
            boolean isFinished = cursor.moveToFirst();
            while (isFinished) {

                componentName = cursor.getString(cursor.getColumnIndex("componentName"));
                aclInfoVal = cursor.getInt(cursor.getColumnIndex("aclInfo"));

                Logger.i(getClass(), "getAclInfo:componentName[" + componentName +
                        "]aclInfo[" + aclInfoVal + "]");

                // Only the value 1 maps to true; 0 or any other stored value maps to false, and a
                // repeated componentName keeps the later row's value.
                activityAclInfoMap.put(componentName, aclInfoVal == 1);

                isFinished = cursor.moveToNext();
            }

            cursor.close();

            extras = new Bundle();
            // Returned under the same "aclInfo" key the set requests read from, so a fetched map
            // can be edited and sent back.
            extras.putSerializable("aclInfo", activityAclInfoMap);

            return extras;
        }
    }

    /**
     * Fetches one tag's entries sorted by registration number; returns null on a missing cursor or
     * a non-busy query exception, an empty list when the tag has no rows, and rethrows
     * IllegalStateException so the caller can detect the busy signal.
     */
    private ArrayList<EntryItem> getEntries(int tagId) throws IllegalStateException {
        String name;
        String registNum;
        String entryId;

        Uri.Builder uriBuilder = new Uri.Builder().scheme("content")
                .authority("jp.co.velralio.advop.personalization.addressbook").path("/entries");
        // The provider receives the user and the tag to filter by as URI query parameters, in
        // addition to the selection below.
        uriBuilder.appendQueryParameter("authorizedUser", "admin");
        uriBuilder.appendQueryParameter("tagId", String.valueOf(tagId));

        // 必要なアテリビュート
        final String[] COLUMN = {"entryId", "registrationNumber", "name"};
        final String[] SELECTION_ARGS = {""};
        final String ORDER_BY = "registrationNumber ASC";    // ソート条件

        // Entryを取得
        Cursor cursor = null;
        try {
            // SELECTION_ARGS fills the single ? placeholder in the selection clause.
            cursor = mContentResolver.query(uriBuilder.build(), COLUMN,
                    "userCodeData_loginUserName != ?",
                    SELECTION_ARGS, ORDER_BY);

        } catch (IllegalStateException e) {
            // Rethrown unchanged so GetEntriesRunnable can pass it to parseExceptionForNeedsRetry;
            // catching it in the general clause below would hide the busy signal.
            throw e;
        } catch (Exception e) {
            // Other exceptions are logged and leave cursor null, which the next check turns into a
            // null result.
            Logger.w(getClass(), e.toString());
        }

        ArrayList<EntryItem> entries;

        if (cursor == null) {
            Logger.w(getClass(), "cursor == null");
            entries = null;

        } else {
            entries = new ArrayList<EntryItem>();

            boolean isFinished = cursor.moveToFirst();
            while (isFinished) {
                // エントリID、登録番号、名前を格納
                entryId = cursor.getString(cursor.getColumnIndex("entryId"));
                registNum = cursor.getString(cursor.getColumnIndex("registrationNumber"));
                name = cursor.getString(cursor.getColumnIndex("name"));

                // Each entry starts with all three flags false.
                entries.add(new EntryItem(entryId, registNum, name, false, false, false));

                isFinished = cursor.moveToNext();
            }

            cursor.close();
        }

        return entries;
    }

    /**
     * Observes four provider paths; with notifyForDescendants true, changes on any URI below each
     * path also trigger onChange.
     */
    public void registerObserver() {
        // ContentProviderのContentObserverを登録
        mContentResolver
                .registerContentObserver(new Uri.Builder().scheme("content")
                        .authority("jp.co.velralio.advop.personalization.addressbook")
                        .path("/tags").build(), true, mTagsObserver);
        mContentResolver
                .registerContentObserver(new Uri.Builder().scheme("content")
                        .authority("jp.co.velralio.advop.personalization.addressbook")
                        .path("/entries").build(), true, mEntriesObserver);
        // The ACL observers watch paths that differ from the /aclInfo path used by the get and set
        // requests.
        mContentResolver
                .registerContentObserver(new Uri.Builder().scheme("content")
                        .authority("jp.co.velralio.advop.personalization.acl")
                        .path("/aclInfo/wim/tbl_aclInfo").build(), true, mAclInfoObserver);
        mContentResolver
                .registerContentObserver(new Uri.Builder().scheme("content")
                        .authority("jp.co.velralio.advop.personalization.acl")
                        .path("/aplInfo/wim/tbl_aplInfo").build(), true, mAplInfoObserver);
    }

    /**
     * Unregisters all four observers; call it before the handler goes away so no further change
     * callbacks are delivered.
     */
    public void unregisterObserver() {
        // ContentProviderのContentObserverを解除
        mContentResolver.unregisterContentObserver(mTagsObserver);
        mContentResolver.unregisterContentObserver(mEntriesObserver);
        mContentResolver.unregisterContentObserver(mAclInfoObserver);
        mContentResolver.unregisterContentObserver(mAplInfoObserver);
    }

    /**
     * Replaces any earlier listener; passing null makes later changes log a warning only.
     */
    public void setOnPsContentChangedListener(OnPsContentChangedListener listener) {
        mOnPsContentChangedListener = listener;
    }

    /**
     * Forwards a provider change to the listener, tagged with the content kind fixed at
     * construction.
     */
    private class PsContentObserver extends ContentObserver {
        private final PsContent mTargetContent;

        public PsContentObserver(Handler handler, PsContent targetContent) {
            super(handler);
            mTargetContent = targetContent;
        }

        @Override
        public void onChange(boolean selfChange) {
            // PSのContentに変更があった場合にコールされる
            Logger.i(getClass(), "onChange() content=" + mTargetContent + ", self=" + selfChange);

            super.onChange(selfChange);

            // A change that arrives while no listener is set is logged and lost; it is not
            // replayed when a listener is set later.
            if (mOnPsContentChangedListener == null) {
                // リスナーが未設定の場合に警告.
                Logger.w(getClass(), "You should set listener before register observer.");
            } else {
                mOnPsContentChangedListener.onPsContentChanged(mTargetContent, selfChange);
            }
        }
    }

    /**
     * Classifies a provider exception: only IllegalStateException with the exact message
     * "error.system_busy" yields a Bundle with NEED_TO_RETRY true; every other exception,
     * including an IllegalStateException with another message, yields null.
     */
    private Bundle parseExceptionForNeedsRetry(Exception e) {

        Bundle extras;

        if (e instanceof IllegalStateException && "error.system_busy".equals(e.getMessage())) {
            // 他のアプリがcontentProviderの処理中でリトライが必要
            extras = new Bundle();
            extras.putBoolean("NEED_TO_RETRY", true);

        } else {
            // それ以外のException
            Logger.w(getClass(), e.toString());
            // Null makes PsRunnable.run report failure immediately, regardless of retries left.
            extras = null;
        }

        return extras;
    }

    /**
     * Callback for provider changes; the content kind identifies which of the four observed paths
     * changed.
     */
    public interface OnPsContentChangedListener {
        void onPsContentChanged(PsContent content, boolean selfChange);
    }
}
