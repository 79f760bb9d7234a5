package jp.co.velralio.advop.addressbook;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import org.robolectric.android.controller.ActivityController;

import jp.co.velralio.advop.addressbook.ui.base.AddressBookView;
import jp.co.velralio.advop.addressbook.ui.layer.AddressBookViewFlipper.ViewId;
import jp.co.velralio.advop.addressbook.ui.main.MainActivity;
import jp.co.velralio.advop.standin.DeviceStandIns;

/** Test helper: the panel as a user sees it, started as the start starts it. */
public final class Panel {

	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;

	private Panel() {
		controller = DeviceStandIns.startMainActivity();
		activity = controller.get();
	}

	/** Starts MainActivity on the stand-ins, which the caller has installed. */
	public static Panel start() {
		return new Panel();
	}

	/** Starts MainActivity and opens ACL setting's user select from the top menu. */
	public static Panel openUserSelect() {
		Panel panel = start();
		panel.tap(R.id.content_top_view_acl_setting);
		return panel;
	}

	/** The screen on top of the ACL layer, or null when none is open. */
	public ViewId screen() {
		return top(R.id.acl_view_flipper);
	}

	/** The dialog on top, or null when none is open. */
	public ViewId dialog() {
		return top(R.id.dialog_flipper);
	}

	private ViewId top(int flipperId) {
		View current = ((ViewFlipper) activity.findViewById(flipperId)).getCurrentView();
		return current instanceof AddressBookView ? ((AddressBookView) current).getViewId() : null;
	}

	/** A view of the top dialog, or else of the top screen. */
	public <T extends View> T view(int id) {
		int flipperId = dialog() != null ? R.id.dialog_flipper : R.id.acl_view_flipper;
		return ((ViewGroup) ((ViewFlipper) activity.findViewById(flipperId)).getCurrentView()).findViewById(id);
	}

	/** Taps a view and lets the panel settle. */
	public void tap(View view) {
		view.performClick();
		DeviceStandIns.settle();
	}

	public void tap(int id) {
		tap(view(id));
	}
}
