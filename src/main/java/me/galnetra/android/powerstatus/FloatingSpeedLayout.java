/*
 * The floating speed meter: a small draggable overlay window with the upload speed over the
 * download speed. Its look, its position (one per orientation) and its fullscreen behaviour start
 * from AppPreferences; ServiceCore forwards later changes through FloatingWindowController. A drag
 * saves the new position when the finger lifts. show and hide are safe to call in any state.
 */
package me.galnetra.android.powerstatus;

import ad.sffw.android.safafalkfj.R;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Every setter edits one shared LayoutParams or the child views in place, and window changes reach
 * the screen only through updateWindow, which pushes them while shown is true; edits made while
 * hidden apply on the next show. The constructor applies all stored preferences before the window
 * is ever added, ending with the saved position and a zero reading. A drag moves params.x and
 * params.y directly and stores them for the current orientation on release. A configuration change
 * reloads the position for the new orientation and re-runs the fullscreen check with the last
 * fullscreen state. Hiding through setVisibility keeps the window attached, unlike hide.
 */
public class FloatingSpeedLayout extends LinearLayout implements View.OnSystemUiVisibilityChangeListener {
    private final WindowManager windowManager;
    /**
     * Passed to both addView and updateViewLayout; its fields persist across hide and show.
     */
    private final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    /**
     * One drawable for both the colour and the radius setters, set as the view's background in the
     * constructor.
     */
    private final GradientDrawable background = new GradientDrawable();
    private final TextView upText;
    private final TextView downText;
    /**
     * Guards show and hide against adding the view twice or removing it while detached.
     */
    private boolean shown;
    /**
     * Last fullscreen state seen, kept so onConfigurationChanged can repeat the check for the new
     * orientation.
     */
    private boolean fullscreen;
    private boolean showInFullscreenVertical;
    private boolean showInFullscreenHorizontal;
    /**
     * Distance from the window's corner to the finger at ACTION_DOWN, held for the rest of the
     * gesture.
     */
    private float touchOffsetX;
    private float touchOffsetY;

    public FloatingSpeedLayout(Context context) {
        super(context);
        windowManager = (WindowManager) context.getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        setOrientation(VERTICAL);
        // The int cast truncates: 3 dp at density 1.5 is 4.5, giving 4 px vertical and 8 px
        // horizontal padding.
        int padding = (int) DisplayUtils.dpToPx(context, 3);
        setPadding(2 * padding, padding, 2 * padding, padding);
        upText = new TextView(context);
        downText = new TextView(context);
        addView(upText);
        addView(downText);
        setBackground(background);
        setOnSystemUiVisibilityChangeListener(this);

        // From Android 8 an app overlay must use TYPE_APPLICATION_OVERLAY; the older system alert
        // type serves below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // Not focusable so keys stay with the app underneath; not touch modal so touches outside
        // the meter reach the windows behind.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.format = PixelFormat.RGBA_8888;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Top-left gravity makes params.x and params.y screen offsets, as loadPosition and
        // onTouchEvent assume.
        params.gravity = Gravity.LEFT | Gravity.TOP;

        // While shown is false, the updateWindow inside setAboveStatus does nothing, so these
        // calls only prepare params and views.
        setUpSpeedShow(AppPreferences.getBooleanByRes(context, R.string.pref_key_speed_chart, false));
        setFixed(AppPreferences.getBooleanByRes(context, R.string.pref_key_fixed_size_window, false));
        setAboveStatus(AppPreferences.getBooleanByRes(context, R.string.pref_key_floating_above_status, true));
        setBackgroundColor(AppPreferences.getFloatingBgColor(context));
        setTextColor(AppPreferences.getFloatingTextColor(context));
        setBackgroundRadius(AppPreferences.getFloatingBgRadius(context));
        setChildrenAlignment(AppPreferences.getFloatingTextAlignment(context));
        setWindowScale(AppPreferences.getFloatingScale(context));
        // Loaded before any visibility callback can arrive, so the fullscreen check has both
        // flags.
        reloadFullscreenPrefs();
        loadPosition();
        // A zero reading gives the lines their size before the first sample.
        updateSpeedText(0, 0);
    }

    public void show() {
        if (!shown) {
            windowManager.addView(this, params);
            shown = true;
        }
    }

    public void hide() {
        if (shown) {
            windowManager.removeView(this);
            shown = false;
        }
    }

    /**
     * Byte rates per second, shown in the unit and measure the notification uses.
     */
    public void updateSpeedText(long up, long down) {
        upText.setText("↑" + AppUtils.formatSize(AppUtils.toDisplayBits(up), true) + AppUtils.getSpeedUnit());
        downText.setText("↓" + AppUtils.formatSize(AppUtils.toDisplayBits(down), true) + AppUtils.getSpeedUnit());
    }

