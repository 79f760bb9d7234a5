package jp.co.velralio.advop.addressbook.ui.element;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Clickable toggle of a list row; its selected state reaches the texts, icon and check box that
 * it holds.
 */
public class OnListItemButton extends LinearLayout {

	public OnListItemButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}
}
