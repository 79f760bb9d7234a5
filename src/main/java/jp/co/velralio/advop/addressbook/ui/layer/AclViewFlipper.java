/*
 * Builds the screens of the access-rights settings flow for the stack kept by
 * AddressBookViewFlipper. That class calls createAddressBookView once the id's entry API, if any,
 * has succeeded. Each screen is a PopupView wrapped around content whose lists come from the
 * shared DataHolder. Close buttons go through closeView, and OK also runs the screen's exit API.
 * The user-select and ACL-setting screens register for UI events, so they refresh or step back
 * when tags or entries change while open.
 */
package jp.co.velralio.advop.addressbook.ui.layer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import jp.co.velralio.advop.addressbook.R;
import jp.co.velralio.advop.addressbook.com.Buzzer;
import jp.co.velralio.advop.addressbook.com.Logger;
import jp.co.velralio.advop.addressbook.ui.base.AddressBookView;
import jp.co.velralio.advop.addressbook.ui.base.PopupView;
import jp.co.velralio.advop.addressbook.ui.content.AclArrayAdapter;
import jp.co.velralio.advop.addressbook.ui.content.AclItem;
import jp.co.velralio.advop.addressbook.ui.content.ContentAddressView;
import jp.co.velralio.advop.addressbook.ui.content.ContentListView;
import jp.co.velralio.advop.addressbook.ui.content.ContentTopView;
import jp.co.velralio.advop.addressbook.ui.main.MainActivity;

/**
 * 権限設定画面用のViewFlipper
 */
public class AclViewFlipper extends AddressBookViewFlipper {

	public AclViewFlipper(Context context) {
		super(context);
	}

	public AclViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public AddressBookView createAddressBookView(ViewId viewId) {
		// Stays null for an id this flipper does not build; only a warning is logged, and the
		// caller receives null.
		AddressBookView addressBookView = null;
		switch (viewId) {
		case ACL_TOP:
			// 権限設定の最上位系統の画面
			ContentTopView content = new ContentTopView(getContext());
			OnClickListener backListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Back on the top screen ends the whole activity instead of popping the stack.
					Buzzer.play(0);
					Logger.i(getClass(), "finish()");
					((MainActivity) getContext()).finish();
				}
			};
			addressBookView = new PopupView(getContext(), viewId,
					R.string.txid_address_acl_top_title, -1, backListener,
					content, PopupView.PopupKind.NOT_WINDOW);
			break;
		case APP_SELECT:
			// 対象アプリ選択画面用ビュー
			AclArrayAdapter adapter = new AclArrayAdapter(getContext(),
					R.layout.item_acl, getDataHolder().getTargetAppAclItems(),
					viewId);
			ContentListView aclSettingContentView = new ContentListView(
					getContext(), adapter, null);
			// Cancel closes without the exit API. OK passes true, so closeView runs SET_APP_ACL
			// first and pops the screen only if that call succeeds.
			OnClickListener cancelListener = new OnCloseButtonClickListener(false);
			OnClickListener okListener = new OnCloseButtonClickListener(true);
			addressBookView = new PopupView(getContext(), viewId,
					R.string.txid_address_acl_top_app_select_title,
					R.string.txid_address_acl_top_app_select_guidance,
					cancelListener, okListener, aclSettingContentView,
					PopupView.PopupKind.NOT_WINDOW);
			break;
		case USER_SELECT:
			// ユーザー選択画面用ビュー
			final ContentAddressView contentAddressView = new ContentAddressView(
					getContext(), R.string.txid_address_acl_guidance);
			// USER_SELECT has no exit API, so true here still just pops the screen.
			backListener = new OnCloseButtonClickListener(true);
			addressBookView = new PopupView(getContext(), viewId,
					R.string.txid_address_acl_title, -1, backListener,
					contentAddressView, PopupView.PopupKind.NOT_WINDOW);
			addressBookView
					.setUiEventReceiver(new AddressBookView.UiEventReceiver() {
						@Override
						public void onUiEventReceived(MainActivity.UiEvent event) {
							Logger.i(getClass(), "ContentChanged(UserSelect):"
									+ event.toString());
							// CHANGE_TAGS reloads the tag names from DataHolder and CHANGE_ENTRIES
							// reloads the entry list; other events are ignored.
							switch (event) {
							case CHANGE_TAGS:
								// タグ名リスト更新
								contentAddressView.setTagNames(getDataHolder()
										.getTagNames());
								break;
							case CHANGE_ENTRIES:
								// ユーザー名リスト更新
								contentAddressView.refreshEntry();
								break;
							default:
								break;
							}
						}
					});
			break;
		case ACL_SETTING:
		case ACL_SETTING_NEW:
			// 権限設定画面用ビュー
			ArrayList<AclItem> personalAppAclItems = new ArrayList<AclItem>();
			// In target-app order, keeps the first personal ACL item whose package matches each
			// enabled target app. Disabled apps, and apps with no personal item, are left out. For
			// example, targets [A on, B off, C on] with personal items [C, A, B] give [A, C].
			for (AclItem appAclItem : getDataHolder().getTargetAppAclItems()) {
				if (appAclItem.isEnabled()) {
					for (AclItem personalAclItem : getDataHolder()
							.getPersonalAppAcl())
						if (appAclItem.getPackageName().equals(
								personalAclItem.getPackageName())) {
							personalAppAclItems.add(personalAclItem);
							// Stopping at the first match adds at most one item per target app,
							// even if a package repeats in the personal list.
							break;
						}
				}
			}

			adapter = new AclArrayAdapter(getContext(), R.layout.item_acl,
					personalAppAclItems, viewId);
			aclSettingContentView = new ContentListView(getContext(), adapter,
					null);
			cancelListener = new OnCloseButtonClickListener(false);
			okListener = new OnCloseButtonClickListener(true);
			addressBookView = new PopupView(getContext(), viewId,
					R.string.txid_address_acl_setting_title,
					R.string.txid_address_acl_setting_guidance, cancelListener,
					okListener, aclSettingContentView,
					PopupView.PopupKind.NOT_WINDOW);
			addressBookView
					.setUiEventReceiver(new AddressBookView.UiEventReceiver() {
						@Override
						public void onUiEventReceived(MainActivity.UiEvent event) {
							Logger.i(getClass(), "ContentChanged(AclSetting):"
									+ event.toString());
							switch (event) {
							// If entries change while this screen is open, it closes without
							// saving and the BACK_TO_USER dialog opens.
							case CHANGE_ENTRIES:
								// 画面を閉じてユーザー選択へ戻るダイアログを開く
								closeView(false);
								((MainActivity) getContext())
										.openView(ViewId.BACK_TO_USER);
								break;
							default:
								break;
							}
						}
					});
			break;
		default:
			Logger.w(getClass(), "invalid viewId: " + viewId);
			break;
		}

		return addressBookView;
	}

	/**
	 * Used for both cancel and OK; the flag decides whether closeView runs the current screen's
	 * exit API.
	 */
	private class OnCloseButtonClickListener implements
			android.view.View.OnClickListener {
		private final boolean mIsOkButton;

		public OnCloseButtonClickListener(boolean isOkButton) {
			mIsOkButton = isOkButton;
		}

		@Override
		public void onClick(View v) {
			Buzzer.play(0);
			closeView(mIsOkButton);
		}
	}

}
