/*
 * A RecyclerView subclass that adds nothing but the two-argument constructor used when inflating
 * it from a layout.
 */
package com.bribero.ezbuzzer.utilities;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The host's player list (recyclerPlayers in activity_host).
 */
public class EZRecyclerView extends RecyclerView {

    public EZRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
