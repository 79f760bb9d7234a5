/*
 * Checks start-up. With the default settings the CATS client goes ex_offline, please-wait is
 * hidden, and the top menu shows with both buttons enabled. Missing user admin permission disables
 * ACL setting, and missing both permissions refuses start-up. A refused offline request and a tag
 * count other than 26 each end in their own error dialog.
 */
package jp.co.velralio.advop.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.velralio.advop.addressbook.ui.layer.AddressBookViewFlipper.ViewId;
import jp.co.velralio.advop.cats.CatsClient;
import jp.co.velralio.advop.standin.DeviceStandIns;

/** Start-up and its refusals. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

	@Before
	public void installDevice() {
		DeviceStandIns.install();
	}

	@Test
	public void startUpTakesThePanelOfflineAndShowsTheTopMenu() {
		Panel panel = Panel.start();

		assertEquals(ViewId.ACL_TOP, panel.screen());
		assertEquals(View.INVISIBLE, panel.activity.findViewById(R.id.please_wait_layer).getVisibility());
		assertEquals("ex_offline", CatsClient.getMode());
		assertTrue(panel.view(R.id.content_top_view_app_select).isEnabled());
		assertTrue(panel.view(R.id.content_top_view_acl_setting).isEnabled());
	}

	@Test
	public void aclSettingNeedsUserAdminPermission() {
		// Without user admin permission only ACL setting is disabled, and it is dimmed to alpha
		// 0.3, while app select stays enabled.
		DeviceStandIns.setSetting("USER_ADMIN_PERMISSION", "none");
		Panel panel = Panel.start();

		View aclSetting = panel.view(R.id.content_top_view_acl_setting);
		assertFalse(aclSetting.isEnabled());
		assertEquals(0.3f, aclSetting.getAlpha(), 0.001f);
		assertTrue(panel.view(R.id.content_top_view_app_select).isEnabled());
	}

	@Test
	public void noPermissionRefusesAndItsButtonFinishes() {
		// With both permissions off, HAS_NO_PERMISSION_ERROR shows and the client stays online.
		// The dialog's right button finishes the activity.
		DeviceStandIns.setSetting("MACHINE_ADMIN_PERMISSION", "none");
		DeviceStandIns.setSetting("USER_ADMIN_PERMISSION", "none");
		Panel panel = Panel.start();

		assertEquals(ViewId.HAS_NO_PERMISSION_ERROR, panel.dialog());
		assertEquals("online", CatsClient.getMode());
		panel.tap(R.id.dialog_view_right_button);
		assertTrue(panel.activity.isFinishing());
	}

	@Test
	public void refusedOfflineRequestShowsOfflineError() {
		// With the offline request refused, 40 s of settling is long enough to end in
		// OFFLINE_ERROR.
		CatsClient.setRefusal(3);
		Panel panel = Panel.start();
		DeviceStandIns.settleFor(40);

		assertEquals(ViewId.OFFLINE_ERROR, panel.dialog());
	}

	@Test
	public void tagCountOtherThan26ShowsError() {
		// Deleting tag 26 leaves the count short of 26, so start-up shows ERROR and opens no
		// screen.
		DeviceStandIns.database().execSQL("DELETE FROM tags WHERE tagId = 26");
		Panel panel = Panel.start();

		assertEquals(ViewId.ERROR, panel.dialog());
		assertEquals(null, panel.screen());
	}
}
