/*
 * Binds ACL items to list rows that show an app icon, the app name and a label built from the
 * item's pipe-separated required functions, and edits each item's enabled and default-enabled
 * flags in place. The view id given to the constructor picks the mode: APP_SELECT rows get a
 * button that opens a three-choice menu, and the ACL setting modes get a plain check toggle. The
 * constructor counts controlled apps and opens the upper-limit-and-quit view when the count
 * exceeds Const.CONTROLLED_APPS_MAX; the menu then keeps that count current and refuses any enable
 * that would pass the limit. getView must run before any click, because it stores the ListView
 * that the listeners query and scroll. A menu choice relies on the item and toggle stored when the
 * menu was opened.
 */
package jp.co.velralio.advop.addressbook.ui.content;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import jp.co.velralio.advop.addressbook.R;
import jp.co.velralio.advop.addressbook.com.Buzzer;
import jp.co.velralio.advop.addressbook.com.Const;
import jp.co.velralio.advop.addressbook.com.Logger;
import jp.co.velralio.advop.addressbook.ui.element.AnimatedPopupWindow;
import jp.co.velralio.advop.addressbook.ui.element.OnListItemButton;
import jp.co.velralio.advop.addressbook.ui.layer.AddressBookViewFlipper;
import jp.co.velralio.advop.addressbook.ui.main.MainActivity;

/**
 * 機能設定一覧用カスタムアダプタークラス
 */
public class AclArrayAdapter extends ArrayAdapter<AclItem> {

	/**
	 * Row layout inflated in getView when no recycled row is offered.
	 */
	private final int mResource;
	/**
	 * Indexed by list position in getView and in both click listeners, so it must stay in the same
	 * order as the adapter's rows.
	 */
	private final List<AclItem> mAclItems;
	/**
	 * Decides which of the two toggles a row shows and which click listener it gets.
	 */
	private final AddressBookViewFlipper.ViewId mViewId;

	/**
	 * Item whose menu is open; set by OnClickSelectAclListener and read by mOnClickListener.
	 */
	private AclItem mAclItem;

	/**
	 * Captured from the parent in getView and null until then; the click and scroll listeners use
	 * it to find positions and to scroll.
	 */
	private ListView mListView;

	/**
	 * Last clicked toggle; it anchors the popup and is the view the menu choice relabels.
	 */
	private OnListItemButton mToggle;

	/**
	 * Number of enabled items in APP_SELECT, or of all items in the ACL setting modes; compared
	 * with Const.CONTROLLED_APPS_MAX.
	 */
	private int mNumberOfControlledApps = 0;

	/** 許可ユーザと利用可能ポップアップメニューのレイアウト */
	private AnimatedPopupWindow mPopupWindow;

	/**
	 * String resource ids for the two texts on the APP_SELECT toggle: the auth text, and the
	 * default text shown only when the item is enabled.
	 */
	private static final int AUTH_DISABLE = R.string.txid_address_acl_top_app_setting_disable;
	private static final int AUTH_ENABLE = R.string.txid_address_acl_top_app_setting_enable;
	private static final int DEFAULT_DISABLE = R.string.txid_address_acl_top_app_setting_default_disable;
	private static final int DEFAULT_ENABLE = R.string.txid_address_acl_top_app_setting_default_enable;

	/**
	 * ACL表示名とリソースIDのマッピング
	 */
	private final HashMap<String, Integer> mDisplayNamesMap = new HashMap<String, Integer>() {
		{
			// limit_func_multi has no entry, so it is never shown as a name; limit_func_none
			// supplies the fallback label.
			put("limit_func_copy", R.string.txid_address_function_copy);
			put("limit_func_fax", R.string.txid_address_function_fax);
			put("limit_func_printer", R.string.txid_address_function_printer);
			put("limit_func_scan", R.string.txid_address_function_scan);
			put("limit_func_docbox", R.string.txid_address_function_docbox);
			put("limit_func_browser", R.string.txid_address_function_browser);
			put("limit_func_sdkj", R.string.txid_address_function_sdkj);
			put("limit_func_none", R.string.txid_address_function_other);
		}
	};

