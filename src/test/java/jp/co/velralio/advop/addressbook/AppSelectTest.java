/*
 * Exercises the app select screen opened from the top menu. It covers the sorted app list with
 * each app's required functions, and the row menu whose choice OK sends to the SDK service's ACL
 * list and cancel drops. It also covers the limit on controlled apps. choose opens a row's popup
 * menu and picks one of its items. addControlledApps installs packages and inserts matching
 * acl_list rows, so a test can push the controlled count past the limit before the screen opens.
 */
package jp.co.velralio.advop.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.velralio.advop.addressbook.ui.content.AclItem;
import jp.co.velralio.advop.addressbook.ui.layer.AddressBookViewFlipper.ViewId;
import jp.co.velralio.advop.standin.DeviceStandIns;
import jp.co.velralio.advop.standin.SdkServiceStandIn;

/** App select, with its 128-app limit. */
@RunWith(RobolectricTestRunner.class)
public class AppSelectTest {

	/**
	 * These keys look up, in the map that SdkServiceStandIn.readAclList returns, what was sent for
	 * each app.
	 */
	private static final String SCAN_AND_FAX = "com.example.faxscan/com.example.faxscan.SendActivity";
	private static final String COPY = "jp.co.velralio.advop.legacyappmanager/1";

	@Before
	public void installDevice() {
		DeviceStandIns.install();
	}

	/**
	 * Failing here if app select did not come up keeps the later asserts from running against the
	 * wrong screen.
	 */
	private static Panel openAppSelect() {
		Panel panel = Panel.start();
		panel.tap(R.id.content_top_view_app_select);
		assertEquals(ViewId.APP_SELECT, panel.screen());
		return panel;
	}

	/** The app names of the list's rows. */
	static List<String> appNames(ListView list) {
		// Items are read through the adapter with getItemAtPosition, not through child views, so
		// every row up to getCount is listed, including rows that are not laid out.
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			names.add(((AclItem) list.getItemAtPosition(i)).getAppName());
		}
		return names;
	}

	/** Opens the row's menu and picks a choice in it. */
	private static void choose(Panel panel, int row, int choice) {
		ListView list = panel.view(R.id.content_list_view_list);
		panel.tap(list.getChildAt(row).findViewById(R.id.app_item_toggle));
		// getLatestPopupWindow returns the last popup the application showed, which is the row
		// menu just opened by the toggle tap.
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		panel.tap(menu.getContentView().findViewById(choice));
		// Once the tap has settled, the choice must have closed the menu.
		assertFalse(menu.isShowing());
	}

	@Test
	public void listsTheAppsSortedWithLegacyNames() {
		Panel panel = openAppSelect();

		ListView list = panel.view(R.id.content_list_view_list);
		// Six apps appear in this order. Row 2, Scan and Fax, needs two functions, which are shown
		// joined by ", ".
		assertEquals(List.of("Copy", "ID Card Copy", "Scan and Fax", "Scan to Folder", "Scanner", "Notepad"),
				appNames(list));
		TextView function = list.getChildAt(2).findViewById(R.id.acl_item_required_function);
		assertEquals("Fax, Scanner", function.getText().toString());
	}

	@Test
	public void okSendsTheChosenSettingAndCancelDropsIt() {
		Panel panel = openAppSelect();
		// Row 2 is Scan and Fax. As the asserts on the sent map show, btn_enable_enable makes it
		// limited with default usable.
		choose(panel, 2, R.id.btn_enable_enable);
		ListView list = panel.view(R.id.content_list_view_list);
		assertEquals("Default: usable", ((TextView) list.getChildAt(2)
				.findViewById(R.id.app_item_toggle_avail_text)).getText().toString());
		panel.tap(R.id.popup_view_ok_button);

		// OK returns to ACL_TOP, and the map sent for SCAN_AND_FAX carries the setting as the
		// strings ACL_SETTING and DEFAULT_USABLE.
		assertEquals(ViewId.ACL_TOP, panel.screen());
		HashMap<String, String> sent = SdkServiceStandIn.readAclList().get(SCAN_AND_FAX);
		assertEquals("limited", sent.get("ACL_SETTING"));
		assertEquals("usable", sent.get("DEFAULT_USABLE"));

		panel.tap(R.id.content_top_view_app_select);
		// the first row shown, its toggle at the list's top
		choose(panel, 0, R.id.btn_disable);
		// btn_disable followed by cancel must leave Copy's stored setting at limited.
		panel.tap(R.id.popup_view_cancel_button);
		assertEquals(ViewId.ACL_TOP, panel.screen());
		assertEquals("limited", SdkServiceStandIn.readAclList().get(COPY).get("ACL_SETTING"));
	}

	/** Adds controlled apps, installed on the panel, to the SDK service's ACL list. */
	private static void addControlledApps(int count) {
		// Each pass installs a package with one activity labelled "Bulk i". It also writes an
		// acl_list row keyed package/activity as limited and usable, so the app both appears in
		// the list and counts as controlled.
		for (int i = 0; i < count; i++) {
			PackageInfo app = new PackageInfo();
			app.packageName = "com.example.bulk" + i;
			app.applicationInfo = new ApplicationInfo();
			app.applicationInfo.packageName = app.packageName;
			ActivityInfo activity = new ActivityInfo();
			activity.packageName = app.packageName;
			activity.name = app.packageName + ".Main";
			activity.nonLocalizedLabel = "Bulk " + i;
			activity.applicationInfo = app.applicationInfo;
			app.activities = new ActivityInfo[] {activity};
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
			ContentValues row = new ContentValues();
			row.put("componentName", app.packageName + "/" + activity.name);
			row.put("aclSetting", "limited");
			row.put("defaultUsable", "usable");
			DeviceStandIns.database().insert("acl_list", null, row);
		}
	}

	@Test
	public void enablingThe129thAppIsRefused() {
		// Adding 124 here brings the controlled count to 128, so enabling Scan and Fax with
		// btn_enable_disable would be the 129th. That choice is refused with the UPPER_LIMIT_APP
		// dialog.
		addControlledApps(124);
		Panel panel = openAppSelect();
		choose(panel, 2, R.id.btn_enable_disable);

		assertEquals(ViewId.UPPER_LIMIT_APP, panel.dialog());
		// After the dialog is closed, OK sends the list without the refused change, so Scan and
		// Fax stays unlimited.
		panel.tap(R.id.dialog_view_right_button);
		panel.tap(R.id.popup_view_ok_button);
		assertEquals("unlimited", SdkServiceStandIn.readAclList().get(SCAN_AND_FAX).get("ACL_SETTING"));
	}

	@Test
	public void openingWithMoreThan128ControlledAppsQuits() {
		// Adding 125, one more than the refused test, puts the count over 128 as soon as the
		// screen opens. UPPER_LIMIT_APP_AND_QUIT shows, and its right button finishes the
		// activity.
		addControlledApps(125);
		Panel panel = openAppSelect();

		assertEquals(ViewId.UPPER_LIMIT_APP_AND_QUIT, panel.dialog());
		panel.tap(R.id.dialog_view_right_button);
		assertEquals(true, panel.activity.isFinishing());
	}
}
