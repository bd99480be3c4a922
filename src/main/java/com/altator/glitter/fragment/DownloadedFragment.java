/*
 * Lists the styles saved under the app's external files directory as a three-column grid, opens a
 * tapped one in the preview screen and deletes one on request. Every change to the list runs
 * through loadDownloadedSpots, which is called when the view is created, after a deletion
 * finishes, and when the tab becomes visible with MainActivity.downloadsChanged set. The adapter
 * is given the spots list itself, so each scan refills that same list and then calls
 * adapter.refresh. Disk work runs on worker threads and the list is changed only on the UI thread.
 */
package com.altator.glitter.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.altator.glitter.MainActivity;
import com.altator.glitter.OnCustomStyleDeletedListener;
import com.altator.glitter.R;
import com.altator.glitter.ThemeStyle;
import com.altator.glitter.adapter.DownloadedRecyclerViewAdapter;
import com.altator.glitter.model.FeedQueryJSON;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class DownloadedFragment extends Fragment implements DownloadedRecyclerViewAdapter.ItemClickListener,
        OnCustomStyleDeletedListener {

    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;
    @BindView(R.id.progress_container)
    RelativeLayout progressContainer;

    private SharedPreferences preferences;
    private DownloadedRecyclerViewAdapter adapter;
    /**
     * Held by the adapter as well; grid positions index straight into it.
     */
    private ArrayList<FeedQueryJSON.Spot> spots = new ArrayList<>();

    /**
     * Runs the directory scan on a worker thread into a list of its own, which replaces the spots
     * list on the UI thread, so the grid reads the old list until the scan ends.
     */
    private void loadDownloadedSpots() {
        if (spots != null) {
            // Stays visible until the UI-thread update hides it; if starting the thread throws, it
            // is hidden at once.
            progressContainer.setVisibility(View.VISIBLE);
            try {
                new Thread(new Runnable() {
                    public void run() {
                        // Only numeric directories that contain a custom.jpg preview are listed;
                        // all other entries are skipped.
                        if (getContext() != null) {
                            // If the fragment is detached while the thread runs, the scan does
                            // nothing and leaves the list and spinner as they were.
                            File dir = new File(getContext().getExternalFilesDir(null) + "");
                            File[] files = dir.listFiles();
                            if (files == null) {
                                // Without a readable directory nothing is listed.
                                files = new File[0];
                            }
                            ArrayList<FeedQueryJSON.Spot> found = new ArrayList<>();
                            for (int i = 0; i < files.length; i++) {
                                FeedQueryJSON.Spot spot = new FeedQueryJSON().new Spot();
                                String fileName = files[i].getName();
                                if (fileName.equals(".p") || fileName.equals("custom.jpg")
                                        || fileName.equals("custom_tx.jpg") || fileName.startsWith("mask")) {
                                    continue;
                                }
                                int id;
                                try {
                                    id = Integer.parseInt(fileName);
                                } catch (NumberFormatException nfe) {
                                    continue;
                                }
                                if (getContext() != null) {
                                    // A numeric folder counts only when it holds custom.jpg; one
                                    // without that preview stays hidden.
                                    File previewFile = new File(getContext().getExternalFilesDir(null) + "/" + id + "/custom.jpg");
                                    if (previewFile.exists()) {
                                        spot.setId(id);
                                        found.add(spot);
                                    }
                                }
                            }
                            // Example: entries 12, 7, abc, mask1 and custom.jpg, with custom.jpg
                            // in both numeric folders, give found = [12, 7], reversed to [7, 12];
                            // this only reverses whatever order listFiles returned.
                            Collections.reverse(found);
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        spots.clear();
                                        spots.addAll(found);
                                        progressContainer.setVisibility(View.GONE);
                                        // Runs after the list is refilled, so the grid redraws
                                        // with the new contents.
                                        adapter.refresh();
                                    }
                                });
                            }
                        }
                    }
                }).start();
            } catch (Exception e) {
                progressContainer.setVisibility(View.GONE);
                e.printStackTrace();
            }
        }
    }

    private void deleteRecursively(File fileOrDirectory) {
        // Children are deleted first because File.delete removes a directory only when it is
        // empty.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursively(child);
            }
        }
        fileOrDirectory.delete();
    }

    private void openDownloadedStyle(String styleName, int id, int position, int spotCategoryId) {
        // The first tile always sets rewardCompletedFlag, others only when shouldShowNativeAd(id,
        // position) returns true; the flag is a static on MainActivity and is passed on as
        // needsRewardedAd.
        if (position == 0 || (getActivity() != null && ((MainActivity)getActivity()).shouldShowNativeAd(id, position))) {
            MainActivity.rewardCompletedFlag = true;
        } else {
            MainActivity.rewardCompletedFlag = false;
        }
        // Records DOWNLOADED as the style and the folder id before the preview opens; preferences
        // is set in onCreateView, so this needs the view to exist.
        preferences.edit().putString("key_style_p_enum", ThemeStyle.DOWNLOADED.name()).putInt("downloadedId", id).apply();
        Bundle bundle = new Bundle();
        bundle.putString("styleName", styleName);
        bundle.putBoolean("isGold", MainActivity.isPremium);
        bundle.putBoolean("isFromMyDownloads", true);
        bundle.putBoolean("needsRewardedAd", MainActivity.rewardCompletedFlag);
        bundle.putBoolean("needsInterstitialAd", false);
        if (getActivity() != null) {
            ((MainActivity)getActivity()).showPreviewThemeFragment(bundle);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        openDownloadedStyle("", spots.get(position).getId(), position, 0);
    }

    @Override
    public void onCustomStyleDeleted(int position) {
        // The spot and folder path are read on the calling thread, so position must still match
        // the list. For id 12 the folder <external files dir>/12/ is removed with all its contents
        // before the rescan.
        FeedQueryJSON.Spot spot = spots.get(position);
        String folderPath = getActivity().getExternalFilesDir(null) + "/" + spot.getId() + "/";
        final File directory = new File(folderPath);
        try {
            new Thread(new Runnable() {
                public void run() {
                    deleteRecursively(directory);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // Rebuilds the whole list from disk instead of removing one entry,
                                // so positions match the folders that remain.
                                loadDownloadedSpots();
                            }
                        });
                    }
                }
            }).start();
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_downloaded, container, false);
        ButterKnife.bind(this, rootView);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        // This fragment serves as both the click listener and the deletion listener.
        adapter = new DownloadedRecyclerViewAdapter(getContext(), spots, this, this);
        recyclerView.setAdapter(adapter);
        // The first scan runs after binding because loadDownloadedSpots uses progressContainer.
        loadDownloadedSpots();
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reloads only once for each time downloadsChanged is set, then clears it; before the view
        // exists it waits, as onCreateView scans anyway.
        if(isVisibleToUser && MainActivity.downloadsChanged && getView() != null) {
            loadDownloadedSpots();
            MainActivity.downloadsChanged = false;
        }
    }
}
