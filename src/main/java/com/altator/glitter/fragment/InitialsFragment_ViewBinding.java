/*
 * Binds the fragment's two view fields to the inflated layout and clears them again.
 * findRequiredViewAsType fails when either id is missing or has the wrong type, and unbind nulls
 * its own target first, so a second call throws.
 */
package com.altator.glitter.fragment;

import android.view.View;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.altator.glitter.R;

public class InitialsFragment_ViewBinding implements Unbinder {
    private InitialsFragment target;

    public InitialsFragment_ViewBinding(InitialsFragment target, View source) {
        this.target = target;

        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
        target.progressContainer = Utils.findRequiredViewAsType(source, R.id.progress_layout, "field 'progressContainer'",
                CardView.class);
    }

    @Override
    public void unbind() {
        InitialsFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.recyclerView = null;
        target.progressContainer = null;
    }
}
