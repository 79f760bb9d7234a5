/*
 * Covers panel-wide events around MainActivity. These are the auth-state broadcast, the back key
 * and its buzzer tones, and pause and resume moving the CATS client between ex_offline and online.
 * It also covers keep-alive failure, the search box keyboard, and the in-progress layer shown
 * while provider queries are busy. Tones are read from Robolectric's ShadowToneGenerator, which
 * records what Buzzer starts.
 */
package jp.co.velralio.advop.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.ToneGenerator;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.advop.addressbook.ui.layer.AddressBookViewFlipper.ViewId;
import jp.co.velralio.advop.cats.CatsClient;
import jp.co.velralio.advop.standin.DeviceStandIns;
import jp.co.velralio.advop.standin.PersonalizationProviders;

/** Notices, keys, pausing, the keyboard and the gauge. */
@RunWith(RobolectricTestRunner.class)
public class PanelEventsTest {

	private Panel panel;

	@Before
	public void startPanel() {
		DeviceStandIns.install();
		panel = Panel.start();
	}

	/**
	 * Only each tone's type is kept, so asserts compare against TONE_PROP_BEEP, which is Buzzer
	 * kind 0, and TONE_PROP_NACK, which is kind 1.
	 */
	private static List<Integer> tones() {
		List<Integer> tones = new ArrayList<Integer>();
		for (ShadowToneGenerator.Tone tone : ShadowToneGenerator.getPlayedTones()) {
			tones.add(tone.type());
		}
		return tones;
	}

	@Test
	public void authNoticeFinishesTheApp() {
		panel.activity.sendBroadcast(new Intent("jp.co.velralio.isdk.sdkservice.auth.SYS_NOTIFY_AUTH_STATE_CHANGED"));
		DeviceStandIns.settle();

		assertTrue(panel.activity.isFinishing());
	}

	@Test
	public void backClosesTheTopDialogOrScreenAndTouchesBuzz() {
		// Resetting just before the tap leaves only this tap's beep in the list, without tones
		// from start-up.
		ShadowToneGenerator.reset();
		panel.tap(R.id.content_top_view_app_select);
		assertEquals(List.of(ToneGenerator.TONE_PROP_BEEP), tones());

		panel.activity.onBackPressed();
		DeviceStandIns.settle();
		assertEquals(ViewId.ACL_TOP, panel.screen());

		// While a dialog is open, back only buzzes NACK and leaves BACK_TO_TOP showing. The
		// dialog's right button is what closes it.
		panel.activity.openView(ViewId.BACK_TO_TOP);
		DeviceStandIns.settle();
		ShadowToneGenerator.reset();
		panel.activity.onBackPressed();
		assertEquals(List.of(ToneGenerator.TONE_PROP_NACK), tones());
		assertEquals(ViewId.BACK_TO_TOP, panel.dialog());
		panel.tap(R.id.dialog_view_right_button);
		assertNull(panel.dialog());

		// With no dialog open and the top screen showing, back finishes the activity.
		panel.activity.onBackPressed();
		assertTrue(panel.activity.isFinishing());
	}

	@Test
	public void backWhilePleaseWaitOnlyBuzzes() {
		panel.controller.pause();
		DeviceStandIns.settle();
		// Resume is not settled before back is pressed, so the panel is still in its please-wait
		// phase. Back then gives only NACK and does not finish.
		panel.controller.resume();
		ShadowToneGenerator.reset();
		panel.activity.onBackPressed();

		assertEquals(List.of(ToneGenerator.TONE_PROP_NACK), tones());
		assertFalse(panel.activity.isFinishing());
	}

	@Test
	public void pauseGoesOnlineAndResumeStartsAgain() {
		panel.tap(R.id.content_top_view_app_select);
		panel.controller.pause();
		DeviceStandIns.settle();

		// Pause takes the ACL screens down, so screen() is null, and leaves the client online.
		// Resume returns to ACL_TOP, not to the app select that was open before.
		assertEquals("online", CatsClient.getMode());
		assertNull(panel.screen());

		panel.controller.resume();
		DeviceStandIns.settle();
		assertEquals("ex_offline", CatsClient.getMode());
		assertEquals(ViewId.ACL_TOP, panel.screen());
	}

