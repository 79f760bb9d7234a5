/*
 * Shows address-book entries in a grid, filtered either by a tag picked from three flipper pages
 * of tag buttons or by free text matched against names or registration numbers. The constructor
 * chooses 7-inch or standard layouts and font sizes, wires the grid, the search-type popup and the
 * text field, then calls createTag, which selects tag 1 and labels the buttons. selectTag and
 * searchAddress both replace the grid adapter and the hit count; searchAddress reads
 * mSelectedTagId and mSelectedSearchType, so an empty search text falls back to the current tag.
 * Tapping an entry records it in the data holder and opens the ACL setting view.
 */
package jp.co.velralio.advop.addressbook.ui.content;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import jp.co.velralio.advop.addressbook.R;
import jp.co.velralio.advop.addressbook.com.Buzzer;
import jp.co.velralio.advop.addressbook.com.Const;
import jp.co.velralio.advop.addressbook.com.DataHolder;
import jp.co.velralio.advop.addressbook.com.Logger;
import jp.co.velralio.advop.addressbook.ui.element.AddressBookEditText;
import jp.co.velralio.advop.addressbook.ui.element.AnimatedPopupWindow;
import jp.co.velralio.advop.addressbook.ui.layer.AddressBookViewFlipper;
import jp.co.velralio.advop.addressbook.ui.main.MainActivity;

public class ContentAddressView extends FrameLayout {
	
	static private final boolean IS_7INCH = false;
	

	private final MainActivity mMainActivity;
	
	private final DataHolder mDataHolder;

	/**
	 * Layout resource ids, chosen once in the constructor from the 7-inch check and used by
	 * createTag and by every adapter rebuild.
	 */
	private final int mLayoutView;
	private final int mLayoutTagParent;
	private final int mLayoutTagChildWide;
	private final int mLayoutTagChildNormal;
	private final int mLayoutItem;

	/**
	 * Pixel text sizes for tag labels; setTagNames uses the small size when a label is wider than
	 * 3 half-width units, e.g. "ABCD" counts 4 and gets 14 px on the standard layout, "ABC" counts
	 * 3 and gets 20 px.
	 */
	private final int mSizeKanaFontSmall;
	private final int mSizeKanaFontLarge;
	private final int mSizeAbcFontSmall;
	private final int mSizeAbcFontLarge;

	private final View mRootView;
	private final View mTags;
	private final ViewFlipper mTagViewFlipper;
	private final GridView mGridView;
	private final FrameLayout mSearchTypeButton;

	/**
	 * One frequent-tag button per flipper page, all bound to tag id 1, kept so selectTag can clear
	 * their highlight.
	 */
	private final ArrayList<Button> mFreqTagButtons = new ArrayList<Button>();
	/**
	 * Numbered tag buttons keyed by tag id; setTagNames uses the key as the index into the name
	 * array.
	 */
	private final HashMap<Integer, Button> mTagButtons = new HashMap<Integer, Button>();
	
	/**
	 * Buttons per flipper page; ids run on from 2, so page 0 holds ids 2 to 11, page 1 holds 12 to
	 * 21 and page 2 holds 22 to 26.
	 */
	private final int[] mTagSizes = new int[] { 10, 10, 5 };
	
	/**
	 * Tag listed whenever the search text is empty; 1 is the frequent tag offered on every page.
	 */
	private int mSelectedTagId = 1;
	
	/**
	 * Holds the view id of the chosen popup button; searchAddress switches on it, so any other id
	 * gives an empty result.
	 */
	private int mSelectedSearchType = R.id.btn_search_name;
	private EntryArrayAdapter mAdapter;
	
	private AnimatedPopupWindow mPopupWindow;

	/** Displays the "search target" (name or number). */
	private final TextView mSearchTypeText;

	/** Displays number of hits. */
	private final TextView mHitCountText;
	
	/**
	 * False while the input method still holds composing text, which defers the search until focus
	 * is lost.
	 */
	private boolean mIsSearchStringFixed = true;

