/*
 * Holds a parsed feed response as four lists of Spot entries, each exposed through a getter and a
 * setter; Spot carries the values for one entry, including an optional NativeAd and int fields for
 * premium and loading state.
 */
package com.altator.glitter.model;

import com.google.android.gms.ads.nativead.NativeAd;

import java.util.ArrayList;

public class FeedQueryJSON {
    /**
     * Declared as a non-static inner class, so code that creates a Spot needs an enclosing
     * FeedQueryJSON instance, e.g. feed.new Spot().
     */
    public class Spot {
        private boolean isInlineBannerAd;
        private NativeAd nativeAd;
        /**
         * An int rather than a boolean; getPremium returns it unchanged, and it is 0 when never
         * set.
         */
        private int premium;
        private String author;
        private int id;
        private boolean isHeader;
        private String timestamp;
        private int loadingState;

        public String getAuthor() {
            return author;
        }

        public int getLoadingState() {
            return loadingState;
        }

        public int getId() {
            return id;
        }

        public void setNativeAd(NativeAd nativeAd, int index) {
            this.nativeAd = nativeAd;
        }

        public NativeAd  getNativeAd() {
            return nativeAd;
        }

        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public boolean isHeader() {
            return isHeader;
        }

        public boolean isInlineBannerAd() {
            return isInlineBannerAd;
        }

        public void setHeader(boolean header) {
            isHeader = header;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setInlineBannerAd(boolean inlineBannerAd) {
            isInlineBannerAd = inlineBannerAd;
        }

        public int getPremium() {
            return premium;
        }

        public void setAuthor(String author) {
            this.author = author;
        }

        public void setLoadingState(int state) {
            loadingState = state;
        }

        public void setPremium(int premium) {
            this.premium = premium;
        }
    }

    /**
     * Each list starts empty, so the getters return a non-null list until a setter stores null;
     * they hand back the live list, so adding to it changes this object.
     */
    private ArrayList<Spot> items = new ArrayList<>();
    private ArrayList<Spot> itemsLux = new ArrayList<>();
    private ArrayList<Spot> itemsSeason = new ArrayList<>();
    private ArrayList<Spot> itemsInitials = new ArrayList<>();

    public ArrayList<Spot> getItems() {
        return items;
    }

    public ArrayList<Spot> getItemsInitials() {
        return itemsInitials;
    }

    public ArrayList<Spot> getItemsLux() {
        return itemsLux;
    }

    public ArrayList<Spot> getItemsSeason() {
        return itemsSeason;
    }

    /**
     * Stores the caller's list reference without copying, so later changes to that list show up
     * here.
     */
    public void setItems(ArrayList<Spot> items) {
        this.items = items;
    }

    public void setItemsInitials(ArrayList<Spot> itemsInitials) {
        this.itemsInitials = itemsInitials;
    }

    public void setItemsLux(ArrayList<Spot> itemsLux) {
        this.itemsLux = itemsLux;
    }

    public void setItemsSeason(ArrayList<Spot> itemsSeason) {
        this.itemsSeason = itemsSeason;
    }
}
