/*
 * Builds a popup with a title bar, guidance text, an embedded content view, and either a back
 * button or cancel and OK buttons. PopupKind chooses which of four layouts is used. The two public
 * constructors fix which listeners are null and hand off to the private one, which sets the texts
 * and shows each button only when its listener is non-null. A back press clicks whichever of the
 * back button and then the cancel button is first visible and enabled; otherwise Buzzer.play(1) is
 * called.
 */
package jp.co.velralio.advop.addressbook.ui.base;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.co.velralio.advop.addressbook.R;
import jp.co.velralio.advop.addressbook.com.Buzzer;
import jp.co.velralio.advop.addressbook.com.Logger;
import jp.co.velralio.advop.addressbook.ui.layer.AddressBookViewFlipper;
import jp.co.velralio.advop.addressbook.ui.main.MainActivity;

public class PopupView extends AddressBookView {

    /**
     * Each kind names the layout inflated for the popup; the constructor accepts a layout that has
     * no back button.
     */
    public enum PopupKind {
        NOT_WINDOW(R.layout.base_popup_view),
        WINDOW(R.layout.base_popup_view_window),
        WINDOW_BLUE(R.layout.base_popup_view_window_blue),
        WINDOW_WHITE(R.layout.base_popup_view_confirmation_window);

        private final int mLayout;

        PopupKind(int layout) {
            mLayout = layout;
        }

        public int getLayout() {
            return mLayout;
        }
    }

    private final ImageButton mBackButton;
    private final Button mCancelButton;
    private final Button mOkButton;
    private final View mDefaultTopMargin;
    private final View mContent;

    // 戻るボタンありのポップアップ
    public PopupView(Context context, AddressBookViewFlipper.ViewId viewId, int titleResId, int guidanceResId, View.OnClickListener onClickListenerForBack, View content, PopupKind popupKind) {
        // Cancel and OK are passed as null, so both buttons are hidden.
        this(context, viewId, titleResId, guidanceResId, onClickListenerForBack, null, null, content, popupKind);
    }

    // キャンセル・OKボタンありのポップアップ
    public PopupView(Context context, AddressBookViewFlipper.ViewId viewId, int titleResId, int guidanceResId, View.OnClickListener onClickListenerForCancel, View.OnClickListener onClickListenerForOk, View content, PopupKind popupKind) {
        // The back listener is null, so the back button is hidden and the title bar gets the fixed
        // color set below.
        this(context, viewId, titleResId, guidanceResId, null, onClickListenerForCancel, onClickListenerForOk, content, popupKind);
    }

    private PopupView(Context context, AddressBookViewFlipper.ViewId viewId, int titleResId, int guidanceResId, View.OnClickListener onClickListenerForBack, View.OnClickListener onClickListenerForCancel, View.OnClickListener onClickListenerForOk, View content, PopupKind popupKind) {
        super(context, viewId);

        View view = LayoutInflater.from(getContext()).inflate(popupKind.getLayout(), this);
        mDefaultTopMargin = view.findViewById(R.id.popup_view_default_top_margin);
        // タイトル
        if (onClickListenerForBack == null) {
            // Without a back listener the title bar is repainted with a fixed color, which happens
            // for every popup built by the cancel and OK constructor.
            view.findViewById(R.id.popup_view_title_bar).setBackgroundColor(Color.parseColor("#FFB4B4B4"));
        }

        // A title id of 0 hides the title. For the two ACL setting views, the selected entry's
        // name from MainActivity's DataHolder is also written into a separate text, so the context
        // must be a MainActivity there.
        if (titleResId == 0) {
            view.findViewById(R.id.popup_view_title).setVisibility(View.INVISIBLE);
        } else {
            // ACL設定画面のみ、選択中エントリ名をタイトルに挿入する
            if (viewId == AddressBookViewFlipper.ViewId.ACL_SETTING || viewId == AddressBookViewFlipper.ViewId.ACL_SETTING_NEW) {
                ((TextView)view.findViewById(R.id.popup_view_title_insert)).setText(((MainActivity)context).getDataHolder().getSelectedEntry().getName());
            }

            ((TextView)view.findViewById(R.id.popup_view_title)).setText(titleResId);
        }
        // ガイダンス文言
        if (guidanceResId == 0) {
            // A value of 0 hides the guidance but keeps its space, -1 removes it with GONE, and
            // any other value is used as a string id.
            view.findViewById(R.id.popup_view_guidance).setVisibility(View.INVISIBLE);
        } else if (guidanceResId == -1) {
            view.findViewById(R.id.popup_view_guidance).setVisibility(View.GONE);
        } else {
            ((TextView)view.findViewById(R.id.popup_view_guidance)).setText(guidanceResId);
        }
        // 戻るボタン
        mBackButton = view.findViewById(R.id.popup_view_back_button);
        // A layout without a back button leaves mBackButton null, which onBackPressed checks for.
        if (mBackButton == null) {
            Logger.w(getClass(), popupKind + " has no back button");
        } else {
            mBackButton.setOnClickListener(onClickListenerForBack);
            mBackButton.setVisibility(onClickListenerForBack == null ? View.GONE : View.VISIBLE);
        }
        // キャンセルボタン
        mCancelButton = view.findViewById(R.id.popup_view_cancel_button);
        // The cancel and OK buttons are looked up without a null check, so every layout must
        // contain both.
        mCancelButton.setOnClickListener(onClickListenerForCancel);
        mCancelButton.setVisibility(onClickListenerForCancel == null ? View.GONE : View.VISIBLE);
        // OKボタン
        mOkButton = view.findViewById(R.id.popup_view_ok_button);
        mOkButton.setOnClickListener(onClickListenerForOk);
        mOkButton.setVisibility(onClickListenerForOk == null ? View.GONE : View.VISIBLE);
        // コンテント
        ((FrameLayout)view.findViewById(R.id.popup_view_container)).addView(content);
        // Kept so that callers can reach the embedded view through getContent.
        mContent = content;
    }

    @Override
    public void onBackPressed() {
        // For example, a popup built with cancel and OK has its back button GONE, so back goes to
        // cancel. OK is never clicked by back.
        if (mBackButton != null && mBackButton.getVisibility() == View.VISIBLE && mBackButton.isEnabled()) {
            mBackButton.performClick();
        } else if (mCancelButton.getVisibility() == View.VISIBLE && mCancelButton.isEnabled()) {
            mCancelButton.performClick();
        } else {
            Buzzer.play(1);
        }
    }

    public View getContent(){
        return mContent;
    }
}
