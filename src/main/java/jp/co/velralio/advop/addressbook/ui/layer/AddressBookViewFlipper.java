/*
 * Keeps a stack of screens as the children of a ViewFlipper. The shown screen is the last child,
 * and a blank placeholder sits at index zero under them all. When ViewId defines an entry or exit
 * API, openView and closeView run it through ApiWrapper first and change the stack only on
 * success; a failure opens the ERROR dialog instead. While a request is pending, a progress
 * indicator is scheduled to appear after one second and is cancelled if the reply comes first.
 * Subclasses build the screens, and events from MainActivity are passed down to them.
 */
package jp.co.velralio.advop.addressbook.ui.layer;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ViewFlipper;

import jp.co.velralio.advop.addressbook.R;
import jp.co.velralio.advop.addressbook.api.ApiWrapper;
import jp.co.velralio.advop.addressbook.com.Buzzer;
import jp.co.velralio.advop.addressbook.com.DataHolder;
import jp.co.velralio.advop.addressbook.com.Logger;
import jp.co.velralio.advop.addressbook.ui.base.AddressBookView;
import jp.co.velralio.advop.addressbook.ui.main.MainActivity;

/**
 * ビューの階層を管理するViewFlipperの親クラス システム共通部分のみを実装
 */
public abstract class AddressBookViewFlipper extends ViewFlipper {
	private final MainActivity            mMainActivity;
	private final DataHolder              mDataHolder;
	private final ApiWrapper              mApiWrapper;

	/**
	 * The queued delayed show of the progress indicator, or null when none is queued; the runnable
	 * clears it when it fires.
	 */
	Runnable                              mShowInProgressRunnable = null;
	/**
	 * True from the moment the progress indicator is shown until its hide is scheduled. A view
	 * opened meanwhile, such as ACL_SETTING_NEW in place of ACL_SETTING, then schedules no
	 * indicator of its own, and its response hides the one showing.
	 */
	boolean                               mInProgressShown        = false;
	/**
	 * Bound to the thread that builds the view; runs the delayed show and hide of the indicator.
	 */
	Handler                               mHandler                = new Handler();

	public AddressBookViewFlipper(Context context) {
		super(context);
		mMainActivity = (MainActivity) context;
		mDataHolder = mMainActivity.getDataHolder();
		mApiWrapper = mMainActivity.getApiWrapper();
		// nullビューを設定
		addView(new View(mMainActivity));
		// The blank view keeps something displayed when no screen is open, and gives showPrevious
		// a target when the last real screen closes.
		showNext();
	}

