/*
 * Holds one row of per-application access data: the package name, display name, icon and
 * required-function string are fixed once built, while the enabled flag and a nullable
 * default-enabled flag can be changed through the two setters.
 */
package jp.co.velralio.advop.addressbook.ui.content;

import android.graphics.drawable.Drawable;

public class AclItem {

	private final String mPackageName;
	private final String mAppName;
	private final Drawable mIcon;
	private final String mRequiredFunction;
	private boolean mEnabled;
	private Boolean mDefaultEnabled;

	/**
	 * Unboxes enabled, so a null argument throws NullPointerException; the default-enabled value
	 * starts as null until setDefaultEnabled is called.
	 */
	public AclItem(String packageName, String appName, Drawable icon, String requiredFunction, Boolean enabled) {
		this(packageName, appName, icon, requiredFunction, enabled.booleanValue(), null);
	}

	public AclItem(String packageName, String appName, Drawable icon, String requiredFunction, boolean enabled, Boolean defaultEnabled) {
		mPackageName = packageName;
		mAppName = appName;
		mIcon = icon;
		mRequiredFunction = requiredFunction;
		mEnabled = enabled;
		mDefaultEnabled = defaultEnabled;
	}

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	public void setDefaultEnabled(Boolean enabled) {
		mDefaultEnabled = enabled;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public String getAppName() {
		return mAppName;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	public String getRequiredFunction() {
		return mRequiredFunction;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public Boolean getDefaultEnabled() {
		return mDefaultEnabled;
	}
}
