/*
 * Checks how the panel reacts to content-change notices on the address-book and ACL URIs while
 * user select or ACL setting is open. addEntry writes straight into the entries and entry_tags
 * tables, sends a notice on ENTRIES, and settles so the panel's reaction has finished before the
 * asserts run.
 */
package jp.co.velralio.advop.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.velralio.advop.addressbook.ui.layer.AddressBookViewFlipper.ViewId;
import jp.co.velralio.advop.standin.DeviceStandIns;

/** Changes made by other apps while the panel is open. */
@RunWith(RobolectricTestRunner.class)
public class LiveChangesTest {

	private static final Uri ENTRIES = Uri.parse("content://jp.co.velralio.advop.personalization.addressbook/entries");
	private static final Uri ACL_INFO = Uri.parse("content://jp.co.velralio.advop.personalization.acl/aclInfo/wim/tbl_aclInfo");

	private Panel panel;

	@Before
	public void openUserSelect() {
		DeviceStandIns.install();
		panel = Panel.openUserSelect();
	}

	/** Another app files a new entry under the frequent tag and says so. */
	private void addEntry() {
		DeviceStandIns.database().execSQL("INSERT INTO entries VALUES (9, '5', 'Kato Aya', 'kato')");
		DeviceStandIns.database().execSQL("INSERT INTO entry_tags VALUES (9, 1)");
		panel.activity.getContentResolver().notifyChange(ENTRIES, null);
		DeviceStandIns.settle();
	}

	@Test
	public void newEntryAppearsInTheOpenUserSelect() {
		addEntry();

		assertTrue(UserSelectTest.shownEntries(panel).contains("Kato Aya"));
	}

	@Test
	public void entryChangeClosesAUsersPermissions() {
		// If the address book changes while an entry's ACL setting is open, the panel drops back
		// to user select and shows BACK_TO_USER rather than refreshing the open screen.
		AclSettingTest.tapEntry(panel, 0);
		assertEquals(ViewId.ACL_SETTING, panel.screen());
		addEntry();

		assertEquals(ViewId.USER_SELECT, panel.screen());
		assertEquals(ViewId.BACK_TO_USER, panel.dialog());
	}

	@Test
	public void aclChangeByAnotherAppGoesBackToTop() {
		// Only a notice is sent and no data changes. The notice alone takes the panel from user
		// select to ACL_TOP with BACK_TO_TOP.
		panel.activity.getContentResolver().notifyChange(ACL_INFO, null);
		DeviceStandIns.settle();

		assertEquals(ViewId.ACL_TOP, panel.screen());
		assertEquals(ViewId.BACK_TO_TOP, panel.dialog());
	}
}
