package com.altator.glitter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.altator.glitter.R;

/**
 * Grid of category names from R.array.categories_array. A category is its index in that array:
 * RecentsFragment titles the list with categories_array[category] and loads server category
 * category - 1, so entry 0 (server category -1) is no category and gets no tile. Tile p shows entry
 * p + 1, and a tap reports p + 1.
 */
public class CategoriesRecyclerAdapter extends RecyclerView.Adapter<CategoriesRecyclerAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    private final String[] categories;
    private final ItemClickListener clickListener;

    public CategoriesRecyclerAdapter(Context context, ItemClickListener clickListener) {
        this.categories = context.getResources().getStringArray(R.array.categories_array);
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return Math.max(0, categories.length - 1);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.name.setText(categories[position + 1]);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.item_category_name);
            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && clickListener != null) {
                    clickListener.onItemClick(v, position + 1);
                }
            });
        }
    }
}
