/*
 * Shows a grid of theme entries, either the feed list taken from the activity or a category feed
 * fetched from the server, and opens a preview when an entry is tapped. applyFeed mixes shuffled
 * luxury and seasonal entries into a fetched list. In category mode it also flags some entries
 * premium and turns some into inline banner ad placeholders, then refills the spots list the
 * adapter shows. A tap checks the ad rules and downloads the entry's image into app storage under
 * the entry's id, plus a second file for premium entries. Only once the files are saved does
 * openStyle store the choice in preferences and ask the activity for the preview. onCreateView
 * must run first, since it creates the adapter, preferences and network service the other methods
 * use.
 */
package com.altator.glitter.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.altator.glitter.MainActivity;
import com.altator.glitter.MyCustomAdTitleTextView;
import com.altator.glitter.MyCustomGridLayoutManager;
import com.altator.glitter.OnCustomStyleAcceptListener;
import com.altator.glitter.OnCustomStyleDeletedListener;
import com.altator.glitter.R;
import com.altator.glitter.ThemeStyle;
import com.altator.glitter.adapter.FirstPageFragmentListener;
import com.altator.glitter.adapter.RecentRecyclerViewAdapter;
import com.altator.glitter.model.FeedQueryJSON;
import com.altator.glitter.model.GenericResponseJSON;
import com.altator.glitter.network.RetrofitClient;
import com.altator.glitter.network.UploadService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The adapter is given this fragment as its item click listener and as its style listeners.
 */
