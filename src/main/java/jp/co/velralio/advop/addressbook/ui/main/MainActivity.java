/*
 * Hosts the address book screens as two stacked view flippers, an ACL layer for content screens
 * and a dialog layer above it, and owns the shared DataHolder and ApiWrapper. onResume runs a
 * chain of requests, one started from each callback: auth setting, auth state with a permission
 * check, APL offline, tags, then entries. A failure at any step except entries hides the wait
 * layer and opens an error dialog. Content-change notifications trigger refetches and UiEvents to
 * both layers, and auth-change broadcasts finish the activity. Touch and back-key handling are
 * gated by mTouchable and the please-wait layer.
 */
package jp.co.velralio.advop.addressbook.ui.main;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import jp.co.velralio.advop.addressbook.R;
import jp.co.velralio.advop.addressbook.api.ApiWrapper;
import jp.co.velralio.advop.addressbook.api.ApiWrapper.Api;
import jp.co.velralio.advop.addressbook.api.ApiWrapper.ResponseReceiver;
import jp.co.velralio.advop.addressbook.api.PsApiHandler;
import jp.co.velralio.advop.addressbook.api.PsApiHandler.OnPsContentChangedListener;
import jp.co.velralio.advop.addressbook.api.PsApiHandler.PsContent;
import jp.co.velralio.advop.addressbook.com.Buzzer;
import jp.co.velralio.advop.addressbook.com.DataHolder;
import jp.co.velralio.advop.addressbook.com.Logger;
import jp.co.velralio.advop.addressbook.ui.base.PopupView;
import jp.co.velralio.advop.addressbook.ui.content.ContentTopView;
import jp.co.velralio.advop.addressbook.ui.element.AddressBookEditText;
import jp.co.velralio.advop.addressbook.ui.layer.AclViewFlipper;
import jp.co.velralio.advop.addressbook.ui.layer.AddressBookViewFlipper.ViewId;
import jp.co.velralio.advop.addressbook.ui.layer.DialogViewFlipper;

/**
 * MainActivity
 */
public class MainActivity extends Activity {

    /**
     * Sent through sendUiEvent to both flippers once a refetch of tags or entries started by a
     * content-change notification has answered.
     */
    public enum UiEvent {
        CHANGE_TAGS,
        CHANGE_ENTRIES,
    }

    private ApiWrapper mApiWrapper;
    private PsApiHandler mPsApiHandler;
    private DataHolder mDataHolder;

    private AclViewFlipper mAclViewFlipper;
    private DialogViewFlipper mDialogViewFlipper;
    private View mMainActivityBackground; // メイン画面の背景のView
    private View mPleaseWait; // ProgressBar等のView
    private View mInProgress; // テキストフィールドのゲージのView
    private AddressBookEditText mFocusedEditText; // 一番最近にフォーカスされたEditText
    /**
     * When false, dispatchTouchEvent consumes every touch and onBackPressed only plays the buzzer.
     */
    private boolean mTouchable = true; // タッチ可否 true→可能、false→不可能

    private BroadcastReceiver mAuthNotifyReceiver = null; // 認証設定・認証状態変更の通知を受け取るBroadcastReceiver

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.i(getClass(), "onCreate");

        mDataHolder = new DataHolder(this);
        //LCDサイズの取得
        mDataHolder.getLcdSize();

