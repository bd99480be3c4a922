package com.altator.glitter.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.altator.glitter.R;

/**
 * An ad row of the grids (item_ad).
 */
public class AdHolder extends RecyclerView.ViewHolder {
    private final FrameLayout container;

    public AdHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ad, parent, false));
        container = itemView.findViewById(R.id.item_ad_container);
    }

    /** Moves the single inline ad view into this row; without one the row stays empty. */
    public void bind(AdView adView) {
        container.removeAllViews();
        if (adView != null) {
            if (adView.getParent() instanceof ViewGroup) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            container.addView(adView);
        }
    }
}
