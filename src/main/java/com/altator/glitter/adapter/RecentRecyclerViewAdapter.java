/*
 * Feeds the server theme grid by mapping each adapter position to one of four row kinds: the gold
 * pack row, a section header, the inline banner slot or a theme tile. isPurchaseRow decides row 0
 * from the tab flag, the category and MainActivity's static purchase state. getItemViewType,
 * isHeaderAt and isInlineBannerAdAt all ask it first, so span lookups and the bound views agree.
 * The spots list is held by reference, and callers change it and then call refreshAll or
 * refreshItem.
 */
package com.altator.glitter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;
import com.altator.glitter.MainActivity;
import com.altator.glitter.OnCustomStyleAcceptListener;
import com.altator.glitter.OnCustomStyleDeletedListener;
import com.altator.glitter.R;
import com.altator.glitter.model.FeedQueryJSON;
import com.altator.glitter.network.RetrofitClient;

import java.util.ArrayList;

/**
 * Grid of server themes for the main feed, a category, or the initials tab. Adapter position p
 * shows spots.get(p), except that row 0 is the gold pack purchase row on the initials tab, and on
 * the main feed (category below 0) for users who are neither premium nor have bought it; that row
 * hides whatever spot 0 holds, and the fragments send a tap on it to the purchase.
 */
