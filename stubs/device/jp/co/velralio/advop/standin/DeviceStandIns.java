package jp.co.velralio.advop.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import jp.co.velralio.advop.addressbook.ui.main.MainActivity;
import jp.co.velralio.advop.cats.CatsClient;

/**
 * Installs the stand-ins of the multifunction device into the Robolectric application: the
 * sample data of stubs/device_sample.sql, the SDK service, the personalization providers, the
 * apps on the panel, the monitor service's LCD size and an online CATS client.
 */
public final class DeviceStandIns {

	private static final String SAMPLE_DATA = "stubs/device_sample.sql";
	private static final String MONITOR_SERVICE = "jp.co.velralio.advop.monitorservice";

	private static SQLiteDatabase sDatabase;

	private DeviceStandIns() {
	}

	public static void install() {
		Application application = RuntimeEnvironment.getApplication();
		sDatabase = SQLiteDatabase.create(null);
		try {
			String sql = new String(Files.readAllBytes(Paths.get(SAMPLE_DATA)), StandardCharsets.UTF_8);
			for (String statement : sql.replaceAll("(?m)^--.*$", "").split(";\\s*\n")) {
				if (!statement.trim().isEmpty()) {
					sDatabase.execSQL(statement);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("no sample data at " + SAMPLE_DATA, e);
		}
		CatsClient.reset();
		PersonalizationProviders.setBusyQueries(0);
		new SdkServiceStandIn().register(application);
		Robolectric.setupContentProvider(PersonalizationProviders.AddressBook.class,
				PersonalizationProviders.ADDRESS_BOOK);
		Robolectric.setupContentProvider(PersonalizationProviders.Acl.class, PersonalizationProviders.ACL);
		installApps(application);
		setLcdSize(getSetting("LCD_SIZE"));
	}

	public static SQLiteDatabase database() {
		return sDatabase;
	}

	/** An auth setting or state of the SDK service, or the LCD size, from the sample data. */
	public static String getSetting(String name) {
		Cursor cursor = sDatabase.query("settings", new String[] {"value"}, "name = ?",
				new String[] {name}, null, null, null);
		String value = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return value;
	}

	public static void setSetting(String name, String value) {
		ContentValues row = new ContentValues();
		row.put("value", value);
		sDatabase.update("settings", row, "name = ?", new String[] {name});
	}

	/** Writes the monitor service's lcd_size preference, as that service would. */
	public static void setLcdSize(String lcdSize) {
		Application application = RuntimeEnvironment.getApplication();
		try {
			application.createPackageContext(MONITOR_SERVICE, 0)
					.getSharedPreferences("lcd_size", Context.MODE_PRIVATE)
					.edit().putString("LCD_SIZE", lcdSize).commit();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void installApps(Application application) {
		Map<String, PackageInfo> packages = new HashMap<String, PackageInfo>();
		PackageInfo monitor = newPackage(MONITOR_SERVICE);
		monitor.applicationInfo.dataDir = RuntimeEnvironment.getTempDirectory().create(MONITOR_SERVICE).toString();
		packages.put(MONITOR_SERVICE, monitor);

		Cursor cursor = sDatabase.query("installed_apps",
				new String[] {"componentName", "label", "requiredFunction"}, null, null, null, null, null);
		while (cursor.moveToNext()) {
			ComponentName component = ComponentName.unflattenFromString(cursor.getString(0));
			PackageInfo packageInfo = packages.get(component.getPackageName());
			if (packageInfo == null) {
				packageInfo = newPackage(component.getPackageName());
				packageInfo.activities = new ActivityInfo[0];
				packages.put(component.getPackageName(), packageInfo);
			}
			if (!cursor.isNull(2)) {
				packageInfo.applicationInfo.metaData = new Bundle();
				packageInfo.applicationInfo.metaData.putString(
						"jp.co.velralio.advop.metadata.RequiredFunction", cursor.getString(2));
			}
			ActivityInfo activity = new ActivityInfo();
			activity.packageName = component.getPackageName();
			activity.name = component.getClassName();
			activity.nonLocalizedLabel = cursor.getString(1);
			activity.applicationInfo = packageInfo.applicationInfo;
			ActivityInfo[] activities = Arrays.copyOf(packageInfo.activities,
					packageInfo.activities.length + 1);
			activities[activities.length - 1] = activity;
			packageInfo.activities = activities;
		}
		cursor.close();
		for (PackageInfo packageInfo : packages.values()) {
			shadowOf(application.getPackageManager()).installPackage(packageInfo);
		}
	}

	private static PackageInfo newPackage(String packageName) {
		PackageInfo packageInfo = new PackageInfo();
		packageInfo.packageName = packageName;
		packageInfo.applicationInfo = new ApplicationInfo();
		packageInfo.applicationInfo.packageName = packageName;
		return packageInfo;
	}

	/** Starts MainActivity as the panel starts it, and lets it settle. */
	public static ActivityController<MainActivity> startMainActivity() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		return controller;
	}

	/**
	 * Runs the app for a second of panel time: the provider and CATS threads answer, the main
	 * looper delivers their answers and the screens' animations end.
	 */
	public static void settle() {
		settleFor(1);
	}

	/** Runs the app for that many seconds of panel time, in steps of 50 ms. */
	public static void settleFor(int seconds) {
		for (int i = 0; i < seconds * 20; i++) {
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread instanceof HandlerThread && thread.isAlive()
						&& ("ps_thread".equals(thread.getName()) || "cats_thread".equals(thread.getName()))) {
					Looper looper = ((HandlerThread) thread).getLooper();
					if (looper != null) {
						try {
							shadowOf(looper).idle();
						} catch (RuntimeException quitting) {
							// a thread of an activity already destroyed
						}
					}
				}
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}
}