	@Test
	public void onlineRefusedOnceOnPauseLetsResumeGoOfflineAgain() {
		// While the refusal is set, pause's online request is refused. Once it is cleared, two
		// more seconds of settling bring the client online.
		CatsClient.setRefusal(4);
		panel.controller.pause();
		DeviceStandIns.settle();
		CatsClient.setRefusal(0);
		DeviceStandIns.settleFor(2);
		assertEquals("online", CatsClient.getMode());

		panel.controller.resume();
		DeviceStandIns.settle();
		assertEquals("ex_offline", CatsClient.getMode());
		assertEquals(ViewId.ACL_TOP, panel.screen());
		assertEquals(View.INVISIBLE, panel.activity.findViewById(R.id.please_wait_layer).getVisibility());
	}

	@Test
	public void pauseWhileTheKeepAliveRunsLetsResumeGoOfflineAgain() throws InterruptedException {
		// The CatsClient class lock is held so that the keep-alive due at 60 s blocks on
		// cats_thread. The loop waits up to 10 s of real time for that thread to show BLOCKED, so
		// pause is issued while the keep-alive is stuck mid-call.
		synchronized (CatsClient.class) {
			// the go_on at 60 s waits for the CATS client, held here, while the panel pauses
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
			long deadline = System.currentTimeMillis() + 10000;
			while (System.currentTimeMillis() < deadline && Thread.getAllStackTraces().keySet().stream().noneMatch(
					thread -> "cats_thread".equals(thread.getName()) && thread.getState() == Thread.State.BLOCKED)) {
				Thread.sleep(10);
			}
			// Pause is called inside the synchronized block. Leaving the block frees the blocked
			// keep-alive only after pause has been queued.
			panel.controller.pause();
		}
		DeviceStandIns.settle();
		assertEquals("online", CatsClient.getMode());

		panel.controller.resume();
		DeviceStandIns.settle();
		assertEquals("ex_offline", CatsClient.getMode());
		assertEquals(View.INVISIBLE, panel.activity.findViewById(R.id.please_wait_layer).getVisibility());
	}

	@Test
	public void failedKeepAliveShowsError() {
		CatsClient.setRefusal(3);
		// The test settles 60 + 12 * 10 + 1 = 181 s, past the keep-alive at 60 s. Under the
		// refusal that time ends in the ERROR dialog.
		DeviceStandIns.settleFor(60 + 12 * 10 + 1);

		assertEquals(ViewId.ERROR, panel.dialog());
	}

	@Test
	public void searchBoxOpensAndDoneClosesTheKeyboard() {
		panel.tap(R.id.content_top_view_acl_setting);
		EditText search = panel.view(R.id.content_acl_search);
		long now = SystemClock.uptimeMillis();
		// A down/up pair at (10, 10) lands inside the box as a tap. It must show the soft keyboard
		// and give the box focus.
		search.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		search.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
		InputMethodManager imm = (InputMethodManager) panel.activity.getSystemService(Context.INPUT_METHOD_SERVICE);

		assertTrue(shadowOf(imm).isSoftInputVisible());
		assertTrue(search.hasFocus());
		// The IME done action must hide the keyboard and also clear the box's focus.
		search.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertFalse(shadowOf(imm).isSoftInputVisible());
		assertFalse(search.hasFocus());
	}

	@Test
	public void slowEntryCallShowsTheInProgressLayer() {
		panel.tap(R.id.content_top_view_acl_setting);
		// While three queries are busy, reading entry 0 keeps the in-progress layer visible. After
		// 3 s ACL_SETTING opens and the layer is hidden again.
		PersonalizationProviders.setBusyQueries(3);
		AclSettingTest.tapEntry(panel, 0);
		DeviceStandIns.settle();

		View inProgress = panel.activity.findViewById(R.id.in_progress_layer);
		assertEquals(View.VISIBLE, inProgress.getVisibility());
		DeviceStandIns.settleFor(3);
		assertEquals(ViewId.ACL_SETTING, panel.screen());
		assertEquals(View.INVISIBLE, inProgress.getVisibility());
	}

	@Test
	public void slowReadOfAUserWithoutRowsHidesTheLayerOnceTheDefaultSetOpens() {
		panel.tap(R.id.content_top_view_acl_setting);
		PersonalizationProviders.setBusyQueries(3);
		// Entry 2 has no rows, so when the busy queries pass, ACL_SETTING_NEW opens and the layer
		// must hide on that path too. Cancel then goes back to user select.
		AclSettingTest.tapEntry(panel, 2);
		DeviceStandIns.settleFor(3);

		assertEquals(ViewId.ACL_SETTING_NEW, panel.screen());
		assertEquals(View.INVISIBLE, panel.activity.findViewById(R.id.in_progress_layer).getVisibility());
		panel.tap(R.id.popup_view_cancel_button);
		assertEquals(ViewId.USER_SELECT, panel.screen());
	}
}
