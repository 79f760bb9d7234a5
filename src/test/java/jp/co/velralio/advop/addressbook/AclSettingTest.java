/*
 * Drives the ACL setting screen through Panel. Each test starts on user select, taps an
 * address-book entry in the grid, and checks which screen opens, with its title and app list. It
 * then reads the aclInfo table directly to see what OK and cancel have stored. tapEntry and
 * storedRows are the shared helpers, and tapEntry is reused by LiveChangesTest and
 * PanelEventsTest.
 */
package jp.co.velralio.advop.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.advop.addressbook.ui.layer.AddressBookViewFlipper.ViewId;
import jp.co.velralio.advop.standin.DeviceStandIns;

/** A user's permissions. */
@RunWith(RobolectricTestRunner.class)
public class AclSettingTest {

	private static final String ID_CARD_COPY = "com.example.copyapp/com.example.copyapp.CopyActivity";

	private Panel panel;

	/**
	 * DeviceStandIns.install() has to run before Panel.openUserSelect, because Panel.start expects
	 * the caller to have installed them.
	 */
	@Before
	public void openUserSelect() {
		DeviceStandIns.install();
		panel = Panel.openUserSelect();
	}

	/** Taps the entry at that place of the grid. */
	static void tapEntry(Panel panel, int position) {
		GridView grid = panel.view(R.id.content_address_view_grid);
		// performItemClick fires the grid's item listener as a tap would. Settling afterwards lets
		// the screen switch and the reads finish before anything is asserted.
		grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
		DeviceStandIns.settle();
	}

	/**
	 * Each row comes back as a "componentName=aclInfo" string, sorted by component name, so two
	 * entries' sets can be compared with equals whatever order they were inserted in.
	 */
	private static List<String> storedRows(long entryId) {
		Cursor cursor = DeviceStandIns.database().rawQuery(
				"SELECT componentName, aclInfo FROM aclInfo WHERE entryId = ? ORDER BY componentName",
				new String[] {String.valueOf(entryId)});
		List<String> rows = new ArrayList<String>();
		while (cursor.moveToNext()) {
			rows.add(cursor.getString(0) + "=" + cursor.getInt(1));
		}
		cursor.close();
		return rows;
	}

	@Test
	public void toggledAppIsSavedByOkAndDroppedByCancel() {
		tapEntry(panel, 0);
		assertEquals(ViewId.ACL_SETTING, panel.screen());
		assertEquals("Aoki Taro", ((TextView) panel.view(R.id.popup_view_title_insert)).getText().toString());
		assertEquals(List.of("Copy", "ID Card Copy", "Scan to Folder", "Notepad"), AppSelectTest.appNames(panel.view(R.id.content_list_view_list)));

		ListView list = panel.view(R.id.content_list_view_list);
		// Row 1 is ID Card Copy in the list asserted above, and tapping its toggle must select the
		// row's check box.
		panel.tap(list.getChildAt(1).findViewById(R.id.acl_item_toggle));
		assertTrue(list.getChildAt(1).findViewById(R.id.acl_item_toggle_check_box).isSelected());
		panel.tap(R.id.popup_view_ok_button);
		assertEquals(ViewId.USER_SELECT, panel.screen());
		assertTrue(storedRows(1).contains(ID_CARD_COPY + "=1"));

		// The second pass reopens the same entry and flips the same toggle again. Cancel must
		// leave the value 1 stored by the first OK untouched.
		tapEntry(panel, 0);
		list = panel.view(R.id.content_list_view_list);
		panel.tap(list.getChildAt(1).findViewById(R.id.acl_item_toggle));
		panel.tap(R.id.popup_view_cancel_button);
		assertTrue(storedRows(1).contains(ID_CARD_COPY + "=1"));
	}

	@Test
	public void entryWithoutRowsGetsTheDefaultSetInserted() {
		// The entry at position 2 is Chiba Ken, which has no aclInfo rows, so ACL_SETTING_NEW
		// opens instead of ACL_SETTING.
		tapEntry(panel, 2);
		assertEquals(ViewId.ACL_SETTING_NEW, panel.screen());
		assertEquals("Chiba Ken", ((TextView) panel.view(R.id.popup_view_title_insert)).getText().toString());
		assertEquals(List.of("Copy", "ID Card Copy", "Scan to Folder", "Notepad"), AppSelectTest.appNames(panel.view(R.id.content_list_view_list)));

		panel.tap(R.id.popup_view_ok_button);
		assertEquals(ViewId.USER_SELECT, panel.screen());
		// The rows stored under entryId -2, named defaults here, must equal what OK wrote for
		// entry 3.
		List<String> defaults = storedRows(-2);
		assertEquals(defaults, storedRows(3));
	}
}
