/*
 * Routes address-book requests to one of three transport handlers and stores their replies in the
 * shared DataHolder. A caller names an Api constant. request builds a Bundle of arguments from
 * DataHolder state, picks the handler registered for that constant's ApiType, and passes it a
 * receiver. That receiver first stores the returned extras in DataHolder and then notifies the
 * caller. The owning activity forwards pause and destroy events through onPauseApiWrapper and
 * onDestroyApiWrapper, which pass them on to every handler.
 */
package jp.co.velralio.advop.addressbook.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.velralio.advop.addressbook.com.DataHolder;
import jp.co.velralio.advop.addressbook.com.Legacy;
import jp.co.velralio.advop.addressbook.com.Logger;
import jp.co.velralio.advop.addressbook.ui.content.AclItem;
import jp.co.velralio.advop.addressbook.ui.content.EntryItem;
import jp.co.velralio.advop.addressbook.ui.layer.AddressBookViewFlipper;
import jp.co.velralio.advop.addressbook.ui.main.MainActivity;

public class ApiWrapper {

    public interface ResponseReceiver {
        void onResponseReceived(Api api, Boolean result);
    }

    /**
     * Each constant pairs a transport type, used to pick the handler, with the id that handler
     * understands. GET_ACL_INFO and GET_DEFAULT_ACL_INFO share PS_GET_ACL_INFO and differ only in
     * the entry extra. REQ_APL_OFFLINE and REQ_APL_ONLINE share DO_APL_OFFLINE and differ only in
     * the mode extra.
     */
    public enum Api {
        GET_AUTH_SETTING(ApiType.BROADCAST, BroadcastApiHandler.BcApi.BC_GET_AUTH_SETTING),
        GET_AUTH_STATE(ApiType.BROADCAST, BroadcastApiHandler.BcApi.BC_GET_AUTH_STATE),
        GET_ACL_LIST(ApiType.BROADCAST, BroadcastApiHandler.BcApi.BC_GET_ACL_LIST),
        SET_APP_ACL(ApiType.BROADCAST, BroadcastApiHandler.BcApi.BC_SET_APP_ACL),
        GET_TAGS(ApiType.PS_ACCESS, PsApiHandler.PsApi.PS_GET_TAGS),
        GET_ENTRIES(ApiType.PS_ACCESS, PsApiHandler.PsApi.PS_GET_ENTRIES),
        GET_ACL_INFO(ApiType.PS_ACCESS, PsApiHandler.PsApi.PS_GET_ACL_INFO),
        GET_DEFAULT_ACL_INFO(ApiType.PS_ACCESS, PsApiHandler.PsApi.PS_GET_ACL_INFO),
        SET_ACL_INFO(ApiType.PS_ACCESS, PsApiHandler.PsApi.PS_SET_ACL_INFO),
        SET_ACL_INFO_NEW(ApiType.PS_ACCESS, PsApiHandler.PsApi.PS_SET_ACL_INFO_NEW),
        REQ_APL_OFFLINE(ApiType.CATS_API, CatsApiHandler.CatsApi.DO_APL_OFFLINE),
        REQ_APL_ONLINE(ApiType.CATS_API, CatsApiHandler.CatsApi.DO_APL_OFFLINE);

        private enum ApiType {
            BROADCAST,
            PS_ACCESS,
            CATS_API
        }

        Api(ApiType apiType, ApiHandler.ApiIf apiIf) {
            mApiType = apiType;
            mApiIf = apiIf;
        }

        final ApiType mApiType;
        final ApiHandler.ApiIf mApiIf;

        public ApiType getApiType() {
            return mApiType;
        }

        public ApiHandler.ApiIf getApiIf() {
            return mApiIf;
        }
    }


    private final Context mContext;

    /**
     * Holds exactly one handler per ApiType, filled in the constructor, so every Api constant
     * finds a handler in request.
     */
    private final HashMap<Api.ApiType, ApiHandler> mApiHandlers = new HashMap<>();
    private final DataHolder mDataHolder;

    /**
     * The context must be a MainActivity, because the cast here and the later openView calls
     * depend on it. Any other Context throws ClassCastException.
     */
    public ApiWrapper(Context context){
        mContext = context;
        mDataHolder = ((MainActivity)context).getDataHolder();

        mApiHandlers.put(Api.ApiType.BROADCAST, new BroadcastApiHandler(context));
        mApiHandlers.put(Api.ApiType.PS_ACCESS, new PsApiHandler(context));
        mApiHandlers.put(Api.ApiType.CATS_API, new CatsApiHandler(context));
    }

    /**
     * Passing null for both retry values makes the handler use its own defaults.
     */
    public void request(final Api api, ResponseReceiver responseReceiver) {
        request(api, null, null, responseReceiver);
    }

