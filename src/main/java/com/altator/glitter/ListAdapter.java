/*
 * Maps each entry of the shared ThemeData list to one of three row kinds and binds it. Entries
 * with row kind 5 become ad rows, the three section styles become header rows, and all others
 * become theme tiles. Tiles pick their image by style. CUSTOM shows the saved custom image, or its
 * bundled resource when none is set. DOWNLOADED loads a preview file from the external files
 * directory. All other styles show their bundled resource. Taps on a tile report the item at the
 * tapped position to selectedListener.
 */
package com.altator.glitter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.altator.glitter.adapter.AdHolder;
import com.altator.glitter.adapter.TileHolder;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

/**
 * The home grid: section titles, ad rows (a ThemeData with row kind 5) and theme tiles. The list is
 * the fragment's own, so the fragment's changes show after a notify call.
 */
public class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Returned by getItemViewType and switched on in onCreateViewHolder; an ad check runs first,
     * so an ad row is never taken for a section.
     */
    private static final int TYPE_SECTION = 0;
    private static final int TYPE_AD = 1;
    private static final int TYPE_THEME = 2;

    private final List<ThemeData> themes;
    private final OnCustomStyleDeletedListener deletedListener;
    private final OnStyleSelectedListener selectedListener;
    private final File filesDir;
    /** Thumbnail height: tiles keep a portrait shape in 2 (phone) or 3 (tablet) columns. */
    private final int tileHeight;
    /** The saved custom wallpaper shown on the CUSTOM tile, or null for the add-image tile. */
    private File customImage;
    private AdView inlineAdView;

    public ListAdapter(List<ThemeData> themes, Context context, OnCustomStyleDeletedListener deletedListener,
                       OnStyleSelectedListener selectedListener, boolean isTablet) {
        this.themes = themes;
        this.deletedListener = deletedListener;
        this.selectedListener = selectedListener;
        // DOWNLOADED previews are looked up under this directory, in a subfolder named after the
        // theme's resId.
        this.filesDir = context.getExternalFilesDir(null);
        int columns = isTablet ? 3 : 2;
        // Computed once here, so the tile height follows the isTablet flag given at construction
        // even if the screen later changes.
        this.tileHeight = TileHolder.tileHeight(context, columns);
    }

    /**
     * Shows f on the "My Wallpaper" tile; refresh redraws the list at once.
     */
    public void setCustomImage(File f, boolean refresh) {
        customImage = f;
        if (refresh) {
            notifyDataSetChanged();
        }
    }

    public void setInlineAdView(AdView adView) {
        inlineAdView = adView;
    }

    public boolean isNativeAdPosition(int position) {
        // The bounds and null checks make any position outside the list, or a null entry, count as
        // not an ad instead of throwing.
        return position >= 0 && position < themes.size() && themes.get(position) != null
                && themes.get(position).getRowKind() == 5;
    }

    @Override
    public int getItemCount() {
        return themes.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (isNativeAdPosition(position)) {
            return TYPE_AD;
        }
        // Entries that are not ads must be non-null, since style is read here without a check.
        ThemeStyle style = themes.get(position).style;
        if (style == ThemeStyle.SECTION_FEATURED || style == ThemeStyle.SECTION_INITIALS
                || style == ThemeStyle.SECTION_UNLOCK) {
            return TYPE_SECTION;
        }
        return TYPE_THEME;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_SECTION) {
            return new SectionHolder(inflater.inflate(R.layout.item_section_header, parent, false));
        } else if (viewType == TYPE_AD) {
            return new AdHolder(parent);
        }
        // The lambda looks up the item when the tap happens, so it reports whatever sits at that
        // position then, not at creation.
        return new TileHolder(parent, tileHeight, (view, position) -> selectedListener.onStyleSelected(themes.get(position), position),
                deletedListener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ThemeData theme = themes.get(position);
        // Dispatch goes by holder class; anything that is neither a section nor an ad holder is
        // cast to TileHolder.
        if (holder instanceof SectionHolder) {
            ((SectionHolder) holder).title.setText(theme.title);
        } else if (holder instanceof AdHolder) {
            ((AdHolder) holder).bind(inlineAdView);
        } else {
            bindTheme((TileHolder) holder, theme);
        }
    }

    private void bindTheme(TileHolder holder, ThemeData theme) {
        holder.title.setText(theme.title);
        // A null or empty title collapses the text row entirely rather than leaving a blank line.
        holder.title.setVisibility(theme.title != null && !theme.title.isEmpty() ? View.VISIBLE : View.GONE);
        // Only a busy value of exactly 1 shows the spinner; every other value hides it.
        holder.progress.setVisibility(theme.getBusy() == 1 ? View.VISIBLE : View.GONE);
        // Holders are recycled, so delete and tag are hidden first; only the branches below turn
        // them back on.
        holder.delete.setVisibility(View.GONE);
        holder.tag.setVisibility(View.GONE);

        if (theme.style == ThemeStyle.CUSTOM) {
            if (customImage != null && customImage.exists()) {
                // The file is overwritten on each pick, so Picasso must not serve an older copy.
                Picasso.get().load(customImage)
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .fit().centerCrop()
                        .into(holder.image);
                holder.delete.setVisibility(View.VISIBLE);
            } else {
                // Cancels any load still pending from this holder's earlier binding, which could
                // otherwise replace the resource image when it finishes.
                Picasso.get().cancelRequest(holder.image);
                holder.image.setImageResource(theme.resId);
            }
        } else if (theme.style == ThemeStyle.DOWNLOADED) {
            // For example, resId 42 gives <external files dir>/42/custom.jpg.
            File preview = new File(filesDir, theme.resId + "/custom.jpg");
            if (preview.exists()) {
                Picasso.get().load(preview).fit().centerCrop()
                        .placeholder(R.drawable.adapter_tile_placeholder)
                        .into(holder.image);
            } else {
                Picasso.get().cancelRequest(holder.image);
                holder.image.setImageResource(R.drawable.adapter_tile_placeholder);
            }
            if (theme.unlocked) {
                // Unlocked takes precedence over premium; when subscriptionType is above 0 the pro
                // tag is shown, otherwise the lux tag.
                holder.tag.setImageResource(MainActivity.subscriptionType > 0 ? R.drawable.pro_tag : R.drawable.lux_tag);
                holder.tag.setVisibility(View.VISIBLE);
            } else if (theme.premium) {
                holder.tag.setImageResource(R.drawable.diamond_icon_small);
                holder.tag.setVisibility(View.VISIBLE);
            }
        } else {
            Picasso.get().cancelRequest(holder.image);
            holder.image.setImageResource(theme.resId);
        }
    }

    static class SectionHolder extends RecyclerView.ViewHolder {
        final TextView title;

        SectionHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.item_header_title);
        }
    }
}