	public ContentAddressView(Context context, int guidance) {
		super(context);

		// The context must be a MainActivity, otherwise this cast throws ClassCastException.
		mMainActivity = (MainActivity) context;
		mDataHolder = mMainActivity.getDataHolder();
		
		if (mDataHolder.is7InchCheetah()) {
			mLayoutView = R.layout.content_address_view_7inch;
			mLayoutTagParent = R.layout.content_address_view_tag_parent_7inch;
			mLayoutTagChildWide = R.layout.content_address_view_tag_child_wide_7inch;
			mLayoutTagChildNormal = R.layout.content_address_view_tag_child_normal_7inch;
			mLayoutItem = R.layout.item_address_7inch;
			
			mSizeKanaFontSmall = 20;
			mSizeKanaFontLarge = 24;
			mSizeAbcFontSmall = 20;
			mSizeAbcFontLarge = 24;
		} else {
			mLayoutView = R.layout.content_address_view;
			mLayoutTagParent = R.layout.content_address_view_tag_parent;
			mLayoutTagChildWide = R.layout.content_address_view_tag_child_wide;
			mLayoutTagChildNormal = R.layout.content_address_view_tag_child_normal;
			mLayoutItem = R.layout.item_address;
			
			mSizeKanaFontSmall = 18;
			mSizeKanaFontLarge = 24;
			mSizeAbcFontSmall = 14;
			mSizeAbcFontLarge = 20;
		}

		// Inflating with this as root attaches the layout to this view and returns this view, so
		// mRootView is the view itself.
		mRootView = LayoutInflater.from(getContext()).inflate(mLayoutView, this);

		((TextView) mRootView.findViewById(R.id.content_address_view_guidance)).setText(guidance);

		mTags = mRootView.findViewById(R.id.content_address_tags);
		mTagViewFlipper = mRootView.findViewById(R.id.content_address_tag_view_flipper);
		mTagViewFlipper.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_vertical_open_enter));
		mTagViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_vertical_open_exit));
		// Advances to the next tag page, resets its horizontal scroller and selects that page's
		// frequent tag, so the grid matches the page now shown.
		mRootView.findViewById(R.id.content_address_tag_toggle_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Buzzer.play(0);
				mTagViewFlipper.showNext();
				// 위치 고정
				((HorizontalScrollView) mTagViewFlipper.getCurrentView().findViewById(R.id.content_address_view_tag_scroller)).fullScroll(View.FOCUS_UP);
				selectTag(mTagViewFlipper.getCurrentView().findViewById(R.id.content_address_view_tag_freq), 1);
			}
		});

		mGridView = mRootView.findViewById(R.id.content_address_view_grid);
		
		// Records the tapped entry as selected in the data holder, redraws the grid, clears the
		// item's own selected flag and then opens the ACL setting view.
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Buzzer.play(0);
				
				EntryItem item = (EntryItem) parent.getItemAtPosition(position);
				mDataHolder.setSelectedEntry(item.getEntryId());

				((ArrayAdapter)parent.getAdapter()).notifyDataSetChanged();
				item.setSelected(false);

				mMainActivity.openView(AddressBookViewFlipper.ViewId.ACL_SETTING);
			}
		});

		//
		// Search type.
		//

		mSearchTypeButton = mRootView.findViewById(R.id.content_address_view_search_type);
		
		// Create the popup window.
        View popupView = LayoutInflater.from(getContext()).inflate(R.layout.popup_menu_search_type, null, false);
        popupView.findViewById(R.id.btn_search_name).setOnClickListener(mOnClickListener);
        popupView.findViewById(R.id.btn_search_number).setOnClickListener(mOnClickListener);

        // The last argument makes the popup focusable.
        mPopupWindow = new AnimatedPopupWindow(getContext(), popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable());
        
        // Set the click event.
        mSearchTypeButton.setOnClickListener(new OnClickSearchTypeListener());

		mSearchTypeText = mRootView.findViewById(R.id.content_address_view_search_type_text);
		mSearchTypeText.setText(R.string.txid_address_acl_search_name);

		// Get "number of hits".
		mHitCountText = mRootView.findViewById(R.id.content_address_view_count);



		//
		// Search.
		//

		final AddressBookEditText addressBookEditText;
		addressBookEditText = mRootView.findViewById(R.id.content_acl_search);

		// The guidance hint is visible only while the field is empty. A search runs only when the
		// text is at least the length onTextChanged recorded and no span carries SPAN_COMPOSING,
		// so text still being composed by the input method does not filter the grid.
		addressBookEditText.addTextChangedListener(new TextWatcher() {
			int currentLength = 0;

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				currentLength = s.toString().length();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}


			public void afterTextChanged(Editable s) {

				mRootView.findViewById(R.id.content_acl_search_guidance).setVisibility("".equals(s.toString()) ? View.VISIBLE : View.INVISIBLE);
				
				if (s.toString().length() >= currentLength) {

					mIsSearchStringFixed = true;
					// 입력중인지 아닌지를 판단
					Object spans[] = s.getSpans(0, s.length(), Object.class);
					if(spans != null)
					{
						for(Object span : spans)
						{
							if((s.getSpanFlags(span) & Editable.SPAN_COMPOSING) == Editable.SPAN_COMPOSING)
							{
								mIsSearchStringFixed = false;
								break;
							}
						}
					}
					// 입력이 완료되었으면
					if(mIsSearchStringFixed)
					{
						searchAddress(s.toString());
					}
				}
			}
		});

		// Covers the case afterTextChanged skipped: leaving the field while text is still being
		// composed searches with whatever text is present.
		addressBookEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// 입력이 완료되지 않은 채로 포커스를 잃을 때 검색
				if(!mIsSearchStringFixed && hasFocus == false)
				{
					searchAddress(addressBookEditText.getText().toString());
				}
			}
		});

		// Runs last because selectTag, reached through createTag, needs mGridView, mHitCountText
		// and the flipper already set.
		createTag();
	}

	/** select(click) tag. */
	private void selectTag(View tagButton, int tagId) {
		// Clears the highlight on every tag button of all pages before marking tagButton, so only
		// the clicked button stays selected even though each page has its own frequent button for
		// tag 1.
		for (Button tag : mFreqTagButtons) {
			tag.setSelected(false);
		}
		for (Map.Entry<Integer, Button> entry : mTagButtons.entrySet()) {
			entry.getValue().setSelected(false);
		}

		tagButton.setSelected(true);
		mSelectedTagId = tagId;
		
		// A new adapter is built from the tag's entry list on every selection, replacing any
		// search result the grid was showing.
		mAdapter = new EntryArrayAdapter(getContext(), mLayoutItem, mDataHolder.getEntriesInTag(tagId));
		mGridView.setAdapter(mAdapter);
		// TODO: Is it necessary?
		mAdapter.notifyDataSetChanged();
		
        // Locale.ENGLISH keeps the count in ASCII digits whatever the device locale is.
        mHitCountText.setText(String.format(Locale.ENGLISH, "%d", mDataHolder.getEntriesInTag(tagId).size()));
        // Reset the selection state of selected item, if exists.
        for (EntryItem e : mDataHolder.getEntriesInTag(tagId)) {
        	// Clears per-entry selected flags so no highlight carries over into the new list.
        	e.setSelected(false);
        }
	}

	/** create tag button. */
	private void createTag() {
		// tag group layout inflate(under address_view)
		mTagViewFlipper.removeAllViews();
		// Clears both button collections along with the pages, so calling this again rebuilds tags
		// from scratch without stale buttons.
		mFreqTagButtons.clear();
		mTagButtons.clear();
		// Ids start at 2 because 1 is the frequent tag; after each page the offset grows by that
		// page's size, e.g. page 1 starts at 2 + 10 = 12.
		int tagNamesIndexOffset = 2;
		for (int page = 0; page < mTagSizes.length; ++page) {
			// tag button parent layout inflate(under address_view)
			final LinearLayout tagParent;
			tagParent = (LinearLayout) LayoutInflater.from(getContext()).inflate(mLayoutTagParent, this, false);

			// tag button parent
			final LinearLayout tagContainer;
			tagContainer = tagParent.findViewById(R.id.content_address_view_tag_container);

			// freq tag button
			tagParent.findViewById(R.id.content_address_view_tag_freq).setOnClickListener(new OnTagClickListener(1));
			// Each page gets its own frequent button bound to tag 1, so the tag is reachable from
			// whichever page is showing.
			mFreqTagButtons.add(tagParent.findViewById(R.id.content_address_view_tag_freq));

			// tag button(in tag button
			// parent under address_view)
			for (int i = 0; i < mTagSizes[page]; ++i) {

				final int tagLayout;
				
				// The third page, ids 22 to 26, uses the wide child layout.
				tagLayout = page == 2 ? mLayoutTagChildWide : mLayoutTagChildNormal;

				// create tag button
				Button child = (Button) LayoutInflater.from(getContext()).inflate(tagLayout, tagContainer, false);
				child.setOnClickListener(new OnTagClickListener(tagNamesIndexOffset + i));
				tagContainer.addView(child);
				mTagButtons.put(tagNamesIndexOffset +i, child);
			}
			mTagViewFlipper.addView(tagParent);
			tagNamesIndexOffset += mTagSizes[page];
		}
		// tag click
		selectTag(mTagViewFlipper.getCurrentView().findViewById(R.id.content_address_view_tag_freq), 1);
		
		// tag name(description name on tag button)
		setTagNames(mDataHolder.getTagNames());
	}

	/** tag click event. */
	private class OnTagClickListener implements OnClickListener {
		private final int mTagId;

		public OnTagClickListener(int tagId) {
			mTagId = tagId;
		}

		@Override
		public void onClick(View v) {
			Buzzer.play(0);
			selectTag(v, mTagId);
		}
	}

	/**
	 * refresh tag name(description name on tag button)
	 * 
	 * @param tagNames
	 *            array of tag name
	 */
	public void setTagNames(String[] tagNames) {
		// Indexes tagNames by tag id, so the array needs at least 27 entries (highest id 26). Ids
		// 2 to 11 get the kana sizes, 12 to 21 the latin sizes, and 22 to 26 keep the layout's
		// size. Example: half-width "ｱｲｳ" counts 3 and gets the large kana size, while full-width
		// "アイ" counts 4 and gets the small one.
		Logger.i(this.getClass(), "setTagNames");

		for (Map.Entry<Integer, Button> entry : mTagButtons.entrySet()) {
			entry.getValue().setText(tagNames[entry.getKey()]);
			
			if (2 <= entry.getKey() && entry.getKey() < 2 + mTagSizes[0]) {
				// カタカナ
				if (getLengthInHalfWidth(tagNames[entry.getKey()]) > 3) {
					entry.getValue().setTextSize(TypedValue.COMPLEX_UNIT_PX, mSizeKanaFontSmall);
				} else {
					entry.getValue().setTextSize(TypedValue.COMPLEX_UNIT_PX, mSizeKanaFontLarge);
				}
			} else if (2 + mTagSizes[0] <= entry.getKey() && entry.getKey() < 2 + mTagSizes[0] + mTagSizes[1]) {
				// 英字
				if (getLengthInHalfWidth(tagNames[entry.getKey()]) > 3) {
					entry.getValue().setTextSize(TypedValue.COMPLEX_UNIT_PX, mSizeAbcFontSmall);
				} else {
					entry.getValue().setTextSize(TypedValue.COMPLEX_UNIT_PX, mSizeAbcFontLarge);
				}
			}
		}
	}

	/**
	 * search entry handler. search entry, fill the search entry(before removed
	 * all)
	 */
	public void searchAddress(String key) {
		// An empty key shows the tag bar again and lists the selected tag; any other key hides the
		// tags and scans every entry under Const.ADDRESS_TAG_ID_ALL.
		ArrayList<EntryItem> searchedUsers;
		
		if ("".equals(key)) {
			// on tag begin.
			mTags.setVisibility(VISIBLE);
			searchedUsers = mDataHolder.getEntriesInTag(mSelectedTagId);
			// on tag end.
		} else {
			// off tag begin.
			mTags.setVisibility(GONE);

			// name match start.
			boolean isKeyNumber = true;
			// Integer.parseInt accepts Unicode digits and a leading sign, so "１２" and "-5" count
			// as numbers, while a key beyond int range such as "99999999999" does not and gives no
			// hits in number mode.
			try {
				Integer.parseInt(key);
			} catch (NumberFormatException e) {
				Logger.i(getClass(), "key is not number");
				isKeyNumber = false;
			}

			ArrayList<EntryItem> allUsers = mDataHolder.getEntriesInTag(Const.ADDRESS_TAG_ID_ALL);

			searchedUsers = new ArrayList<EntryItem>();
			
			switch(mSelectedSearchType)
			{
				case R.id.btn_search_name:
					{
						// Pattern.quote makes the key literal and the surrounding ".*" turns
						// matches() into a contains test, e.g. the key "a.b" finds only names
						// containing the literal "a.b".
						String regexpKey = ".*" + Pattern.quote(key) + ".*";
						for (EntryItem entry : allUsers) {
							if (entry.getName().matches(regexpKey)) {
								searchedUsers.add(entry);
							}
						}
					}
					break;
	
				case R.id.btn_search_number:
					if(isKeyNumber)
					{
						// Full-width digits are converted first so "１２" finds registration numbers
						// containing "12".
						String regexpKey = ".*" + Pattern.quote(toHankaku(key)) + ".*";
						for (EntryItem entry : allUsers) {
							if (entry.getRegistrationNumber().matches(regexpKey)) {
								searchedUsers.add(entry);
							}
						}
					}
					break;
			}

			// off tag end
		}
		
		// Rebuilds the grid the same way selectTag does, so the hit count always reflects the list
		// just shown.
		mAdapter = new EntryArrayAdapter(getContext(), mLayoutItem, searchedUsers);
		mGridView.setAdapter(mAdapter);
		// TODO: Is it necessary?
		mAdapter.notifyDataSetChanged();
		
        mHitCountText.setText(String.format(Locale.ENGLISH, "%d", searchedUsers.size()));
        // Reset the selection state of selected item, if exists.
        for (EntryItem e : searchedUsers) {
        	e.setSelected(false);
        }
	}

	/** convert zenkaku to hankaku. */
	private static String toHankaku(String zenkaku) {
		// Shifts each full-width digit onto the ASCII digit with the same offset and leaves other
		// characters as they are, e.g. "０７a" becomes "07a".
		StringBuffer sb = new StringBuffer(zenkaku);
		for (int i = 0; i < sb.length(); ++i) {
			char c = sb.charAt(i);
			if ('０' <= c && c <= '９') {
				sb.setCharAt(i, (char) (c - '０' + '0'));
			}
		}
		return sb.toString();
	}

	/** get the length in halfwidth. */
	public static int getLengthInHalfWidth(String s) {
		// Null counts as 0. Printable ASCII from space to tilde and half-width katakana U+FF61 to
		// U+FF9F count 1 each, and every other char unit counts 2, e.g. "Aア" gives 1 + 2 = 3.
		if (s == null) {
			return 0;
		}
		int count = 0;
		for (int i = 0; i < s.length(); ++i) {
			if ((' ' <= s.charAt(i) && s.charAt(i) <= '~') || ('｡' <= s.charAt(i) && s.charAt(i) <= 'ﾟ')) {
				count += 1;
			} else {
				count += 2;
			}
		}
	    return count;
	}

	/** refresh address. */
	public void refreshEntry() {
		// Reruns the search with the current field text, so an empty field shows the selected
		// tag's entries again.
		searchAddress(((AddressBookEditText) mRootView.findViewById(R.id.content_acl_search)).getText().toString());
	}
	
	
	/** Method called when the window is detached from its parent. */
	@Override
	protected void onDetachedFromWindow() {
		// Dismisses the popup when this view leaves the window so it does not outlive it.
		if(mPopupWindow != null)
		{
			mPopupWindow.superDismiss();
		}
		
		super.onDetachedFromWindow();
	}



    
	/*
	 * @see
	 * android.view.View.OnClickListener#onClick(android.view.View)
	 */
	final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		// Handles both popup buttons: highlights the chosen one, stores its id as the search type,
		// updates the label, reruns the search with the current text and closes the popup.
		public void onClick(View v) {
			Buzzer.play(0);
			((MainActivity)getContext()).setTouchable(false);
			mPopupWindow.getContentView().findViewById(R.id.btn_search_number).setSelected(v.getId() == R.id.btn_search_number);
			mPopupWindow.getContentView().findViewById(R.id.btn_search_name).setSelected(v.getId() == R.id.btn_search_name);

			mSelectedSearchType = v.getId();
			if (mSelectedSearchType == R.id.btn_search_name) {
				mSearchTypeText.setText(R.string.txid_address_acl_search_name);
			} else {
				mSearchTypeText.setText(R.string.txid_address_acl_search_number);
			}

			Editable s = ((AddressBookEditText)mRootView.findViewById(R.id.content_acl_search)).getText();
			searchAddress(s.toString());

			mPopupWindow.dismiss();
		}
	};
	
	
	/**
	 * When the button to open the popup window is clicked, the following
	 * processing is called.
	 */
	class OnClickSearchTypeListener implements View.OnClickListener {

		/*
		 * @see
		 * android.view.View.OnClickListener#onClick(android.view.View)
		 */
		public void onClick(View v) {
			// Opens the popup only when it is not already showing, first syncing the two buttons'
			// highlight with mSelectedSearchType, and places it at a fixed window position.
			if (mPopupWindow != null && !mPopupWindow.isShowing()) {
				Buzzer.play(0);
				((MainActivity)getContext()).setTouchable(false);

				if (mSelectedSearchType == R.id.btn_search_name) {
					mPopupWindow.getContentView().findViewById(R.id.btn_search_number).setSelected(false);
					mPopupWindow.getContentView().findViewById(R.id.btn_search_name).setSelected(true);
				} else {
					mPopupWindow.getContentView().findViewById(R.id.btn_search_number).setSelected(true);
					mPopupWindow.getContentView().findViewById(R.id.btn_search_name).setSelected(false);
				}

				mPopupWindow.showAtLocation(mSearchTypeButton, Gravity.NO_GRAVITY, 153, 157);
			}
		}
	}
}