	/**
	 * ACL優先度
	 */
	private final HashMap<String, Integer> mFunctionPriorityMap = new HashMap<String, Integer>() {
		{
			// Each function has its own bit, and a smaller value sorts first. The bits are
			// compared, and the multi bit is added once.
			put("limit_func_multi", 1 << 0);
			put("limit_func_copy", 1 << 1);
			put("limit_func_fax", 1 << 2);
			put("limit_func_printer", 1 << 3);
			put("limit_func_scan", 1 << 4);
			put("limit_func_docbox", 1 << 5);
			put("limit_func_browser", 1 << 6);
			put("limit_func_sdkj", 1 << 7);
			put("limit_func_none", 1 << 8);
		}
	};

	/**
	 * Orders the trimmed function names by their single bit, lowest first; if either name is
	 * unknown, the pair compares as equal.
	 */
	private class FunctionComparator implements Comparator<String> {
		@Override
		public int compare(String requiredFunction1, String requiredFunction2) {
			Integer priority1 = mFunctionPriorityMap.get(requiredFunction1.trim());
			Integer priority2 = mFunctionPriorityMap.get(requiredFunction2.trim());
			if (priority1 != null && priority2 != null) {
				if (priority1 > priority2) {
					return 1;
				} else if (priority1 < priority2) {
					return -1;
				} else {
					return 0;
				}
			} else {
				return 0;
			}
		}
	}

	/**
	 * The listeners change flags on the AclItem objects passed in, so the caller's items carry the
	 * edits.
	 */
	public AclArrayAdapter(Context context, int resource, List<AclItem> objects, AddressBookViewFlipper.ViewId viewId) {
		super(context, resource, objects);

		mResource = resource;
		mAclItems = objects;
		mViewId = viewId;

		// APP_SELECT counts only enabled items, and both ACL setting modes count every item. Any
		// other view id leaves the count at 0, so the limit check below can fire only in these
		// three modes.
		switch (viewId) {
		case APP_SELECT:
			for (AclItem aclItem : mAclItems) {
				Logger.d(this.getClass(), "isEnable" + "[" + aclItem.isEnabled() + "]"
						+ "getDefaultEnable" + "[" + aclItem.getDefaultEnabled() + "]");
				if (aclItem.isEnabled()) {
					mNumberOfControlledApps++;
				}
			}
			break;
		case ACL_SETTING:
		case ACL_SETTING_NEW:
			for (AclItem aclItem : mAclItems) {
				Logger.d(this.getClass(), "isEnable" + "[" + aclItem.isEnabled() + "]");
			}
			mNumberOfControlledApps = mAclItems.size();

			break;
		}

		//mNumberOfControlledAppsが128より大きければ
		if (mNumberOfControlledApps > Const.CONTROLLED_APPS_MAX) {
			// The context must be a MainActivity, or the cast below throws a ClassCastException.
			Logger.w(this.getClass(), "mNumberOfControlledApps" + "[" + mNumberOfControlledApps + "]");

			((MainActivity) getContext()).openView(AddressBookViewFlipper.ViewId.UPPER_LIMIT_APP_AND_QUIT);
		}
	}