	public AddressBookViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMainActivity = (MainActivity) context;
		mDataHolder = mMainActivity.getDataHolder();
		mApiWrapper = mMainActivity.getApiWrapper();
		addView(new View(mMainActivity));
		showNext();
	}

	/**
	 * 画面展開の統一インターフェース
	 */
	public void openView(final ViewId viewId) {
		// Taps are blocked at once so no second transition can start during this one.
		mMainActivity.setTouchable(false);
		
		ApiWrapper.Api entryApi = viewId.getEntryApi();

		if (viewId.getEntryApi() == null) {
			// Apiの指定がない場合はすぐに表示する
			privateOpenView(viewId);

		} else {
			// エントリーAPIで最新データを取得してから表示する
			if (mShowInProgressRunnable == null && !mInProgressShown) {
				// A show is scheduled only when none is queued or visible, so overlapping requests
				// share one indicator. For example, a reply after 300 ms cancels the queued show
				// and nothing appears; a reply after 1500 ms finds the runnable null and schedules
				// a hide 500 ms later.
				mShowInProgressRunnable = new ShowInProgressRunnable();
				mHandler.postDelayed(mShowInProgressRunnable, 1000);
			}
			mApiWrapper.request(entryApi, new ApiWrapper.ResponseReceiver() {
				@Override
				public void onResponseReceived(ApiWrapper.Api api, Boolean isSuccess) {
					if (isSuccess) {
						privateOpenView(viewId);
					} else {
						mMainActivity.openView(ViewId.ERROR);
					}
					// A non-null runnable means the indicator never appeared, so cancelling it is
					// enough. Otherwise the indicator is visible and gets hidden.
					if (mShowInProgressRunnable != null) {
						mHandler.removeCallbacks(mShowInProgressRunnable);
						mShowInProgressRunnable = null;
					} else {	
						mInProgressShown = false;
						mHandler.postDelayed(new HideInProgressRunnable(), 500);
					}
				}
			});
		}

	}

	/**
	 * Appends the new screen and advances to it, so the shown screen stays the last child.
	 */
	protected void privateOpenView(final ViewId viewId) {

		AddressBookView addressBookView = createAddressBookView(viewId);

		addView(addressBookView);
		// USER_SELECT slides in and pushes the old screen out. Every other screen pops in over the
		// one below, which gets no out-animation.
		if (viewId == ViewId.USER_SELECT) {
			setInAnimation(AnimationUtils.loadAnimation(
					getContext(), R.anim.slide_in_enter));
			setOutAnimation(AnimationUtils.loadAnimation(
					getContext(), R.anim.slide_out_enter));
		} else {
			setInAnimation(AnimationUtils.loadAnimation(
					getContext(), R.anim.popup_enter_200));
			setOutAnimation(null);
		}
		showNext();

		Logger.i(getClass(), "privateOpenView(index: " + indexOfChild(getCurrentView())
				+ ", " + viewId.getLayer() + "." + viewId+")");
	}

	/**
	 * 画面クローズの統一インターフェース
	 * 
	 * @param withExitApi
	 */
	public void closeView(boolean withExitApi) {
		mMainActivity.setTouchable(false);
		
		// The cast needs a real screen to be showing; the blank placeholder is not an
		// AddressBookView.
		ApiWrapper.Api exitApi = ((AddressBookView) getCurrentView()).getViewId().getExitApi();
		if (withExitApi && exitApi != null) {
			// Captures the screen meant to close, so a reply that arrives after the stack has
			// changed does not close a different screen.
			final View closeView = getCurrentView();
			if (mShowInProgressRunnable == null) {
				mShowInProgressRunnable = new ShowInProgressRunnable();
				mHandler.postDelayed(mShowInProgressRunnable, 1000);
			}
			mApiWrapper.request(exitApi, new ApiWrapper.ResponseReceiver() {
				@Override
				public void onResponseReceived(ApiWrapper.Api api, Boolean isSuccess) {
					if (isSuccess) {
						privateCloseView(closeView);
					} else {
						mMainActivity.openView(ViewId.ERROR);
					}
					if (mShowInProgressRunnable != null) {
						mHandler.removeCallbacks(mShowInProgressRunnable);
						mShowInProgressRunnable = null;
					} else {	
						mInProgressShown = false;
						mHandler.postDelayed(new HideInProgressRunnable(), 500);
					}
				}
			});
		} else {
			privateCloseView();
		}
	}

	/**
	 * 画面クローズの内部処理１
	 */
	private void privateCloseView() {
		Logger.i(getClass(), "privateCloseView(index: " + indexOfChild(getCurrentView()) + ")");
		final View     closedView   = getCurrentView();
		if (((AddressBookView) getCurrentView()).getViewId() == ViewId.USER_SELECT) {
			setInAnimation(AnimationUtils.loadAnimation(
					getContext(), R.anim.slide_in_exit));
			setOutAnimation(AnimationUtils.loadAnimation(
					getContext(), R.anim.slide_out_exit));
		} else {
			setInAnimation(null);
			setOutAnimation(AnimationUtils.loadAnimation(
					getContext(), R.anim.popup_exit_300));
		}
		// Steps back first so the screen below is displayed, then drops the closed screen from the
		// stack.
		showPrevious();
		removeView(closedView);
	}

	/**
	 * 画面クローズの内部処理２
	 * 
	 * @param closedView
	 */
	private void privateCloseView(View closedView) {
		if (closedView == getCurrentView()) {
			// 現在のビューと一致した時だけ閉じる
			Logger.i(getClass(), "privateCloseView(index: " + indexOfChild(closedView) + ")");
			// USER_SELECT has no exit API and never comes through here, so the popup exit
			// animation fits every caller.
			setInAnimation(null);
			setOutAnimation(AnimationUtils.loadAnimation(
					getContext(), R.anim.popup_exit_300));
			showPrevious();
			removeView(closedView);
		} else {
			Logger.i(getClass(), "privateCloseView: not current view.");
		}
	}

	/**
	 * バックキー押下を現在のビューに通知する
	 */
	public void onBackPressed() {
		View currentView = getCurrentView();
		// The blank placeholder has no screen to notify, so only the buzzer sounds.
		if (currentView instanceof AddressBookView) {
			((AddressBookView)currentView).onBackPressed();
		} else {
			// 通知音だけ鳴らす
			Buzzer.play(1);
		}
	}

	/**
	 * MainActivityの入力イベントを子Viewに伝えるためのメソッド
	 * 
	 * @param event
	 */
	public void sendUiEvent(MainActivity.UiEvent event) {
		// Every screen in the stack gets the event, including covered ones, so each stays current
		// when uncovered.
		for (int i = 0; i < getChildCount(); ++i) {
			View child = getChildAt(i);
			if (child instanceof AddressBookView) {
				((AddressBookView) child).sendUiEvent(event);
			}
		}
	}

	/**
	 * Each id carries its layer, the API run before it opens, and the API run when it closes with
	 * OK; null means no call.
	 */
	public enum ViewId {
		//@formatter:off
		// 権限設定
		ACL_TOP(Layer.ACL,            null,                                   null),
		APP_SELECT(Layer.ACL,         ApiWrapper.Api.GET_ACL_LIST,            ApiWrapper.Api.SET_APP_ACL),
		USER_SELECT(Layer.ACL,        ApiWrapper.Api.GET_ACL_LIST,            null),
		ACL_SETTING(Layer.ACL,        ApiWrapper.Api.GET_ACL_INFO,            ApiWrapper.Api.SET_ACL_INFO),
		ACL_SETTING_NEW(Layer.ACL,    ApiWrapper.Api.GET_DEFAULT_ACL_INFO,    ApiWrapper.Api.SET_ACL_INFO_NEW),
		// 各種ダイアログ
		HAS_NO_PERMISSION_ERROR(Layer.DIALOG, null, null),
		BACK_TO_TOP(Layer.DIALOG,    null,    null),
		BACK_TO_USER(Layer.DIALOG,   null,    null),
		OFFLINE_ERROR(Layer.DIALOG,  null,    null),
		UPPER_LIMIT_APP(Layer.DIALOG,  null,  null),
		UPPER_LIMIT_APP_AND_QUIT(Layer.DIALOG,  null,  null),
		ERROR(Layer.DIALOG,          null,    null);

		// 構成要素
		// Layer:          画面の階層種別
		// EntryApi:       開く前に呼び出すAPI
		// ExitApi:        閉じる時に呼び出すAPI
		public enum Layer {DIALOG, ACL}
		//@formatter:on
		private final Layer       mLayer;
		private final ApiWrapper.Api mEntryApi;
		private final ApiWrapper.Api mExitApi;

		ViewId(Layer layer, ApiWrapper.Api entryApi, ApiWrapper.Api exitApi) {
			mLayer = layer;
			mEntryApi = entryApi;
			mExitApi = exitApi;
		}

		public Layer getLayer() {
			return mLayer;
		}

		public ApiWrapper.Api getEntryApi() {
			return mEntryApi;
		}

		public ApiWrapper.Api getExitApi() {
			return mExitApi;
		}
	}

	private class ShowInProgressRunnable implements Runnable {
		@Override
		public void run() {
			// Setting the flag and dropping the runnable tells the response handler that a hide is
			// now needed.
			mMainActivity.showInProgress();
			mInProgressShown = true;
			mShowInProgressRunnable = null;
		}	
	}

	private class HideInProgressRunnable implements Runnable {
		@Override
		public void run() {
			mMainActivity.hideInProgress();
		}
	}

	public DataHolder getDataHolder() {
		return mDataHolder;
	}

	/**
	 * Returns the screen for an id; it is called once the entry API, if any, has succeeded.
	 */
	public abstract AddressBookView createAddressBookView(ViewId viewId);

	/**
	 * ビューフリッパー上のViewをすべて除去して、NullViewを追加のうえ再構築する
	 */
	@Override
	public void removeAllViews() {
		// The keyboard is closed first because any field that opened it is about to leave the
		// window.
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		//IMMを強制的にクローズする
		imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
		super.removeAllViews();
		addView(new View(mMainActivity));
		setInAnimation(AnimationUtils.loadAnimation(
				getContext(), R.anim.popup_enter_200));
		setOutAnimation(null);
		// With only the placeholder left, showNext wraps back to index zero, so the blank view is
		// displayed again.
		showNext();
	}
}
