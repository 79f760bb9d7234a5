package jp.co.velralio.advop.addressbook.ui.element;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;

import jp.co.velralio.advop.addressbook.R;
import jp.co.velralio.advop.addressbook.ui.main.MainActivity;

/**
 * Menu window that pulls down (or, with showAsDropUp, pulls up) when shown and plays the matching
 * hide animation before it is dismissed. Dismissing gives touch back to MainActivity.
 */
public class AnimatedPopupWindow extends PopupWindow {

	private final Context mContext;
	private int mHideAnimation = R.anim.pulldown_hide;
	private boolean mIsHiding = false;

	public AnimatedPopupWindow(Context context, View contentView, int width, int height, boolean focusable) {
		super(contentView, width, height, focusable);
		mContext = context;
	}

	@Override
	public void showAsDropDown(View anchor, int xoff, int yoff) {
		super.showAsDropDown(anchor, xoff, yoff);
		startShowAnimation(R.anim.pulldown_show, R.anim.pulldown_hide);
	}

	/**
	 * Shows the menu above the anchor; the offsets already hold the menu's upward shift.
	 */
	public void showAsDropUp(View anchor, int xoff, int yoff) {
		super.showAsDropDown(anchor, xoff, yoff);
		startShowAnimation(R.anim.pullup_show, R.anim.pullup_hide);
	}

	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		super.showAtLocation(parent, gravity, x, y);
		startShowAnimation(R.anim.pulldown_show, R.anim.pulldown_hide);
	}

	private void startShowAnimation(int showAnimation, int hideAnimation) {
		mHideAnimation = hideAnimation;
		mIsHiding = false;
		getContentView().startAnimation(AnimationUtils.loadAnimation(mContext, showAnimation));
	}

	@Override
	public void dismiss() {
		if (!isShowing() || mIsHiding) {
			return;
		}
		mIsHiding = true;
		Animation hide = AnimationUtils.loadAnimation(mContext, mHideAnimation);
		hide.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				superDismiss();
				((MainActivity) mContext).setTouchable(true);
			}
		});
		getContentView().startAnimation(hide);
	}

	/**
	 * Dismisses at once, without the hide animation.
	 */
	public void superDismiss() {
		mIsHiding = false;
		super.dismiss();
	}
}
