/*
 * Previews a glitter wallpaper theme on a FullPreviewSurfaceView and lets the user tune autodetect
 * density, invert, texture and an initials overlay before the wallpaper is set, bought or unlocked
 * with ads. onCreateView reads the fragment arguments and static MainActivity flags to decide
 * which layouts, banner placement and buttons appear, then wires listeners that pass each change
 * to the surface view and mirror it in fields. When the set-wallpaper button is pressed, those
 * fields are written to SharedPreferences under plain keys or "_preview" keys, depending on
 * whether a rewarded ad is still due, and MainActivity is told through handleActivityResult.
 * MainActivity drives the ad-unlock flow back into onAdProgress and setAdLoading, and the surface
 * view reports readiness through onThemeLoaded. onDestroy deletes the downloaded theme folder
 * unless keepFiles or one of the origin flags says to keep it.
 */
package com.altator.glitter.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.altator.glitter.FullPreviewSurfaceView;
import com.altator.glitter.IntroDialog;
import com.altator.glitter.MainActivity;
import com.altator.glitter.MyCustomAdTitleTextView;
import com.altator.glitter.MyCustomTitleTextView;
import com.altator.glitter.OnThemeLoadedListener;
import com.altator.glitter.R;
import com.altator.glitter.ThemeStyle;
import com.altator.glitter.Util;
import com.altator.glitter.WebBrowseActivity;
import com.altator.glitter.model.GenericResponseJSON;
import com.altator.glitter.network.RetrofitClient;
import com.altator.glitter.network.UploadService;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements OnThemeLoadedListener so the surface view, registered as listener at the end of
 * onCreateView, can report when the theme has finished loading and the initials sheet may open.
 */
public class PreviewThemeFragment extends Fragment implements OnThemeLoadedListener {
    /**
     * Preference key recording that the intro dialog has been shown; onCreateView shows
     * IntroDialog while it reads false and stores true right after.
     */
    private final String introShownKey = "key_intro_shown";
    /**
     * The annotated view fields are filled by ButterKnife.bind in onCreateView and many are set to
     * null again in onDestroyView, which is why callbacks that can outlive the view check them for
     * null first.
     */
    @BindView(R.id.is_initials_layout)
    RelativeLayout initialsBottomSheet;
    @BindView(R.id.un_initials)
    CheckBox enableInitialsCheckbox;
    @BindView(R.id.big_initials)
    EditText bigInitialsEditText;
    @BindView(R.id.firstname_initials)
    EditText initialsFirstNameEditText;
    @BindView(R.id.cancel_bottom_sheet_button)
    AppCompatButton cancelBottomSheet;
    @BindView(R.id.ad_view_container)
    FrameLayout adView;
    @BindView(R.id.ad_view_container_temp)
    FrameLayout adViewContainerTemp;
    @BindView(R.id.small_color_1)
    View small_color1;
    @BindView(R.id.small_color_2)
    View small_color2;
    @BindView(R.id.small_color_3)
    View small_color3;
    @BindView(R.id.small_color_4)
    View small_color4;
    @BindView(R.id.big_color_1)
    View big_color1;
    @BindView(R.id.big_color_2)
    View big_color2;
    @BindView(R.id.big_color_3)
    View big_color3;
    @BindView(R.id.big_color_4)
    View big_color4;
    @BindView(R.id.big_color_5)
    View big_color5;
    @BindView(R.id.big_color_6)
    View big_color6;
    @BindView(R.id.button_set_wallpaper)
    RelativeLayout setWallpaperLayout;
    @BindView(R.id.watch_ad_progress_bar)
    ProgressBar watchAdsProgressbar;
    @BindView(R.id.unlock_wall_text)
    MyCustomTitleTextView watchAdsText;
    @BindView(R.id.ad_count_text)
    MyCustomAdTitleTextView adsToWatchCountText;
    @BindView(R.id.watch_next_ad_button)
    Button watchNextAdButton;    //actual text
    @BindView(R.id.shimmer_layout_ads)
    ShimmerFrameLayout watchNextAdButtonLayout;  //shimmer to be above text
    @BindView(R.id.daily_reward_tag)
    LinearLayout dailyRewardTag;
    @BindView(R.id.unlock_with_ads_layout)
    RelativeLayout unlockWithAdsLayout;
    @BindView(R.id.lux_tag_image)
    ImageView luxTagImage;
    @BindView(R.id.to_get_free_wall_text_view)
    MyCustomTitleTextView toGetWallpaperText;
    @BindView(R.id.button_purchase)
    RelativeLayout payButtonLayout;
    @BindView(R.id.price_button_text)
    MyCustomAdTitleTextView priceButtonText;
    @BindView(R.id.lux_unlock_title)
    TextView unlockTitle;
    @BindView(R.id.lux_unlock_ads_text)
    TextView unlockAdsText;
    @BindView(R.id.unlock_image_icon)
    ImageView unlockImageIcon;
    @BindView(R.id.set_wallpaper_icon)
    ImageView setWallpaperIcon;
    @BindView(R.id.or_image)
    ImageView orImage;
    @BindView(R.id.or_layout)
    LinearLayout orLayout;
    @BindView(R.id.loading_next_ad_layout)
    LinearLayout loadingNextAdTextLayout;
    /**
     * False for a paid pack until onAdProgress reports that every needed ad was watched;
     * onSetWallpaperLayoutClicked uses it to choose between setting the wallpaper and starting the
     * purchase, and onPurchaseButtonClicked uses it to decide whether to close the preview.
     */
    boolean canSetWallpaper = false;
    @BindView(R.id.share_image_button)
    FloatingActionButton shareImageButton;
    @BindView(R.id.report_abuse_button)
    FloatingActionButton reportAbuseButton;
    @BindView(R.id.upload_image_button)
    FloatingActionButton uploadImageButton;
    @BindView(R.id.initials_imageview_container)
    FloatingActionButton initialsButton;
    @BindView(R.id.options)
    LinearLayout optionsLayout;
    @BindView(R.id.checkbox_oldtv)
    CheckBox autodetectCheckbox;
    @BindView(R.id.checkbox_invert)
    CheckBox invertCheckbox;
    @BindView(R.id.checkbox_texture)
    CheckBox textureCheckbox;
    @BindView(R.id.img_surfaceview)
    public FullPreviewSurfaceView surfaceView;
    @BindView(R.id.density_seek_bar)
    SeekBar densitySeekBar;
    @BindView(R.id.seekbar_density_layout)
    LinearLayout seekbarDensityLayout;
    @BindView(R.id.progress_bar_upload)
    ProgressBar progressBar;
    @BindView(R.id.main_content)
    public CoordinatorLayout parentLayout;
    @BindView(R.id.preview_layout)
    public ConstraintLayout previewLayout;
    @BindView(R.id.background_fragment_preview)
    public ImageView backgroundLayout;
    @BindView(R.id.layout_autodetect)
    LinearLayout autodetectLayout;
    @BindView(R.id.shareMenu)
    FloatingActionsMenu shareMenuButton;
    @BindView(R.id.favourites_fab)
    FloatingActionButton addToFavouritesButton;
    @BindView(R.id.update_thumb_button)
    FloatingActionButton updateThumbButton;
    @BindView(R.id.update_mask_button)
    FloatingActionButton updateMaskButton;
    /**
     * Selected initials colours, 1-based: the click handlers set the small index to 1..4 and the
     * big index to 1..8; saveInitialsAndApply stores both and passes them to setInitials.
     */
    private int smallColorIndex = 1;
    private int bigColorIndex = 1;
    /**
     * True when the packName argument is non-empty; it hides the share menu and favourites and
     * switches the layout to the purchase or ad-unlock buttons.
     */
    private boolean isPaidPack;
    private BottomSheetBehavior bottomSheetBehavior;
    private SharedPreferences preferences;
    private boolean isInitials;
    private boolean isDailyReward;
    /**
     * Theme name from the arguments, used as the analytics name whenever the stored style is not
     * DOWNLOADED.
     */
    String styleName;
    private String bigInitials;
    private String initialsFirstName;
    /**
     * Last density chosen on the seek bar; it stays 0 until the autodetect listener or a seek bar
     * change sets it, because the initial setProgress(50) runs before any listener is attached.
     */
    private int densityValue;
    private int textureOpacity;
    /**
     * Set by onSetWallpaperLayoutClicked; while false, onDetach tells MainActivity that the
     * preview was left without a wallpaper request.
     */
    private boolean wallpaperRequested;
    private boolean autodetectEnabled;
    private boolean invertEnabled;
    private boolean textureEnabled;
    private boolean initialsEnabled;
    /**
     * Lets onThemeLoaded expand the initials sheet on the first load of this fragment instance and
     * not again when the theme loads later.
     */
    private boolean initialsSheetPending = true;
    private String packName;
    private String packSku;
    private FirebaseAnalytics analytics;
    /**
     * From the arguments; when true, onCreateView leaves the banner out of the container and
     * onResume adds it after a 500 ms delay, and onAdProgress clears it once the ads are done.
     */
    private boolean needsInterstitialAd;
    private AdSize adSize;
    private AdView bannerAdView;
    /**
     * From the arguments; decides whether sharing and setting the wallpaper go through a rewarded
     * ad first, and which preference keys the settings are saved under.
     */
    private boolean needsRewardedAd;
    /**
     * Becomes true in onAdProgress when the last ad is watched; afterwards onWatchAdsButtonClicked
     * stops logging a start event.
     */
    private boolean adRewardComplete;
    /**
     * While true, onDestroy keeps the downloaded theme folder; set by favourites, forced-ad
     * sharing, setting the wallpaper and completing the ad unlock, and reset to false at the end
     * of onCreateView.
     */
    private boolean keepFiles = false;
    /**
     * From the arguments; a theme opened from the user's downloads is not deleted in onDestroy.
     */
    private boolean fromMyDownloads;

