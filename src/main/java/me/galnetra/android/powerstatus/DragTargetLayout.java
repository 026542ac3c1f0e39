/*
 * A row of the notification editor, the title line (R.id.line1) or the text line. It holds
 * DraggableText items in pattern order; an item dropped on it moves to its end.
 */
package me.galnetra.android.powerstatus;

import ad.sffw.android.safafalkfj.R;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DragTargetLayout extends LinearLayout {
    public DragTargetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Moves the item from wherever it is to the end of this row; null (a token with no item) is
     * skipped.
     */
    public void appendTextView(DraggableText textView) {
        if (textView != null) {
            ((ViewGroup) textView.getParent()).removeView(textView);
            addView(textView);
        }
    }

    /**
     * Gives the items the look of their line in the notification: bold in the title line, plain
     * in the text line.
     */
    public void resetChildStyles() {
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTypeface(null, getId() == R.id.line1 ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        // Only drags of the editor's items are accepted.
        if (event.getAction() == DragEvent.ACTION_DROP) {
            appendTextView((DraggableText) event.getLocalState());
            resetChildStyles();
        }
        return event.getLocalState() instanceof DraggableText;
    }
}