    public void request(final Api api, Integer numOfRetry, Integer retryIntervalMs, ResponseReceiver responseReceiver) {
        Logger.i(getClass(), "request(" + api + ")");

        // The extras are built now, from DataHolder as it is at call time, not when the reply
        // arrives.
        Bundle requestExtras = getRequestExtras(api);

        ApiHandler apiHandler = mApiHandlers.get(api.getApiType());
        apiHandler.request(api.getApiIf(), requestExtras, numOfRetry, retryIntervalMs, new ApiHandler.ApiResponseReceiver() {
            @Override
            public void onApiResponseReceived(ApiHandler.ApiIf apiIf, Boolean result, Bundle returnedExtras) {
                // DataHolder is updated before the caller is told, so the receiver can read the
                // fresh values.
                setReturnedExtras(api, returnedExtras);

                // A successful GET_ACL_INFO that leaves the personal ACL list empty opens the
                // new-ACL setting view instead of calling the caller's receiver. In that case the
                // caller is never notified.
                if (api == Api.GET_ACL_INFO && result && mDataHolder.getPersonalAppAcl().isEmpty()) {
                    ((MainActivity)mContext).openView(AddressBookViewFlipper.ViewId.ACL_SETTING_NEW);
                } else {
                    responseReceiver.onResponseReceived(api, result);
                }

            }
        });
    }

    public void onPauseApiWrapper() {
        Logger.i(getClass(), "onPauseApiWrapper()");

        // Handlers are visited in HashMap order, which is not the order they were registered.
        for (ApiHandler apiHandler : mApiHandlers.values()) {
            apiHandler.onPauseApiHandler();
        }

    }

    public void onDestroyApiWrapper() {
        Logger.i(getClass(), "onDestroyApiWrapper()");

        for (ApiHandler apiHandler : mApiHandlers.values()) {
            apiHandler.onDestroyApiHandler();
        }
    }

    /**
     * The cast holds because the constructor stores a PsApiHandler under PS_ACCESS.
     */
    public PsApiHandler getPsApi() {
        return (PsApiHandler)mApiHandlers.get(Api.ApiType.PS_ACCESS);
    }

    /**
     * Builds the argument Bundle for one Api. GET_AUTH_SETTING, GET_AUTH_STATE, GET_TAGS and
     * GET_ENTRIES have no case here, so they get an empty Bundle.
     */
    private Bundle getRequestExtras(Api api) {
        Bundle extras = new Bundle();
        switch (api) {
            case GET_ACL_LIST:
                extras.putString("REQUEST_ID", mContext.getPackageName());
                break;
            case SET_APP_ACL: {
                extras.putString("REQUEST_ID", mContext.getPackageName());

                // Keyed by each item's package name, holding two string flags. For example, an
                // enabled item whose default is true maps to ACL_SETTING "limited" and
                // DEFAULT_USABLE "usable".
                HashMap<String, HashMap<String, String>> appAclMap = new HashMap<>();
                for (AclItem aclItem : mDataHolder.getTargetAppAclItems()) {
                    HashMap<String, String> innerMap = new HashMap<>();
                    innerMap.put("ACL_SETTING", aclItem.isEnabled() ? "limited" : "unlimited");
                    // A null default counts as false, so it is sent as "unusable".
                    if (aclItem.getDefaultEnabled() != null && aclItem.getDefaultEnabled()) {
                        innerMap.put("DEFAULT_USABLE", "usable");
                    } else {
                        innerMap.put("DEFAULT_USABLE", "unusable");
                    }
                    appAclMap.put(aclItem.getPackageName(), innerMap);
                    Logger.d(getClass(), "PackageName[" + aclItem.getPackageName() + "]innerMap[" + innerMap.toString() + "]");
                }

                extras.putSerializable("ACL_INFO", appAclMap);
                break;
            }
            case GET_ACL_INFO: {
                // Requires a selected entry in DataHolder.
                extras.putLong("entry", mDataHolder.getSelectedEntry().getEntryId());
                break;
            }
            case GET_DEFAULT_ACL_INFO:
                // Sends the fixed value -2 in place of a selected entry's id. This is the only
                // difference from GET_ACL_INFO.
                extras.putLong("entry", -2L);
                break;
            case SET_ACL_INFO:
            case SET_ACL_INFO_NEW: {
                // Maps each package name to its enabled flag. If two items share a package name,
                // the later one wins.
                HashMap<String, Boolean> aclInfo = new HashMap<>();
                for (AclItem item : mDataHolder.getPersonalAppAcl()) {
                    aclInfo.put(item.getPackageName(), item.isEnabled());
                }
                extras.putLong("entry", mDataHolder.getSelectedEntry().getEntryId());
                extras.putSerializable("aclInfo", aclInfo);
                break;
            }
            case REQ_APL_OFFLINE:
                extras.putString("mode", "ex_offline");
                break;
            case REQ_APL_ONLINE:
                extras.putString("mode", "online");
                break;
        }

        return extras;
    }