    /**
     * Called by every colour click handler after it changes an index. It does nothing while the
     * initials checkbox is off, so the new index then stays in memory only until the next call;
     * otherwise it shows the activity's progress indicator, stores both indices and redraws the
     * surface with the current texts.
     */
    private void saveInitialsAndApply() {
        if (this.initialsEnabled) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).setProgressVisible(true);
            }
            // commit writes synchronously, so the stored indices are on disk before the surface is
            // redrawn.
            preferences.edit().putInt("key_initials_small_color_index", smallColorIndex).putInt("key_initials_big_color_index", bigColorIndex).commit();

            if (initialsEnabled) {
                surfaceView.setInitials(initialsEnabled, bigInitials, initialsFirstName, smallColorIndex, bigColorIndex);
            }
        }
    }

    /**
     * Depth-first delete: children go before their directory because File.delete fails on a
     * non-empty directory. Any exception, including one from a null directory listing, is
     * swallowed, so a failed branch leaves its remaining files in place without notice.
     */
    private void deleteRecursively(File fileOrDirectory) {
        try {
            if (fileOrDirectory.isDirectory()) {
                File[] listFiles = fileOrDirectory.listFiles();
                for (File file : listFiles) {
                    this.deleteRecursively(file);
                }
            }
            fileOrDirectory.delete();
        } catch (Exception ignore) {
        }
    }


    /**
     * Started by the update-mask button. It sends custom_tx.jpg from the theme's own folder in the
     * external files dir as the multipart part "image", together with the invert checkbox as 1 or
     * 0, and reports the result in a snackbar. Example: downloadedId 42 with invert checked sends
     * <external>/42/custom_tx.jpg and 1.
     */
    private void uploadMask() {

        // The download id from preferences, -1 when absent, becomes the shared pendingThemeId. The
        // mask is sent only for ids > 0.
        MainActivity.pendingThemeId = preferences.getInt("downloadedId", -1);
        // The path is built before the id check but the file is only read inside the branch below.
        String mFilePath = getContext().getExternalFilesDir(null) + "/" + MainActivity.pendingThemeId + "/custom_tx.jpg";
        File file = new File(mFilePath);
        if (MainActivity.pendingThemeId > 0) {
            UploadService interfaceService = RetrofitClient.getRetrofit().create(UploadService.class);

            RequestBody requestFile = RequestBody.create(MediaType.parse("image/jpg"), file);

            MultipartBody.Part body = MultipartBody.Part.createFormData("image", file.getName(), requestFile);

            // Retrofit delivers enqueue callbacks on the Android main thread, so the snackbars can
            // be shown directly from them.
            interfaceService.uploadMask(MainActivity.pendingThemeId, invertCheckbox.isChecked() ? 1 : 0, body).enqueue(new Callback<GenericResponseJSON>() {
                @Override
                public void onFailure(Call<GenericResponseJSON> call, Throwable t) {
                    Util.showSnackbar(parentLayout, "Failed to update Mask." + t.getLocalizedMessage());
                }

                @Override
                public void onResponse(Call<GenericResponseJSON> call, Response<GenericResponseJSON> response) {
                    Util.showSnackbar(parentLayout, response.isSuccessful() ? "Mask Updated!" : "Failed to update Mask.");
                }

            });
        }

    }

    /**
     * Started by the update-thumbnail button; pendingThemeId is set from the stored download id
     * (or -1) before the capture starts, in the same way as uploadMask.
     */
    private void refreshThumbnail() {
        MainActivity.pendingThemeId = preferences.getInt("downloadedId", -1);
        surfaceView.captureImage(false, true);
    }

    /**
     * Public so the activity can close the sheet from outside; collapsing also runs the sheet
     * callback in onCreateView, which shows the banner container again.
     */
    public void hideInitialsSheet() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        MainActivity.backToPreviewAllowed = false;
        bigInitialsEditText.clearFocus();
        initialsFirstNameEditText.clearFocus();
    }

    /**
     * Called by the ad flow after each rewarded ad with the number watched and the number needed.
     * Only exact equality unlocks: for 3 of 3 the options, density slider and set-wallpaper button
     * appear and the flags are cleared, while for 2 of 3 only the counter text changes, formatted
     * from adsProgress with 2 and 3.
     */
    public void onAdProgress(int watched, long needed) {
        if (needed - watched == 0) {
            // watched all the ads needed
            watchAdsProgressbar.setVisibility(View.GONE);
            optionsLayout.setVisibility(View.VISIBLE);
            seekbarDensityLayout.setVisibility(View.VISIBLE);
            setWallpaperLayout.setVisibility(View.VISIBLE);
            unlockWithAdsLayout.setVisibility(View.GONE);
            orLayout.setVisibility(View.GONE);
            unlockTitle.setText(getString(R.string.set_as_wallpaper));
            unlockAdsText.setVisibility(View.GONE);
            unlockImageIcon.setVisibility(View.GONE);
            setWallpaperIcon.setVisibility(View.VISIBLE);
            // With these flags cleared, a later set-wallpaper click takes the direct path and
            // saves to the live preference keys instead of the _preview keys.
            canSetWallpaper = true;
            needsRewardedAd = false;
            needsInterstitialAd = false;
            keepFiles = true;
            adRewardComplete = true;
            analytics.logEvent("unlock_with_ads_reward_complete", new Bundle());
        }
        // These run on every report, partial or final, so the purchase alternative disappears as
        // soon as the first ad is counted.
        orImage.setVisibility(View.GONE);
        toGetWallpaperText.setVisibility(View.GONE);
        payButtonLayout.setVisibility(View.GONE);
        watchNextAdButtonLayout.setVisibility(View.VISIBLE);
        if (getResources() != null) {
            watchAdsText.setText(getResources().getText(R.string.completed));
        }
        adsToWatchCountText.setText(String.format(getString(R.string.adsProgress), watched, needed));
    }


    /**
     * Opened by the upload button. When an upload is still allowed in this session, the terms
     * dialog's positive button either simulates the submission or sends custom.jpg to
     * UploadService; its neutral button opens WebBrowseActivity and its negative button just
     * closes the dialog.
     */
    public void showUploadDialog() {
        {
            // The dialog builder needs a context, so a detached fragment shows nothing.
            if (getContext() == null) return;
            // reviewUploadAvailable false means an upload was already submitted in this session. It then
            // shows only the notice dialog, and nothing is sent.
            AlertDialog.Builder dialogBuilder = !MainActivity.reviewUploadAvailable ?
                    new AlertDialog.Builder(getContext())
                            .setTitle("Review in progress")
                            .setMessage("You have already uploaded this file for a review.\n\nPlease choose another photo from the gallery.")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                // Empty handler: AlertDialog dismisses itself when a button is
                                // pressed, so this just closes the notice.
                                public void onClick(DialogInterface dialog, int which) {
                                }

                            })
                    :
                    new AlertDialog.Builder(getContext())
                            .setTitle("Share Wallpaper Terms and Conditions")
                            .setMessage("By submitting any content you represent that you have read and accept the Terms of Service.\n\nPlease do not upload personal photos. All uploaded images will be reviewed.")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // With simulateUpload set, submission is only shown to the user:
                                    // a 1500 ms progress, then the success message. No request is
                                    // made in this branch.
                                    if (MainActivity.simulateUpload) {

                                        // The upload button is hidden while the progress bar
                                        // shows, so the same upload cannot be started twice from
                                        // this screen.
                                        progressBar.setVisibility(View.VISIBLE);
                                        uploadImageButton.setVisibility(View.GONE);


                                        // Handler() binds to the looper of the calling thread, the
                                        // UI thread here, so the delayed runnable can touch views.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The preview may have been left meanwhile.
                                                if (progressBar != null) {
                                                    progressBar.setVisibility(View.GONE);
                                                }
                                                Util.showSnackbar(parentLayout, "Wallpaper submitted for review. Thanks for sharing.");
                                                MainActivity.reviewUploadAvailable = false;
                                            }
                                        }, 1500);

                                    } else {
                                        progressBar.setVisibility(View.VISIBLE);
                                        uploadImageButton.setVisibility(View.GONE);

                                        UploadService interfaceService = RetrofitClient.getRetrofit().create(UploadService.class);


                                        // custom.jpg is read from the root of the external files
                                        // dir, unlike the per-theme folder used by uploadMask.
                                        File file = new File(getContext().getExternalFilesDir(null) + "/custom.jpg");
                                        RequestBody requestFile = RequestBody.create(MediaType.parse("image/jpg"), file);
                                        MultipartBody.Part body = MultipartBody.Part.createFormData("image", file.getName(), requestFile);
                                        // Fixed description sent with every real upload.
                                        String descriptionString = "User";

                                        interfaceService.uploadFile(descriptionString, body).enqueue(new Callback<GenericResponseJSON>() {
                                            @Override
                                            public void onFailure(Call<GenericResponseJSON> call, Throwable t) {
                                                // Both views are checked because onDestroyView sets
                                                // them to null while the request may still be
                                                // running.
                                                if (progressBar != null && uploadImageButton != null) {
                                                    progressBar.setVisibility(View.GONE);
                                                    uploadImageButton.setVisibility(View.VISIBLE);
                                                }
                                                Util.showSnackbar(parentLayout, "Failed to submit. Please try again later.");
                                            }

                                            @Override
                                            public void onResponse(Call<GenericResponseJSON> call, Response<GenericResponseJSON> response) {
                                                if (!response.isSuccessful()) {
                                                    // A non-2xx response is routed through onFailure
                                                    // with a null throwable, which onFailure does not
                                                    // read, so it gets the same restore and error
                                                    // message as a network failure.
                                                    onFailure(call, null);
                                                    return;
                                                }
                                                // After success the upload button stays hidden,
                                                // matching reviewUploadAvailable being false for the
                                                // rest of the session.
                                                if (progressBar != null) {
                                                    progressBar.setVisibility(View.GONE);
                                                }
                                                Util.showSnackbar(parentLayout, "Wallpaper submitted for review. Thanks for sharing!");
                                                // An accepted upload ends the session's upload
                                                // option, so the next attempt gets the "Review in
                                                // progress" dialog.
                                                MainActivity.reviewUploadAvailable = false;
                                            }

                                        });
                                    }
                                }

                            })
                            .setNegativeButton(android.R.string.no, null)
                            .setNeutralButton("Terms of Service", new DialogInterface.OnClickListener() {
                                // Opens WebBrowseActivity with no extras to show the terms.
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent termsIntent = new Intent(getActivity(), WebBrowseActivity.class);
                                    startActivity(termsIntent);
                                }
                            })
                            .setIcon(R.mipmap.share);

            dialogBuilder.show();
        }
    }


    /**
     * Called by the ad flow with true once a rewarded ad is ready and false while the next one
     * loads. While loading, the purchase alternative and watch button are hidden and the unlock
     * layout can't be clicked; when ready the watch button is shown at full alpha and enabled
     * again.
     */
    public void setAdLoading(boolean adLoaded) {
        if (adLoaded) {
            this.loadingNextAdTextLayout.setVisibility(View.GONE);
            this.watchNextAdButtonLayout.setVisibility(View.VISIBLE);
            this.watchNextAdButton.setEnabled(true);
            this.watchNextAdButtonLayout.setAlpha(1);
            this.unlockWithAdsLayout.setEnabled(true);
            this.unlockWithAdsLayout.setClickable(true);
        } else {
            this.orImage.setVisibility(View.GONE);
            this.toGetWallpaperText.setVisibility(View.GONE);
            this.payButtonLayout.setVisibility(View.GONE);
            // Puts the small diamond drawable to the left of the count text; 0 means no drawable
            // on the other three sides.
            this.adsToWatchCountText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.diamond_icon_small, 0, 0, 0);
            // show progress until ad is ready
            this.loadingNextAdTextLayout.setVisibility(View.VISIBLE);
            this.watchNextAdButtonLayout.setVisibility(View.GONE);
            this.unlockWithAdsLayout.setEnabled(false);
            this.unlockWithAdsLayout.setClickable(false);
        }
    }

    /**
     * Called by the surface view once the theme is ready; the work is posted to the UI thread
     * because it changes views. Only the isInitials argument path acts here: checking the box
     * fires its listener, which turns initials on in the surface, and the sheet is expanded on the
     * first load only. Unchecking the box earlier sets isInitials to false, so later loads do
     * nothing.
     */
    @Override
    public void onThemeLoaded() {
        if (isInitials) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (enableInitialsCheckbox != null) {
                        enableInitialsCheckbox.setChecked(true);
                    }
                    if (initialsSheetPending) {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        MainActivity.backToPreviewAllowed = true;
                        initialsSheetPending = false;
                    }
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    /**
     * Each small colour handler stores its index and reapplies; the index reaches the surface only
     * while initials are enabled.
     */
    @OnClick(R.id.small_color_1)
    public void onSmallColor1() {
        smallColorIndex = 1;
        saveInitialsAndApply();
    }

    @OnClick(R.id.small_color_2)
    public void onSmallColor2() {
        smallColorIndex = 2;
        saveInitialsAndApply();
    }

    @OnClick(R.id.small_color_3)
    public void onSmallColor3() {
        smallColorIndex = 3;
        saveInitialsAndApply();
    }

    @OnClick(R.id.small_color_4)
    public void onSmallColor4() {
        smallColorIndex = 4;
        saveInitialsAndApply();
    }

    /**
     * Big colour handlers follow the same pattern with indices 1 to 8; the chosen big index is
     * also logged as selected_texture when the wallpaper is set.
     */
    @OnClick(R.id.big_color_1)
    public void onBigColor1() {
        bigColorIndex = 1;
        saveInitialsAndApply();
    }

    @OnClick(R.id.big_color_2)
    public void onBigColor2() {
        bigColorIndex = 2;
        saveInitialsAndApply();
    }

    @OnClick(R.id.big_color_3)
    public void onBigColor3() {
        bigColorIndex = 3;
        saveInitialsAndApply();
    }

    @OnClick(R.id.big_color_4)
    public void onBigColor4() {
        bigColorIndex = 4;
        saveInitialsAndApply();
    }

    @OnClick(R.id.big_color_5)
    public void onBigColor5() {
        bigColorIndex = 5;
        saveInitialsAndApply();
    }

    @OnClick(R.id.big_color_6)
    public void onBigColor6() {
        bigColorIndex = 6;
        saveInitialsAndApply();
    }

    @OnClick(R.id.big_color_7)
    public void onBigColor7() {
        bigColorIndex = 7;
        saveInitialsAndApply();
    }

    @OnClick(R.id.big_color_8)
    public void onBigColor8() {
        bigColorIndex = 8;
        saveInitialsAndApply();
    }

    /**
     * Builds the preview view: reads the arguments, binds the views, chooses which layouts, tags,
     * banners and buttons show for this theme and the user's purchase state, logs analytics, and
     * then attaches every listener. The arguments bundle must be present. ButterKnife.bind must
     * run before any bound field is used, and the surface listener is registered last, after all
     * controls exist.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        // getBoolean returns false for a missing key, so a bundle without these flags opens a
        // plain preview.
        isInitials = bundle.getBoolean("isInitials");
        fromMyDownloads = bundle.getBoolean("isFromMyDownloads");
        isDailyReward = bundle.getBoolean("isDailyReward");
        adRewardComplete = false;
        // preferences is read by nearly every handler and by onDestroy, so it has to be set here
        // before anything else can use it.
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        View view = inflater.inflate(R.layout.fragment_preview, container, false);
        ButterKnife.bind(this, view);
        // show daily reward tag when feature is active and the mode was selected
        if (MainActivity.dailyRewardEnabled && isDailyReward) {
            dailyRewardTag.setVisibility(View.VISIBLE);
            // Marks the downloads list as changed when a daily-reward theme is previewed.
            MainActivity.downloadsChanged = true;
        } else {
            dailyRewardTag.setVisibility(View.GONE);
        }
        if (getResources() != null) {
            // Shows how many ads remain; e.g. a target of 3 with 1 reward already counted shows
            // "2".
            adsToWatchCountText.setText("" + (MainActivity.luxUnlockAdsTargetCount - MainActivity.luxRewardCount));
        }
        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(getContext());
        // The stored initials are the starting values, so setting a wallpaper without touching
        // the initials stores them back unchanged.
        bigInitials = preferences.getString("key_initials_big", "A");
        initialsFirstName = preferences.getString("key_initials_firstname", "Anna");
        bigInitialsEditText.setText(bigInitials);
        initialsFirstNameEditText.setText(initialsFirstName);
        // BottomSheetBehavior.from needs the sheet to be a direct child of a CoordinatorLayout
        // with the bottom-sheet behaviour set, and throws otherwise.
        bottomSheetBehavior = BottomSheetBehavior.from(initialsBottomSheet);
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Only the settled collapsed and expanded states act; dragging and settling states
                // leave the flag and the banner unchanged.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    MainActivity.backToPreviewAllowed = false;
                    if (adView != null) adView.setVisibility(View.VISIBLE);
                }
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    MainActivity.backToPreviewAllowed = true;
                    if (adView != null) adView.setVisibility(View.GONE);
                }
            }
        });
        // The slider starts at 50 and, with invert and texture, stays disabled until autodetect is
        // turned on; no listener is attached yet, so these calls change no fields.
        densitySeekBar.setProgress(50);
        densitySeekBar.setEnabled(false);
        invertCheckbox.setEnabled(false);
        textureCheckbox.setEnabled(false);
        // valueOf throws IllegalArgumentException if the stored name is not a ThemeStyle constant;
        // a missing key falls back to RAINBOW.
        ThemeStyle currentThemeStyleP = ThemeStyle.valueOf(preferences.getString("key_style_p_enum", ThemeStyle.RAINBOW.name()));

        styleName = bundle.getString("styleName");
        if (currentThemeStyleP == ThemeStyle.CUSTOM) {
            this.uploadImageButton.setVisibility(View.VISIBLE);
            this.reportAbuseButton.setVisibility(View.GONE);
        } else {
            this.uploadImageButton.setVisibility(View.GONE);
            this.reportAbuseButton.setVisibility(View.VISIBLE);
        }
        // Autodetect and initials are offered for CUSTOM and DOWNLOADED styles. For the margin
        // case here, 8 dp at a display density of 2.0 is 16 px, so the preview gets 16 px top and
        // bottom and the density row 32 px above and 64 px below.
        if (currentThemeStyleP == ThemeStyle.CUSTOM || currentThemeStyleP == ThemeStyle.DOWNLOADED) {
            autodetectLayout.setVisibility(View.VISIBLE);
            initialsButton.setVisibility(View.VISIBLE);
            //preview layout below initials - recalculate margins/paddings because of the shown main elements
            if (MainActivity.hasPremiumPurchase || MainActivity.isPremium || MainActivity.bannerBehaviour == 0 || MainActivity.bannerBehaviour == 3) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) previewLayout.getLayoutParams();
                // applyDimension converts dp to pixels with the display density and the cast
                // truncates any fraction.
                int margins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getContext().getResources().getDisplayMetrics());
                layoutParams.setMargins(0, margins, 0, margins);
                ViewGroup.MarginLayoutParams seekbarDensityLayoutParams = (ViewGroup.MarginLayoutParams) seekbarDensityLayout.getLayoutParams();
                seekbarDensityLayoutParams.setMargins(0, margins * 2, 0, margins * 4);
            }
        } else {
            autodetectLayout.setVisibility(View.GONE);
            initialsButton.setVisibility(View.GONE);
            //preview layout on top, no initials button active - recalculate margins/paddings because of the missing main elements
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) previewLayout.getLayoutParams();
            // Styles without initials get a 50 dp margin, e.g. 150 px on a 3.0 density display.
            int margins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getContext().getResources().getDisplayMetrics());
            layoutParams.setMargins(0, margins, 0, margins);
        }
        packName = bundle.getString("packName");
        packSku = bundle.getString("packSku");
        needsRewardedAd = bundle.getBoolean("needsRewardedAd", false);
        needsInterstitialAd = bundle.getBoolean("needsInterstitialAd", false);
        // Only changes which analytics event name is logged below.
        boolean fromCategory = bundle.getBoolean("isFromCategory", false);

        Bundle bundleAnalytics = new Bundle();
        String name;
        // A downloaded theme is identified by its id as text, e.g. "42", or "-1" when no id is
        // stored.
        if (currentThemeStyleP == ThemeStyle.DOWNLOADED) {
            name = "" + preferences.getInt("downloadedId", -1);
        } else {
            name = styleName;
        }
        bundleAnalytics.putString(FirebaseAnalytics.Param.CONTENT_TYPE, name);
        // for rewarded ad scenarios, log requested event
        if (!MainActivity.isPremium && needsRewardedAd) {
            analytics.logEvent("rewarded_ad_option_show", bundleAnalytics);
        }
        String eventName = fromCategory ? "preview_theme_in_category" : "preview_theme";
        analytics.logEvent(eventName, bundleAnalytics);

        // The share title announces an ad only when both the argument and the global flag ask for
        // a forced rewarded ad, the same test the share click handler uses.
        if (needsRewardedAd && MainActivity.saveShareForceRewardedAd) {
            shareImageButton.setTitle(getString(R.string.share_after_ad_button));
        } else {
            shareImageButton.setTitle(getString(R.string.share_button));
        }

        // set the correct button behaviour based on purchase or not
        String packPrice = bundle.getString("packPrice");
        if ((packName != null) && packName.length() > 0) {
            canSetWallpaper = false;
            isPaidPack = true;

            // Three cases for the unlock text: with ad unlocking on, the price goes on the
            // separate price button; non-subscribers get it in the title; subscribers keep the
            // title from the layout. Example: packName "Gold", packPrice "1.99" and no daily
            // reward give "UNLOCK ALL IN Gold FOR 1.99".
            if (MainActivity.luxUnlockWithAdsEnabled) {
                priceButtonText.setText(packPrice);
            } else if (MainActivity.subscriptionType <= 0) {
                if (MainActivity.dailyRewardEnabled) {
                    unlockTitle.setText("UNLOCK ALL LUX + NO ADS FOR " + packPrice + " OR RECEIVE AS DAILY REWARD");
                } else {
                    unlockTitle.setText("UNLOCK ALL IN " + packName + " FOR " + packPrice);
                }
            }
            unlockImageIcon.setVisibility(View.VISIBLE);
            setWallpaperIcon.setVisibility(View.GONE);
            shareMenuButton.setVisibility(View.GONE);
            if (MainActivity.luxUnlockWithAdsEnabled) {
                this.luxTagImage.setVisibility(View.VISIBLE);
                // Picasso loads the tag drawable into the image: the pro tag for subscribers, the
                // lux tag otherwise.
                if (MainActivity.subscriptionType > 0) {
                    Picasso.get().load(R.drawable.pro_tag).into(luxTagImage);
                } else {
                    Picasso.get().load(R.drawable.lux_tag).into(luxTagImage);
                }

            }
        } else {
            isPaidPack = false;
            shareMenuButton.setVisibility(View.VISIBLE);
            canSetWallpaper = true;
            // Non-paid themes can be set directly; the title only says an ad must be watched first
            // when the user is not premium and a rewarded ad is required.
            if (MainActivity.isPremium || !needsRewardedAd) {
                unlockTitle.setText(getString(R.string.set_as_wallpaper));
            } else {
                unlockTitle.setText(getString(R.string.watch_ad_to_set_wallpaper));
            }

            unlockAdsText.setVisibility(View.GONE);
            unlockImageIcon.setVisibility(View.GONE);
            setWallpaperIcon.setVisibility(View.VISIBLE);
            luxTagImage.setVisibility(View.GONE);
        }

        // favourites are only offered for downloaded themes that are not paid packs
        if ((currentThemeStyleP == ThemeStyle.DOWNLOADED) && !isPaidPack) {
            addToFavouritesButton.setVisibility(View.VISIBLE);
        } else {
            addToFavouritesButton.setVisibility(View.GONE);
        }

        // With banner behaviour 3 the shared banner is hidden in this preview and onResume does
        // not reattach it.
        if (MainActivity.bannerBehaviour == 3 && MainActivity.adsEnabled && (getActivity() != null)) {
            bannerAdView = ((MainActivity) getActivity()).getBannerAdView();
            bannerAdView.setVisibility(View.GONE);
        }

        // behind the unlock with ads feature, show ads for non pro users
        if ((!MainActivity.luxUnlockWithAdsEnabled || (MainActivity.luxUnlockWithAdsEnabled && !isPaidPack))
                && (getActivity() != null) && !MainActivity.bannerHiddenByAbuse && !MainActivity.hasPremiumPurchase && !MainActivity.isPremium && !isDailyReward
                && (MainActivity.bannerBehaviour == 2 || MainActivity.bannerBehaviour == 1)) {

            // The banner is shared with the activity: it is taken from its current parent and
            // moved into this screen's container, and the placeholder is sized to the anchored
            // banner height in pixels so the layout reserves its space. A banner without a parent
            // is not moved and the container is hidden.
            bannerAdView = ((MainActivity) getActivity()).getBannerAdView();
            adSize = ((MainActivity) getActivity()).getAnchoredBannerSize();
            ViewGroup.LayoutParams layoutParams = adViewContainerTemp.getLayoutParams();
            layoutParams.height = ((MainActivity) getActivity()).dpToPx(adSize.getHeight());
            adViewContainerTemp.setLayoutParams(layoutParams);
            // A View can have only one parent and addView throws IllegalStateException otherwise,
            // so the banner is removed from its old parent first.
            if (bannerAdView != null && bannerAdView.getParent() != null) {
                ((ViewGroup) bannerAdView.getParent()).removeView(bannerAdView);
                // With an interstitial pending, the banner is not added here; onResume adds it
                // after its 500 ms delay.
                if (!needsInterstitialAd) {
                    adView.addView(bannerAdView);
                }
                bannerAdView.setVisibility(View.VISIBLE);
                // When the initials sheet will open, the banner container starts hidden, matching
                // the sheet callback that hides it while expanded.
                if (!isInitials) {
                    adView.setVisibility(View.VISIBLE);
                } else {
                    adView.setVisibility(View.GONE);
                }
            } else {
                adView.setVisibility(View.GONE);
            }
        }

        if (MainActivity.subscriptionType > 0) {
            //Pro user will see all extra options, no matter if paidPack or not
            if (isPaidPack) {         // check if pro user and paid pack, show all option elements
                optionsLayout.setVisibility(View.VISIBLE);
                seekbarDensityLayout.setVisibility(View.VISIBLE);
                unlockWithAdsLayout.setVisibility(View.VISIBLE);
                orLayout.setVisibility(View.GONE);
                setWallpaperLayout.setVisibility(View.VISIBLE);
            } else {
                optionsLayout.setVisibility(View.VISIBLE);
                seekbarDensityLayout.setVisibility(View.VISIBLE);
                setWallpaperLayout.setVisibility(View.VISIBLE);
                unlockWithAdsLayout.setVisibility(View.GONE);
                orLayout.setVisibility(View.GONE);
            }
        } else {    // not a pro user
            if (MainActivity.luxUnlockWithAdsEnabled && isPaidPack) {         // slide in ad unlock feature for normal user
                optionsLayout.setVisibility(View.GONE);
                seekbarDensityLayout.setVisibility(View.GONE);
                unlockWithAdsLayout.setVisibility(View.VISIBLE);
                orLayout.setVisibility(View.VISIBLE);
                setWallpaperLayout.setVisibility(View.GONE);
            } else {
                optionsLayout.setVisibility(View.VISIBLE);
                seekbarDensityLayout.setVisibility(View.VISIBLE);
                setWallpaperLayout.setVisibility(View.VISIBLE);
                unlockWithAdsLayout.setVisibility(View.GONE);
                orLayout.setVisibility(View.GONE);
            }
        }

        // The shown flag is stored even when the activity was finishing and no dialog appeared, so
        // in that case the intro is skipped for good.
        boolean shown = preferences.getBoolean(introShownKey, false);
        // Each new view starts without a wallpaper request, so onDetach reports a cancel unless
        // the set button is pressed on this view.
        wallpaperRequested = false;

        if (!shown) {
            final Dialog dialog = new IntroDialog(getActivity());
            Window window = dialog.getWindow();
            window.setBackgroundDrawableResource(android.R.color.transparent);
            if (getActivity() != null) {
                if (!getActivity().isFinishing()) {
                    dialog.show();
                }
            }
            preferences.edit().putBoolean(introShownKey, true).apply();
        }

        // The frame background is loaded only on API 21 and newer; fit() waits for the ImageView's
        // measured size and scales the drawable to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) Picasso.get().load(R.drawable.frame2).fit().
                into(backgroundLayout);

        // Reads both initials fields, stores them, and forces autodetect on with invert and
        // texture off whenever initials are checked. Checking autodetect here fires its own
        // listener, which enables the density and option controls. The first name is trimmed but
        // the big initials are stored as typed; the delayed text watchers store them upper-cased.
        enableInitialsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // start showing progress bar
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).setProgressVisible(true);
                }
                if (initialsFirstNameEditText != null) {
                    initialsFirstName = initialsFirstNameEditText.getText().toString().trim();
                }
                if (bigInitialsEditText != null) {
                    bigInitials = bigInitialsEditText.getText().toString();
                }
                preferences.edit().putString("key_initials_big", bigInitials).putString("key_initials_firstname", initialsFirstName).commit();
                // enable autodetect checkbox to make it changable
                autodetectCheckbox.setEnabled(true);
                if (isChecked) {
                    // turn autodetect on, texture and invert off
                    autodetectCheckbox.setChecked(true);
                    textureCheckbox.setChecked(false);
                    invertCheckbox.setChecked(false);
                } else {
                    // Clearing isInitials stops onThemeLoaded from checking the box again on later
                    // loads.
                    isInitials = false;
                }
                initialsEnabled = isChecked;
                //update the surface view with initials on/off and initials text
                surfaceView.setInitials(isChecked, bigInitials, initialsFirstName, smallColorIndex, bigColorIndex);
            }
        });

        // Enables or disables the density slider, invert and texture together with autodetect, and
        // records the slider's current position even when autodetect is off.
        autodetectCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                densitySeekBar.setEnabled(isChecked);
                invertCheckbox.setEnabled(isChecked);
                textureCheckbox.setEnabled(isChecked);
                // -1 is passed as the density when autodetect is off. densityValue keeps what the
                // slider shows.
                surfaceView.setAutodetectDensity(isChecked ? densitySeekBar.getProgress() : -1, 50);
                densityValue = densitySeekBar.getProgress();
                autodetectEnabled = isChecked;
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).setProgressVisible(true);
                }
            }
        });

        // Same steps as hideInitialsSheet, so the sheet callback also shows the banner again.
        cancelBottomSheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                bigInitialsEditText.clearFocus();
                initialsFirstNameEditText.clearFocus();
                MainActivity.backToPreviewAllowed = false;
            }
        });

        // applies the text once typing has paused
        bigInitialsEditText.addTextChangedListener(new TextWatcher() {
            // One worker thread per burst of typing: afterTextChanged refreshes lastChangeTime and
            // starts a worker only when none is running. The worker spins until 600 ms have passed
            // since the last change, e.g. keys at 0, 200 and 500 ms let it continue at about 1100
            // ms, then it applies the text and clears updateThread so the next keystroke starts a
            // new worker.
            private long lastChangeTime;
            private Thread updateThread;
            private Runnable delayedUpdate = new Runnable() {
                @Override
                public void run() {
                    while (System.currentTimeMillis() - lastChangeTime <= 600) {
                    }
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).setProgressVisible(true);
                                }
                            }
                        });
                    }
                    // Read once each: onDestroyView may null the fields meanwhile.
                    EditText firstName = initialsFirstNameEditText, big = bigInitialsEditText;
                    if (firstName != null) {
                        initialsFirstName = firstName.getText().toString().trim();
                    }
                    if (big != null) {
                        // Upper-cased before use, so typing "ab" applies and stores "AB".
                        bigInitials = big.getText().toString().toUpperCase();
                    }
                    // The preview may have been closed while typing paused; its surface is then
                    // gone and only the text is stored.
                    FullPreviewSurfaceView surface = surfaceView;
                    if (initialsEnabled && surface != null) {
                        // setInitials is called from this worker thread, not the UI thread.
                        surface.setInitials(initialsEnabled, bigInitials, initialsFirstName, smallColorIndex, bigColorIndex);
                    }
                    // Only the big initials key is saved here; the first-name watcher saves the
                    // other key.
                    preferences.edit().putString("key_initials_big", bigInitials).apply();
                    updateThread = null;
                }
            };

            @Override
            public void afterTextChanged(Editable s) {
                lastChangeTime = System.currentTimeMillis();
                if (updateThread == null) {
                    updateThread = new Thread(delayedUpdate);
                    updateThread.start();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });


        // Same delayed-apply scheme as the big initials watcher but with a 500 ms pause, storing
        // the trimmed first name under its own key.
        initialsFirstNameEditText.addTextChangedListener(new TextWatcher() {
            private long lastChangeTime;
            private Thread updateThread;
            private Runnable delayedUpdate = new Runnable() {
                @Override
                public void run() {
                    while (System.currentTimeMillis() - lastChangeTime <= 500) {
                    }
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).setProgressVisible(true);
                                }
                            }
                        });
                    }
                    EditText firstName = initialsFirstNameEditText, big = bigInitialsEditText;
                    if (firstName != null) {
                        initialsFirstName = firstName.getText().toString().trim();
                    }
                    if (big != null) {
                        bigInitials = big.getText().toString().toUpperCase();
                    }
                    // The preview may have been closed while typing paused; its surface is then
                    // gone and only the text is stored.
                    FullPreviewSurfaceView surface = surfaceView;
                    if (initialsEnabled && surface != null) {
                        surface.setInitials(initialsEnabled, bigInitials, initialsFirstName, smallColorIndex, bigColorIndex);
                    }
                    preferences.edit().putString("key_initials_firstname", initialsFirstName).apply();
                    // Cleared last so a keystroke during the update does not start a second
                    // worker.
                    updateThread = null;
                }
            };

            @Override
            public void afterTextChanged(Editable s) {
                lastChangeTime = System.currentTimeMillis();
                if (updateThread == null) {
                    updateThread = new Thread(delayedUpdate);
                    updateThread.start();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Invert goes straight to the surface and is mirrored in invertEnabled for saving when the
        // wallpaper is set.
        invertCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                surfaceView.setInvert(isChecked);
                invertEnabled = isChecked;
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).setProgressVisible(true);
                }
            }
        });
        // The box is already unchecked, so this call changes nothing and does not fire the
        // listener just attached.
        invertCheckbox.setChecked(false);

        textureCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The progress indicator is shown only when texture is turned on, not when it is
                // turned off.
                surfaceView.setTexture(isChecked);
                textureEnabled = isChecked;
                if (getActivity() != null && isChecked) {
                    ((MainActivity) getActivity()).setProgressVisible(true);
                }
            }
        });

        // densityValue follows every slider move, but the surface is updated only when the touch
        // ends, giving one redraw per drag; the slider is disabled while autodetect is off, so
        // this path runs with autodetect on.
        densitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                densityValue = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                surfaceView.setAutodetectDensity(densityValue, 50);
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).setProgressVisible(true);
                }
            }
        });

        // Keeps the downloaded folder past onDestroy and flags the downloads list as changed.
        addToFavouritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keepFiles = true;
                MainActivity.downloadsChanged = true;
                Util.showSnackbar(parentLayout, "Wallpaper added to Favourites.");
            }
        });

        // Forced-ad sharing captures with the first flag set and keeps the files, so the theme
        // folder is still there after the ad; otherwise a plain capture is made.
        shareImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareMenuButton.collapse();
                if (needsRewardedAd && MainActivity.saveShareForceRewardedAd) {
                    surfaceView.captureImage(true, false);
                    // force flag for file keeper
                    keepFiles = true;
                    // log start
                    Bundle bundle = new Bundle();
                    analytics.logEvent("share_image_reward_start", bundle);
                } else {
                    surfaceView.captureImage(false, false);
                }
            }
        });

        reportAbuseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareMenuButton.collapse();
                // openAdPending is cleared before the mail app opens.
                MainActivity.openAdPending = false;
                int downloadedId = preferences.getInt("downloadedId", -1);
                // ACTION_SENDTO with a mailto: URI restricts the chooser to email apps; the
                // subject carries the stored download id, or -1 when none is stored.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"abuse@reports.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "Glitzy Report abusive content id: " + downloadedId);
                intent.putExtra(Intent.EXTRA_TEXT, "Please give a short description why you think the content is abusive.");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Util.showSnackbar(parentLayout, "No mail app to send the report.");
                }
            }
        });

        uploadImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareMenuButton.collapse();
                showUploadDialog();
            }
        });

        updateThumbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshThumbnail();
            }
        });

        updateMaskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadMask();
            }
        });

        // Toggles the sheet. Expanding also checks the initials box, which fires its listener when
        // the box was unchecked; collapsing leaves initials as they are.
        initialsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    MainActivity.backToPreviewAllowed = true;
                    if (enableInitialsCheckbox != null) {
                        enableInitialsCheckbox.setChecked(true);
                    }
                } else {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    bigInitialsEditText.clearFocus();
                    initialsFirstNameEditText.clearFocus();
                }
            }
        });

        // Registered after all views and listeners are set up, so onThemeLoaded finds the checkbox
        // and sheet ready.
        surfaceView.setThemeLoadedListener(this);
        // Resetting here means a keep decision from an earlier view of this fragment does not
        // carry over to the new one.
        keepFiles = false;
        return view;
    }

    /**
     * Deletes <external files>/<downloadedId>/ when the preview closes for good. Example: id 42,
     * opened neither from downloads nor as a daily reward, and not kept by favourites, sharing,
     * unlocking or setting, removes the whole 42 folder; an id of 0 or -1 skips deletion.
     */
    @Override
    public void onDestroy() {
        int downloadedId = preferences.getInt("downloadedId", -1);
        // A configuration change (rotation, dark mode) recreates the activity and this preview
        // with it: the user has not left, so the theme being previewed stays.
        boolean recreating = getActivity() != null && getActivity().isChangingConfigurations();
        // delete previously downloaded wallpaper
        if (getContext() != null && downloadedId > 0 && !keepFiles && !fromMyDownloads && !isDailyReward && !recreating) {
            String mFilePath = getContext().getExternalFilesDir(null) + "/" + downloadedId + "/";
            File mFile = new File(mFilePath);
            deleteRecursively(mFile);
        }
        super.onDestroy();
    }

    /**
     * Detaches the shared banner from this container so it can be placed elsewhere, releases the
     * surface, and drops the view references so callbacks still pending (upload results, delayed
     * runnables, text-watcher threads) see null and skip their view work.
     */
    @Override
    public void onDestroyView() {

        if (adView != null) {
            adView.removeAllViews();
            adView = null;
        }
        surfaceView.release();
        surfaceView = null;
        unlockTitle = null;
        unlockAdsText = null;
        unlockImageIcon = null;
        setWallpaperIcon = null;
        shareImageButton = null;
        reportAbuseButton = null;
        uploadImageButton = null;
        shareMenuButton = null;
        initialsButton = null;
        updateThumbButton = null;
        updateMaskButton = null;
        progressBar = null;
        densitySeekBar = null;
        cancelBottomSheet = null;
        autodetectCheckbox = null;
        invertCheckbox = null;
        textureCheckbox = null;
        parentLayout = null;
        previewLayout = null;
        seekbarDensityLayout = null;
        backgroundLayout = null;
        autodetectLayout = null;
        setWallpaperLayout = null;
        initialsBottomSheet = null;
        enableInitialsCheckbox = null;
        bigInitialsEditText = null;
        initialsFirstNameEditText = null;
        adView = null;
        adViewContainerTemp = null;
        small_color1 = null;
        small_color2 = null;
        small_color3 = null;
        small_color4 = null;
        big_color1 = null;
        big_color2 = null;
        big_color3 = null;
        big_color4 = null;
        big_color5 = null;
        big_color6 = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // isRemoving distinguishes a real removal from other detaches. Leaving without pressing
        // set-wallpaper is reported with request code 99 and result 0, the same code the purchase
        // path uses with RESULT_OK and a packSku.
        if (isRemoving()) {
            if (!wallpaperRequested && getActivity() != null) {
                ((MainActivity) getActivity()).handleActivityResult(99, 0, null);
            }
        }
    }

    /**
     * Rendering is paused while the fragment is not in the foreground and resumed in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        surfaceView.pausePreview();
    }

    /**
     * Hands the pack SKU to the activity under request code 99, logs an unlock-achievement event
     * with the theme id or name, and closes the preview on Android versions before O or when the
     * wallpaper is still locked, which is the case for a paid pack until the ad unlock completes.
     */
    @OnClick(R.id.button_purchase)
    public void onPurchaseButtonClicked() {
        // start pack purchase
        Intent broadcastIntent = new Intent();
        broadcastIntent.putExtra("packSku", packSku);
        if (getActivity() != null) {
            ((MainActivity) getActivity()).handleActivityResult(99, Activity.RESULT_OK, broadcastIntent);
        }
        ThemeStyle style = ThemeStyle.valueOf(preferences.getString("key_style_p_enum", ThemeStyle.RAINBOW.name()));
        String theme;
        if (style == ThemeStyle.DOWNLOADED) {
            theme = "" + preferences.getInt("downloadedId", -1);
        } else {
            theme = styleName;
        }
        // send achievement unlock event
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ACHIEVEMENT_ID, theme);
        analytics.logEvent(FirebaseAnalytics.Event.UNLOCK_ACHIEVEMENT, bundle);
        // close the preview if the wallpaper cannot be set directly
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O) || !canSetWallpaper) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked because onResume can run after onDestroyView has cleared the field.
        if (surfaceView != null) {
            surfaceView.resumePreview();
        }
        // Same paid-pack test as in onCreateView; here it reattaches the banner that was held back
        // because an interstitial was pending, 500 ms after resuming, removing it from any current
        // parent first.
        if ((!MainActivity.luxUnlockWithAdsEnabled || (MainActivity.luxUnlockWithAdsEnabled && !isPaidPack))
                && needsInterstitialAd && MainActivity.adsEnabled && MainActivity.bannerBehaviour != 3) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (bannerAdView != null) {
                                    if (bannerAdView.getParent() != null) {
                                        ((ViewGroup) bannerAdView.getParent()).removeView(bannerAdView);
                                    }
                                    if (adView != null) {
                                        adView.addView(bannerAdView);
                                    }
                                }
                            }
                        });
                    }
                }
            }, 500);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Sets the wallpaper when allowed, otherwise starts the unlock flow.
     */
    @OnClick(R.id.button_set_wallpaper)
    public void onSetWallpaperLayoutClicked() {
        // Set before anything else so onDetach does not report the preview as cancelled, whichever
        // branch runs.
        wallpaperRequested = true;
        MainActivity.downloadsChanged = true;
        ThemeStyle currentThemeStyleP = ThemeStyle.valueOf(preferences.getString("key_style_p_enum", ThemeStyle.RAINBOW.name()));
        String name;
        if (currentThemeStyleP == ThemeStyle.DOWNLOADED) {
            name = "" + preferences.getInt("downloadedId", -1);
        } else {
            name = styleName;
        }
        if (canSetWallpaper) {                                      // if wallpaper can be set, do it
            keepFiles = true;
            MainActivity.openAdPending = false;
            MainActivity.resumeAdPending = true; // set resume flag
            MainActivity.pendingAppOpenRefresh = true; // set app open refresh flag
            // With no ad due, or no rewarded ad available, the settings go to the live keys:
            // key_style_enum is first committed as RAINBOW and then overwritten by the apply below
            // with the previewed style. With an ad still due they go only to the _preview keys and
            // the live keys stay untouched.
            if (!needsRewardedAd || MainActivity.rewardUnavailable) {
                preferences.edit().putString("key_style_enum", ThemeStyle.RAINBOW.name()).commit();
                preferences.edit().putBoolean("key_autodetect_invert_enabled", invertEnabled)
                        .putBoolean("key_autodetec_enabled", autodetectEnabled)
                        .putBoolean("key_initials_enabled", initialsEnabled)
                        .putBoolean("key_autodetect_texture_enabled", textureEnabled)
                        .putInt("key_glitter_auto_density", densityValue)
                        .putInt("key_glitter_texture_opacity", textureOpacity)
                        .putString("key_initials_big", bigInitials)
                        .putString("key_initials_firstname", initialsFirstName)
                        .putString("key_style_enum", currentThemeStyleP.name()).apply();
            } else {
                preferences.edit().putBoolean("key_autodetect_invert_enabled_preview", invertEnabled)
                        .putBoolean("key_autodetec_enabled_preview", autodetectEnabled)
                        .putBoolean("key_initials_enabled_preview", initialsEnabled)
                        .putBoolean("key_autodetect_texture_enabled_preview", textureEnabled)
                        .putInt("key_glitter_auto_density_preview", densityValue)
                        .putString("key_initials_big_preview", bigInitials)
                        .putString("key_initials_firstname_preview", initialsFirstName)
                        .putInt("key_glitter_texture_opacity_preview", textureOpacity).apply();
            }
            // Request code 8 tells the activity to set the wallpaper; forceRewardedAd says whether
            // an ad must run first.
            Intent broadcastIntent = new Intent();
            broadcastIntent.putExtra("forceRewardedAd", needsRewardedAd);
            if (getActivity() != null) {
                ((MainActivity) getActivity()).handleActivityResult(8, Activity.RESULT_OK, broadcastIntent);
            }
            // send select content event
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, name);
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            // The invert and texture events are logged only together with autodetect, since those
            // options can be changed only while it is on.
            if (autodetectEnabled) { // send event autodetect used
                Bundle bundleSetAutodetect = new Bundle();
                analytics.logEvent("autodetect_used", bundleSetAutodetect);
                if (invertEnabled) {
                    Bundle bundleSetAutodetectInvert = new Bundle();
                    analytics.logEvent("autodetect_invert_used", bundleSetAutodetectInvert);
                }
                if (textureEnabled) {
                    Bundle bundleSetAutodetectTexture = new Bundle();
                    analytics.logEvent("autodetect_texture_used", bundleSetAutodetectTexture);
                }
            }
            if (initialsEnabled) { // send event initials used
                bundle = new Bundle();
                // Logs the big colour index, e.g. 3 after the third big colour was picked.
                bundle.putInt("selected_texture", bigColorIndex);
                analytics.logEvent("initials_used", bundle);
            }
        } else {                                                    // if wallpaper cannot be set, get it
            // Locked theme: subscribers are sent back and shown the subscription screen, others
            // get the pack purchase through request code 99 and an unlock-achievement event.
            if (MainActivity.subscriptionType > 0) {
                // open subscription screen on click
                getActivity().onBackPressed();
                ((MainActivity) getActivity()).showSubscriptionScreen();
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.putExtra("packSku", packSku);
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).handleActivityResult(99, Activity.RESULT_OK, broadcastIntent);
                }
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ACHIEVEMENT_ID, name);
                analytics.logEvent(FirebaseAnalytics.Event.UNLOCK_ACHIEVEMENT, bundle);
            }
        }
        // close the preview if the wallpaper cannot be set directly
        if (((Build.VERSION.SDK_INT < Build.VERSION_CODES.O) || !canSetWallpaper) && (MainActivity.subscriptionType == 0)) {
            getActivity().onBackPressed();
        }
    }

    /**
     * Asks the activity to show a rewarded ad; progress then comes back through onAdProgress and
     * setAdLoading.
     */
    @OnClick(R.id.watch_next_ad_button)
    public void onWatchAdsButtonClicked() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).showRewardedAd(2);
        }
        // log the start until the reward is complete
        if (!adRewardComplete) {
            Bundle bundle = new Bundle();
            analytics.logEvent("unlock_with_ads_reward_start", bundle);
        }
    }

}
