/*
 * Pairs one AppUsageView shown as a floating window with one FloatingSpeedLayout and forwards
 * display settings to the layout. The floating view is set in the constructor, but the speed
 * layout stays null until setSpeedLayout is called. Every speed and style method needs that call
 * first, or it throws NullPointerException. Replacing either component hides the old one first,
 * and hideAll checks both for null.
 */
package me.galnetra.android.powerstatus;

import android.content.Context;

public class FloatingWindowController {
    private final Context context;
    private AppUsageView floatingView;
    private FloatingSpeedLayout speedLayout;

    public FloatingWindowController(Context context, AppUsageView floatingView) {
        this.context = context;
        setFloatingView(floatingView);
    }

    public void showFloatingView() {
        floatingView.addToWindow();
    }

    public void hideFloatingView() {
        floatingView.removeFromWindow();
    }

    public void showSpeedLayout() {
        speedLayout.show();
    }

    public void hideSpeedLayout() {
        speedLayout.hide();
    }

    public void setSpeedLayout(FloatingSpeedLayout speedLayout) {
        if (this.speedLayout != null) {
            hideSpeedLayout();
        }
        this.speedLayout = speedLayout;
    }

    public void setFloatingView(AppUsageView floatingView) {
        if (this.floatingView != null) {
            hideFloatingView();
        }
        this.floatingView = floatingView;
        // Every view given here is marked floating, including the one from the constructor.
        this.floatingView.setFloating(true);
    }

    public void updateSpeed(long up, long down) {
        speedLayout.updateSpeedText(up, down);
    }

    public void setUpSpeedShow(boolean show) {
        speedLayout.setUpSpeedShow(show);
    }

    public void setFixed(boolean isFixed) {
        speedLayout.setFixed(isFixed);
    }

    public void setAboveStatus(boolean aboveStatus) {
        speedLayout.setAboveStatus(aboveStatus);
    }

    public void setBackgroundColor(int color) {
        speedLayout.setBackgroundColor(color);
    }

    public void setTextColor(int color) {
        speedLayout.setTextColor(color);
    }

    public void setBackgroundRadius(int radius) {
        speedLayout.setBackgroundRadius(radius);
    }

    public void setChildrenAlignment(int align) {
        speedLayout.setChildrenAlignment(align);
    }

    public void hideAll() {
        if (floatingView != null) {
            floatingView.removeFromWindow();
        }
        if (speedLayout != null) {
            speedLayout.hide();
        }
    }

    public void refreshSystemUi() {
        speedLayout.reloadFullscreenPrefs();
        // Reloads the fullscreen preferences before replaying the current system UI visibility, so
        // the layout re-evaluates with the new settings.
        speedLayout.onSystemUiVisibilityChange(speedLayout.getSystemUiVisibility());
    }

    public void setNetworkAvailable(boolean networkAvailable) {
        speedLayout.setNetworkAvailable(networkAvailable);
    }

    public void setWindowScale(float scale) {
        speedLayout.setWindowScale(scale);
    }

    public void resetSpeedLayout() {
        speedLayout.resetSettings();
    }
}
