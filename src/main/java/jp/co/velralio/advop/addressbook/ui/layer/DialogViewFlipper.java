/*
 * Builds the dialog-layer views for MainActivity and sounds the buzzer when one opens.
 * createAddressBookView maps each dialog ViewId to one of two builders that pass the same
 * DialogView arguments and differ only in the confirm button: the simple builder closes the
 * dialog, and the finish builder ends the hosting activity. privateOpenView lets the superclass
 * open the view first, then checks the view now shown for its buzzer flag. Both constructors cast
 * the context to MainActivity, so this flipper must be inflated inside that activity.
 */
package jp.co.velralio.advop.addressbook.ui.layer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import jp.co.velralio.advop.addressbook.R;
import jp.co.velralio.advop.addressbook.com.Buzzer;
import jp.co.velralio.advop.addressbook.com.Logger;
import jp.co.velralio.advop.addressbook.ui.base.AddressBookView;
import jp.co.velralio.advop.addressbook.ui.base.DialogView;
import jp.co.velralio.advop.addressbook.ui.main.MainActivity;

/**
 * DialogのViewFlipperクラス
 */
public class DialogViewFlipper extends AddressBookViewFlipper {

    /**
     * Used only by the finish dialogs' listener; the constructor cast throws ClassCastException if
     * the context is any other Context.
     */
    private final MainActivity mMainActivity; // MainActivityの参照

    public DialogViewFlipper(Context context) {
        super(context);
        mMainActivity = (MainActivity) context;
    }

    public DialogViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMainActivity = (MainActivity) context;
    }

    @Override
    public AddressBookView createAddressBookView(ViewId viewId) {
        AddressBookView addressBookView = null;

        // Ids not listed here, such as ACL-layer ids, reach the default branch, which logs a
        // warning and returns null.
        switch (viewId) {
            case HAS_NO_PERMISSION_ERROR:
                addressBookView = createFinishConfirmationDialog(viewId,
                        R.string.txid_address_dialog_has_no_permission_error, true, true);
                break;
            // The back-to-top and back-to-user notices pass false, false, so they are the only
            // dialogs built with no exclamation mark and no buzzer when opened.
            case BACK_TO_TOP:
                addressBookView = createSimpleConfirmationDialog(viewId,
                        R.string.txid_address_dialog_back_to_top, false, false);
                break;
            case BACK_TO_USER:
                addressBookView = createSimpleConfirmationDialog(viewId,
                        R.string.txid_address_dialog_back_to_user, false, false);
                break;
            case OFFLINE_ERROR:
                addressBookView = createFinishConfirmationDialog(viewId,
                        R.string.txid_address_dialog_offline_error, true, true);
                break;
            // UPPER_LIMIT_APP uses the simple builder, so confirming only closes it, while
            // UPPER_LIMIT_APP_AND_QUIT has the same flags but finishes the activity.
            case UPPER_LIMIT_APP:
                addressBookView = createSimpleConfirmationDialog(viewId,
                        R.string.txid_address_dialog_upper_limit_app, true, true);
                break;
            case UPPER_LIMIT_APP_AND_QUIT:
                addressBookView = createFinishConfirmationDialog(viewId,
                        R.string.txid_address_dialog_upper_limit_app_and_quit, true, true);
                break;
            case ERROR:
                addressBookView = createFinishConfirmationDialog(viewId,
                        R.string.txid_address_dialog_error, true, true);
                break;
            default:
                Logger.w(getClass(), "invalid viewId");
                break;
        }

        return addressBookView;
    }

    @Override
    protected void privateOpenView(ViewId viewId) {
        super.privateOpenView(viewId);

        // Runs after super so that getCurrentView refers to the view just opened; the instanceof
        // test skips views that are not DialogView, which have no buzzer flag.
        if (getCurrentView() instanceof DialogView) {
            if (((DialogView)getCurrentView()).hasBuzzer()) {
                // ダイアログ表示時のブザー鳴動
                Buzzer.play(1);
            }
        }
    }

    /**
     * 確認用のシンプルなダイアログ
     * @param viewId ViewId
     * @param messageId メッセージのID
     * @param withExclamation !マークの表示有無
     * @param hasBuzzer ブザー鳴動の有無
     * @return 画面
     */
    private AddressBookView createSimpleConfirmationDialog(
            ViewId viewId, int messageId, boolean withExclamation, boolean hasBuzzer) {
        // The confirm listener plays Buzzer.play(0) and then calls closeView(false) on this
        // flipper, leaving the activity running.
        return new DialogView(getContext(), viewId, messageId, 0, 0,
                R.string.txid_address_dialog_bt_confirmation,
                null, null,
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Buzzer.play(0);
                        closeView(false);
                    }
                },
                withExclamation, hasBuzzer);
    }

    /**
     * アプリ終了用のダイアログ
     * @param viewId ViewId
     * @param messageId メッセージのID
     * @param withExclamation !マークの表示有無
     * @param hasBuzzer ブザー鳴動の有無
     * @return 画面
     */
    private AddressBookView createFinishConfirmationDialog(
            ViewId viewId, int messageId, boolean withExclamation, boolean hasBuzzer) {
        // Same constructor arguments as the simple dialog, but the confirm listener calls finish()
        // on the hosting MainActivity instead of closing the view.
        return new DialogView(getContext(), viewId, messageId, 0, 0,
                R.string.txid_address_dialog_bt_confirmation,
                null, null,
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Buzzer.play(0);
                        Logger.i(getClass(), "finish()");
                        mMainActivity.finish();
                    }
                },
                withExclamation, hasBuzzer);
    }
}
