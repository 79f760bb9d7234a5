/*
 * Builds a message dialog with up to three buttons from resource ids and listeners. The message
 * goes into one of two layouts, with or without an exclamation mark, and the other layout is
 * hidden. Each button is shown only when its text id is non-zero. A back press goes to the left
 * button when it can be clicked; otherwise Buzzer.play(1) is called. The hasBuzzer flag is only
 * stored and reported back.
 */
package jp.co.velralio.advop.addressbook.ui.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.co.velralio.advop.addressbook.R;
import jp.co.velralio.advop.addressbook.com.Buzzer;
import jp.co.velralio.advop.addressbook.ui.layer.AddressBookViewFlipper;

public class DialogView extends AddressBookView {

    private Button mLeftNegativeButton;
    private Button mMiddleButton;
    private Button mRightPositiveButton;
    private boolean mHasBuzzer;

    public DialogView(
            Context context,
            AddressBookViewFlipper.ViewId viewId,
            // 表示させる文言
            int messageId,
            // 左・中央・右ボタンの文言
            int leftTextId,
            int middleTextId,
            int rightTextId,
            // 左・中央・右ボタンのリスナー
            final View.OnClickListener leftListener,
            final View.OnClickListener middleListener,
            final View.OnClickListener rightListener,
            // 感嘆符付きで表示するか
            boolean isExclamationMark,
            // 操作をbuzzer対象とするか
            boolean hasBuzzer) {

        super(context, viewId);
        mHasBuzzer = hasBuzzer;
        // Inflating with this view as root attaches the layout directly to it.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.base_dialog_view, this);
        // The unused variant is made INVISIBLE rather than GONE, so it still takes up its space in
        // the layout.
        if (isExclamationMark) {
            view.findViewById(R.id.dialog_view_text_without_exclamation).setVisibility(View.INVISIBLE);
            ((TextView)view.findViewById(R.id.dialog_view_text_with_exclamation)).setText(messageId);
            view.findViewById(R.id.dialog_view_container_without_exclamation).setVisibility(View.INVISIBLE);
        } else {
            view.findViewById(R.id.dialog_view_text_with_exclamation_parent).setVisibility(View.INVISIBLE);
            ((TextView)view.findViewById(R.id.dialog_view_text_without_exclamation)).setText(messageId);
            view.findViewById(R.id.dialog_view_container_with_exclamation).setVisibility(View.INVISIBLE);
        }
        // 左ボタン
        mLeftNegativeButton = view.findViewById(R.id.dialog_view_left_button);
        // A text id of 0 hides the button and skips attaching its listener even when one was
        // passed; INVISIBLE keeps the button's space in the layout.
        if (leftTextId == 0) {
            mLeftNegativeButton.setVisibility(View.INVISIBLE);
        } else {
            mLeftNegativeButton.setVisibility(View.VISIBLE);
            mLeftNegativeButton.setText(leftTextId);
            mLeftNegativeButton.setOnClickListener(leftListener);
        }
        // 中央ボタン
        mMiddleButton = view.findViewById(R.id.dialog_view_middle_button);
        if (middleTextId == 0) {
            mMiddleButton.setVisibility(View.INVISIBLE);
        } else {
            mMiddleButton.setVisibility(View.VISIBLE);
            mMiddleButton.setText(middleTextId);
            mMiddleButton.setOnClickListener(middleListener);
        }
        // 右ボタン
        mRightPositiveButton = view.findViewById(R.id.dialog_view_right_button);
        if (rightTextId == 0) {
            mRightPositiveButton.setVisibility(View.INVISIBLE);
        } else {
            mRightPositiveButton.setVisibility(View.VISIBLE);
            mRightPositiveButton.setText(rightTextId);
            mRightPositiveButton.setOnClickListener(rightListener);
        }
    }

    public boolean hasBuzzer() {
        return mHasBuzzer;
    }

    @Override
    public void onBackPressed() {
        // For example, a dialog built with leftTextId 0 has an invisible left button, so back goes
        // to the buzzer branch. The middle and right buttons are never triggered by back.
        if (mLeftNegativeButton.getVisibility() == View.VISIBLE && mLeftNegativeButton.isEnabled()) {
            mLeftNegativeButton.performClick();
        } else {
            Buzzer.play(1);
        }
    }
}