public class RecentsFragment extends Fragment implements RecentRecyclerViewAdapter.ItemClickListener, OnCustomStyleDeletedListener,
        OnCustomStyleAcceptListener {

    private RecentRecyclerViewAdapter adapter;
    private SharedPreferences prefs;
    private long startTimeMillis;
    /**
     * Set by the latest tap and read by openStyle, including when the download callbacks call it
     * later.
     */
    private boolean needsInterstitialAd;
    private UploadService uploadService;

    /**
     * -999 means no recent tap. It is put back after one second and again in onResume.
     */
    private int lastClickedPosition = -999;

    /**
     * Rows shown by the adapter. Download and delete callbacks index it by the position captured
     * at tap time.
     */
    private ArrayList<FeedQueryJSON.Spot> spots = new ArrayList();
    /**
     * -1 means the main feed. Any other value indexes categories_array and is sent to the server
     * minus one.
     */
    private int category = -1;
    private boolean isLoading = false;

    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;

    @BindView(R.id.progress_layout)
    CardView progressContainer;

    @BindView(R.id.toolbar)
    Toolbar categoriesBackLayout;

    @BindView(R.id.category_name)
    MyCustomAdTitleTextView categoryName;

    private MyCustomGridLayoutManager layoutManager;
    private FirstPageFragmentListener listener;

    /**
     * Rebuilds spots from a fetched feed. Inserts go into the response's own item list, so the
     * loop index counts positions in the grown list. Example with 20 items and 2 luxury entries:
     * at i=9 lux[0] is inserted and the old item 9 moves to 10 (size 21). At i=18 lux[1] is
     * inserted (size 22), and the loop ends at 22 with no third insert.
     */
    private void applyFeed(final FeedQueryJSON feedJSON) {
        spots.clear();
        final List<FeedQueryJSON.Spot> items = feedJSON.getItems();
        final List<FeedQueryJSON.Spot> luxItems = feedJSON.getItemsLux();
        final List<FeedQueryJSON.Spot> seasonItems = feedJSON.getItemsSeason();

        // Counted before shuffling and used to wrap luxIndex back to 0 after the last luxury
        // entry, so luxury entries repeat in a cycle.
        final int luxCount = luxItems != null ? luxItems.size() : 0;

        int seasonCount = 0;
        // seasonCount stays 0 when the seasonal list is null or empty, which turns off the
        // seasonal inserts below.
        if (seasonItems != null && seasonItems.size() > 0) {
            seasonCount = seasonItems.size();
            Collections.shuffle(seasonItems);
        }

        if (luxItems != null) {
            Collections.shuffle(luxItems);
        }

        // Ad placeholders are placed only when the activity already holds an inline ad view.
        boolean adLoaded = false;
        if (adapter != null && getActivity() != null && ((MainActivity) getActivity()).getInlineAdView() != null) {
            adapter.setInlineAdView(((MainActivity) getActivity()).getInlineAdView());
            adLoaded = true;
        }
        int luxIndex = 0;
        int seasonIndex = 0;
        // the list grows while luxury and seasonal themes are inserted, so its size is read on every pass
        for (int i = 0; i < items.size(); i++) {

            // i > 0 keeps position 0 free of inserts.
            if (luxItems != null && luxItems.size() > 0 && i > 0 && (i % 9) == 0) {
                items.add(i, luxItems.get(luxIndex));
                if (luxIndex < (luxCount - 1)) {
                    luxIndex++;
                } else {
                    luxIndex = 0;
                }
            }

            // When both intervals divide i, the seasonal entry goes in at i and pushes the luxury
            // entry just inserted to i+1.
            if (seasonCount > 0 && seasonItems != null && seasonItems.size() > 0 && i > 0 && (i % MainActivity.seasonThemeInterval) == 0) {
                items.add(i, seasonItems.get(seasonIndex));
                if (seasonIndex < (seasonCount - 1)) {
                    seasonIndex++;
                } else {
                    seasonIndex = 0;
                }
            }

            // The main feed (category -1) gets only the inserts; premium flags and ad placeholders
            // apply to categories only.
            if (category < 0) continue;

            // For non-premium users with a subscription type above zero, entries whose id is a
            // multiple of 6 are flagged premium. For example id 42 is flagged, id 43 is not.
            if (!MainActivity.isPremium && MainActivity.subscriptionType > 0 && items.get(i).getId() % 6 == 0) {
                items.get(i).setPremium(1);
            }

            // The placeholder overwrites the entry before i rather than being inserted, so that
            // theme is dropped from the list. With an interval of 8, position 7 is replaced when i
            // reaches 8.
            if (!MainActivity.isPremium && adLoaded && i > 0 && (i % MainActivity.nativeAdInterval) == 0) {
                FeedQueryJSON.Spot adSpot = new FeedQueryJSON().new Spot();
                adSpot.setInlineBannerAd(true);
                items.set(i-1, adSpot);
            }
        }
        // spots is cleared and refilled in place rather than reassigned, keeping the same list
        // object the adapter was built with.
        this.spots.addAll(items);
        refreshAdapter();
        if(progressContainer != null) {
            progressContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Saves the DOWNLOADED style and the theme id to preferences, then builds the preview
     * arguments. The bundle's needsInterstitialAd comes from the field, and the parameter only
     * picks the delay. Every caller in this class passes the field, so the two agree.
     */
    private void openStyle(String styleName, int customStyleId, int isPremium, boolean needsInterstitialAd) {
        if (isPremium != 1 || MainActivity.isPremium) {
            // downloadsChanged is left untouched when a non-premium user opens a premium theme.
            MainActivity.downloadsChanged = true;
        }
        MainActivity.debugTag = customStyleId + "";
        prefs.edit().putString("key_style_p_enum", ThemeStyle.DOWNLOADED.name()).putInt("downloadedId", customStyleId).apply();
        final Bundle args = new Bundle();
        args.putString("styleName", styleName);
        args.putBoolean("isGold", MainActivity.isPremium);
        // The gold pack offer is added only for a premium theme when the user is neither premium
        // nor a purchaser.
        if (isPremium == 1 && !MainActivity.isPremium && !MainActivity.hasPremiumPurchase) {
            args.putString("packName", "LUXURY PACK + NO ADS");
            args.putString("packPrice", MainActivity.goldPackPrice);
            args.putString("packSku", "gold_pack");
        }
        // Carries the flag that onItemClick set from shouldShowNativeAd.
        args.putBoolean("needsRewardedAd", MainActivity.rewardCompletedFlag);
        args.putBoolean("needsInterstitialAd", this.needsInterstitialAd);
        args.putBoolean("isFromCategory", category >= 0);

        // When an interstitial was due, the preview opens 600 ms later, after the 100 ms
        // interstitial call posted in onItemClick.
        if (needsInterstitialAd) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked when the delayed task runs, since the fragment may have been
                    // detached during the delay.
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).showPreviewThemeFragment(args);
                    }
                }
            }, 600);
        } else {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).showPreviewThemeFragment(args);
            }
        }
    }

    /**
     * Fetches the feed for a server category id. A reply with no body, such as an error status, or
     * a failed call only hides the spinner and leaves the current list as it was.
     */
    private void loadCategoryFeed(int category) {

        showProgress();
        uploadService.getCategoryFeed(category).enqueue(new Callback<FeedQueryJSON>() {
            @Override
            public void onResponse(Call<FeedQueryJSON> call, Response<FeedQueryJSON> response) {
                // Hidden here before applyFeed, which hides it again through refreshAdapter.
                if(progressContainer != null) {
                    progressContainer.setVisibility(View.GONE);
                }
                final FeedQueryJSON feedJSON = response.body();

                if (feedJSON != null) {
                    applyFeed(feedJSON);
                } else {
                    if(progressContainer != null) {
                        progressContainer.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFailure(Call<FeedQueryJSON> call, Throwable t) {
                if(progressContainer != null) {
                    progressContainer.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Handles a tap. It drops repeats, runs the purchase or ad logic, and then either opens the
     * theme at once or starts the download that will open it.
     */
    @Override
    public void onItemClick(View view, final int position) {
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // A second tap on the same position within one second is ignored; a tap on another
        // position goes through at once.
        if (position == lastClickedPosition) {
            return;
        }
        lastClickedPosition = position;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                lastClickedPosition = -999;
            }
        }, 1000);

        // In the main feed, a tap on position 0 by a non-premium user without a purchase starts
        // the gold_pack purchase instead of opening a theme.
        if (category < 0 && position == 0 && !MainActivity.isPremium && !MainActivity.hasPremiumPurchase) {
            ((MainActivity) getActivity()).purchaseInAppItem("gold_pack");
            return;
        }

        FeedQueryJSON.Spot spot = spots.get(position);
        needsInterstitialAd = false;
        if (getActivity() != null) {
            if (position > 0) {
                // Position 0 never triggers ads. When an interstitial is due, the native ad flag
                // is forced off, so at most one of the two is requested.
                needsInterstitialAd = ((MainActivity) getActivity()).shouldShowInterstitial(position, position);
                if (!needsInterstitialAd) {
                    MainActivity.rewardCompletedFlag = ((MainActivity) getActivity()).shouldShowNativeAd(position - 1, position - 1);
                } else {
                    MainActivity.rewardCompletedFlag = false;
                }
            } else {
                MainActivity.rewardCompletedFlag = false;
                needsInterstitialAd = false;
            }
        }

        // The interstitial path shows loading state 1 and requests the interstitial after 100 ms.
        // It then downloads the image if missing, or clears the loading state if the image is
        // already there.
        if (needsInterstitialAd) {
            spot.setLoadingState(1);
            adapter.refreshItem(position);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The premium flag is read when the task runs, so premium entries never
                    // trigger the interstitial.
                    if (getActivity() != null && spot.getPremium() != 1) {
                        ((MainActivity) getActivity()).maybeShowInterstitial();
                    }
                }
            }, 100);
            // Images are kept at externalFilesDir/<id>/custom.jpg, and the file's existence is the
            // only cache check.
            File customImage = new File(getContext().getExternalFilesDir(null) + "/" + spot.getId() + "/custom.jpg");

            if (!customImage.exists()) {
                downloadCustomImage(spots.get(position), position);
                return;
            } else {
                spot.setLoadingState(0);
                adapter.refreshItem(position);
            }
        } else {
            // Without an interstitial, loading state 1 is shown only when a download is needed.
            File customImage =  new File(getContext().getExternalFilesDir(null) + "/" + spot.getId() + "/custom.jpg");
            if (!customImage.exists()) {
                spots.get(position).setLoadingState(1);
                downloadCustomImage(spots.get(position), position);
                adapter.refreshItem(position);
                return;
            }
        }
        // Reached only when the image already exists; otherwise the download callbacks call
        // openStyle themselves.
        openStyle(spot.getAuthor(), spot.getId(), spot.getPremium(), needsInterstitialAd);
    }

    /**
     * Asks the server to delete the entry at this position, then shows a toast or a network error.
     * The entry stays in spots either way.
     */
    @Override
    public void onCustomStyleDeleted(final int position) {
        final int spotId = spots.get(position).getId();
        uploadService.delete(spotId).enqueue(new Callback<GenericResponseJSON>() {
            @Override
            public void onResponse(Call<GenericResponseJSON> call, Response<GenericResponseJSON> response) {
                // An error flag in the body counts as a failure, and so does an error status,
                // which has no body.
                if (response != null && response.body() != null && !response.body().getError()) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).showToast("Theme deleted " + spotId);
                                }
                            }
                        });
                    }
                } else {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).showNetworkError();
                                }
                            }
                        });
                    }
                }
                // The row is redrawn after both success and error replies, but not in onFailure.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.refreshItem(position);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<GenericResponseJSON> call, Throwable t) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).showNetworkError();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Hides the category toolbar and reports page -1 to the host listener.
     */
    public void hideCategoryBar() {
        if (categoriesBackLayout != null) {
            categoriesBackLayout.setVisibility(View.GONE);
        }
        if (listener != null) {
            listener.onPageSelected(-1);
        }
    }

    /**
     * Downloads the entry's image and saves it. Free entries then clear their loading state and
     * open. Premium entries chain into downloadThemeFile, which opens them. Any error resets
     * loading state 0 and shows a network error.
     */
    public void downloadCustomImage(final FeedQueryJSON.Spot spot, final int position) {
        final String imageUrl = RetrofitClient.url("https://themes.example/glitter/content/" + spot.getId() + "/custom.jpg");

        Call<ResponseBody> call = uploadService.download(imageUrl);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // The whole body is loaded into memory before anything is written to disk; an
                    // error reply (e.g. 404) has no body, so this throws and nothing is saved.
                    byte[] image = response.body().bytes();
                    File dir = new File(getContext().getExternalFilesDir(null) +  "/" + spot.getId());
                    if (!dir.exists()) {
                        // mkdir creates only the <id> folder under the app's external files
                        // directory.
                        dir.mkdir();
                    }

                    File file = new File(dir + "/custom.jpg");
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        fos.write(image);
                    } catch (IOException e) {
                        // A partly written image would pass for a download on the next tap.
                        file.delete();
                        throw e;
                    }
                    // premium themes need their extra file before they can be opened
                    if (spot.getPremium() == 1 || spot.getPremium() == -1) {
                        downloadThemeFile(spot, position);
                    } else {
                        spots.get(position).setLoadingState(0);
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.refreshItem(position);
                                }
                            });
                        }
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.refreshItem(position);
                                }
                            });
                            // The preview opens only while the fragment is attached to an
                            // activity.
                            openStyle(spot.getAuthor(), spot.getId(), spot.getPremium(), needsInterstitialAd);
                        }
                    }
                } catch (Exception e) {
                    // Catches a missing body, a failed write and anything else thrown above, so
                    // the row never stays stuck in loading state 1.
                    spots.get(position).setLoadingState(0);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).showNetworkError();
                                }
                                adapter.refreshItem(position);
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                // A transport failure resets the row the same way as an error inside onResponse.
                spots.get(position).setLoadingState(0);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).showNetworkError();
                            }
                            adapter.refreshItem(position);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement FirstPageFragmentListener, or this cast throws
        // ClassCastException.
        listener = (FirstPageFragmentListener) context;
    }

    @OnClick(R.id.toolbar)
    public void onCategoryBackClick() {
        hideCategoryBar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_recents, container, false);
        ButterKnife.bind(this, view);

        // With no arguments, category stays -1 and the fragment shows the main feed.
        if (getArguments() != null) {
            category = getArguments().getInt("category", -1);
        }

        // Main feed mode shows the activity's list. Category mode keeps its own empty list until
        // loadCategoryFeed returns.
        if (category == -1) {
            spots = ((MainActivity) getActivity()).getFeedSpots();
        }

        adapter = new RecentRecyclerViewAdapter(getContext(), spots, this, this, this, false, MainActivity.isTablet, category);

        // Three columns on tablets, two otherwise.
        layoutManager = new MyCustomGridLayoutManager(getContext(), MainActivity.isTablet ? 3 : 2);
        layoutManager.setMaxHeight(MainActivity.screenHeightPixels);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // headers and inline banner ads take the whole row
                if (adapter.isHeaderAt(position)) {
                    return layoutManager.getSpanCount();
                }
                // Banner placeholders span the whole row only when nativeAdType is above zero;
                // otherwise they take a single cell.
                if (MainActivity.nativeAdType > 0 && adapter.isInlineBannerAdAt(position)) {
                    return layoutManager.getSpanCount();
                } else return 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Created here, so the download, delete and feed methods work only after onCreateView.
        uploadService = RetrofitClient.getRetrofit().create(UploadService.class);
        startTimeMillis = System.currentTimeMillis();

        if (category >= 0) {
            // The server id is one less than the list index. For example, category 3 loads server
            // feed 2 and shows categoriesList[3] as its title.
            loadCategoryFeed(category - 1);
            String[] categoriesList = getResources().getStringArray(R.array.categories_array);
            categoryName.setText(categoriesList[category]);
            categoriesBackLayout.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the tap guard so a tap made right after returning to the screen is not dropped.
        lastClickedPosition = -999;
    }

    /**
     * Downloads the premium entry's second file, named by MainActivity.maskFileName. A 404 reply
     * is taken as no such file, and the theme still opens.
     */
    public void downloadThemeFile(final FeedQueryJSON.Spot spot, final int position) {
        final String imageUrl = RetrofitClient.url("https://themes.example/glitter/content/" + spot.getId() + "/" + MainActivity.maskFileName);

        Call<ResponseBody> call = uploadService.download(imageUrl);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.code() != 404) {
                        // Another error reply has no body, so this throws before a file is made.
                        byte[] mask = response.body().bytes();
                        File dir = new File(getContext().getExternalFilesDir(null) + "/" + spot.getId());
                        if (!dir.exists()) {
                            dir.mkdir();
                        }
                        try (FileOutputStream fos = new FileOutputStream(dir + "/" + MainActivity.maskFileName)) {
                            fos.write(mask);
                        }
                    }
                    // State 2 is set both after a successful save and after a 404.
                    spots.get(position).setLoadingState(2);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.refreshItem(position);
                            }
                        });
                        openStyle(spot.getAuthor(), spot.getId(), spot.getPremium(), needsInterstitialAd);
                    }

                } catch (Exception e) {
                    // Errors also end in state 2, but they show a network error and do not open
                    // the preview.
                    spots.get(position).setLoadingState(2);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).showNetworkError();
                                }
                                adapter.refreshItem(position);
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A transport failure returns the row to state 0 without showing an error.
                spots.get(position).setLoadingState(0);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.refreshItem(position);
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns -1 for the main feed.
     */
    public int getCategory() {
        return category;
    }

    /**
     * runOnUiThread runs at once when already on the UI thread. Otherwise the refresh is queued,
     * and the scroll to the top below happens before it.
     */
    public void refreshAdapter() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        adapter.refreshAll();
                    }
                    if(progressContainer != null) {
                        progressContainer.setVisibility(View.GONE);
                    }
                }
            });
            if (recyclerView != null) {
                recyclerView.scrollToPosition(0);
            }
        }
    }

    public void showProgress() {
        if(progressContainer != null) {
            progressContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Places ad placeholders again in the current list once the activity has an inline ad view.
     */
    public void refreshAds() {
        if (layoutManager != null && adapter != null && spots != null && getActivity() != null) {
            int firstItemIndex = layoutManager.findFirstVisibleItemPosition();
            if (adapter != null && spots != null && getActivity() != null && ((MainActivity) getActivity()).getInlineAdView() != null) {
                adapter.setInlineAdView(((MainActivity) getActivity()).getInlineAdView());
                // Starting four past the first visible row keeps rows on screen from being
                // replaced. If the first visible row is 10, the loop starts at 14, and with an
                // interval of 8 it replaces position 16.
                firstItemIndex += 4;

                for (int i = firstItemIndex; i < spots.size(); i++) {
                    // Unlike applyFeed, this flags ids that are multiples of 6 without checking
                    // isPremium or the category.
                    if (MainActivity.subscriptionType > 0 && spots.get(i).getId() % 6 == 0) {
                        spots.get(i).setPremium(1);
                    }
                    // Here the placeholder replaces position i itself, whereas applyFeed replaces
                    // i-1.
                    if (i <= 0 || (i % MainActivity.nativeAdInterval) != 0) continue;
                    FeedQueryJSON.Spot adSpot = new FeedQueryJSON().new Spot();
                    adSpot.setInlineBannerAd(true);
                    spots.set(i, adSpot);
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null) {
                            adapter.refreshAll();
                        }
                    }
                });
            }
        }
    }
}
