/*
 * Shows a grid of downloadable styles and turns a tap into a download and a preview. onItemClick
 * sends a tap either to the purchase flow or to a style cell, decides whether an interstitial is
 * due, and then does one of two things: it opens the style at once when its image is already under
 * the app's external files folder, or it fetches it through downloadCustomImage, which chains to
 * downloadStyleFile for premium spots. Every path that succeeds ends in openDownloadedStyle. The
 * spots list comes from MainActivity and is shared with the adapter, so each loading-state change
 * is followed by adapter.refreshAll(), and static flags on MainActivity carry premium and ad state
 * between this fragment and the activity.
 */
package com.altator.glitter.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.altator.glitter.MainActivity;
import com.altator.glitter.MyCustomGridLayoutManager;
import com.altator.glitter.OnCustomStyleAcceptListener;
import com.altator.glitter.OnCustomStyleDeletedListener;
import com.altator.glitter.R;
import com.altator.glitter.ThemeStyle;
import com.altator.glitter.adapter.RecentRecyclerViewAdapter;
import com.altator.glitter.model.FeedQueryJSON;
import com.altator.glitter.model.GenericResponseJSON;
import com.altator.glitter.network.RetrofitClient;
import com.altator.glitter.network.UploadService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InitialsFragment extends Fragment implements RecentRecyclerViewAdapter.ItemClickListener, OnCustomStyleDeletedListener, OnCustomStyleAcceptListener {
    /**
     * The list the adapter renders; loading states and ad placeholders are written into it in
     * place, and it is indexed by adapter position throughout.
     */
    private ArrayList<FeedQueryJSON.Spot> spots;
    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;
    private RecentRecyclerViewAdapter adapter;
    /**
     * Guards against a repeated tap on the same cell; -999 is the sentinel for no recent click.
     */
    private int lastClickedPosition = -999;
    @BindView(R.id.progress_layout)
    CardView progressContainer;
    private SharedPreferences preferences;
    /**
     * Set on each style tap and read later by the download callbacks, so a download that finishes
     * late uses whatever the most recent tap decided.
     */
    private boolean needsInterstitialAd;
    private MyCustomGridLayoutManager layoutManager;


    /**
     * Marks the style as the chosen downloaded one in preferences, written asynchronously by
     * apply(), and opens its preview with a Bundle of ad and premium state. When timeout is true
     * the preview opens 600 ms later, and getActivity() is checked again at that point because the
     * fragment may have detached in the meantime.
     */
    private void openDownloadedStyle(final String authorName, int id, int index, int premium, boolean timeout) {

        // downloadsChanged is raised unless the style is premium and the user is not; for example,
        // premium 1 with isPremium false leaves it untouched.
        if (premium <= 0 || MainActivity.isPremium) {
            MainActivity.downloadsChanged = true;
        }

        preferences.edit().putString("key_style_p_enum", ThemeStyle.DOWNLOADED.name()).putInt("downloadedId", id).apply();

        final Bundle args = new Bundle();
        args.putString("styleName", authorName);
        args.putBoolean("isInitials", true);
        args.putBoolean("isGold", MainActivity.isPremium);
        args.putBoolean("needsRewardedAd", MainActivity.rewardCompletedFlag);
        args.putBoolean("needsInterstitialAd", needsInterstitialAd);
        if (timeout) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null)
                        ((MainActivity) getActivity()).showPreviewThemeFragment(args);
                }
            }, 600);
        } else {
            if (getActivity() != null)
                ((MainActivity) getActivity()).showPreviewThemeFragment(args);
        }

    }


    /**
     * Entry point for taps from the adapter. Example: a tap on position 5 with nothing cached and
     * no interstitial due sets the cell to loading state 1 and starts downloadCustomImage, and the
     * preview opens from its callback; a second tap on 5 within one second is dropped by the
     * guard.
     */
    @Override
    public void onItemClick(View view, final int position) {

        // A tap on a different position passes and replaces the guard, but the reset posted by the
        // earlier tap still fires one second after that earlier tap.
        if (position == lastClickedPosition)
            return;
        lastClickedPosition = position;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                lastClickedPosition = -999;
            }
        }, 1000);


        // Positions 0 and below go to the purchase flow. The purchase starts only when the user is
        // neither premium nor has a recorded premium purchase.
        if (position <= 0) {  // pulsante premium

            if (!MainActivity.isPremium && !MainActivity.hasPremiumPurchase) {
                ((MainActivity) getActivity()).purchaseInAppItem("gold_pack");
            }

        } else { // pulsante theme

            final FeedQueryJSON.Spot spot = spots.get(position);

            needsInterstitialAd = false;
            if (getActivity() != null) {
                // rewardCompletedFlag is a static on MainActivity, so each tap overwrites it for
                // the whole app, and it is forced false whenever an interstitial is due. The
                // native-ad check uses position - 1, one less than the interstitial check.
                needsInterstitialAd = ((MainActivity) getActivity()).shouldShowInterstitial(position, position);
                MainActivity.rewardCompletedFlag = needsInterstitialAd ? false : ((MainActivity) getActivity()).shouldShowNativeAd(position - 1, position - 1);
            }

            if (needsInterstitialAd) {
                spots.get(position).setLoadingState(1);

                adapter.refreshAll();

                // The ad is requested 100 ms after the cell shows its loading state, and it is
                // skipped for spots whose premium value is exactly 1.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null && spot.getPremium() != 1) {
                            ((MainActivity) getActivity()).maybeShowInterstitial();
                        }
                    }
                }, 100);

                // A custom.jpg under the spot's id folder is what marks a style as already
                // downloaded; downloadCustomImage writes it.
                if (new File(getContext().getExternalFilesDir(null) + "/" + spot.getId() + "/custom" +
                        ".jpg").exists()) {
                    // Nothing to download: the cell is ready at once.
                    spots.get(position).setLoadingState(2);
                    adapter.refreshAll();
                    // Passing true delays the preview by 600 ms, so it opens after the
                    // interstitial request posted 100 ms after the tap.
                    openDownloadedStyle(spot.getAuthor(), spot.getId(), position, spot.getPremium(), true);
                } else {
                    downloadCustomImage(spots.get(position), position);
                }

            } else {

                if (new File(getContext().getExternalFilesDir(null) + "/" + spot.getId() + "/custom" +
                        ".jpg").exists()) {
                    // needsInterstitialAd is false in this branch, so the preview opens
                    // immediately.
                    openDownloadedStyle(spot.getAuthor(), spot.getId(), position, spot.getPremium(), needsInterstitialAd);
                } else {
                    // State 1 is set before the call, and downloadCustomImage's callbacks later
                    // move it to 2 or back to 0.
                    spots.get(position).setLoadingState(1);
                    downloadCustomImage(spots.get(position), position);
                    adapter.refreshAll();
                }

            }
        }


    }


    @Override
    public void onCustomStyleDeleted(int position) {

        // The id is read before the request; these callbacks leave spots unchanged, so the refresh
        // below only redraws the current list.
        final int itemId = spots.get(position).getId();

        Call<GenericResponseJSON> call = RetrofitClient.getRetrofit()
                .create(UploadService.class).delete(itemId);
        call.enqueue(new Callback<GenericResponseJSON>() {
            @Override
            public void onResponse(Call<GenericResponseJSON> call, Response<GenericResponseJSON> response) {

                // An error flag in the body counts as a failure, and so does an error status,
                // which has no body.
                if (response != null && response.body() != null && !response.body().getError()) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null)
                                    ((MainActivity) getActivity()).showToast("Theme deleted");
                            }
                        });
                    }

                } else {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null)
                                    ((MainActivity) getActivity()).showNetworkError();
                            }
                        });
                    }
                }

                // The grid is redrawn after every response, success or error, but not after
                // onFailure.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.refreshAll();
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<GenericResponseJSON> call, Throwable throwable) {

                // Notify activity
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null)
                                ((MainActivity) getActivity()).showNetworkError();
                        }
                    });
                }
            }
        });

    }


    /**
     * Fetches the style image, stores it as custom.jpg in a folder named by the spot id, then
     * either chains to downloadStyleFile when premium is above 0 or sets state 2 and opens the
     * preview. index must be the spot's position in spots, because every outcome writes the
     * loading state through it.
     */
    public void downloadCustomImage(final FeedQueryJSON.Spot spot, final int index) {

        Call<ResponseBody> call = RetrofitClient.getRetrofit()
                .create(UploadService.class).download(RetrofitClient.url("https://content.example/glitter/content/" + spot.getId() + "/custom.jpg"));

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                try {
                    // The whole body is read into memory before anything is written. Any I/O or
                    // null-body error (an error reply such as 404 has no body) is caught below,
                    // and the cell goes back to state 0 with nothing saved.
                    byte[] image = response.body().bytes();
                    File dir = new File(getContext().getExternalFilesDir(null) + "/" + spot.getId());
                    if (!dir.exists()) {
                        // mkdir creates only this one level; if it fails, opening the stream below
                        // throws an IOException that the catch handles.
                        dir.mkdir();
                    }

                    File file = new File(dir + "/custom.jpg");

                    try (FileOutputStream fout = new FileOutputStream(file)) {
                        fout.write(image);
                    } catch (IOException e) {
                        // A partly written image would pass for a download on the next tap.
                        file.delete();
                        throw e;
                    }

                    // Premium spots stay at state 1 until the mask arrives, so their preview opens
                    // only from downloadStyleFile.
                    if (spot.getPremium() > 0) { // is premium
                        downloadStyleFile(spot, index);
                    } else {
                        spots.get(index).setLoadingState(2);

                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    adapter.refreshAll();
                                }
                            });

                            // Called from the callback itself, not from inside runOnUiThread; only
                            // the refresh above is posted.
                            openDownloadedStyle(spot.getAuthor(), spot.getId(), index, spot.getPremium(), needsInterstitialAd);
                        }
                    }

                } catch (Exception e) {
                    spots.get(index).setLoadingState(0);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                if (getActivity() != null)
                                    ((MainActivity) getActivity()).showNetworkError();
                                adapter.refreshAll();
                            }
                        });
                    }
                }


            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                // Reached on transport failures such as no connection, not on error replies; the
                // cell gets the same reset to state 0 as a failed save.
                spots.get(index).setLoadingState(0);

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (getActivity() != null)
                                ((MainActivity) getActivity()).showNetworkError();

                            adapter.refreshAll();
                        }
                    });
                }
            }
        });
    }


    /**
     * Fetches the premium mask named by MainActivity.maskFileName into the same spot folder, then
     * sets the cell to state 2 and opens the preview. A 404 reply counts as a style with no mask:
     * nothing is written and the flow continues as a success.
     */
    public void downloadStyleFile(final FeedQueryJSON.Spot spot, final int index) {
        Call<ResponseBody> call = RetrofitClient.getRetrofit()
                .create(UploadService.class).download(RetrofitClient.url("https://content.example/glitter/content/"
                        + spot.getId() + "/" + MainActivity.maskFileName));

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Example: a 404 skips the write and goes straight to state 2 and the preview;
                    // a 500 reaches the body read and jumps to the catch.
                    if (response.code() != 404) {
                        // Another error reply has no body, so this throws before a file is made.
                        byte[] mask = response.body().bytes();
                        File dir = new File(getContext().getExternalFilesDir(null) + "/" + spot.getId());
                        if (!dir.exists()) {
                            dir.mkdir();
                        }

                        File file = new File(dir + "/" + MainActivity.maskFileName);
                        try (FileOutputStream fout = new FileOutputStream(file)) {
                            fout.write(mask);
                        }
                    }

                    spots.get(index).setLoadingState(2);

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                adapter.refreshAll();
                            }
                        });

                        openDownloadedStyle(spot.getAuthor(), spot.getId(), index, spot.getPremium(), needsInterstitialAd);
                    }
                } catch (Exception e) {

                    // Unlike onFailure below, this path leaves the cell at state 2 with custom.jpg
                    // already saved, but it shows a network error and does not open the preview.
                    spots.get(index).setLoadingState(2);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                if (getActivity() != null)
                                    ((MainActivity) getActivity()).showNetworkError();
                                adapter.refreshAll();
                            }
                        });
                    }
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                // A transport failure resets the cell to state 0, and no error message is shown
                // here.
                spots.get(index).setLoadingState(0);

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.refreshAll();
                        }
                    });
                }
            }
        });
    }



    /**
     * Builds the grid from the activity's initials list, casting getActivity() to MainActivity
     * without a null check. preferences is assigned here, so openDownloadedStyle depends on this
     * method having run.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final View rootView = inflater.inflate(R.layout.fragment_recents, container, false);
        // ButterKnife fills recyclerView and progressContainer, which the calls below use, so
        // binding comes first.
        ButterKnife.bind(this, rootView);


        spots = ((MainActivity) getActivity()).getInitialsSpots();

        // The same spots list goes to the adapter, which is why in-place edits made elsewhere
        // appear after refreshAll().
        adapter = new RecentRecyclerViewAdapter(getContext(), spots, this, this, this, true, MainActivity.isTablet, -1);

        /*
         check if tablet
         */
        int columns = 2;
        if (MainActivity.isTablet) {
            columns = 3;
        }
        layoutManager = new MyCustomGridLayoutManager(getContext(), columns);
        layoutManager.setMaxHeight(MainActivity.screenHeightPixels);

        // Header rows take the full width, and so do inline banner rows when nativeAdType is
        // positive; for example, on a tablet with 3 columns a banner gets span 3 and a style cell
        // gets span 1.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {


            @Override
            public int getSpanSize(int position) {

                return adapter.isHeaderAt(position) || (MainActivity.nativeAdType > 0 && adapter.isInlineBannerAdAt(position)) ?
                        layoutManager.getSpanCount() : 1;
            }
        });


        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        preferences =
                PreferenceManager.getDefaultSharedPreferences(getContext());


        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Clears any pending click guard, so the first tap after returning is not dropped.
        this.lastClickedPosition = -999;
    }

    /**
     * Each field is null-checked so the call can run before onCreateView has bound the views or
     * built the adapter.
     */
    public void hideProgressAndReset() {
        if (this.progressContainer != null)
            progressContainer.setVisibility(View.GONE);
        if (adapter != null)
            adapter.refreshAll();
        if (recyclerView != null)
            recyclerView.scrollToPosition(0);
    }

    /**
     * Replaces every nativeAdInterval-th entry after the first with a banner placeholder rather
     * than inserting one, so the spot that was there is overwritten. Example: with an interval of
     * 4 and 10 spots, indexes 4 and 8 become banners and the list stays at 10. Runs only once the
     * activity has an inline ad view.
     */
    public void updateListWithAds() {

        if (adapter != null && getActivity() != null && spots != null && ((MainActivity) getActivity()).getInlineAdView() != null) {
            // set flag so grid items will be set to span all size for ads
            adapter.setInlineAdView(((MainActivity) getActivity()).getInlineAdView());

            for (int i = 0; i < spots.size(); i++) {
                if (i > 0 && i % MainActivity.nativeAdInterval == 0) {
                    FeedQueryJSON.Spot spot = new FeedQueryJSON().new Spot();
                    spot.setInlineBannerAd(true);
                    spots.set(i, spot);
                }
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null)
                        adapter.refreshAll();
                }
            });
        }

    }


}
