/*
 * Connects DownloadedFragment to its inflated layout: the constructor finds the recycler_view and
 * progress_container views and stores them in the fragment's recyclerView and progressContainer
 * fields, each lookup failing if the layout lacks that id or holds another view type. unbind
 * clears both fields.
 */
package com.altator.glitter.fragment;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.altator.glitter.R;

public class DownloadedFragment_ViewBinding implements Unbinder {
    private DownloadedFragment target;

    public DownloadedFragment_ViewBinding(DownloadedFragment target, View source) {
        this.target = target;

        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
        target.progressContainer = Utils.findRequiredViewAsType(source, R.id.progress_container, "field 'progressContainer'", RelativeLayout.class);
    }

    @Override
    public void unbind() {
        DownloadedFragment target = this.target;
        // Only the first unbind clears the fields; later calls throw.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.recyclerView = null;
        target.progressContainer = null;
    }
}
