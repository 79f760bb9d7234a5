/*
 * Builds the top menu with two entries: app selection, enabled only with machine admin permission,
 * and ACL setting, enabled only with user admin permission. An enabled entry opens its view
 * through MainActivity.openView on tap, and a disabled one is dimmed to 0.3 alpha.
 * setAclViewEnable can later turn the ACL entry off, or back on only if the permission is held.
 */
package jp.co.velralio.advop.addressbook.ui.content;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import jp.co.velralio.advop.addressbook.R;
import jp.co.velralio.advop.addressbook.api.ApiWrapper;
import jp.co.velralio.advop.addressbook.com.Buzzer;
import jp.co.velralio.advop.addressbook.com.DataHolder;
import jp.co.velralio.advop.addressbook.ui.layer.AddressBookViewFlipper;
import jp.co.velralio.advop.addressbook.ui.main.MainActivity;

public class ContentTopView extends FrameLayout{
	
	final MainActivity mMainActivity;
	final DataHolder mDataHolder;
	final ApiWrapper mApiWrapper;
	final View mAclView;

	public ContentTopView(final Context context) {
		super(context);
		
		// The context must be a MainActivity, otherwise this cast throws ClassCastException.
		mMainActivity = (MainActivity)context;
		mDataHolder = mMainActivity.getDataHolder();
		mApiWrapper = mMainActivity.getApiWrapper();
		
		final View rootView;
		rootView = LayoutInflater.from(getContext()).inflate(R.layout.content_top_view, this);
		
		final View appView;
		
		appView = rootView.findViewById(R.id.content_top_view_app_select);
		// Permission is checked once here, so app selection keeps this state for the life of the
		// view.
		if(mDataHolder.hasMachineAdminPermission() == true){
			appView.setAlpha(1.0f);
			appView.setEnabled(true);
			appView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Buzzer.play(0);
					mMainActivity.openView(AddressBookViewFlipper.ViewId.APP_SELECT);
				}
			});
		}
		else{
			appView.setAlpha(0.3f);
			appView.setEnabled(false);
		}
		
		mAclView = rootView.findViewById(R.id.content_top_view_acl_setting);
		if(mDataHolder.hasUserAdminPermission() == true){
			mAclView.setAlpha(1.0f);
			mAclView.setEnabled(true);
			mAclView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Buzzer.play(0);
					mMainActivity.openView(AddressBookViewFlipper.ViewId.USER_SELECT);
				}
			});
		}
		else{
			mAclView.setAlpha(0.3f);
			mAclView.setEnabled(false);
		}
	}
	
	public void setAclViewEnable(boolean isEnable){
		// Both the permission and isEnable must be true to enable the entry; each enabling call
		// installs a fresh listener. Disabling leaves any earlier listener in place, but a
		// disabled view does not react to taps.
		if(mDataHolder.hasUserAdminPermission() == true && isEnable == true){
			mAclView.setAlpha(1.0f);
			mAclView.setEnabled(true);
			mAclView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Buzzer.play(0);
					mMainActivity.openView(AddressBookViewFlipper.ViewId.USER_SELECT);
				}
			});
		}
		else{
			mAclView.setAlpha(0.3f);
			mAclView.setEnabled(false);
		}
	}
}
