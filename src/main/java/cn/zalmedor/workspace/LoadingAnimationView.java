/*
 * Shows a looping animated image that plays only while the view is attached, shown and in a
 * visible window, and stops otherwise. The drawable is decoded once on the first attach and kept
 * for later attaches; if decoding fails, the view stays empty and a warning is logged.
 */
package cn.zalmedor.workspace;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

public final class LoadingAnimationView extends ImageView {
    private AnimatedImageDrawable animation;

    public LoadingAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        // The image is decorative, so accessibility services skip it.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Decoding happens only once; a detach and re-attach reuse the same drawable.
        if (animation == null) {
            try {
                animation = (AnimatedImageDrawable) ImageDecoder.decodeDrawable(
                        ImageDecoder.createSource(getResources(), R.raw.loading_doraemon));
                // Without this the animation would stop after a single loop.
                animation.setRepeatCount(AnimatedImageDrawable.REPEAT_INFINITE);
                setImageDrawable(animation);
            } catch (Exception error) {
                Log.w("LoadingAnimation", "Cannot decode loading image", error);
            }
        }
        updatePlayback();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updatePlayback();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updatePlayback();
    }

    private void updatePlayback() {
        // Nothing plays until a decode has succeeded.
        if (animation == null) return;
        // isShown also checks ancestors, so a hidden parent stops playback as well.
        if (isAttachedToWindow() && isShown() && getWindowVisibility() == VISIBLE) {
            animation.start();
        } else {
            animation.stop();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops before detaching so the drawable does not keep animating off-screen.
        if (animation != null) animation.stop();
        super.onDetachedFromWindow();
    }
}
