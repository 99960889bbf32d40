/*
 * Keeps its own checked flag and, on every change, walks its descendants and gives each Checkable
 * one the same state. toggle goes through setChecked, so both paths reach the children.
 */
package es.brasalor.messenger.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * A list row that a multiple-choice ListView can check; it passes the state on to the Checkable
 * views inside it, such as its CheckBox.
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {
    private boolean checked;

    /**
     * The two-argument constructor is the one the layout inflater calls when the row comes from
     * XML.
     */
    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // Runs on every call, even when the state does not change, so children that drift out of
        // step are realigned.
        marcarHijos(this, checked);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    private static void marcarHijos(ViewGroup grupo, boolean checked) {
        for (int i = 0; i < grupo.getChildCount(); i++) {
            View hijo = grupo.getChildAt(i);
            // The walk stops at a Checkable view and does not look inside it. Only non-Checkable
            // groups are searched deeper.
            if (hijo instanceof Checkable) {
                ((Checkable) hijo).setChecked(checked);
            } else if (hijo instanceof ViewGroup) {
                marcarHijos((ViewGroup) hijo, checked);
            }
        }
    }
}
