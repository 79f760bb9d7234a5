/*
 * Base for the app's full-screen views. Each one carries its ViewId, forwards UI events to one
 * optional receiver, and must handle back presses. When its animation ends it makes the hosting
 * MainActivity touchable again, so its context must be a MainActivity.
 */
package jp.co.velralio.advop.addressbook.ui.base;

import android.content.Context;
import android.widget.FrameLayout;

import jp.co.velralio.advop.addressbook.ui.layer.AddressBookViewFlipper;
import jp.co.velralio.advop.addressbook.ui.main.MainActivity;

public abstract class AddressBookView extends FrameLayout {

    private final AddressBookViewFlipper.ViewId mViewId;
    private UiEventReceiver mUiEventReceiver = null;

    public AddressBookView(Context context, AddressBookViewFlipper.ViewId viewId) {
        super(context);
        mViewId = viewId;
        // Clickable so that touches stop at this view rather than reaching views beneath it; it
        // starts disabled.
        setClickable(true);
        setEnabled(false);
    }

    public AddressBookViewFlipper.ViewId getViewId() {
        return mViewId;
    }

    public void sendUiEvent(MainActivity.UiEvent uiEvent) {
        // Events are silently dropped until a receiver is set.
        if (mUiEventReceiver != null) {
            mUiEventReceiver.onUiEventReceived(uiEvent);
        }
    }

    public void setUiEventReceiver(UiEventReceiver uiEventReceiver) {
        mUiEventReceiver = uiEventReceiver;
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        ((MainActivity) getContext()).setTouchable(true);
    }

    public abstract void onBackPressed();

    public interface UiEventReceiver {

        void onUiEventReceived(MainActivity.UiEvent uiEvent);
    }
}
