/*
 * Keeps the app's in-memory state in one place: tag names, one entry list per tag, the selected
 * entry, two ACL lists and a set of authentication flags. Callers fill it through setters and read
 * it back through getters. Tag names are copied both in and out, while the entry lists and ACL
 * lists are shared by reference. setSelectedEntry needs the entry lists to be set first, and
 * hasMachineAdminPermission combines flags set beforehand. getLcdSize reads a setting from another
 * package's preferences and caches the result for is7InchCheetah.
 */
package jp.co.velralio.advop.addressbook.com;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;

import jp.co.velralio.advop.addressbook.ui.content.AclItem;
import jp.co.velralio.advop.addressbook.ui.content.EntryItem;

public class DataHolder {

    private static final String LCD_PREFERENCE_PACKAGE = "jp.co.velralio.advop.monitorservice";
    private static final String LCD_PREFERENCE_NAME = "lcd_size";
    private static final String KEY_LCD_SIZE = "LCD_SIZE";

    private final Context mContext;
    private boolean mIs7InchCheetah = false;

    public DataHolder(Context context) {
        mContext = context;
        // Field initializers run before this body, so mEntriesInTag is already a 27-slot array
        // here. Each slot gets an empty list so lookups and setSelectedEntry never meet null
        // before setEntriesInTag is called.
        for (int i = 0; i < mEntriesInTag.length; i++) {
            mEntriesInTag[i] = new ArrayList<EntryItem>();
        }
    }

    public void setTagNames(String[] tagNames) {
        mTagNames = Arrays.copyOf(tagNames, tagNames.length);
    }

    public String[] getTagNames() {
        return Arrays.copyOf(mTagNames, mTagNames.length);
    }

    public void setEntriesInTag(ArrayList<EntryItem>[] entriesInTag) {
        // Copies only the outer array, so the lists themselves stay shared with the caller. The
        // array should hold at least NUM_OF_ADDRESS_TAGS non-null lists, because setSelectedEntry
        // walks that many.
        mEntriesInTag = Arrays.copyOf(entriesInTag, entriesInTag.length);
    }

    public ArrayList<EntryItem> getEntriesInTag(int tagId) {
        // Returns the live list, not a copy; tagId must be within the array's bounds.
        return mEntriesInTag[tagId];
    }

    public void setSelectedEntry(long entryId) {
        // Resets to the placeholder first, so an id that matches nothing leaves the empty entry
        // selected. Every matching entry in every tag gets its selected flag set and all others
        // are cleared. The stored selection is the first match in tag order, taken while the
        // selection still equals the placeholder.
        mSelectedEntry = mEmptyEntryItem;
        for (int tagId = 0; tagId < Const.NUM_OF_ADDRESS_TAGS; tagId++) {
            for (EntryItem entry : mEntriesInTag[tagId]) {
                entry.setSelected(entry.getEntryId() == entryId);
                if (entry.getEntryId() == entryId && mSelectedEntry.equals(mEmptyEntryItem)) {
                    mSelectedEntry = entry;
                }
            }
        }
    }

    public EntryItem getSelectedEntry() {
        return mSelectedEntry;
    }

    /**
     * Placeholder meaning no selection. It is declared above mSelectedEntry so it is already
     * initialized when that field copies it.
     */
    private final EntryItem mEmptyEntryItem = new EntryItem("0", "", "", false, false, false);
    private String[] mTagNames = new String[Const.NUM_OF_ADDRESS_TAGS];
    private ArrayList<EntryItem>[] mEntriesInTag = new ArrayList[Const.NUM_OF_ADDRESS_TAGS];
    private EntryItem mSelectedEntry = mEmptyEntryItem;

    public void setTargetAppAclItems(ArrayList<AclItem> acl) {
        mTargetAppAclItems = acl;
    }

    public ArrayList<AclItem> getTargetAppAclItems() {
        return mTargetAppAclItems;
    }

    public void setPersonalAppAclItems(ArrayList<AclItem> acl) {
        mPersonalAppAclItems = acl;
    }

    public ArrayList<AclItem> getPersonalAppAcl() {
        return mPersonalAppAclItems;
    }

    private ArrayList<AclItem> mTargetAppAclItems = new ArrayList<AclItem>();
    private ArrayList<AclItem> mPersonalAppAclItems = new ArrayList<AclItem>();

    public void setMachineAdminAuth(boolean has) {
        mHasMachineAdminAuth = has;
    }

    public void setUserAdminAuth(boolean has) {
        mHasUserAdminAuth = has;
    }

    public void setUserAuth(boolean has) {
        mHasUserAuth = has;
    }

    public void setIsLogin(boolean isLogin) {
        mIsLogin = isLogin;
    }

    public void setMachineAdminPermission(boolean has) {
        mHasMachineAdminPermission = has;
    }

    public void setUserAdminPermission(boolean has) {
        mHasUserAdminPermission = has;
    }

    public boolean hasMachineAdminPermission() {
        // With machine admin auth on, only the permission flag decides. With it off, the result is
        // true when logged in or when user auth is off, so all flags false gives true.
        return (mHasMachineAdminAuth && mHasMachineAdminPermission)
                || (!mHasMachineAdminAuth && mIsLogin)
                || (!mHasMachineAdminAuth && !mHasUserAuth);
    }

    public boolean hasUserAdminPermission() {
        // Both the auth flag and the permission flag must be set.
        return mHasUserAdminAuth && mHasUserAdminPermission;
    }

    private boolean mHasMachineAdminAuth = false;
    private boolean mHasUserAdminAuth = false;
    private boolean mHasUserAuth = false;
    private boolean mIsLogin = false;
    private boolean mHasMachineAdminPermission = false;
    private boolean mHasUserAdminPermission = false;

    /**
     * 7インチ機か判定する
     *
     * @return 7インチ機の場合、true
     */
    public boolean is7InchCheetah() {
        return mIs7InchCheetah;
    }

    /**
     * LCDサイズ取得から、7インチ機の判定まで行う
     */
    public void getLcdSize() {
        try {
            // Opens the other package's context to read its shared preferences; any failure here,
            // such as that package not being installed, is caught below.
            Context packageContext
                    = mContext.createPackageContext(LCD_PREFERENCE_PACKAGE, Context.CONTEXT_RESTRICTED);
            SharedPreferences preferences
                    = packageContext.getSharedPreferences(LCD_PREFERENCE_NAME, Context.MODE_PRIVATE);
            String lcdSize
                    = preferences.getString(KEY_LCD_SIZE, null);
            Logger.d(getClass(), "getLcdSize():lcdSize[" + lcdSize + "]");
            // A missing key gives null, which fails this check and clears the flag.
            if ("LCD_7".equals(lcdSize)) {
                mIs7InchCheetah = true;
            } else {
                mIs7InchCheetah = false;
            }
        } catch (Exception e) {
            // On failure the flag keeps its previous value, which is false if it was never set.
            e.printStackTrace();
        }
    }
}
