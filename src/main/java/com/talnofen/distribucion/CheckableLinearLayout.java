/*
 * Extends LinearLayout with a checked flag and exposes that flag as the state_checked drawable
 * state, so a state-list background can show selection. setChecked and toggle both change the flag
 * and then call refreshDrawableState, which makes Android call onCreateDrawableState again. A
 * click toggles the flag before the normal click handling runs.
 */
package com.talnofen.distribucion;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class CheckableLinearLayout extends LinearLayout implements Checkable {

    private static final int[] CheckedStateSet = { android.R.attr.state_checked };
    private boolean checked = false;

    public CheckableLinearLayout(Context context){

        super(context, null);
    }

    public CheckableLinearLayout(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked) {

        this.checked = checked;
        refreshDrawableState();
    }

    @Override
    public boolean isChecked() {

        return checked;
    }

    @Override
    public void toggle() {

        checked = !checked;
        refreshDrawableState();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {

        // One extra slot is reserved because mergeDrawableStates writes state_checked into the
        // array's free space.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CheckedStateSet);
        }
        return drawableState;
    }

    @Override
    public boolean performClick() {
        toggle();
        return super.performClick();
    }

}