        mApiWrapper = new ApiWrapper(this);
        mPsApiHandler = mApiWrapper.getPsApi();
        mPsApiHandler.setOnPsContentChangedListener(new OnPsContentChangedListener() {
            @Override
            public void onPsContentChanged(PsContent content, boolean selfChange) {
                switch (content) {
                    case TAGS:
                        // isSuccess is not checked here, so the UI event is sent after both
                        // successful and failed fetches.
                        mApiWrapper.request(Api.GET_TAGS, new ResponseReceiver() {
                            @Override
                            public void onResponseReceived(Api api, Boolean isSuccess) {
                                sendUiEvent(UiEvent.CHANGE_TAGS);
                            }
                        });
                        break;
                    case ENTRIES:
                        mApiWrapper.request(Api.GET_ENTRIES, new ResponseReceiver() {
                            @Override
                            public void onResponseReceived(Api api, Boolean isSuccess) {
                                sendUiEvent(UiEvent.CHANGE_ENTRIES);
                            }
                        });
                        break;
                    case ACL_INFO://fall through
                    case APL_INFO:
                        // Only changes reported with selfChange false reset the screens to the top
                        // with a notice; changes flagged as self-made are ignored.
                        if (!selfChange) {
                            backToTopScreen();
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        // Registered in onCreate and unregistered in onDestroy, so it stays registered for the
        // activity's whole lifetime, including while paused.
        mAuthNotifyReceiver = new AuthNotifyReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AuthNotifyReceiver.NOTIFY_AUTH_SETTING_CHANGED);
        intentFilter.addAction(AuthNotifyReceiver.NOTIFY_AUTH_STATE_CHANGED);
        registerReceiver(mAuthNotifyReceiver, intentFilter);

        setContentView(R.layout.activity_main);

        mMainActivityBackground = findViewById(R.id.main_activity_background);
        mPleaseWait = findViewById(R.id.please_wait_layer);
        // The generic findViewById casts to the field types, so the layout must declare these ids
        // with matching view classes.
        mDialogViewFlipper = findViewById(R.id.dialog_flipper);
        mAclViewFlipper = findViewById(R.id.acl_view_flipper);
        mInProgress = findViewById(R.id.in_progress_layer);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.i(getClass(), "onResume");

        mPsApiHandler.registerObserver();
        // Stays visible until the startup chain fails or getEntries answers; while visible, the
        // back key only buzzes.
        mPleaseWait.setVisibility(View.VISIBLE);

        // First link of the startup chain; each callback starts the next request only on success.
        mApiWrapper.request(Api.GET_AUTH_SETTING, new ResponseReceiver() {
            @Override
            public void onResponseReceived(Api api, Boolean isSuccess) {
                if (isSuccess) {
                    getAuthState();
                } else {
                    mPleaseWait.setVisibility(View.INVISIBLE);
                    openView(ViewId.ERROR);
                }
            }
        });
    }

    /** 起動時の各種初期化：認証状況の取得 */
    private void getAuthState() {
        mApiWrapper.request(Api.GET_AUTH_STATE, new ResponseReceiver() {
            @Override
            public void onResponseReceived(Api api, Boolean isSuccess) {
                if (isSuccess) {
                    // Continuing requires machine-admin or user-admin permission; with neither,
                    // the dialog shown finishes the activity when confirmed.
                    if (!mDataHolder.hasMachineAdminPermission()
                            && !mDataHolder.hasUserAdminPermission()) {
                        mPleaseWait.setVisibility(View.INVISIBLE);
                        openView(ViewId.HAS_NO_PERMISSION_ERROR);
                    } else {
                        aplOffline();
                    }
                } else {
                    mPleaseWait.setVisibility(View.INVISIBLE);
                    openView(ViewId.ERROR);
                }
            }
        });
    }

    /** 起動時の各種初期化：APLオフライン要求 */
    private void aplOffline() {
        // A failed offline request opens OFFLINE_ERROR, which also finishes the activity on
        // confirm; onPause requests APL online again.
        mApiWrapper.request(Api.REQ_APL_OFFLINE, new ResponseReceiver() {
            @Override
            public void onResponseReceived(Api api, Boolean isSuccess) {
                if (isSuccess) {
                    getTags();
                } else {
                    mPleaseWait.setVisibility(View.INVISIBLE);
                    openView(ViewId.OFFLINE_ERROR);
                }
            }
        });
    }

    /** 起動時の各種初期化：タグ一覧取得 */
    private void getTags() {
        mApiWrapper.request(Api.GET_TAGS, new ResponseReceiver() {
            @Override
            public void onResponseReceived(Api api, Boolean isSuccess) {
                if (isSuccess) {
                    getEntries();
                } else {
                    mPleaseWait.setVisibility(View.INVISIBLE);
                    openView(ViewId.ERROR);
                }
            }
        });
    }

    /** 起動時の各種初期化：エントリー一覧取得 */
    private void getEntries() {
        mApiWrapper.request(Api.GET_ENTRIES, new ResponseReceiver() {
            @Override
            public void onResponseReceived(Api api, Boolean isSuccess) {
                // 下の階層がある場合は上の階層に戻す
                if (mDialogViewFlipper.getChildCount() > 1) {
                    mDialogViewFlipper.removeAllViews();
                }
                if (mAclViewFlipper.getChildCount() > 2) {
                    mAclViewFlipper.removeAllViews();
                }
                if (mAclViewFlipper.getChildCount() == 1) {
                    openView(ViewId.ACL_TOP);
                }

                ContentTopView contentTopView = (ContentTopView)
                        ((PopupView) mAclViewFlipper.getChildAt(1)).getContent();
                // Unlike the earlier steps, a failed entries fetch opens no error dialog; it only
                // disables the ACL view on the top screen.
                contentTopView.setAclViewEnable(isSuccess);
                mPleaseWait.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.i(getClass(), "onPause");

        // Clears deeper dialogs and ACL screens with the same thresholds that getEntries uses when
        // the activity resumes.
        if (mDialogViewFlipper.getChildCount() > 1) {
            mDialogViewFlipper.removeAllViews();
        }

        if (mAclViewFlipper.getChildCount() > 2) {
            mAclViewFlipper.removeAllViews();
        }

        // The callback is empty, so the result of the online request is ignored.
        mApiWrapper.request(Api.REQ_APL_ONLINE, new ResponseReceiver() {
            @Override
            public void onResponseReceived(Api api, Boolean isSuccess) {
            }
        });

        // Called after the online request is issued, so that request is made before the observer
        // is removed and onPauseApiWrapper runs.
        mPsApiHandler.unregisterObserver();
        mApiWrapper.onPauseApiWrapper();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.i(getClass(), "onDestroy");
        unregisterReceiver(mAuthNotifyReceiver);
        mAuthNotifyReceiver = null;
        mApiWrapper.onDestroyApiWrapper();
    }

    @Override
    public void onBackPressed() {
        // Priority order: a blocked or waiting screen buzzes, then the dialog layer handles the
        // key if it holds more than one child, then the ACL layer, otherwise buzz. For example,
        // with 2 dialog children and 3 ACL children, only the dialog layer receives the key.
        if (!mTouchable || mPleaseWait.getVisibility() == View.VISIBLE) {
            Buzzer.play(1);
        } else if (mDialogViewFlipper.getChildCount() > 1) {
            mDialogViewFlipper.onBackPressed();
        } else if (mAclViewFlipper.getChildCount() > 1) {
            mAclViewFlipper.onBackPressed();
        } else {
            Buzzer.play(1);
        }
    }

    /**
     * PsContentの変更を下の階層に通知する
     * @param event {@link MainActivity.UiEvent}
     */
    public void sendUiEvent(UiEvent event) {
        mDialogViewFlipper.sendUiEvent(event);
        mAclViewFlipper.sendUiEvent(event);
    }

    /**
     * 最上位の画面まで戻る処理
     */
    public void backToTopScreen() {
        Logger.i(getClass(), "backToTopScreen()");
        // Both layers are cleared, then ACL_TOP is opened before the BACK_TO_TOP dialog, so the
        // notice sits above the top screen and confirming it only closes the notice.
        mDialogViewFlipper.removeAllViews();
        mAclViewFlipper.removeAllViews();
        openView(ViewId.ACL_TOP);
        openView(ViewId.BACK_TO_TOP);
    }

    /**
     * 表示中のEditTextをセット
     * @param focusedEditText フォーカスされたEditText
     */
    public void setFocusedEditText(AddressBookEditText focusedEditText) {
        mFocusedEditText = focusedEditText;
    }

    /**
     * 表示中のEditTextを取得
     * @return 表示中のEditText
     */
    public AddressBookEditText getFocusedEditText() {
        return mFocusedEditText;
    }

    /**
     * タッチ可否のセット
     * @param touchable touchModeフラグ
     */
    public void setTouchable(boolean touchable) {
        mTouchable = touchable;
    }

    /**
     * タッチ可否の取得
     * @return touchモード
     */
    public boolean getTouchable() {
        return mTouchable;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        //タッチイベントの認識
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (mFocusedEditText != null) {
                mFocusedEditText.closeSkbByOutsideTouch(ev.getX(), ev.getY());
            }
        }
        // Returning true consumes the event, so no child view receives it.
        if (!mTouchable) return true;
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 画面背景のviewにフォーカスをセット
     */
    public void requestFocusToBackground() {
        mMainActivityBackground.requestFocus();
    }

    /**
     * 画面表示
     * @param viewId ViewId
     */
    public void openView(ViewId viewId) {
        // The ViewId's layer picks the flipper; ids whose layer is neither DIALOG nor ACL are
        // silently ignored.
        switch (viewId.getLayer()) {
            case DIALOG:
                mDialogViewFlipper.openView(viewId);
                break;
            case ACL:
                mAclViewFlipper.openView(viewId);
                break;
            default:
                break;
        }
    }

    /**
     * データホルダーの取得
     * @return DataHolder
     */
    public DataHolder getDataHolder() {
        return mDataHolder;
    }

    /**
     * ApiWrapperの取得
     * @return ApiWrapper
     */
    public ApiWrapper getApiWrapper() {
        return mApiWrapper;
    }

    /**
     * テキストフィールドのゲージのアニメーション開始
     */
    public void showInProgress() {
        // Fades to full opacity over 100 ms; visibility is set at animation start so the gauge is
        // visible during the fade. Each call replaces any listener set by hideInProgress.
        mInProgress.animate().alpha(1.0f).setDuration(100).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                mInProgress.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * テキストフィールドのゲージのアニメーション終了
     */
    public void hideInProgress() {
        // Visibility becomes INVISIBLE only when the fade to zero alpha ends, so the gauge stays
        // visible while fading out.
        mInProgress.animate().alpha(0.0f).setDuration(100).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mInProgress.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Either action finishes the activity, so any change to the auth setting or auth state ends
     * the session; onReceive repeats the filter's action check.
     */
    private class AuthNotifyReceiver extends BroadcastReceiver {
        final static String NOTIFY_AUTH_SETTING_CHANGED = "jp.co.velralio.isdk.sdkservice.auth.SYS_NOTIFY_AUTH_SETTING_CHANGED";
        final static String NOTIFY_AUTH_STATE_CHANGED = "jp.co.velralio.isdk.sdkservice.auth.SYS_NOTIFY_AUTH_STATE_CHANGED";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (NOTIFY_AUTH_SETTING_CHANGED.equals(intent.getAction()) ||
                    NOTIFY_AUTH_STATE_CHANGED.equals(intent.getAction())) {
                finish();
            }
        }
    }
}
