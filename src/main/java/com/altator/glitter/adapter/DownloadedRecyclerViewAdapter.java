/*
 * Shows the saved themes as a three-column grid of previews read from local files, each tile with
 * its delete control shown. Taps and deletes come back through the shared TileHolder as adapter
 * positions, and since this grid adds no extra rows, a position is also the index into spots. The
 * list is held by reference, so changes the caller makes to it show once refresh is called.
 */
package com.altator.glitter.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.altator.glitter.OnCustomStyleDeletedListener;
import com.altator.glitter.R;
import com.altator.glitter.model.FeedQueryJSON;

import java.io.File;
import java.util.ArrayList;

/**
 * Grid of the themes saved in the external files directory, each shown by its <id>/custom.jpg
 * preview with a delete control. Position p shows spots.get(p).
 */
public class DownloadedRecyclerViewAdapter extends RecyclerView.Adapter<TileHolder> {

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    /** DownloadedFragment shows three columns. */
    private static final int COLUMNS = 3;

    private final ArrayList<FeedQueryJSON.Spot> spots;
    private final ItemClickListener clickListener;
    private final OnCustomStyleDeletedListener deletedListener;
    private final File filesDir;
    /**
     * Computed once, from the screen width at construction times 3 / (2 * 3). For example, a width
     * of 1080 px gives 540 px.
     */
    private final int tileHeight;

    public DownloadedRecyclerViewAdapter(Context context, ArrayList<FeedQueryJSON.Spot> spots, ItemClickListener clickListener,
                                         OnCustomStyleDeletedListener deletedListener) {
        this.spots = spots;
        this.clickListener = clickListener;
        this.deletedListener = deletedListener;
        this.filesDir = context.getExternalFilesDir(null);
        this.tileHeight = TileHolder.tileHeight(context, COLUMNS);
    }

    /**
     * Rebinds every row. The adapter keeps no copy of the list to compare against, so this is
     * needed after spots is added to, removed from or reordered.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return spots.size();
    }

    @NonNull
    @Override
    public TileHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The method reference adapts this adapter's listener type to the one TileHolder takes,
        // since both declare the same onItemClick signature.
        return new TileHolder(parent, tileHeight, clickListener::onItemClick, deletedListener);
    }

    @Override
    public void onBindViewHolder(@NonNull TileHolder holder, int position) {
        // The preview path is <external files dir>/<id>/custom.jpg, so id 42 reads 42/custom.jpg
        // there. Because of fit, Picasso waits for the view to be measured and decodes at tile
        // size.
        File preview = new File(filesDir, spots.get(position).getId() + "/custom.jpg");
        Picasso.get().load(preview)
                .placeholder(R.drawable.adapter_tile_placeholder)
                .fit().centerCrop()
                .into(holder.image);
        // Set on every bind, because a recycled holder could come back with it changed.
        holder.delete.setVisibility(View.VISIBLE);
    }
}
