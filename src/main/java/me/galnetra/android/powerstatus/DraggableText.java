/*
 * One item of the notification editor (speed, traffic, net name, ...), tagged with its pattern
 * token. A long press starts a drag that carries the item itself, so the DragTargetLayout it is
 * dropped on can move it.
 */
package me.galnetra.android.powerstatus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class DraggableText extends TextView {
    public DraggableText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnLongClickListener(v -> startDrag(null, new DragShadowBuilder(v), v, 0));
    }
}