	/**
	 * 指定された要求機能を出力用機能名に変換して返す
	 * 要求機能が複数機能の場合は「要求機能の優先度」に基づき、その優先順で区切ります。
	 * 区切り文字は「, （半角カンマとスペース)」となります。
	 */
	private String getFunctionName(String requiredFunction) {
		String functionName;

		if (requiredFunction == null) {
			functionName = getContext().getString(mDisplayNamesMap.get("limit_func_none"));
		} else {

			//要求機能を分割
			List<String> functionNameList = new ArrayList<String>();
			// Split with limit 0 drops trailing empty parts, so "limit_func_copy|" yields one
			// part; spaces around a part are allowed because lookups trim.
			for (String requiredFunctionPart : requiredFunction.split("\\|", 0)) {
				functionNameList.add(requiredFunctionPart);
			}
			// 優先度順で並べ替える
			Collections.sort(functionNameList, new FunctionComparator());

			// Example: "limit_func_fax|limit_func_copy" sorts to copy then fax and gives the copy
			// label, ", ", then the fax label. Unknown parts add nothing.
			StringBuilder outName = new StringBuilder();
			for (String requiredFunctionPart : functionNameList) {
				Integer resId = mDisplayNamesMap.get(requiredFunctionPart.trim());
				if (resId != null) {
					if (outName.length() != 0) {
						outName.append(", ");
					}
					outName.append(getContext().getString(resId));
				}
			}
			// An input whose parts are all unknown still gets the limit_func_none label rather
			// than an empty text.
			if (outName.length() == 0) {
				outName.append(getContext().getString(mDisplayNamesMap.get("limit_func_none")));
			}

			functionName = outName.toString();
		}

		return functionName;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Assumes the parent is a ListView; the cast throws otherwise.
		mListView = (ListView) parent;

		View view;

		// Recycled rows are reused, so each branch below sets every visibility and text it owns; a
		// skipped setting would keep the previous row's state.
		if (convertView == null) {
			LayoutInflater inflateService = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflateService.inflate(mResource, null);
		} else {
			view = convertView;
		}

		//アイコンをセット
		((ImageView) view.findViewById(R.id.acl_item_app_icon)).setImageDrawable(getItem(position).getIcon());

		// Names wider than the isOver2lines threshold use the two-line layout. The other layout is
		// made INVISIBLE, not GONE, so it still takes its space.
		if (isOver2lines(getItem(position).getAppName())) {
			view.findViewById(R.id.acl_item_1line).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.acl_item_2lines).setVisibility(View.VISIBLE);
			((TextView) view.findViewById(R.id.acl_item_required_function_2lines))
					.setText(getFunctionName(getItem(position).getRequiredFunction()));
			((TextView) view.findViewById(R.id.acl_item_app_name_2lines)).setText(getItem(position).getAppName());
		} else {
			view.findViewById(R.id.acl_item_2lines).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.acl_item_1line).setVisibility(View.VISIBLE);
			((TextView) view.findViewById(R.id.acl_item_required_function))
					.setText(getFunctionName(getItem(position).getRequiredFunction()));
			((TextView) view.findViewById(R.id.acl_item_app_name)).setText(getItem(position).getAppName());
		}

		// Disabled items hide both availability views. Enabled and default-enabled items show only
		// the DEFAULT_ENABLE text. Enabled items that are not default-enabled also show the
		// avail-user view, with DEFAULT_DISABLE.
		if (mViewId == AddressBookViewFlipper.ViewId.APP_SELECT) {
			view.findViewById(R.id.acl_item_toggle).setVisibility(View.INVISIBLE);
			OnListItemButton toggle = view.findViewById(R.id.app_item_toggle);

			if (mAclItems.get(position).isEnabled()) {
				((TextView) toggle.findViewById(R.id.app_item_toggle_auth_text)).setText(AUTH_ENABLE);
				if (mAclItems.get(position).getDefaultEnabled()) {
					toggle.findViewById(R.id.app_item_toggle_avail_user).setVisibility(View.INVISIBLE);

					toggle.findViewById(R.id.app_item_toggle_avail_text).setVisibility(View.VISIBLE);
					((TextView) toggle.findViewById(R.id.app_item_toggle_avail_text)).setText(DEFAULT_ENABLE);
				} else {
					toggle.findViewById(R.id.app_item_toggle_avail_user).setVisibility(View.VISIBLE);

					toggle.findViewById(R.id.app_item_toggle_avail_text).setVisibility(View.VISIBLE);
					((TextView) toggle.findViewById(R.id.app_item_toggle_avail_text)).setText(DEFAULT_DISABLE);
				}
			} else {
				((TextView) toggle.findViewById(R.id.app_item_toggle_auth_text)).setText(AUTH_DISABLE);
				toggle.findViewById(R.id.app_item_toggle_avail_user).setVisibility(View.INVISIBLE);
				toggle.findViewById(R.id.app_item_toggle_avail_text).setVisibility(View.INVISIBLE);
			}
			// The listener finds its row from the clicked view at click time, so a recycled toggle
			// acts on its current position.
			toggle.setOnClickListener(new OnClickSelectAclListener());
		} else {
			// In the ACL setting modes, the toggle's selected state mirrors isEnabled on both the
			// toggle and its inner check box.
			view.findViewById(R.id.app_item_toggle).setVisibility(View.INVISIBLE);
			OnListItemButton toggle = view.findViewById(R.id.acl_item_toggle);
			boolean isEnabled = mAclItems.get(position).isEnabled();
			toggle.setSelected(isEnabled);
			toggle.findViewById(R.id.acl_item_toggle_check_box).setSelected(isEnabled);
			toggle.setOnClickListener(new OnClickToggleAclListener());
		}

		return view;
	}

	public void sort() {
		// Rows with no required function (null or empty) sort last and are ordered by app name
		// among themselves. Identical function strings are also ordered by app name. Different
		// strings compare only by getFunctionPriority, and a tie returns 0 without comparing
		// names: "limit_func_copy|limit_func_fax" and "limit_func_fax|limit_func_copy" both score
		// 3 and keep their current order.
		super.sort(new Comparator<AclItem>() {
			@Override
			public int compare(AclItem lhs, AclItem rhs) {
				String rf1 = lhs.getRequiredFunction();
				String rf2 = rhs.getRequiredFunction();
				String an1 = lhs.getAppName();
				String an2 = rhs.getAppName();

				// 1. 要求機能優先度順
				if (rf1 == null || rf1.length() == 0) {
					if (rf2 == null || rf2.length() == 0) {
						return an1.compareTo(an2);
					}
					return 1;
				} else if (rf2 == null || rf2.length() == 0) {
					return -1;
				} else {
					if (rf1.equals(rf2)) {
						return an1.compareTo(an2);
					} else if (getFunctionPriority(rf1) <= getFunctionPriority(rf2)) {
						// -1 -- An object comes before another in a sort order.
						//  0 -- A given object is equivalent to another in a sort order.
						return getFunctionPriority(rf1) < getFunctionPriority(rf2) ? -1 : 0;
					} else {
						return 1;
					}
				}
			}
		});
	}

	/**
	 * Collapses a pipe-separated list into one sort key. A single known name gives its own bit;
	 * two or more different known names give the lowest bit plus the limit_func_multi bit (1).
	 * For example "limit_func_fax|limit_func_copy" gives 2 + 1 = 3, which sorts after copy alone
	 * (2) and before fax alone (4). Unknown names are skipped.
	 */
	private int getFunctionPriority(String functionName) {
		int priority;
		if (functionName == null) {
			priority = mFunctionPriorityMap.get("limit_func_none");
		} else {
			priority = 0;
			for (String tmpFunctionName : functionName.split("\\|", 0)) {
				Integer tmpPriority = mFunctionPriorityMap.get(tmpFunctionName.trim());
				if (tmpPriority != null) {
					// Worked example for "limit_func_fax|limit_func_printer": fax gives 4, and
					// printer's 8 is larger, so the result is 4|1 = 5. That sorts after fax alone
					// (4) and before printer alone (8). A repeated equal name changes nothing, so
					// "limit_func_fax|limit_func_fax" stays 4.
					if (priority == 0) {
						priority = tmpPriority;
					} else if (priority > tmpPriority) {
						priority = tmpPriority + mFunctionPriorityMap.get("limit_func_multi");
					} else if (priority < tmpPriority) {
						// OR sets the multi bit only once, so
						// "limit_func_copy|limit_func_fax|limit_func_scan" goes 2, then 3, and
						// stays 3.
						priority |= mFunctionPriorityMap.get("limit_func_multi");
					}
				}
			}
		}
		// A null string, or one with no known part, ends at 0 and becomes the none bit 256. It
		// sorts after every mix of known names and ties with limit_func_none itself.
		if (priority == 0) {
			priority = mFunctionPriorityMap.get("limit_func_none");
		}
		return priority;
	}

	@Override
	public boolean isEnabled(int position) {
		// Every row reports as disabled, so the ListView neither selects nor clicks whole rows;
		// only the toggle listeners set in getView react.
		return false;
	}

	/**
	 * Measures with a new Paint at text size 24 in its default typeface, not with the TextView's
	 * own paint, and chooses two lines when the width exceeds 254.
	 */
	private boolean isOver2lines(String appName) {
		Paint paint = new Paint();
		paint.setTextSize(24);
		float appNameWidth = paint.measureText(appName);
		if (appNameWidth > 254) {
			return true;
		}
		return false;
	}

	/**
	 * Click handler for the ACL setting modes: it flips isEnabled on the item directly and leaves
	 * mNumberOfControlledApps unchanged.
	 */
	class OnClickToggleAclListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Buzzer.play(0);
			mToggle = (OnListItemButton) v;
			int position = mListView.getPositionForView(mToggle);

			// スクロール処理Part1
			Rect headerRect = new Rect();
			mToggle.getGlobalVisibleRect(headerRect);
			Rect listViewRect = new Rect();
			mListView.getGlobalVisibleRect(listViewRect);

			// Brings the row fully into view. A toggle within 20 px of the list top scrolls to its
			// row; one within 18 px of the bottom places the row top at the list height minus 100.
			if (headerRect.top - 20 < listViewRect.top) {
				mListView.smoothScrollToPosition(position);
			} else if (headerRect.bottom + 18 > listViewRect.bottom) {
				mListView.smoothScrollToPositionFromTop(position, mListView.getHeight() - 100);
			}

			boolean isEnabled = mAclItems.get(position).isEnabled();
			mAclItems.get(position).setEnabled(!isEnabled);

			mToggle.setSelected(!isEnabled);
			mToggle.findViewById(R.id.acl_item_toggle_check_box).setSelected(!isEnabled);
		}
	}

	/**
	 * Opens the three-choice menu for an APP_SELECT row and does nothing while a menu is showing.
	 * It stores the toggle and item for mOnClickListener and marks the current state. It then
	 * shows the menu at once, or scrolls first and leaves the showing to a scroll listener.
	 */
	class OnClickSelectAclListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			if ((mPopupWindow == null) || (mPopupWindow.isShowing() == false)) {

				Buzzer.play(0);

				// メニュー表示中はタッチ無効
				((MainActivity) getContext()).setTouchable(false);

				LayoutInflater inflateService = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				// ポップアップ用layoutの読み込み
				View popupView = inflateService.inflate(R.layout.popup_menu_acl, null, false);

				//書き込み後ポップアップを閉じる
				popupView.findViewById(R.id.btn_disable).setOnClickListener(mOnClickListener);
				popupView.findViewById(R.id.btn_enable_disable).setOnClickListener(mOnClickListener);
				popupView.findViewById(R.id.btn_enable_enable).setOnClickListener(mOnClickListener);

				// The menu is 583 wide with wrapped height. A new window is built on each open and
				// replaces the one held in mPopupWindow.
				mPopupWindow = new AnimatedPopupWindow(
						getContext(),
						popupView,
						583,
						ViewGroup.LayoutParams.WRAP_CONTENT,
						true);

				mPopupWindow.setBackgroundDrawable(new ColorDrawable());

				mToggle = (OnListItemButton) v;
				final int position = mListView.getPositionForView(mToggle);
				mAclItem = mAclItems.get(position);

				// Exactly one button is selected: btn_disable when the item is off,
				// btn_enable_enable when it is on and default-enabled, and btn_enable_disable when
				// it is on but not default-enabled.
				if (mAclItem.isEnabled()) {
					if (mAclItem.getDefaultEnabled()) {
						mPopupWindow.getContentView().findViewById(R.id.btn_disable).setSelected(false);
						mPopupWindow.getContentView().findViewById(R.id.btn_enable_disable).setSelected(false);
						mPopupWindow.getContentView().findViewById(R.id.btn_enable_enable).setSelected(true);
					} else {
						mPopupWindow.getContentView().findViewById(R.id.btn_disable).setSelected(false);
						mPopupWindow.getContentView().findViewById(R.id.btn_enable_disable).setSelected(true);
						mPopupWindow.getContentView().findViewById(R.id.btn_enable_enable).setSelected(false);
					}
				} else {
					mPopupWindow.getContentView().findViewById(R.id.btn_disable).setSelected(true);
					mPopupWindow.getContentView().findViewById(R.id.btn_enable_disable).setSelected(false);
					mPopupWindow.getContentView().findViewById(R.id.btn_enable_enable).setSelected(false);
				}

				// スクロール処理Part2
				Rect headerRect = new Rect();
				mToggle.getGlobalVisibleRect(headerRect);
				Rect listViewRect = new Rect();
				mListView.getGlobalVisibleRect(listViewRect);

				// The last row of a three-row list, and the last two rows of a longer list, open
				// the menu above the toggle; with 10 rows that is positions 8 and 9. Lists of one
				// or two rows, and all other rows, open it below.
				if (mListView.getCount() == 3 && (position == 2)) {
					//Listが3つのときは一番下なら上にメニューが出る
					if (headerRect.bottom + 18 > listViewRect.bottom) {
						// The row is too near the list bottom, so the list scrolls first and
						// mOnUpScrollListener shows the menu once scrolling stops.
						mListView.setOnScrollListener(mOnUpScrollListener);
						mListView.smoothScrollToPositionFromTop(position, mListView.getHeight() - 100);
					} else {
						// Clearing the listener keeps one left from an earlier open from showing
						// the menu again on a later scroll.
						mListView.setOnScrollListener(null);
						mPopupWindow.showAsDropUp(mToggle, -15, -230);
					}
				} else {
					if (mListView.getCount() > 3 && ((position + 1) > (mListView.getCount() - 2))) {
						//下から2つは上にメニューが出る
						if (headerRect.bottom + 18 > listViewRect.bottom) {
							mListView.setOnScrollListener(mOnUpScrollListener);
							mListView.smoothScrollToPositionFromTop(position, mListView.getHeight() - 100);
						} else {
							mListView.setOnScrollListener(null);
							mPopupWindow.showAsDropUp(mToggle, -15, -230);
						}
					} else {
						// A row opening below scrolls first if its top is near the list top, or if
						// its top plus 243 passes the list bottom, which leaves too little room.
						// In the second case the row top moves to the list height minus 263 so the
						// menu fits beneath it.
						if (headerRect.top - 20 < listViewRect.top) {
							mListView.setOnScrollListener(mOnDownScrollListener);
							mListView.smoothScrollToPosition(position);
						} else if (headerRect.top + 243 > listViewRect.bottom) {
							mListView.setOnScrollListener(mOnDownScrollListener);
							mListView.smoothScrollToPositionFromTop(position, mListView.getHeight() - 263);
						} else {
							mListView.setOnScrollListener(null);
							mPopupWindow.showAsDropDown(mToggle, -15, -77);
						}
					}
				}

			}
		}
	}

	/**
	 * When a scroll started by the select listener comes to rest, shows the menu below mToggle,
	 * then removes itself so later scrolls do not show it again.
	 */
	private AbsListView.OnScrollListener mOnDownScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// スクロールが止まったらポップアップウィンドウを表示します。
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				mPopupWindow.showAsDropDown(mToggle, -15, -77);
				mListView.setOnScrollListener(null);
			}
		}
	};

	/**
	 * Works like mOnDownScrollListener, but opens the menu above mToggle with the same offsets as
	 * the direct showAsDropUp calls.
	 */
	private AbsListView.OnScrollListener mOnUpScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// スクロールが止まったらポップアップウィンドウを表示します。
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				mPopupWindow.showAsDropUp(mToggle, -15, -230);
				mListView.setOnScrollListener(null);
			}
		}
	};

	/**
	 * Applies a menu choice to the item and toggle stored by OnClickSelectAclListener, so it may
	 * run only after a menu has opened. It keeps mNumberOfControlledApps equal to the number of
	 * enabled items, relabels the toggle directly, closes the menu and rebinds the list.
	 */
	final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Buzzer.play(0);

			// タッチ無効
			((MainActivity) getContext()).setTouchable(false);

			// The clicked button becomes the only selected one, even when the enable below is
			// refused.
			mPopupWindow.getContentView().findViewById(R.id.btn_disable).setSelected(
					v.getId() == R.id.btn_disable);
			mPopupWindow.getContentView().findViewById(R.id.btn_enable_disable).setSelected(
					v.getId() == R.id.btn_enable_disable);
			mPopupWindow.getContentView().findViewById(R.id.btn_enable_enable).setSelected(
					v.getId() == R.id.btn_enable_enable);

			switch (v.getId()) {
			case R.id.btn_disable:
				if (mAclItem.isEnabled()) {
					mNumberOfControlledApps--;
				}
				mAclItem.setEnabled(false);
				mAclItem.setDefaultEnabled(false);
				((TextView) mToggle.findViewById(R.id.app_item_toggle_auth_text)).setText(AUTH_DISABLE);
				mToggle.findViewById(R.id.app_item_toggle_avail_user).setVisibility(View.INVISIBLE);
				mToggle.findViewById(R.id.app_item_toggle_avail_text).setVisibility(View.INVISIBLE);
				break;
			case R.id.btn_enable_disable:
			case R.id.btn_enable_enable:
				// The count is raised first, then checked. With a limit of N and a count of N,
				// enabling an off item gives N + 1, which fails; the decrement below restores N
				// and the item stays unchanged. Choosing an enable option for an item already on
				// leaves the count as it is.
				if (!mAclItem.isEnabled()) {
					mNumberOfControlledApps++;
				}
				//mNumberOfControlledAppsが128以下ならば
				if (mNumberOfControlledApps <= Const.CONTROLLED_APPS_MAX) {
					mAclItem.setEnabled(true);
					if (v.getId() == R.id.btn_enable_disable) {
						mAclItem.setDefaultEnabled(false);
						((TextView) mToggle.findViewById(R.id.app_item_toggle_auth_text)).setText(AUTH_ENABLE);
						mToggle.findViewById(R.id.app_item_toggle_avail_user).setVisibility(View.VISIBLE);

						mToggle.findViewById(R.id.app_item_toggle_avail_text).setVisibility(View.VISIBLE);
						((TextView) mToggle.findViewById(R.id.app_item_toggle_avail_text)).setText(DEFAULT_DISABLE);
					} else {
						mAclItem.setDefaultEnabled(true);
						((TextView) mToggle.findViewById(R.id.app_item_toggle_auth_text)).setText(AUTH_ENABLE);
						mToggle.findViewById(R.id.app_item_toggle_avail_user).setVisibility(View.INVISIBLE);

						mToggle.findViewById(R.id.app_item_toggle_avail_text).setVisibility(View.VISIBLE);
						((TextView) mToggle.findViewById(R.id.app_item_toggle_avail_text)).setText(DEFAULT_ENABLE);
					}
				}
				//mNumberOfControlledAppsが128より大きければ
				else {
					// 加算した分を元に戻す
					if (!mAclItem.isEnabled()) {
						mNumberOfControlledApps--;
					}
					// Show UpperLimitAppDialog
					((MainActivity) getContext()).openView(AddressBookViewFlipper.ViewId.UPPER_LIMIT_APP);
				}
				break;
			}
			// The menu closes after every choice, including a refused enable that opened the
			// upper-limit view.
			mPopupWindow.dismiss();

			// Rebinding redraws every visible row from the item flags, which match the direct
			// toggle updates above.
			notifyDataSetChanged();

			Logger.d(this.getClass(), "mNumberOfControlledApps" + "[" + mNumberOfControlledApps + "]");
		}
	};

	/** メニューを表示していたらキャンセル */
	void dismissPopup() {
		// Does nothing before the first menu is created; otherwise closes the current window
		// through superDismiss.
		if (mPopupWindow != null) {
			mPopupWindow.superDismiss();
		}
	}
}
