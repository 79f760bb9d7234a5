/*
 * Shows an AclArrayAdapter in a list after sorting it, and builds a table giving, for each
 * limit-function key, the position of the first sorted item whose required-function string
 * contains that key. Items with no required function map to "limit_func_other". Detaching from the
 * window dismisses the adapter's popup.
 */
package jp.co.velralio.advop.addressbook.ui.content;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

import jp.co.velralio.advop.addressbook.R;

public class ContentListView extends FrameLayout {

	/**
	 * -1 marks a key with no matching item yet; once set, a position is never overwritten, so the
	 * first occurrence wins.
	 */
	private HashMap<String, Integer> mPositionMap = new HashMap<String, Integer>() {
		{
			put("limit_func_copy", -1);
			put("limit_func_fax", -1);
			put("limit_func_printer", -1);
			put("limit_func_scan", -1);
			put("limit_func_docbox", -1);
			put("limit_func_browser", -1);
			put("limit_func_sdkj", -1);
			put("limit_func_other", -1);
		}
	};

	private final AclArrayAdapter mAdapter;
	private final ListView mListView;

	public ContentListView(Context context, AclArrayAdapter adapter, AdapterView.OnItemClickListener listener) {
		super(context);
		final View rootView;
		rootView = LayoutInflater.from(getContext()).inflate(R.layout.content_list_view, this);
		mAdapter = adapter;
		mAdapter.sort();

		// Limitfunction管理表の制作
		for (int i = 0; i < mAdapter.getCount(); i++) {
			String requiredFunction = mAdapter.getItem(i).getRequiredFunction();
			// Sorting comes first, so the positions recorded here refer to the sorted order.
			if (requiredFunction == null) {
				if (mPositionMap.get("limit_func_other") == -1) {
					mPositionMap.put("limit_func_other", i);
				}
			} else {
				for (Map.Entry<String, Integer> e : mPositionMap.entrySet()) {
					// One string can contain several keys and sets each of them, e.g. an item at 0
					// mentioning fax and scan maps both to 0, and a later fax item at 3 leaves fax
					// at 0.
					if (e.getValue() == -1 && requiredFunction.contains(e.getKey())) {
						e.setValue(i);
					}
				}
			}
		}
		mListView = rootView.findViewById(R.id.content_list_view_list);
		mListView.setAdapter(adapter);
		// The click listener is optional; with null the list rows get no click handling.
		if (listener != null) {
			mListView.setOnItemClickListener(listener);
		}
	}	
	
	/** Method called when the window is detached from its parent. */
	@Override
	protected void onDetachedFromWindow() {
		if(mAdapter != null) {
			mAdapter.dismissPopup();
		}
		
		super.onDetachedFromWindow();
	}
}