public class RecentRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The position passed on is the raw adapter position, so row 0 may be the purchase row rather
     * than a spot.
     */
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * View type codes. onBindViewHolder dispatches on the holder's class rather than on these, so
     * each code must create a holder of its own class.
     */
    private static final int TYPE_PURCHASE = 0;
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_AD = 2;
    private static final int TYPE_THEME = 3;

    private final ArrayList<FeedQueryJSON.Spot> spots;
    private final ItemClickListener clickListener;
    private final OnCustomStyleDeletedListener deletedListener;
    private final boolean isInitials;
    /**
     * A value below 0 is the main feed. Only there, or on the initials tab, can row 0 become the
     * purchase row.
     */
    private final int category;
    /** Thumbnail height: tiles keep a portrait shape in 2 (phone) or 3 (tablet) columns. */
    private final int tileHeight;
    /**
     * One banner is shared by all ad rows. AdHolder moves it into whichever row bound last, so
     * only that row shows it.
     */
    private AdView inlineAdView;

    /**
     * The accept listener declares no method, so nothing is called on it.
     */
    public RecentRecyclerViewAdapter(Context context, ArrayList<FeedQueryJSON.Spot> spots, ItemClickListener clickListener,
                                     OnCustomStyleDeletedListener deletedListener, OnCustomStyleAcceptListener acceptListener,
                                     boolean isInitials, boolean isTablet, int category) {
        this.spots = spots;
        this.clickListener = clickListener;
        this.deletedListener = deletedListener;
        this.isInitials = isInitials;
        this.category = category;
        int columns = isTablet ? 3 : 2;
        this.tileHeight = TileHolder.tileHeight(context, columns);
    }

    /**
     * Also needed after the purchase state changes, since whether row 0 is the purchase row is
     * read from MainActivity's statics when each row is bound.
     */
    public void refreshAll() {
        notifyDataSetChanged();
    }

    /**
     * Rebinds one row, for example after a spot's loading state changes, so its spinner shows or
     * hides.
     */
    public void refreshItem(int position) {
        notifyItemChanged(position);
    }

    /**
     * Takes effect only when an ad row is next bound; no refresh is issued here.
     */
    public void setInlineAdView(AdView adView) {
        inlineAdView = adView;
    }

    /** True for the purchase row and for header spots; both span the whole row. */
    public boolean isHeaderAt(int position) {
        if (isPurchaseRow(position)) {
            return true;
        }
        // The bounds check makes positions outside the list count as non-headers instead of
        // throwing.
        return position >= 0 && position < spots.size() && spots.get(position).isHeader();
    }

    /**
     * Row 0 is excluded when it is the purchase row, even if spot 0 is a banner.
     */
    public boolean isInlineBannerAdAt(int position) {
        return !isPurchaseRow(position) && position >= 0 && position < spots.size()
                && spots.get(position).isInlineBannerAd();
    }

    /**
     * Only row 0 can qualify. For example, category -1 with neither flag set gives true, while
     * category 3 gives false unless this is the initials tab.
     */
    private boolean isPurchaseRow(int position) {
        if (position != 0) {
            return false;
        }
        if (isInitials) {
            return true;
        }
        // The statics are read on every call, so once either flag is set, the main feed's row 0
        // turns back into spot 0 at the next rebind.
        return category < 0 && !MainActivity.isPremium && !MainActivity.hasPremiumPurchase;
    }

    @Override
    public int getItemCount() {
        // The initials tab keeps its purchase row even before its list arrives; a tap on row 0
        // there never reads spots.
        return isInitials ? Math.max(1, spots.size()) : spots.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The purchase row is checked before spots is indexed, which covers row 0 on an empty
        // initials list.
        if (isPurchaseRow(position)) {
            return TYPE_PURCHASE;
        }
        // Past the purchase check, getItemCount keeps every position inside spots.
        FeedQueryJSON.Spot spot = spots.get(position);
        if (spot.isHeader()) {
            return TYPE_HEADER;
        }
        if (spot.isInlineBannerAd()) {
            return TYPE_AD;
        }
        return TYPE_THEME;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_PURCHASE) {
            return new PurchaseHolder(inflater.inflate(R.layout.item_purchase, parent, false));
        } else if (viewType == TYPE_HEADER) {
            return new HeaderHolder(inflater.inflate(R.layout.item_section_header, parent, false));
        } else if (viewType == TYPE_AD) {
            return new AdHolder(parent);
        }
        // Every tile shares the height computed once in the constructor.
        return new TileHolder(parent, tileHeight, clickListener, deletedListener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // TileHolder is the fallback case, so any new holder class needs its own branch above it.
        if (holder instanceof PurchaseHolder) {
            ((PurchaseHolder) holder).bind();
        } else if (holder instanceof HeaderHolder) {
            // A header spot carries its title in the author field; null shows as empty text.
            String title = spots.get(position).getAuthor();
            ((HeaderHolder) holder).title.setText(title != null ? title : "");
        } else if (holder instanceof AdHolder) {
            ((AdHolder) holder).bind(inlineAdView);
        } else {
            bindTheme((TileHolder) holder, spots.get(position));
        }
    }

    /**
     * An inner class, not static, so its click handler reaches the adapter's listener.
     */
    class PurchaseHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView price;

        PurchaseHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.item_purchase_title);
            price = itemView.findViewById(R.id.item_purchase_price);
            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && clickListener != null) {
                    // Goes through the same listener as theme tiles, so the receiver has to tell
                    // row 0 apart before it reads spots.
                    clickListener.onItemClick(v, position);
                }
            });
        }

        void bind() {
            // With either flag set, the row reads as unlocked and shows no price. On the main feed
            // the row is gone in that case, so only the initials tab shows this.
            if (MainActivity.isPremium || MainActivity.hasPremiumPurchase) {
                title.setText(R.string.adapter_gold_pack_unlocked);
                price.setVisibility(View.GONE);
            } else {
                title.setText(R.string.adapter_gold_pack_title);
                String packPrice = MainActivity.goldPackPrice;
                price.setText(packPrice);
                // The price is hidden while goldPackPrice is null or empty.
                price.setVisibility(packPrice != null && !packPrice.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }
    }

    static class HeaderHolder extends RecyclerView.ViewHolder {
        final TextView title;

        HeaderHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.item_header_title);
        }
    }

    private void bindTheme(TileHolder holder, FeedQueryJSON.Spot spot) {
        // The thumbnail is fetched by spot id through RetrofitClient.url. fit defers the decode
        // until the image view is measured.
        Picasso.get()
                .load(RetrofitClient.url("https://themes.example/glitter/content/" + spot.getId() + "/custom.jpg"))
                .placeholder(R.drawable.adapter_tile_placeholder)
                .fit().centerCrop()
                .into(holder.image);
        // Loading state 1 shows the spinner; any other value hides it.
        holder.progress.setVisibility(spot.getLoadingState() == 1 ? View.VISIBLE : View.GONE);
        if (spot.getPremium() == 1) {
            // When subscriptionType is above 0, premium tiles show the pro tag instead of the lux
            // tag.
            holder.tag.setImageResource(MainActivity.subscriptionType > 0 ? R.drawable.pro_tag : R.drawable.lux_tag);
            holder.tag.setVisibility(View.VISIBLE);
        } else {
            holder.tag.setVisibility(View.GONE);
        }
        // Set on every bind, because a recycled holder could come back with it changed.
        holder.delete.setVisibility(View.VISIBLE);
    }
}
