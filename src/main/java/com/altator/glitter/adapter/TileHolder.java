package com.altator.glitter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altator.glitter.OnCustomStyleDeletedListener;
import com.altator.glitter.R;

/**
 * A theme tile of the grids (item_theme): thumbnail, title, pack tag, busy spinner and a delete
 * control. A tap passes the tile's position to onClick, the delete control to onDelete.
 */
public class TileHolder extends RecyclerView.ViewHolder {
    public final ImageView image;
    public final TextView title;
    public final ImageView tag;
    public final ProgressBar progress;
    public final ImageButton delete;

    public TileHolder(ViewGroup parent, int tileHeight, RecentRecyclerViewAdapter.ItemClickListener onClick,
                      OnCustomStyleDeletedListener onDelete) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_theme, parent, false));
        image = itemView.findViewById(R.id.item_image);
        title = itemView.findViewById(R.id.item_title);
        tag = itemView.findViewById(R.id.item_tag);
        progress = itemView.findViewById(R.id.item_progress);
        delete = itemView.findViewById(R.id.item_delete);
        image.getLayoutParams().height = tileHeight;
        itemView.setOnClickListener(v -> {
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                onClick.onItemClick(v, getAdapterPosition());
            }
        });
        delete.setOnClickListener(v -> {
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                onDelete.onCustomStyleDeleted(getAdapterPosition());
            }
        });
    }

    /** Thumbnail height that keeps tiles portrait in the given number of columns. */
    public static int tileHeight(Context context, int columns) {
        return context.getResources().getDisplayMetrics().widthPixels * 3 / (2 * columns);
    }
}
