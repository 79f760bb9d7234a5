package jp.co.velralio.advop.standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import jp.co.velralio.advop.addressbook.ui.main.MainActivity;

/**
 * The start (the host's part; Robolectric is the host): installs the device stand-ins, starts
 * MainActivity on a 1024x600 landscape panel, prints the texts that the screen shows and writes
 * target/panel.png. Run with mvn -B test -Dtest=PanelStart.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelStart {

	@Test
	public void start() throws Exception {
		DeviceStandIns.install();
		MainActivity activity = DeviceStandIns.startMainActivity().get();
		View decor = activity.getWindow().getDecorView();
		printTexts(decor);
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/panel.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote " + png.getPath());
	}

	/** Prints the texts that are shown, in drawing order. */
	static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("screen: " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
