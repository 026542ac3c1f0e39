/*
 * View that forwards each real size change to one optional listener set through
 * setOnSizeChangedListener; calls where width and height both equal the old values are skipped,
 * and nothing is sent while the listener is null.
 */
package me.galnetra.android.powerstatus;

import android.content.Context;
import android.view.View;

public class SizeAwareView extends View {
    OnSizeChangedListener sizeListener;

    public OnSizeChangedListener getOnSizeChangedListener() {
        return sizeListener;
    }

    public void setOnSizeChangedListener(OnSizeChangedListener sizeListener) {
        this.sizeListener = sizeListener;
    }

    public SizeAwareView(Context context) {
        super(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (h != oldh || w != oldw) {
            if (sizeListener != null) {
                sizeListener.notifySizeChanged(w, h, oldw, oldh);
            }
        }
    }

    public interface OnSizeChangedListener {
        void notifySizeChanged(int w, int h, int oldW, int oldH);
    }
}