    public void setUpSpeedShow(boolean show) {
        upText.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * A fixed window keeps a minimum width, so it does not resize as the figures change.
     */
    public void setFixed(boolean fixed) {
        // The minimum is in ems of the text's own size, so the fixed width grows with
        // setWindowScale; 0 removes it.
        upText.setMinEms(fixed ? 6 : 0);
        downText.setMinEms(fixed ? 6 : 0);
    }

    public void setAboveStatus(boolean aboveStatus) {
        int flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        // true sets both bits and false clears both, keeping the other flags; with them the window
        // may be placed over the status bar.
        params.flags = aboveStatus ? params.flags | flags : params.flags & ~flags;
        updateWindow();
    }

    @Override
    public void setBackgroundColor(int color) {
        background.setColor(color);
    }

    public void setTextColor(int color) {
        upText.setTextColor(color);
        downText.setTextColor(color);
    }

    public void setBackgroundRadius(int radius) {
        // The radius is in dp: 4 at density 2 gives 8 px corners.
        background.setCornerRadius(DisplayUtils.dpToPx(getContext(), radius));
    }

    public void setChildrenAlignment(int gravity) {
        // The layout's gravity places the lines in the window; each line's gravity places its text
        // when minEms makes it wider than the text.
        setGravity(gravity);
        upText.setGravity(gravity);
        downText.setGravity(gravity);
    }

    /**
     * Offline, the figures are dimmed.
     */
    public void setNetworkAvailable(boolean networkAvailable) {
        // Alpha covers the whole view, background included.
        setAlpha(networkAvailable ? 1f : 0.5f);
    }

    public void setWindowScale(float scale) {
        // 10 sp at scale 1; a scale of 1.5 gives 15 sp.
        upText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10 * scale);
        downText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10 * scale);
    }

    /**
     * Clears the saved positions of both orientations and moves the window to the default place.
     */
    public void resetSettings() {
        // -1 in both orientations is the value loadPosition reads as no saved position.
        for (int orientation : new int[] {Configuration.ORIENTATION_PORTRAIT, Configuration.ORIENTATION_LANDSCAPE}) {
            AppPreferences.setFloatingXPosFor(getContext(), orientation, -1);
            AppPreferences.setFloatingYPosFor(getContext(), orientation, -1);
        }
        // loadPosition only edits params; updateWindow then moves a shown window.
        loadPosition();
        updateWindow();
    }

    public void reloadFullscreenPrefs() {
        showInFullscreenVertical = AppPreferences.getBooleanByRes(getContext(), R.string.pref_key_show_floating_system_ui_vertical, false);
        showInFullscreenHorizontal = AppPreferences.getBooleanByRes(getContext(), R.string.pref_key_show_floating_system_ui_horizontal, false);
    }

    /**
     * While another app is fullscreen, the meter stays only if that is allowed for the current
     * orientation.
     */
    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        fullscreen = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean allowed = landscape ? showInFullscreenHorizontal : showInFullscreenVertical;
        // GONE only blanks the view; the window stays attached and shown stays true.
        setVisibility(!fullscreen || allowed ? VISIBLE : GONE);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        loadPosition();
        updateWindow();
        // Rebuilds a visibility value from the stored flag, since the allowed setting can differ
        // in the new orientation.
        onSystemUiVisibilityChange(fullscreen ? View.SYSTEM_UI_FLAG_FULLSCREEN : 0);
    }

    /**
     * The window follows the finger; its top-left corner keeps the offset of the first touch.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Window at x 100 and finger at raw x 130 give an offset of 30; moving the finger
                // to 200 then sets x to 170.
                touchOffsetX = event.getRawX() - params.x;
                touchOffsetY = event.getRawY() - params.y;
                break;
            case MotionEvent.ACTION_MOVE:
                params.x = (int) (event.getRawX() - touchOffsetX);
                params.y = (int) (event.getRawY() - touchOffsetY);
                updateWindow();
                break;
            case MotionEvent.ACTION_UP:
                // Stored under the orientation in use, so portrait and landscape each keep their
                // own place.
                int orientation = getResources().getConfiguration().orientation;
                AppPreferences.setFloatingXPosFor(getContext(), orientation, params.x);
                AppPreferences.setFloatingYPosFor(getContext(), orientation, params.y);
                break;
            default:
                break;
        }
        // Returning true keeps the move and up events of the gesture coming to this view.
        return true;
    }

    /**
     * -1 means no saved position: the window then starts at the top, in the middle of the width.
     */
    private void loadPosition() {
        int orientation = getResources().getConfiguration().orientation;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int x = AppPreferences.getFloatingXPosFor(getContext(), orientation);
        int y = AppPreferences.getFloatingYPosFor(getContext(), orientation);
        // The left edge, not the centre, sits mid-width: a 1080 px wide screen gives x 540.
        params.x = x == -1 ? metrics.widthPixels / 2 : x;
        params.y = y == -1 ? 0 : y;
    }

    private void updateWindow() {
        if (shown) {
            // Skipped while hidden; the changed params are used by the next addView in show.
            windowManager.updateViewLayout(this, params);
        }
    }
}
