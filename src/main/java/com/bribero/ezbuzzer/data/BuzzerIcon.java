/*
 * A ConstraintLayout whose performClick runs the standard click handling through super and then
 * always reports the click as handled.
 */
package com.bribero.ezbuzzer.data;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

public class BuzzerIcon extends ConstraintLayout {

    public BuzzerIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final boolean performClick() {
        super.performClick();
        return true;
    }
}
