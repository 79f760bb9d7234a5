/*
 * Checks the retry and give-up rules. Refused auth requests are retried each second up to 30
 * retries, busy provider queries give up after the same count, and an unknown legacy app in
 * acl_list ends in ERROR. RefusingService joins the ordered GET_AUTH_SETTING broadcast at priority
 * -100, so it runs after receivers of higher priority and can overwrite RESULT in the result
 * extras.
 */
package jp.co.velralio.advop.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.velralio.advop.addressbook.ui.layer.AddressBookViewFlipper.ViewId;
import jp.co.velralio.advop.standin.DeviceStandIns;
import jp.co.velralio.advop.standin.PersonalizationProviders;

/** The retries, give-ups and error paths that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/** Turns the SDK service's answer to the first auth requests into a failure. */
	private static class RefusingService extends BroadcastReceiver {
		/**
		 * mRefusals is how many of the first requests get RESULT false, and mRequests counts every
		 * request received.
		 */
		int mRefusals;
		int mRequests = 0;

		RefusingService(int refusals) {
			mRefusals = refusals;
			IntentFilter filter = new IntentFilter("jp.co.velralio.isdk.sdkservice.auth.GET_AUTH_SETTING");
			filter.setPriority(-100);
			RuntimeEnvironment.getApplication().registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Requests after the first mRefusals pass through unchanged, so with 2 refusals the
			// third request keeps the service's own answer.
			if (++mRequests <= mRefusals) {
				getResultExtras(true).putBoolean("RESULT", false);
			}
		}
	}

	@Before
	public void installDevice() {
		DeviceStandIns.install();
	}

	@Test
	public void refusedAuthRequestIsRetriedEachSecond() {
		RefusingService service = new RefusingService(2);
		Panel panel = Panel.start();
		DeviceStandIns.settleFor(2);

		// Two refusals one second apart, then a success within the 2 s settle, make 3 requests and
		// end on the top screen.
		assertEquals(3, service.mRequests);
		assertEquals(ViewId.ACL_TOP, panel.screen());
	}

	@Test
	public void authRequestGivesUpAfter30Retries() {
		// The receiver never stops refusing. The first request plus 30 retries makes 31 requests
		// in 31 s, after which ERROR shows and no screen is open.
		RefusingService service = new RefusingService(Integer.MAX_VALUE);
		Panel panel = Panel.start();
		DeviceStandIns.settleFor(31);

		assertEquals(31, service.mRequests);
		assertEquals(ViewId.ERROR, panel.dialog());
		assertNull(panel.screen());
	}

	@Test
	public void busyProviderGivesUpAfter30Retries() {
		// 31 busy queries outlast the 30 retries, so start-up ends in ERROR with no screen.
		PersonalizationProviders.setBusyQueries(31);
		Panel panel = Panel.start();
		DeviceStandIns.settleFor(31);

		assertEquals(ViewId.ERROR, panel.dialog());
		assertNull(panel.screen());
	}

	@Test
	public void unknownLegacyAppInTheAclListShowsError() {
		// This acl_list row names a legacyappmanager entry that the app list does not know, so
		// opening app select shows ERROR.
		DeviceStandIns.database().execSQL(
				"INSERT INTO acl_list VALUES ('jp.co.velralio.advop.legacyappmanager/7', 'limited', 'usable')");
		Panel panel = Panel.start();
		panel.tap(R.id.content_top_view_app_select);

		assertEquals(ViewId.ERROR, panel.dialog());
	}
}
