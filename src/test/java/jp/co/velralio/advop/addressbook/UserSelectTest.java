/*
 * Checks user select's address book. It covers the grid of entries with its count, tag buttons
 * that filter the grid, the toggle that flips tag pages, and the search box with its name and
 * registration-number modes. shownEntries reads names from the grid's child views and asserts that
 * the count text matches them, so every call also checks the count.
 */
package jp.co.velralio.advop.addressbook;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.advop.addressbook.ui.layer.AddressBookViewFlipper.ViewId;
import jp.co.velralio.advop.standin.DeviceStandIns;

/** The address book of user select, and its search. */
@RunWith(RobolectricTestRunner.class)
public class UserSelectTest {

	private Panel panel;

	@Before
	public void openUserSelect() {
		DeviceStandIns.install();
		panel = Panel.openUserSelect();
		assertEquals(ViewId.USER_SELECT, panel.screen());
	}

	/** The names in the grid, and the count beside it. */
	static List<String> shownEntries(Panel panel) {
		GridView grid = panel.view(R.id.content_address_view_grid);
		List<String> names = new ArrayList<String>();
		// getChildCount covers only the child views that have been created, so entries that are
		// not laid out are not read.
		for (int i = 0; i < grid.getChildCount(); i++) {
			names.add(((TextView) grid.getChildAt(i).findViewById(R.id.address_item_name)).getText().toString());
		}
		assertEquals(String.valueOf(names.size()),
				((TextView) panel.view(R.id.content_address_view_count)).getText().toString());
		return names;
	}

	/** The tag button at that place of the shown page. */
	static Button tagButton(Panel panel, int index) {
		// The tag pages sit in a ViewFlipper, and buttons are taken from the current page's
		// container, so the index counts within the page shown.
		ViewFlipper pages = panel.view(R.id.content_address_tag_view_flipper);
		LinearLayout tags = pages.getCurrentView().findViewById(R.id.content_address_view_tag_container);
		return (Button) tags.getChildAt(index);
	}

	@Test
	public void showsTheTagsEntriesAndFlipsThePages() {
		assertEquals(List.of("Aoki Taro", "Baba Hanako", "Chiba Ken", "Hara Jun"), shownEntries(panel));

		assertEquals("ア", tagButton(panel, 0).getText().toString());
		// Tapping the first tag, ア, narrows the grid to the entries under it.
		panel.tap(tagButton(panel, 0));
		assertEquals(List.of("Aoki Taro", "Endo Yumi"), shownEntries(panel));

		// Each toggle tap shows the next page: the second page starts with AB and the third with
		// Sales.
		panel.tap(R.id.content_address_tag_toggle_button);
		assertEquals("AB", tagButton(panel, 0).getText().toString());
		panel.tap(R.id.content_address_tag_toggle_button);
		assertEquals("Sales", tagButton(panel, 0).getText().toString());
	}

	@Test
	public void searchesAllEntriesByNameOrNumber() {
		EditText search = panel.view(R.id.content_acl_search);
		// Typed text searches all entries once settled, and the tag bar is gone while the search
		// is active.
		search.setText("Yumi");
		DeviceStandIns.settle();
		assertEquals(List.of("Endo Yumi"), shownEntries(panel));
		assertEquals(View.GONE, panel.view(R.id.content_address_tags).getVisibility());

		panel.tap(R.id.content_address_view_search_type);
		PopupWindow menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Picking number mode changes the type label to Reg. No. After that, the full-width digits
		// ２５ find Goto Mai.
		panel.tap(menu.getContentView().findViewById(R.id.btn_search_number));
		assertEquals("Reg. No.", ((TextView) panel.view(R.id.content_address_view_search_type_text)).getText().toString());
		search.setText("２５");
		DeviceStandIns.settle();
		assertEquals(List.of("Goto Mai"), shownEntries(panel));

		// Clearing the text ends the search: the tag bar shows again and the grid is back to the 4
		// entries first shown.
		search.setText("");
		DeviceStandIns.settle();
		assertEquals(View.VISIBLE, panel.view(R.id.content_address_tags).getVisibility());
		assertEquals(4, shownEntries(panel).size());
	}
}
