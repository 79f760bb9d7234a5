/*
 * Maps a legacy app component index to its display name, icon and the function name it requires,
 * and serves these through getters. The constructor builds the lookup table, picks one entry and
 * throws on an unknown index, so a constructed instance always holds a valid entry. Name and icon
 * are resolved from resources through the stored context each time they are requested.
 */
package jp.co.velralio.advop.addressbook.com;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

import jp.co.velralio.advop.addressbook.R;

public class Legacy {

    private final Context mContext;
    private final LegacyAppPreferences mLegacyAppPreference;

    public Legacy(Context context, int componentIndex) throws ArrayIndexOutOfBoundsException {
        // The table is rebuilt on every construction; indices 4 and 10 both require
        // limit_func_fax.
        Map<Integer, LegacyAppPreferences> legacyAppPreferences = new HashMap<Integer, LegacyAppPreferences>() {
            {
                // COPY
                put(1, new LegacyAppPreferences(R.string.legcopy, R.drawable.sys_icon_app_legcopy, "limit_func_copy"));
                // DOCUMENTBOX
                put(2, new LegacyAppPreferences(R.string.legdocu, R.drawable.sys_icon_app_legdocu, "limit_func_docbox"));
                // PRINTER
                put(3, new LegacyAppPreferences(R.string.legprint, R.drawable.sys_icon_app_legprint, "limit_func_printer"));
                // FAX
                put(4, new LegacyAppPreferences(R.string.legfax, R.drawable.sys_icon_app_legfax, "limit_func_fax"));
                // SCAN
                put(5, new LegacyAppPreferences(R.string.legscan, R.drawable.sys_icon_app_legscan, "limit_func_scan"));
                // FAX_COO
                put(10, new LegacyAppPreferences(R.string.legfaxcoo, R.drawable.sys_icon_app_legfaxcoo, "limit_func_fax"));
            }
        };

        // Only indices 1 to 5 and 10 are accepted. For example, index 6 throws here before any
        // field is set.
        if (legacyAppPreferences.get(componentIndex) == null) {
            throw new ArrayIndexOutOfBoundsException("unsupported componentIndex:" + componentIndex);
        }

        mContext = context;
        mLegacyAppPreference = legacyAppPreferences.get(componentIndex);
    }

    public String getAppName() {
        return mContext.getString(mLegacyAppPreference.getAppNameId());
    }

    public Drawable getAppIcon() {
        return mContext.getResources().getDrawable(mLegacyAppPreference.getAppIconId());
    }

    public String getRequiredFuncName() {
        // Returns the fixed function key from the table, for example limit_func_copy for index 1.
        return mLegacyAppPreference.getRequiredFuncName();
    }

    /**
     * レガシーアプリ毎の情報を管理するクラス
     */
    private static class LegacyAppPreferences {
        int mAppNameId;
        int mAppIconId;
        String mRequiredFuncName; // アクセスに必要なFunction

        private LegacyAppPreferences(int appNameId, int appIconId, String requiredFuncName) {
            mAppNameId = appNameId;
            mAppIconId = appIconId;
            mRequiredFuncName = requiredFuncName;
        }

        private int getAppNameId() {
            return mAppNameId;
        }

        private int getAppIconId() {
            return mAppIconId;
        }

        private String getRequiredFuncName() {
            return mRequiredFuncName;
        }
    }
}
