/*
 * Text field for MainActivity that stays unfocused, with the soft keyboard closed, until the user
 * taps it. A tap records this field as the activity's focused field and opens the keyboard. Done,
 * Enter, the back key, or an outside touch reported through closeSkbByOutsideTouch close it and
 * hand focus back to the activity's background. Every constructor casts the context to
 * MainActivity, so the view only works inside that activity.
 */
package jp.co.velralio.advop.addressbook.ui.element;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import jp.co.velralio.advop.addressbook.com.Buzzer;
import jp.co.velralio.advop.addressbook.ui.main.MainActivity;

public class AddressBookEditText extends EditText {
	public AddressBookEditText(Context context) {
		super(context);
		init();
	}

	public AddressBookEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AddressBookEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init(){
		// 上下左右のフォーカス移動先をThisに設定する
		setNextFocusForwardId(getId());
		setNextFocusUpId(getId());
		setNextFocusDownId(getId());
		setNextFocusLeftId(getId());
		setNextFocusRightId(getId());
		
		// フォーカス取得時に全選択する
		setSelectAllOnFocus(true);
		
		// ロングクリック禁止にする（コンテキストメニュー禁止）
		setLongClickable(false);
		
		// タップしたことを検知
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only finger-up counts, and a tap on the field that is already open does not
				// reopen the keyboard. Returning false lets EditText's own touch handling still
				// run.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Buzzer.play(0);
					if (((MainActivity)getContext()).getFocusedEditText() != AddressBookEditText.this) {
						((AddressBookEditText)v).openSkb();
					}
				}
				return false;
			}
		});
		
		// Enterキーの押下を検知
		setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					closeSkb();
				} else {
					// event is null for IME actions, hence the check before reading the Enter key
					// code.
					if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
						closeSkb();
					}
				}
				return false;
			}
		});

		// Starts unfocused, with the background focused, so no keyboard appears until the field is
		// tapped.
		clearFocus();
		((MainActivity)this.getContext()).requestFocusToBackground();
	}


	/**
	 * ソフトキーボードを開いて、フォーカスを当てる
	 */
	private void openSkb(){
		((MainActivity)this.getContext()).setFocusedEditText(this);
		// closeSkb turns focusability off, so it must be restored here or requestFocus would fail.
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		InputMethodManager imm =
				(InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(this, InputMethodManager.SHOW_FORCED);
	}

	/**
	 * ソフトキーボードを閉じる
	 */
	private void closeSkb(){
		((MainActivity)this.getContext()).setFocusedEditText(null);
		InputMethodManager imm =
				(InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		// クローズ
		imm.hideSoftInputFromWindow(getWindowToken(), 0);
		// フォーカス関連抜け
		setFocusableInTouchMode(false);
		setFocusable(false);
		clearFocus();

		((MainActivity)this.getContext()).requestFocusToBackground();
	}

	/**
	 * 外部からタッチ位置を通知して、自部位以外の場所をタッチした場合にIMMを閉じる
	 * @param x
	 * @param y
	 */
	public void closeSkbByOutsideTouch(float x, float y){
		if (!isTouching(x,y)) {
			//タッチされた位置が自身を含まない場合はIMMを閉じる
			closeSkb();
		}
	}

	/**
	 * タッチ箇所が自身かどうかの判定
	 * @param x
	 * @param y
	 * @return 位置が自身を含む場合はtrue、含まない場合はfalse
	 */
	private boolean isTouching(float x, float y){
		Rect r = new Rect();
		getGlobalVisibleRect(r);
		// Bounds are inclusive, so a point exactly on an edge counts as inside. x and y must be in
		// the same coordinate space as getGlobalVisibleRect.
		return x >= r.left && x <= r.right && y >= r.top && y <= r.bottom;
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// onKeyPreIme sees Back before the IME does, so one release both closes the keyboard and
		// drops focus. The event is still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK &&
				event.getAction() == KeyEvent.ACTION_UP) {
			// IMMを閉じる
			closeSkb();
			
			// フォーカスのクリア
			((MainActivity)this.getContext()).setFocusedEditText(null);
			setFocusableInTouchMode(false);
			setFocusable(false);
			clearFocus();
			
			((MainActivity)this.getContext()).requestFocusToBackground();
		}
		return super.onKeyPreIme(keyCode, event);
	}
	
}