    /**
     * Turns a reply Bundle into DataHolder state for the given Api. A null Bundle leaves
     * DataHolder untouched, and Apis with no case here store nothing.
     */
    private void setReturnedExtras(final Api api, Bundle returnedExtras) {
        if (returnedExtras != null) {
            // On a malformed legacy entry the whole switch is left, so no item list is stored
            handleExtras:
            switch (api) {
                case GET_AUTH_SETTING: {
                    mDataHolder.setMachineAdminAuth(returnedExtras.getBoolean("MACHINE_ADMIN_AUTH"));
                    mDataHolder.setUserAdminAuth(returnedExtras.getBoolean("USER_ADMIN_AUTH"));
                    mDataHolder.setUserAuth(returnedExtras.getBoolean("USER_AUTH"));
                    break;
                }
                case GET_AUTH_STATE: {
                    mDataHolder.setIsLogin(returnedExtras.getBoolean("LOGIN_STATUS"));
                    // Each permission is true only when the reply string is exactly "all". A
                    // missing string gives false.
                    mDataHolder.setMachineAdminPermission("all".equals(returnedExtras.getString("MACHINE_ADMIN_PERMISSION")));
                    mDataHolder.setUserAdminPermission("all".equals(returnedExtras.getString("USER_ADMIN_PERMISSION")));
                    break;
                }
                case GET_ACL_LIST: {
                    @SuppressWarnings("unchecked")
                    HashMap<String, HashMap<String, String>> appAclMap = (HashMap<String, HashMap<String, String>>) returnedExtras.getSerializable("ACL_INFO");
                    ArrayList<AclItem> targetAppAclItems = new ArrayList<>();
                    // Keys are flattened component names split at the first slash. For example,
                    // "com.example.app/com.example.app.Main" gives package "com.example.app" and
                    // class "com.example.app.Main".
                    for (Map.Entry<String, HashMap<String, String>> entry : appAclMap.entrySet()) {
                        String flattenedComponentName = entry.getKey();
                        String packageName = flattenedComponentName.substring(0, flattenedComponentName.indexOf("/"));
                        String className = flattenedComponentName.substring(entry.getKey().indexOf("/") + 1);
                        boolean isAclEnabled = ("limited".equals(entry.getValue().get("ACL_SETTING")));
                        // The default flag is only read when the ACL setting is "limited".
                        // Otherwise it stays null.
                        Boolean isDefaultEnabled = null;
                        if (isAclEnabled) {
                            isDefaultEnabled = ("usable".equals(entry.getValue().get("DEFAULT_USABLE")));
                        }
                        // Entries from the legacy app manager carry a number instead of a class
                        // name, and that number is passed to Legacy. For example, ".../3" builds
                        // Legacy with 3. Name, icon and required function come from that object
                        // rather than from PackageManager.
                        if ("jp.co.velralio.advop.legacyappmanager".equals(packageName)) {
                            try {
                                Legacy legacy = new Legacy(mContext, Integer.parseInt(className));
                                targetAppAclItems.add(new AclItem(flattenedComponentName,
                                        legacy.getAppName(),
                                        legacy.getAppIcon(),
                                        legacy.getRequiredFuncName(),
                                        isAclEnabled,
                                        isDefaultEnabled));
                            } catch (NumberFormatException e) {
                                // A class part that is not a number opens the error view. It also
                                // abandons the whole list, including items already collected.
                                Logger.e(getClass(), "setReturnedExtras(" + api + "):" + e.getMessage());
                                ((MainActivity)mContext).openView(AddressBookViewFlipper.ViewId.ERROR);
                                break handleExtras;
                            } catch (ArrayIndexOutOfBoundsException e) {
                                Logger.e(getClass(), "setReturnedExtras(" + api + "):" + e.getMessage());
                                ((MainActivity)mContext).openView(AddressBookViewFlipper.ViewId.ERROR);
                                break handleExtras;
                            }
                        } else {
                            try {
                                // Label and icon come from the activity. The required function
                                // comes from the application's meta-data, when it has any.
                                ActivityInfo activityInfo = mContext.getPackageManager().getActivityInfo(new ComponentName(packageName, className), 0);
                                String activityName = activityInfo.loadLabel(mContext.getPackageManager()).toString();
                                Drawable activityIcon = activityInfo.loadIcon(mContext.getPackageManager());
                                Bundle metaData = mContext.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
                                if (metaData != null) {
                                    String requiredFunction = metaData.getString("jp.co.velralio.advop.metadata.RequiredFunction");
                                    Logger.d(getClass(), api + ":activityName[" + activityName + "]requiredFunction[" + requiredFunction + "]");
                                    targetAppAclItems.add(new AclItem(flattenedComponentName,
                                            activityName,
                                            activityIcon,
                                            requiredFunction,
                                            isAclEnabled,
                                            isDefaultEnabled));
                                } else {
                                    Logger.d(getClass(), api + ":activityName[" + activityName + "]");
                                    targetAppAclItems.add(new AclItem(flattenedComponentName,
                                            activityName,
                                            activityIcon,
                                            null,
                                            isAclEnabled,
                                            isDefaultEnabled));
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                // A component not found on the device is dropped from the list,
                                // and the loop goes on with the remaining entries.
                                e.printStackTrace();
                            }
                        }
                    }

                    // Replaces the previous list only after every entry was handled, so a list cut
                    // short by a legacy error is never stored.
                    mDataHolder.setTargetAppAclItems(targetAppAclItems);
                    break;
                }
                case GET_TAGS: {
                    String[] tagNames = returnedExtras.getStringArray("tags");
                    mDataHolder.setTagNames(tagNames);
                    break;
                }
                case GET_ENTRIES: {
                    @SuppressWarnings("unchecked")
                    ArrayList<EntryItem>[] entriesInTag = (ArrayList<EntryItem>[])returnedExtras.getSerializable("entries");
                    mDataHolder.setEntriesInTag(entriesInTag);
                    break;
                }
                case GET_ACL_INFO:
                case GET_DEFAULT_ACL_INFO: {
                    @SuppressWarnings("unchecked")
                    HashMap<String, Boolean> aclInfo = (HashMap<String, Boolean>)returnedExtras.getSerializable("aclInfo");
                    ArrayList<AclItem> personalAppAclItems = new ArrayList<>();
                    for (Map.Entry<String, Boolean> entry : aclInfo.entrySet()) {
                        String flattenedComponentName = entry.getKey();
                        String packageName = flattenedComponentName.substring(0, flattenedComponentName.indexOf("/"));
                        String className = flattenedComponentName.substring(entry.getKey().indexOf("/") + 1);
                        // Unboxes the map value, so a null flag in the reply throws here.
                        boolean isAclEnabled = entry.getValue();
                        if ("jp.co.velralio.advop.legacyappmanager".equals(packageName)) {
                            try {
                                Legacy legacy = new Legacy(mContext, Integer.parseInt(className));
                                personalAppAclItems.add(new AclItem(flattenedComponentName,
                                        legacy.getAppName(),
                                        legacy.getAppIcon(),
                                        legacy.getRequiredFuncName(),
                                        isAclEnabled));
                            } catch (NumberFormatException e) {
                                Logger.e(getClass(), "setReturnedExtras(" + api + "):" + e.getMessage());
                                ((MainActivity)mContext).openView(AddressBookViewFlipper.ViewId.ERROR);
                                break handleExtras;
                            } catch (ArrayIndexOutOfBoundsException e) {
                                Logger.e(getClass(), "setReturnedExtras(" + api + "):" + e.getMessage());
                                ((MainActivity)mContext).openView(AddressBookViewFlipper.ViewId.ERROR);
                                break handleExtras;
                            }
                        } else {
                            try {
                                ActivityInfo activityInfo = mContext.getPackageManager().getActivityInfo(new ComponentName(packageName, className), 0);
                                String activityName = activityInfo.loadLabel(mContext.getPackageManager()).toString();
                                Drawable activityIcon = activityInfo.loadIcon(mContext.getPackageManager());
                                Bundle metaData = mContext.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
                                if (metaData != null) {
                                    String requiredFunction = metaData.getString("jp.co.velralio.advop.metadata.RequiredFunction");
                                    Logger.d(getClass(), api + ":activityName[" + activityName + "]requiredFunction[" + requiredFunction + "]");
                                    personalAppAclItems.add(new AclItem(flattenedComponentName,
                                            activityName,
                                            activityIcon,
                                            requiredFunction,
                                            isAclEnabled));
                                } else {
                                    Logger.d(getClass(), api + ":activityName[" + activityName + "]");
                                    personalAppAclItems.add(new AclItem(flattenedComponentName,
                                            activityName,
                                            activityIcon,
                                            null,
                                            isAclEnabled));
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                // As in GET_ACL_LIST, a component that cannot be resolved is
                                // skipped and the rest are still processed.
                                e.printStackTrace();
                            }
                        }

                    }
                    // The list may end up empty when no component resolves. After GET_ACL_INFO,
                    // request's receiver checks for exactly this case.
                    mDataHolder.setPersonalAppAclItems(personalAppAclItems);
                    break;
                }
            }
        }
    }
}
