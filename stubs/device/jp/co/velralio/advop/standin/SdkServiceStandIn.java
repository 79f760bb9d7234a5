package jp.co.velralio.advop.standin;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's SDK service: answers the auth queries (ordered broadcasts) and the
 * ACL list requests of the auth service from the sample database of {@link DeviceStandIns}.
 */
public class SdkServiceStandIn extends BroadcastReceiver {

	static final String GET_AUTH_SETTING = "jp.co.velralio.isdk.sdkservice.auth.GET_AUTH_SETTING";
	static final String GET_AUTH_STATE = "jp.co.velralio.isdk.sdkservice.auth.GET_AUTH_STATE";
	static final String GET_ACL_LIST = "jp.co.velralio.advop.auth.GET_ACL_LIST";
	static final String SET_ACL_LIST = "jp.co.velralio.advop.auth.SET_ACL_LIST";

	void register(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(GET_AUTH_SETTING);
		filter.addAction(GET_AUTH_STATE);
		filter.addAction(GET_ACL_LIST);
		filter.addAction(SET_ACL_LIST);
		context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (GET_AUTH_SETTING.equals(action)) {
			Bundle result = getResultExtras(true);
			result.putBoolean("RESULT", true);
			for (String name : new String[] {"MACHINE_ADMIN_AUTH", "USER_ADMIN_AUTH", "USER_AUTH"}) {
				result.putBoolean(name, Boolean.parseBoolean(DeviceStandIns.getSetting(name)));
			}
		} else if (GET_AUTH_STATE.equals(action)) {
			Bundle result = getResultExtras(true);
			result.putBoolean("RESULT", true);
			result.putBoolean("LOGIN_STATUS", Boolean.parseBoolean(DeviceStandIns.getSetting("LOGIN_STATUS")));
			result.putString("MACHINE_ADMIN_PERMISSION", DeviceStandIns.getSetting("MACHINE_ADMIN_PERMISSION"));
			result.putString("USER_ADMIN_PERMISSION", DeviceStandIns.getSetting("USER_ADMIN_PERMISSION"));
		} else if (GET_ACL_LIST.equals(action)) {
			Intent answer = new Intent(GET_ACL_LIST + "_RESULT");
			answer.putExtra("REQUEST_ID", intent.getStringExtra("REQUEST_ID"));
			answer.putExtra("ACL_INFO", readAclList());
			context.sendBroadcast(answer);
		} else if (SET_ACL_LIST.equals(action)) {
			@SuppressWarnings("unchecked")
			HashMap<String, HashMap<String, String>> aclList =
					(HashMap<String, HashMap<String, String>>) intent.getSerializableExtra("ACL_INFO");
			writeAclList(aclList);
			Intent answer = new Intent(SET_ACL_LIST + "_RESULT");
			answer.putExtra("REQUEST_ID", intent.getStringExtra("REQUEST_ID"));
			answer.putExtra("RESULT", 0);
			context.sendBroadcast(answer);
		}
	}

	/** The ACL list as the service sends it: "package/class" to ACL_SETTING and DEFAULT_USABLE. */
	public static HashMap<String, HashMap<String, String>> readAclList() {
		HashMap<String, HashMap<String, String>> aclList = new HashMap<String, HashMap<String, String>>();
		Cursor cursor = DeviceStandIns.database().query("acl_list",
				new String[] {"componentName", "aclSetting", "defaultUsable"}, null, null, null, null, null);
		while (cursor.moveToNext()) {
			HashMap<String, String> setting = new HashMap<String, String>();
			setting.put("ACL_SETTING", cursor.getString(1));
			setting.put("DEFAULT_USABLE", cursor.getString(2));
			aclList.put(cursor.getString(0), setting);
		}
		cursor.close();
		return aclList;
	}

	private static void writeAclList(HashMap<String, HashMap<String, String>> aclList) {
		DeviceStandIns.database().delete("acl_list", null, null);
		for (Map.Entry<String, HashMap<String, String>> app : aclList.entrySet()) {
			ContentValues row = new ContentValues();
			row.put("componentName", app.getKey());
			row.put("aclSetting", app.getValue().get("ACL_SETTING"));
			row.put("defaultUsable", app.getValue().get("DEFAULT_USABLE"));
			DeviceStandIns.database().insert("acl_list", null, row);
		}
	}
}
