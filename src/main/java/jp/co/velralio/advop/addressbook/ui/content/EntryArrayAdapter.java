/*
 * Renders each EntryItem as one row of the given layout. It reuses a recycled row when the list
 * passes one in, and otherwise inflates a new one. Every call rebinds all five views, so a reused
 * row never keeps the previous item's selection, name, number or icons.
 */
package jp.co.velralio.advop.addressbook.ui.content;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.co.velralio.advop.addressbook.R;

public class EntryArrayAdapter extends ArrayAdapter<EntryItem> {
	/**
	 * Layout id kept so getView can inflate rows itself rather than rely on the superclass's
	 * default text binding.
	 */
	private final int mResource;

	/**
	 * ListViewに表示される一覧項目のアダプタークラス
	 * @param context
	 * @param resource 表示するリストアイテムレイアウト
	 * @param objects  リストアイテムリスト
	 */
	public EntryArrayAdapter(Context context, int resource,
			List<EntryItem> objects) {
		super(context, resource, objects);
		mResource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(mResource, null);
		}
		view.findViewById(R.id.address_item_background).setSelected(getItem(position).isSelected());
		((TextView) view.findViewById(R.id.address_item_name)).setText(getItem(position).getName());
		((TextView) view.findViewById(R.id.address_item_num)).setText(getItem(position).getRegistrationNumber());
		// INVISIBLE rather than GONE keeps each icon's space, so rows line up whether or not the
		// icon shows.
		view.findViewById(R.id.address_item_group).setVisibility(getItem(position).isGroupMember()?View.VISIBLE:View.INVISIBLE);
		view.findViewById(R.id.address_item_secure).setVisibility(getItem(position).isSecure()?View.VISIBLE:View.INVISIBLE);
		return view;
	}

}
