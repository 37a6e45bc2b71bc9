/*
 * Covers an activity's content with a full-size, semi-transparent layer that holds a centred Play
 * button. The single instance keeps only a weak reference to the current layer. show first removes
 * any earlier layer, and pressing Play removes the layer before running the caller's runnable.
 */
package net.talveren.gamelib.core;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

/**
 * Shows a dimmed overlay with a Play button over an activity's content. Only one overlay exists at
 * a time: showing again replaces the previous one.
 */
public final class PauseOverlayManager {
    private static final PauseOverlayManager INSTANCE = new PauseOverlayManager();

    /**
     * Null when no overlay is shown or its view has been collected.
     */
    private WeakReference<View> overlayRef;

    public static PauseOverlayManager getInstance() {
        return INSTANCE;
    }

    /**
     * Adds the overlay over the activity; the Play button removes it and runs onPlay.
     */
    public void show(Activity activity, Runnable onPlay) {
        remove();
        FrameLayout overlay = new FrameLayout(activity);
        // Alpha 0xCC is 204 of 255, so the black layer is about 80 percent opaque.
        overlay.setBackgroundColor(0xCC000000);
        // Keeps touches from reaching the views below.
        overlay.setClickable(true);

        Button play = new Button(activity);
        play.setText(R.string.gamelib_pause_overlay_play);
        play.setOnClickListener(v -> {
            // The overlay is removed before onPlay runs, so onPlay may call show again without its
            // new overlay being removed.
            remove();
            onPlay.run();
        });
        overlay.addView(play, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        activity.addContentView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Weak, so the manager never keeps the activity's views alive.
        overlayRef = new WeakReference<>(overlay);
    }

    private void remove() {
        View overlay = overlayRef != null ? overlayRef.get() : null;
        // Cleared first, so a second remove does nothing.
        overlayRef = null;
        // A view with no ViewGroup parent is only forgotten.
        if (overlay != null && overlay.getParent() instanceof ViewGroup) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
    }
}
