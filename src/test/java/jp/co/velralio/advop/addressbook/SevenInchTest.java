/*
 * Checks the font sizes of user select's tag buttons. The LCD_7 setting gives the 7-inch sizes,
 * and otherwise a tag's size follows the half-width length of its display text. Both tests open
 * user select through Panel and read buttons on the shown tag page with UserSelectTest.tagButton.
 */
package jp.co.velralio.advop.addressbook;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.velralio.advop.standin.DeviceStandIns;

/** The 7-inch panel's address book, and the tag font sizes that it rests on. */
@RunWith(RobolectricTestRunner.class)
public class SevenInchTest {

	@Before
	public void installDevice() {
		DeviceStandIns.install();
	}

	@Test
	public void sevenInchPanelUsesItsFontSizes() {
		// The LCD size is set before start-up so that the data holder reports a 7-inch panel.
		// After one page toggle, the first button there is 24.
		DeviceStandIns.setLcdSize("LCD_7");
		Panel panel = Panel.openUserSelect();

		assertEquals(true, panel.activity.getDataHolder().is7InchCheetah());
		panel.tap(R.id.content_address_tag_toggle_button);
		assertEquals(24f, UserSelectTest.tagButton(panel, 0).getTextSize(), 0.01f);
	}

	@Test
	public void tagFontFollowsTheHalfWidthLength() {
		// Three tags get display texts of different half-width lengths. The asserts check that the
		// sizes of the buttons shown on both pages follow from them.
		DeviceStandIns.database().execSQL("UPDATE tags SET keyDisplay = 'ｱｲｳ' WHERE tagId = 2");
		DeviceStandIns.database().execSQL("UPDATE tags SET keyDisplay = 'アイ' WHERE tagId = 3");
		DeviceStandIns.database().execSQL("UPDATE tags SET keyDisplay = 'ABCD' WHERE tagId = 12");
		Panel panel = Panel.openUserSelect();

		assertEquals(24f, UserSelectTest.tagButton(panel, 0).getTextSize(), 0.01f);
		assertEquals(18f, UserSelectTest.tagButton(panel, 1).getTextSize(), 0.01f);
		panel.tap(R.id.content_address_tag_toggle_button);
		assertEquals(14f, UserSelectTest.tagButton(panel, 0).getTextSize(), 0.01f);
		assertEquals(20f, UserSelectTest.tagButton(panel, 1).getTextSize(), 0.01f);
	}
}
