package jp.co.velralio.advop.standin;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host configuration: takes the place of Robolectric's own ViewAnimator shadow, which skips the
 * flippers' animations, so that they run for real and their end gives touch back to the panel.
 */
@Implements(ViewAnimator.class)
public class ShadowRealViewAnimator extends ShadowViewGroup {
}
