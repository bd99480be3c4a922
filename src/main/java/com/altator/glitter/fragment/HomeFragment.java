/*
 * Shows a grid of wallpaper themes and sends each tap on to a preview screen in MainActivity. The
 * theme list is built in place by one of two builders, chosen by MainActivity.subscriptionType,
 * and may then have ad placeholder rows written over some entries; ListAdapter renders it, and
 * section and ad rows span the full grid width. A tap goes through onStyleSelected, which decides
 * on ads. It then either applies a theme whose image is already stored under the app's external
 * files directory, or downloads that image (and, for some themes, a second mask file) first.
 * applyThemeSelection then saves the choice to SharedPreferences and opens the preview with a
 * Bundle of flags. The custom slot instead opens the photo picker, corrects the picked image for
 * its EXIF orientation, resizes it with Picasso and saves it as custom.jpg, while much shared
 * state lives in static MainActivity fields.
 */
package com.altator.glitter.fragment;

import static com.altator.glitter.ThemeStyle.DOWNLOADED;

import android.app.WallpaperManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.altator.glitter.ListAdapter;
import com.altator.glitter.MainActivity;
import com.altator.glitter.MyCustomGridLayoutManager;
import com.altator.glitter.OnCustomStyleDeletedListener;
import com.altator.glitter.OnStyleSelectedListener;
import com.altator.glitter.R;
import com.altator.glitter.ThemeData;
import com.altator.glitter.ThemeStyle;
import com.altator.glitter.network.RetrofitClient;
import com.altator.glitter.network.UploadService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeFragment extends Fragment  implements OnCustomStyleDeletedListener, OnStyleSelectedListener {

    /**
     * Static, so every instance shares it; onCreateView sets it to the index of the first theme
     * whose unlocked flag is true, or 99 when there is none, and downloadNextTheme counts forward
     * from it.
     */
    public static int defaultIndex = 999;
    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;
    /**
     * The builders clear and refill this same list object rather than making a new one, so the
     * reference handed to ListAdapter in onCreateView sees the new rows; the reassignments in
     * refreshThemes and populateThemes keep the same instance.
     */
    List<ThemeData> themes = new ArrayList<>();
    /**
     * Assigned only in loadSavedCustomImage, which runs on a background thread started at the end
     * of onCreateView, so it can still be null just after the view is created.
     */
    SharedPreferences prefs;
    private ListAdapter adapter;
    private MyCustomGridLayoutManager layoutManager;
    private FirebaseAnalytics analytics;
    /**
     * Result of MainActivity.shouldShowInterstitial for the last tapped position; the download
     * callbacks read it later to choose whether applyThemeSelection takes its delayed interstitial
     * path.
     */
    private boolean adReady;
    /**
     * Tap guard: onStyleSelected ignores a repeated tap on the same position until this is reset
     * to -999, one second later or in onResume; -999 matches no adapter position.
     */
    private int lastClickedPosition = -999;

    private UploadService uploadService;
    /**
     * Set in processSelectedImage and read in onBitmapLoaded, so it ties an asynchronous Picasso
     * result back to the URI it was loaded from; a second pick before the first load finishes
     * replaces it.
     */
    private Uri pendingUri;
    private ActivityResultLauncher<PickVisualMediaRequest> pickMediaLauncher;
    // Saves the picked image, corrected for its EXIF orientation, as the custom wallpaper
    private final com.squareup.picasso.Target customImageTarget = new com.squareup.picasso.Target() {
        // Runs on the UI thread once custom.jpg is written: the adapter gets the new file, then a
        // fresh CUSTOM ThemeData is applied at position 0 with no pack offer and no delay, which
        // stores CUSTOM in preferences and opens the preview.
        private void applySavedCustomFile(File f) {
            if (adapter != null) {
                adapter.setCustomImage(f, true);
            }
            ThemeData custom = new ThemeData(0, "My Wallpaper", ThemeStyle.CUSTOM);
            applyThemeSelection(custom, 0, false, false);
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // Picasso can deliver the bitmap after the fragment has detached; without a context
            // there is no files directory to write to, so the result is dropped.
            if (getContext() == null || getActivity() == null) return;

            try {
                // The fixed name custom.jpg is overwritten on each pick; onStyleSelected and
                // loadSavedCustomImage look for this same file to tell whether a custom wallpaper
                // exists.
                File imageFile = new File(getContext().getExternalFilesDir(null), "custom.jpg");
                // pendingUri is set in processSelectedImage before the Picasso load starts, so it
                // names the same image this bitmap came from. Orientation is read again from that
                // URI, before the file is opened, because the decoded bitmap carries no EXIF data.
                Bitmap processed = applyExifOrientation(bitmap, pendingUri);
                // The try-with-resources block closes, and so flushes, the buffered stream before
                // the file is passed to the adapter, so the JPEG (quality 80) is complete when it
                // is read back.
                try (OutputStream os = new BufferedOutputStream(new FileOutputStream(imageFile))) {
                    processed.compress(Bitmap.CompressFormat.JPEG, 80, os);
                }
                // The adapter update and the move to the preview touch views, so they are posted
                // to the UI thread.
                getActivity().runOnUiThread(() -> applySavedCustomFile(imageFile));
            } catch (Exception e) {
                // Any failure, including an IOException from rereading EXIF data or from the
                // write, is only logged; the user sees no message and no theme is applied.
                Log.e("HomeFragment", "Error saving custom wallpaper", e);
            }
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            // Shows a short toast only while attached; nothing is retried and custom.jpg is left
            // as it was.
            Log.e("HomeFragment", "Picasso failed to load image from URI", e);
            if (getContext() != null) {
                 Toast.makeText(getContext(), "Failed to load selected image", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {}
    };

    private void refreshItemAfterApply(int position) {
        refreshItem(position);
    }

    /**
     * A negative position means the whole list changed, so every row is rebound; otherwise only
     * that row is notified.
     */
    private void notifyItemAt(int position) {
        // The adapter may not be initialized yet
        if (adapter != null) {
            if (position >= 0) adapter.notifyItemChanged(position);
            else adapter.notifyDataSetChanged();
        }
    }


    /**
     * Hands the saved file to the adapter so the custom slot shows it, without applying it as the
     * active theme as applySavedCustomFile does.
     */
    private void applyCustomImage(File f) {
        if (adapter != null) adapter.setCustomImage(f, true);
    }


    private void refreshItemAfterDelay(int position) {
        refreshItem(position);
    }

    // --- Helper Methods ---
    private void onPhotoPicked(Uri uri) {
        if (uri != null) {
            Log.d("HomeFragment", "PhotoPicker: Selected URI: " + uri.toString());
            processSelectedImage(uri);
        } else {
            Log.d("HomeFragment", "PhotoPicker: No media selected");
            if (getContext() != null) Toast.makeText(getContext(), "No image selected", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on the worker thread started in onCreateView. It assigns prefs and, when a custom.jpg
     * from an earlier session exists, posts it to the adapter on the UI thread so the custom slot
     * shows the saved image.
     */
    private void loadSavedCustomImage() {
        if (getContext() == null) return;
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Checked separately because the fragment can detach after prefs is set; in that case
        // prefs stays assigned but the saved image is not loaded.
        if (getActivity() == null) return;
        File f = new File(getActivity().getExternalFilesDir(null), "custom.jpg");
        if (f.exists()) {
            getActivity().runOnUiThread(() -> applyCustomImage(f));
        }
    }


    /**
     * ImageOnly limits the picker to images, and the result comes back through onPhotoPicked; the
     * launcher is null only until onCreateView registers it.
     */
    private void launchPhotoPicker() {
        if (pickMediaLauncher != null) {
            pickMediaLauncher.launch(
                    new PickVisualMediaRequest.Builder()
                            .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                            .build()
            );
        } else {
            Log.e("HomeFragment", "pickMediaLauncher is not initialized!");
            if (getContext() != null) Toast.makeText(getContext(), "Cannot open photo picker.", Toast.LENGTH_SHORT).show();
        }
    }

    // --- Theme Application Logic ---
    private void applyThemeSelection(ThemeData data, int position, boolean isGoldPending, boolean isInterstitial) {
        // True for any title containing the lowercase word initials, which every row of the
        // initials section in buildFullThemeList has.
        boolean isInitials = data != null && data.title != null && data.title.contains("initials");

        if (prefs != null) {
            // Animated and custom styles are stored by enum name and raise the rate dialog flag;
            // every other theme is stored as DOWNLOADED together with its resId under
            // downloadedId, the same number that names its download folder.
            if (data.animated || data.style == ThemeStyle.CUSTOM) {
                prefs.edit().putString("key_style_p_enum", data.style.name()).apply();
                MainActivity.rateDialogPending = true;
            } else {
                prefs.edit().putString("key_style_p_enum", ThemeStyle.DOWNLOADED.name()).putInt("downloadedId", data.resId).apply();
            }
        }

        Bundle bundle = new Bundle();
        // Taken whenever the daily reward is enabled and ready, and overriding the premium and ad
        // checks: the dialog is dismissed, the reward recorded, and the preview opens as gold with
        // no ads and no pack offer. isInitials is not put in this branch.
        if (MainActivity.dailyRewardEnabled && MainActivity.dailyRewardReady && getActivity() != null) {
            // Daily reward path
            ((MainActivity) getActivity()).dismissDailyRewardDialog();
            ((MainActivity) getActivity()).recordDailyReward();
            
            bundle.putString("selected", data.title);
            bundle.putString("styleName", data.title);
            bundle.putBoolean("isGold", true); // Treat as gold for this time
            bundle.putBoolean("isDailyReward", true);
            bundle.putBoolean("needsRewardedAd", false);
            bundle.putBoolean("needsInterstitialAd", false);
        } else {
            bundle.putString("selected", data.title);
            bundle.putString("styleName", data.title);
            bundle.putBoolean("isGold", MainActivity.isPremium);
            bundle.putBoolean("isInitials", isInitials);
            
            // The gold pack offer is added only when the caller flags it and the user has neither
            // premium nor a premium purchase; otherwise packName, packPrice and packSku are absent
            // from the bundle.
            if (isGoldPending && !MainActivity.isPremium && !MainActivity.hasPremiumPurchase) {
                bundle.putString("packName", "LUXURY PACK + NO ADS");
                bundle.putString("packPrice", MainActivity.goldPackPrice);
                bundle.putString("packSku", "gold_pack");
            }
            // rewardCompletedFlag, set by onStyleSelected before any apply, is what the preview
            // receives as needsRewardedAd.
            bundle.putBoolean("needsRewardedAd", MainActivity.rewardCompletedFlag);
            bundle.putBoolean("needsInterstitialAd", adReady);
        }

        // With isInterstitial the preview opens 600 ms later through finishThemeApply, the same
        // delay the animated branch of onStyleSelected uses after requesting its interstitial at
        // 100 ms.
        if (isInterstitial) {
            new Handler().postDelayed(() -> finishThemeApply(position, bundle), 600);
        } else {
            // Without an activity nothing is shown and the busy flag keeps its value.
            if (getActivity() == null) return;
            
            // The busy flag is cleared before the refresh so the row redraws without its pending
            // state; callers pass 0 or an adapter position.
            if (themes != null && position < themes.size() && themes.get(position) != null) {
                themes.get(position).setBusy(0);
            }
            if (getActivity() != null) getActivity().runOnUiThread(() -> refreshItemAfterApply(position));
            ((MainActivity) getActivity()).showPreviewThemeFragment(bundle);
        }
    }

    // --- Bitmap Utils ---
    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Returns a new, filtered bitmap; at 90 or 270 degrees the sides swap, so a 1500 x 1125
        // image becomes 1125 x 1500.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    public static Bitmap flipBitmap(Bitmap source, boolean horizontal, boolean vertical) {
        Matrix matrix = new Matrix();
        // A scale of -1 on an axis mirrors across it, so horizontal true and vertical false
        // mirrors left to right; the size stays the same.
        matrix.preScale(horizontal ? -1 : 1, vertical ? -1 : 1);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Returns the index of the first theme whose unlocked flag is true, with section rows counted;
     * if that theme is the fourth row the result is 3, and 99 is returned when no theme has the
     * flag.
     */
    private int findFirstPremiumIndex(List<ThemeData> list) {
        int i = 0;
        for (ThemeData theme : list) {
            if (theme.unlocked) return i;
            i++;
        }
        return 99;
    }

    /**
     * Shared failure path for preview downloads: it clears the busy flag when the position is in
     * range, then posts finishCustomImage, which reports the network error and refreshes the row.
     */
    private void handleDownloadFailure(int position) {
        if (position >= 0 && position < themes.size()) themes.get(position).setBusy(0);
        if (getActivity() != null) getActivity().runOnUiThread(() -> finishCustomImage(position));
    }

    /**
     * Queues the picked image for loading; the saving and applying happen later in
     * customImageTarget. The URI is opened twice here and a third time in onBitmapLoaded, because
     * each reader consumes the stream it is given.
     */
    private void processSelectedImage(Uri uri) {
        if (getContext() == null) return;
        // Stored before the Picasso load starts so onBitmapLoaded can reopen the same URI for its
        // EXIF data.
        pendingUri = uri;

        try {
            // 1. Read EXIF orientation (only from a stream above API 23)
            int exifOrientation = 1;
            try (InputStream inputStream = getContext().getContentResolver().openInputStream(uri)) {
                ExifInterface exif;
                // At or below API 23 no ExifInterface is built here, so exifOrientation keeps its
                // starting value 1, ORIENTATION_NORMAL; applyExifOrientation later tries the URI's
                // path instead.
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
                    exif = new ExifInterface(inputStream);
                } else {
                    Log.w("HomeFragment", "EXIF reading from URI is limited on API <= 23. Relying on Picasso's orientation handling.");
                    exif = null; 
                }
                if (exif != null) {
                    exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                }
            }

            // 2. Get bounds
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inJustDecodeBounds fills outWidth and outHeight without allocating pixels, so even a
            // large photo can be measured before it is decoded.
            options.inJustDecodeBounds = true;
            try (InputStream streamBounds = getContext().getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(streamBounds, null, options);
            }

            int originalHeight = options.outHeight;
            int originalWidth = options.outWidth;

            MainActivity.lowResolution = (originalHeight != 0 && originalHeight < 800) 
                    || exifOrientation != ExifInterface.ORIENTATION_UNDEFINED;

            // 3. Load and resize via Picasso
            if (originalWidth > originalHeight) {
                Picasso.get().load(uri).resize(1500, 0).into(customImageTarget);
            } else {
                Picasso.get().load(uri).resize(0, 1500).into(customImageTarget);
            }

            // The flag and the analytics event are recorded as soon as the load is queued, before
            // the bitmap arrives or fails.
            Bundle bundle = new Bundle();
            MainActivity.customThemeCreated = true;
            analytics.logEvent("custom_theme_created", bundle);
        } catch (IOException e) {
            Log.e("HomeFragment", "Error processing selected image URI", e);
            Toast.makeText(getContext(), "Failed to process image.", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Failure follow-up for downloads: MainActivity shows its network error and, if the daily
     * reward is ready, is told to refresh its premium state; the row is then refreshed so a
     * cleared busy flag shows.
     */
    private void finishCustomImage(int position) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showNetworkError();
            if (MainActivity.dailyRewardReady) {
                ((MainActivity) getActivity()).onPremiumStateChanged();
            }
        }
        refreshItem(position);
    }


    /**
     * Delayed end of applyThemeSelection: it clears the busy flag and refreshes the row, then
     * opens the preview with the bundle built earlier. If the activity is gone by the time the 600
     * ms pass, nothing happens.
     */
    private void finishThemeApply(int position, Bundle bundle) {
        if (getActivity() == null) return;
        if (themes != null && position < themes.size() && themes.get(position) != null) {
            themes.get(position).setBusy(0);
        }
        if (getActivity() != null) getActivity().runOnUiThread(() -> refreshItemAfterDelay(position));
        ((MainActivity) getActivity()).showPreviewThemeFragment(bundle);
    }

    // Rotates or flips the bitmap according to the image's EXIF orientation
    public Bitmap applyExifOrientation(Bitmap bitmap, Uri uri) throws IOException {
        // The input bitmap comes back unchanged when the fragment is detached, when the
        // orientation is normal or undefined, and, on old APIs, when the URI has no path.
        if (getContext() == null) return bitmap;
        
        try (InputStream inputStream = getContext().getContentResolver().openInputStream(uri)) {
            ExifInterface exifInterface;
            // Above API 23 ExifInterface reads from the stream; at or below it, the URI's path is
            // passed to ExifInterface as a file path instead.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
                exifInterface = new ExifInterface(inputStream);
            } else {
                String path = uri.getPath();
                if (path == null) return bitmap;
                exifInterface = new ExifInterface(path);
            }

            // A missing tag reads as ORIENTATION_NORMAL (1), which falls to the default case.
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    // ROTATE_90 means the stored pixels must turn 90 degrees clockwise to appear
                    // upright, and a positive postRotate angle turns clockwise in screen
                    // coordinates.
                    return rotateBitmap(bitmap, 90);
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return rotateBitmap(bitmap, 180);
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return rotateBitmap(bitmap, 270);
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    return flipBitmap(bitmap, true, false);
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    return flipBitmap(bitmap, false, true);
                // Transposed orientations (5, 7) are turned a quarter and then mirrored.
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    return flipBitmap(rotateBitmap(bitmap, 90), true, false);
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    return flipBitmap(rotateBitmap(bitmap, 270), true, false);
                // NORMAL and UNDEFINED return the bitmap unchanged.
                default:
                    return bitmap;
            }
        }
    }

    /**
     * Can be called from background threads such as download callbacks, because the adapter
     * notification itself is posted to the UI thread; a negative position refreshes every row.
     */
    public void refreshItem(int position) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> notifyItemAt(position));
        }
    }


    /**
     * Uses the full list whatever subscriptionType is and adds no ad rows, unlike populateThemes.
     */
    public void refreshThemes() {
        themes = buildFullThemeList();
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the list for the current subscription and, when an inline ad view exists, writes ad
     * placeholder rows over some entries.
     */
    public void populateThemes() {
        themes = (MainActivity.subscriptionType > 0) ? buildReducedThemeList() : buildFullThemeList();

        // Ad rows are placed only when MainActivity already holds an inline ad view; otherwise the
        // rebuilt list stays plain.
        if (getActivity() != null && ((MainActivity) getActivity()).getInlineAdView() != null) {
            adapter.setInlineAdView(((MainActivity) getActivity()).getInlineAdView());
            // Slots start four rows past the first visible one, so rows already on screen are not
            // swapped. With nativeAdInterval 6 and row 0 visible, start is 4 and rows 6, 12 up to
            // 36 become placeholders; without a subscription the i < 40 limit stops there. Each
            // placeholder overwrites the theme at its index rather than being inserted.
            int start = layoutManager.findFirstVisibleItemPosition() + 4;
            for (int i = start; i < themes.size(); i++) {
                if (i > 0 && (MainActivity.subscriptionType > 0 || i < 40) && i % MainActivity.nativeAdInterval == 0) {
                    ThemeData theme = new ThemeData(null);
                    // A ThemeData built with null and a row kind of 5 marks an ad placeholder row.
                    theme.setRowKind(5);
                    if (i < themes.size()) themes.set(i, theme);
                }
            }
        }
        // The builders refill the adapter's own list, which shows its new contents only once
        // notified, with or without ad slots.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // registerForActivityResult has to be called before the fragment is started, which
        // onCreateView satisfies, and ButterKnife must bind recyclerView before it is used further
        // down.
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        ButterKnife.bind(this, rootView);

        // Photo picker for choosing a custom wallpaper image
        pickMediaLauncher = registerForActivityResult(
                new ActivityResultContracts.PickVisualMedia(),
                uri -> onPhotoPicked(uri)
        );

        analytics = FirebaseAnalytics.getInstance(getContext());
        uploadService = RetrofitClient.getRetrofit().create(UploadService.class);
        analytics.logEvent("home_screen_view", new Bundle());

        // Same list choice as populateThemes; defaultIndex is derived from it at once, so
        // downloadNextTheme works on indices of this list.
        themes = (MainActivity.subscriptionType > 0) ? buildReducedThemeList() : buildFullThemeList();
        defaultIndex = findFirstPremiumIndex(themes);

        adapter = new ListAdapter(themes, getContext(), this, this, MainActivity.isTablet);
        layoutManager = new MyCustomGridLayoutManager(getContext(), MainActivity.isTablet ? 3 : 2);
        layoutManager.setMaxHeight(MainActivity.screenHeightPixels);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override public int getSpanSize(int position) {
                // A row takes the full width when its position is out of range or null, when it is
                // one of the three section headers, or when native ads are on and the adapter
                // marks it as an ad position. Every other row takes one column, so two themes
                // share a line on phones and three on tablets.
                return (position < 0 || position >= themes.size() || themes.get(position) == null) ? layoutManager.getSpanCount() :
                        (themes.get(position).style == ThemeStyle.SECTION_UNLOCK || themes.get(position).style == ThemeStyle.SECTION_FEATURED || themes.get(position).style == ThemeStyle.SECTION_INITIALS || (MainActivity.nativeAdType > 0 && adapter.isNativeAdPosition(position))) ? layoutManager.getSpanCount() : 1;
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        // Tells the RecyclerView that item changes do not alter its own size, so it need not lay
        // itself out again on each notifyItemChanged.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        // The custom image check runs off the UI thread; a saved file, if there is one, reaches
        // the adapter through runOnUiThread.
        new Thread(this::loadSavedCustomImage).start();
        return rootView;
    }

    @Override public void onDestroy() { super.onDestroy(); }
    @Override public void onPause() { super.onPause(); }
    /**
     * Clears the tap guard so a tap on the same row right after returning to this screen is
     * accepted.
     */
    @Override public void onResume() { super.onResume(); lastClickedPosition = -999; }

    /**
     * Starts the download of the theme index rows past defaultIndex, with position 0, so a failure
     * clears row 0's busy flag. On success the normal apply path follows, which writes preferences
     * and opens the preview. With defaultIndex 99, nothing happens unless the list has more than
     * 99 + index rows.
     */
    public void downloadNextTheme(int index) {
        if (defaultIndex + index < themes.size()) downloadThemePreview(themes.get(defaultIndex + index), 0);
    }


    /**
     * Clears themes and refills it in place, then returns the same object. Three section headers
     * divide it (SECTION_FEATURED, SECTION_INITIALS, SECTION_UNLOCK), and the CUSTOM row sits at
     * index 1 under the first. For DOWNLOADED rows, resId is the content number used in the
     * download path and as the local folder name.
     */
    public List<ThemeData> buildFullThemeList() {
        Log.d("XXX", "fill_with_data_new_era");

        themes.clear();
        themes.add(new ThemeData(0, "Featured", ThemeStyle.SECTION_FEATURED));
        themes.add(new ThemeData(R.drawable.add_image, "My Wallpaper", ThemeStyle.CUSTOM));
        themes.add(new ThemeData(R.drawable.balloon_girl_thumb, "The Balloon Girl", ThemeStyle.BALLOON_GIRL, true));

        themes.add(new ThemeData(R.drawable.back119, "Unicorn", ThemeStyle.UNICORN, true));
        themes.add(new ThemeData(R.drawable.back106, "Sweet Butterflies", ThemeStyle.SWEET_BUTTERFLIES, true));

        themes.add(new ThemeData(R.drawable.glitter_cat, "Glitter cat", ThemeStyle.GLITTER_CAT, true));
        themes.add(new ThemeData(R.drawable.beach, "Sparkling Beach", ThemeStyle.BEACH, true));
        themes.add(new ThemeData(R.drawable.t_apple_free, "Rose Apple", ThemeStyle.APPLE_FREE, true));
        themes.add(new ThemeData(R.drawable.t_starry_night, "Starry Night", ThemeStyle.STARRY_NIGHT, true));
        themes.add(new ThemeData(R.drawable.t_liquid_gold, "Liquid Gold", ThemeStyle.LIQUID_GOLD, true));
        themes.add(new ThemeData(R.drawable.rainbow_thumb, "The Rainbow", ThemeStyle.RAINBOW, true));

        themes.add(new ThemeData(5690, "Mystic Wolf", DOWNLOADED));
        themes.add(new ThemeData(12443, "Glitter Sunset", DOWNLOADED, true, false));
        themes.add(new ThemeData(R.drawable.back107, "Hologram", ThemeStyle.HOLOGRAM, true));
        themes.add(new ThemeData(R.drawable.back105, "Rose Hearts", ThemeStyle.LOVE_HEARTS, true));
        themes.add(new ThemeData(9048, "Tiki Toky", DOWNLOADED));
        themes.add(new ThemeData(10032, "Neon Girl", DOWNLOADED, true, false));
        themes.add(new ThemeData(11351, "Basketball", DOWNLOADED, true, false));
        themes.add(new ThemeData(7749, "Magic Jar", DOWNLOADED, true, false));
        themes.add(new ThemeData(7839, "Ari", DOWNLOADED, true, false));
        themes.add(new ThemeData(7722, "Crimson Sparkle", DOWNLOADED));
        themes.add(new ThemeData(9045, "Tik Tok", DOWNLOADED));
        themes.add(new ThemeData(7741, "Neon Cat", DOWNLOADED));
        themes.add(new ThemeData(9033, "Glittery London", DOWNLOADED, true, false));
        themes.add(new ThemeData(9914, "Space Wolf", DOWNLOADED));
        themes.add(new ThemeData(7080, "Sparkly Beach", DOWNLOADED, true, false));
        themes.add(new ThemeData(9189, "Glitter Pattern", DOWNLOADED, true, false));
        themes.add(new ThemeData(5881, "Sparkly Heart", DOWNLOADED, true, false));
        themes.add(new ThemeData(7745, "Golden Butterflies", DOWNLOADED, true, false));
        themes.add(new ThemeData(7902, "Frozen", DOWNLOADED));
        themes.add(new ThemeData(6487, "Slime", DOWNLOADED));
        themes.add(new ThemeData(10245, "Diamonds", DOWNLOADED, true, false));
        themes.add(new ThemeData(11871, "Bokeh", DOWNLOADED));
        themes.add(new ThemeData(7796, "Cute Butterfly", DOWNLOADED, true, false));
        themes.add(new ThemeData(12065, "Swan Lake", DOWNLOADED, true, false));
        themes.add(new ThemeData(7874, "Violet heart", DOWNLOADED, true, false));
        themes.add(new ThemeData(12413, "Diamond", DOWNLOADED));
        themes.add(new ThemeData(8059, "Cat", DOWNLOADED));
        themes.add(new ThemeData(8255, "Blue Butterflies", DOWNLOADED));
        themes.add(new ThemeData(10345, "Slime green", DOWNLOADED));
        themes.add(new ThemeData(10509, "neon tiger", DOWNLOADED));
        themes.add(new ThemeData(10132, "glitter paint", DOWNLOADED, true, false));
        themes.add(new ThemeData(10733, "Eiffel Tower", DOWNLOADED, true, false));

        // Every row in this section has the title initials, which applyThemeSelection turns into
        // isInitials true.
        themes.add(new ThemeData(0, "Featured Initials Designs", ThemeStyle.SECTION_INITIALS));
        themes.add(new ThemeData(11716, "initials", DOWNLOADED, true, false));
        themes.add(new ThemeData(9271, "initials", DOWNLOADED, true, false));
        themes.add(new ThemeData(9305, "initials", DOWNLOADED, true, false));
        themes.add(new ThemeData(9275, "initials", DOWNLOADED, true, false));
        themes.add(new ThemeData(11715, "initials", DOWNLOADED, true, false));
        themes.add(new ThemeData(9261, "initials", DOWNLOADED, true, false));
        themes.add(new ThemeData(8043, "initials", DOWNLOADED, true, false));
        // 7722 also appears above as Crimson Sparkle, so both rows read and write the same
        // download folder.
        themes.add(new ThemeData(7722, "initials", DOWNLOADED, true, false));

        themes.add(new ThemeData(0, "FEATURED PREMIUM", ThemeStyle.SECTION_UNLOCK));
        themes.add(new ThemeData(10860, "violet butterflies", DOWNLOADED, false, true));
        themes.add(new ThemeData(33, "Glitter Ice Cream", DOWNLOADED, false, true));
        themes.add(new ThemeData(9231, "Diamond Swan", DOWNLOADED, false, true));
        themes.add(new ThemeData(12397, "Unicorn Club", DOWNLOADED, false, true));
        themes.add(new ThemeData(5359, "Magic Bath", DOWNLOADED, false, true));
        themes.add(new ThemeData(4533, "Sea Shine", DOWNLOADED, false, true));
        themes.add(new ThemeData(9234, "Golden Butterflies", DOWNLOADED, false, true));
        themes.add(new ThemeData(12382, "TikTok Time", DOWNLOADED, false, true));
        themes.add(new ThemeData(1080, "Love Couple", DOWNLOADED, false, true));
        themes.add(new ThemeData(5776, "Glittery Girl", DOWNLOADED, false, true));
        themes.add(new ThemeData(9236, "Veins of Gold", DOWNLOADED, false, true));
        themes.add(new ThemeData(9237, "Sparkling Diamonds", DOWNLOADED, false, true));
        themes.add(new ThemeData(12410, "Space Unicorn", DOWNLOADED, false, true));
        themes.add(new ThemeData(9239, "Cafe Paris", DOWNLOADED, false, true));
        themes.add(new ThemeData(216, "Crystal Butterfly", DOWNLOADED, false, true));
        themes.add(new ThemeData(106, "Decorative", DOWNLOADED, false, true));
        themes.add(new ThemeData(218, "Burgundy", DOWNLOADED, false, true));
        themes.add(new ThemeData(12379, "Coffee Time", DOWNLOADED, false, true));
        themes.add(new ThemeData(7578, "Astronaut", DOWNLOADED, false, true));
        themes.add(new ThemeData(4534, "Cool Car", DOWNLOADED, false, true));
        themes.add(new ThemeData(5353, "Icr cream", DOWNLOADED, false, true));
        themes.add(new ThemeData(10621, "Diamond", DOWNLOADED, false, true));
        themes.add(new ThemeData(12354, "Couple", DOWNLOADED, false, true));
        themes.add(new ThemeData(7573, "Diamond", DOWNLOADED, false, true));

        return themes;
    }


    /**
     * Same in-place refill as buildFullThemeList, but SECTION_FEATURED is its only header, so
     * there are no initials or premium sections and the rows built with false, true are mixed in
     * among the others.
     */
    public List<ThemeData> buildReducedThemeList() {
        themes.clear();
        themes.add(new ThemeData(0, "Featured", ThemeStyle.SECTION_FEATURED));
        themes.add(new ThemeData(R.drawable.add_image, "My Wallpaper", ThemeStyle.CUSTOM));
        themes.add(new ThemeData(R.drawable.rainbow_thumb, "The Rainbow", ThemeStyle.RAINBOW, true));
        themes.add(new ThemeData(R.drawable.back119, "Unicorn", ThemeStyle.UNICORN, true));
        themes.add(new ThemeData(R.drawable.back106, "Sweet Butterflies", ThemeStyle.SWEET_BUTTERFLIES, true));

        themes.add(new ThemeData(9230, "Marlyn", DOWNLOADED, false, true));

        themes.add(new ThemeData(R.drawable.beach, "Sparkling Beach", ThemeStyle.BEACH, true));
        themes.add(new ThemeData(R.drawable.t_apple_free, "Rose Apple", ThemeStyle.APPLE_FREE, true));
        themes.add(new ThemeData(33, "Glitter Icecream", DOWNLOADED, false, true));


        themes.add(new ThemeData(R.drawable.t_starry_night, "Starry Night", ThemeStyle.STARRY_NIGHT, true));
        themes.add(new ThemeData(R.drawable.t_liquid_gold, "Liquid Gold", ThemeStyle.LIQUID_GOLD, true));
        themes.add(new ThemeData(3021, "Magic Rainbow", DOWNLOADED, true, false));

        themes.add(new ThemeData(5690, "Mystic Wolf", DOWNLOADED));
        themes.add(new ThemeData(12443, "Glitter Sunset", DOWNLOADED, true, false));
        themes.add(new ThemeData(R.drawable.back107, "Hologram", ThemeStyle.HOLOGRAM, true));

        themes.add(new ThemeData(9231, "Diamond Swan", DOWNLOADED, false, true));

        themes.add(new ThemeData(R.drawable.back105, "Rose Hearts", ThemeStyle.LOVE_HEARTS, true));

        themes.add(new ThemeData(9048, "Tiki Toky", DOWNLOADED));
        themes.add(new ThemeData(10032, "Neon Girl", DOWNLOADED, true, false));
        themes.add(new ThemeData(8489, "Bunny", DOWNLOADED));

        themes.add(new ThemeData(9236, "Veins of Gold", DOWNLOADED, false, true));
        themes.add(new ThemeData(7749, "Magic Jar", DOWNLOADED, true, false));
        themes.add(new ThemeData(7839, "Ari", DOWNLOADED, true, false));
        themes.add(new ThemeData(7722, "Crimson Sparkle", DOWNLOADED));
        themes.add(new ThemeData(7510, "Tik Tok", DOWNLOADED));
        themes.add(new ThemeData(12379, "Coffee Time", DOWNLOADED, false, true));
        themes.add(new ThemeData(7741, "Neon Cat", DOWNLOADED));
        themes.add(new ThemeData(9033, "Glittery London", DOWNLOADED, true, false));
        themes.add(new ThemeData(9914, "Space Wolf", DOWNLOADED));
        themes.add(new ThemeData(7080, "Sparkly Beach", DOWNLOADED, true, false));
        themes.add(new ThemeData(9189, "Glitter Pattern", DOWNLOADED, true, false));
        themes.add(new ThemeData(10509, "Neon Tiger", DOWNLOADED, false, true));
        themes.add(new ThemeData(5881, "Sparkly Heart", DOWNLOADED, true, false));
        themes.add(new ThemeData(7745, "Golden Butterflies", DOWNLOADED, true, false));
        themes.add(new ThemeData(7902, "Frozen", DOWNLOADED));
        themes.add(new ThemeData(6487, "Slime", DOWNLOADED));
        themes.add(new ThemeData(10245, "Diamonds", DOWNLOADED, true, false));
        themes.add(new ThemeData(11871, "Bokeh", DOWNLOADED));
        themes.add(new ThemeData(10132, "Glittery Paint", DOWNLOADED, false, true));
        themes.add(new ThemeData(7796, "Cute Butterfly", DOWNLOADED, true, false));

        themes.add(new ThemeData(12065, "Swan Lake", DOWNLOADED, true, false));
        themes.add(new ThemeData(1143, "Fireworks", DOWNLOADED, true, false));
        themes.add(new ThemeData(10130, "Pink Ocean", DOWNLOADED, true, false));

        themes.add(new ThemeData(12413, "Diamond", DOWNLOADED));
        themes.add(new ThemeData(8059, "Cat", DOWNLOADED));
        themes.add(new ThemeData(10593, "Marshmello", DOWNLOADED, true, false));
        themes.add(new ThemeData(13055, "Lady", DOWNLOADED, true, false));
        themes.add(new ThemeData(7874, "Glitter Heart", DOWNLOADED, true, false));

        themes.add(new ThemeData(1757, "Glitter Paris", DOWNLOADED, true, false));
        themes.add(new ThemeData(12382, "TikTok Time", DOWNLOADED, false, true));

        themes.add(new ThemeData(8255, "Blue Butterflies", DOWNLOADED));
        themes.add(new ThemeData(10182, "Rainbow Paint", DOWNLOADED));
        themes.add(new ThemeData(10345, "Smile", DOWNLOADED, true, false));
        themes.add(new ThemeData(9509, "Black Onyx", DOWNLOADED));

        themes.add(new ThemeData(10733, "Eiffel Tower", DOWNLOADED, true, false));
        themes.add(new ThemeData(12397, "Unicorn Club", DOWNLOADED, false, true));
        themes.add(new ThemeData(5359, "Magic Bath", DOWNLOADED, false, true));
        themes.add(new ThemeData(4533, "Sea Shine", DOWNLOADED, false, true));
        themes.add(new ThemeData(9233, "Face Glitter", DOWNLOADED, false, true));

        themes.add(new ThemeData(9234, "Golden Butterflies", DOWNLOADED, false, true));
        themes.add(new ThemeData(1080, "Love Couple", DOWNLOADED, false, true));

        themes.add(new ThemeData(9237, "Sparkling Diamonds", DOWNLOADED, false, true));
        themes.add(new ThemeData(12410, "Space Unicorn", DOWNLOADED, false, true));
        themes.add(new ThemeData(9239, "Cafe Paris", DOWNLOADED, false, true));

        themes.add(new ThemeData(216, "Crystal Butterfly", DOWNLOADED, false, true));
        themes.add(new ThemeData(106, "Decorative", DOWNLOADED, false, true));
        themes.add(new ThemeData(218, "Burgundy", DOWNLOADED, false, true));

        themes.add(new ThemeData(7578, "Astronaut", DOWNLOADED, false, true));

        return themes;
    }

    /**
     * Deletes the shared custom.jpg; the adapter and preferences change only if the delete returns
     * true, so a missing file changes nothing.
     */
    @Override
    public void onCustomStyleDeleted(int position) {
        if (getContext() == null) return;
        File imageFile = new File(getContext().getExternalFilesDir(null), "custom.jpg");
        if (imageFile.delete()) {
            if (adapter == null || prefs == null) return;
            adapter.notifyDataSetChanged();
            // Written under key_style_enum, a different key from the key_style_p_enum used by
            // applyThemeSelection and onStyleSelected.
            prefs.edit().putString("key_style_enum", ThemeStyle.RAINBOW.name()).apply();
        }
    }


    @Override
    public void onStyleSelected(ThemeData theme, final int position) {
        // A second tap on the same position within one second is dropped; a tap on another
        // position goes through and moves the guard to it.
        if (position == lastClickedPosition) return;
        lastClickedPosition = position;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                lastClickedPosition = -999;
            }
        }, 1000);
        adReady = false;
        if (getActivity() != null) {
            // When no interstitial is due, the native-ad check for the previous position sets the
            // rewarded-ad flag, except at position 2; when one is due, the flag is cleared.
            adReady = ((MainActivity) getActivity()).shouldShowInterstitial(position, position);
            if (!adReady && position != 2) {
                MainActivity.rewardCompletedFlag = ((MainActivity) getActivity()).shouldShowNativeAd(position - 1, position - 1);
            } else {
                MainActivity.rewardCompletedFlag = false;
            }

            // Non-premium users need a rewarded ad for the "My Wallpaper" (CUSTOM) theme slot.
            if (!MainActivity.isPremium && !MainActivity.hasPremiumPurchase && theme.style == ThemeStyle.CUSTOM && MainActivity.rewardedEnabled) {
                MainActivity.rewardCompletedFlag = true;
            }
        }
        WallpaperManager wpm = WallpaperManager.getInstance(getContext());
        wpm.getWallpaperInfo();

        // Custom slot: an existing custom.jpg is applied directly; otherwise the picker opens and
        // the apply happens later from onBitmapLoaded.
        if (theme.style == ThemeStyle.CUSTOM) {
            boolean fileExists = new File(getActivity().getExternalFilesDir(null) + "/custom.jpg").exists();
            if (fileExists) {
                applyThemeSelection(theme, position, false, false);
            } else {
                launchPhotoPicker();
            }
        } else if (theme.animated) {
            // Animated themes need no download. With an interstitial due, the row is marked busy,
            // the ad is requested after 100 ms and the preview opens after 600 ms; otherwise the
            // preview opens at once with needsInterstitialAd false.
            if (adReady) {
                // setBusy(1) marks the item as busy while the ad or download is pending. It is reset
                // to 0 before the item is refreshed again.
                themes.get(position).setBusy(1);

                adapter.notifyItemChanged(position);
                new android.os.Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).maybeShowInterstitial();
                        }
                    }
                }, 100);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        prefs
                                .edit()
                                .putString("key_style_p_enum", theme.style.name())
                                .apply();

                        // Pack offer: selected themes get the silver pack and unlocked ones the
                        // gold pack. If neither flag is set, all three strings stay empty but are
                        // still put in the bundle.
                        String packName = "";
                        String packPrice = "";
                        String packSku = "";
                        if (theme.selected) {
                            packPrice = MainActivity.silverPackPrice;
                            packName = "REWARDED ";
                            packSku = "silver_pack";
                        } else if (theme.unlocked) {
                            packPrice = MainActivity.goldPackPrice;
                            packName = "LUXURY PACK + NO ADS";
                            packSku = "gold_pack";
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString("selected", theme.title);
                        bundle.putString("styleName", theme.title);
                        bundle.putString("packName", packName);
                        bundle.putString("packPrice", packPrice);
                        bundle.putString("packSku", packSku);
                        bundle.putBoolean("isGold", MainActivity.isPremium);
                        bundle.putBoolean("needsRewardedAd", MainActivity.rewardCompletedFlag);
                        bundle.putBoolean("needsInterstitialAd", true);
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).showPreviewThemeFragment(bundle);

                            // The busy flag is cleared only while attached; if the activity is
                            // gone by now it stays at 1.
                            themes.get(position).setBusy(0);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshItem(position);
                                }
                            });
                        }
                    }
                }, 600);

            } else {

                prefs
                        .edit()
                        .putString("key_style_p_enum", theme.style.name())
                        .apply();

                // Same pack choice as the delayed branch above; isGold is not put in this bundle.
                String packName = "";
                String packPrice = "";
                String packSku = "";
                if (theme.selected) {
                    packPrice = MainActivity.silverPackPrice;
                    packName = "REWARDED ";
                    packSku = "silver_pack";
                } else if (theme.unlocked) {
                    packPrice = MainActivity.goldPackPrice;
                    packName = "LUXURY PACK + NO ADS";
                    packSku = "gold_pack";
                }
                Bundle bundle = new Bundle();
                bundle.putString("selected", theme.title);
                bundle.putString("styleName", theme.title);
                bundle.putString("packName", packName);
                bundle.putString("packPrice", packPrice);
                bundle.putString("packSku", packSku);
                bundle.putBoolean("needsRewardedAd", MainActivity.rewardCompletedFlag);
                bundle.putBoolean("needsInterstitialAd", false);
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).showPreviewThemeFragment(bundle);
                }
            }

        } else if (adReady && position != 0) {
            // Static theme with an interstitial due: the row is marked busy and the ad is
            // requested after 100 ms. Then a stored image is applied with isInterstitial true, so
            // the preview waits 600 ms, or the image is downloaded and the download callback
            // carries on.
            themes.get(position).setBusy(1);
            refreshItem(position);
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).maybeShowInterstitial();
                    }
                }
            }, 100);
            // Downloaded previews live at the external files directory, then resId, then
            // custom.jpg, the layout downloadThemePreview writes.
            File f = new File(getContext().getExternalFilesDir(null) + "/" + theme.resId + "/custom.jpg");
            boolean fileExists = f.exists();
            if (fileExists) {
                applyThemeSelection(theme, position, theme.unlocked, true);
            } else {
                downloadThemePreview(theme, position);
            }

        } else {
            // No interstitial due, or position 0: a stored image is applied at once; otherwise the
            // row shows busy until the download succeeds or fails.
            File f = new File(getContext().getExternalFilesDir(null) + "/" + theme.resId + "/custom.jpg");
            boolean fileExists = f.exists();
            if (fileExists) {
                applyThemeSelection(theme, position, theme.unlocked, false);
            } else {
                themes.get(position).setBusy(1);
                refreshItem(position);
                downloadThemePreview(theme, position);
            }
        }
    }

    public void downloadThemePreview(final ThemeData t, final int position) {

        if (getContext() == null) {
            return;
        }
        // The same resId goes into the request path and the local folder name, so a later tap
        // finds the file this call saved.
        Call<ResponseBody> call = uploadService.download(RetrofitClient.url("https://content.example/glitter/content/" + t.resId + "/custom.jpg"));
        call.enqueue(new Callback<ResponseBody>() {
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        // getExternalFilesDir creates its own directory when needed, so a single
                        // mkdir for the resId folder is enough.
                        File f = new File(getContext().getExternalFilesDir(null), String.valueOf(t.resId));
                        if (!f.exists()) {
                            f.mkdir();
                        }
                        try (FileOutputStream out = new FileOutputStream(new File(f, "custom.jpg"))) {
                            // The whole response body is read into memory with bytes() and then
                            // written in one call.
                            out.write(response.body().bytes());
                        }
                        // Themes flagged premium or unlocked also need the mask file, so applying
                        // waits for downloadThemePackage; the others are applied at once, with
                        // adReady choosing the delayed path.
                        if (t.premium || t.unlocked) { // check for premium styles
                            downloadThemePackage(t, position);
                        } else {
                            applyThemeSelection(t, position, t.unlocked, adReady);
                        }
                    } catch (Exception e) {
                        // A failure while saving counts as a failed download, so the theme is not
                        // applied and the row is reset.
                        handleDownloadFailure(position);
                    }
                } else {
                    handleDownloadFailure(position);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable e) {
                handleDownloadFailure(position);
            }
        });
    }

    /**
     * Fetches a second file, named by MainActivity.maskFileName, into the same resId folder. Once
     * the request is sent, every outcome (success, HTTP error, write exception or network failure)
     * ends in applyThemeSelection, so the preview opens even without the mask file.
     */
    public void downloadThemePackage(final ThemeData t, final int position) {
        if (getContext() == null) {
            return;
        }
        Call<ResponseBody> call = uploadService.download(RetrofitClient.url("https://content.example/glitter/content/" + t.resId + "/" + MainActivity.maskFileName));
        call.enqueue(new Callback<ResponseBody>() {
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        File f = new File(getContext().getExternalFilesDir(null), String.valueOf(t.resId));
                        if (!f.exists()) {
                            f.mkdir();
                        }
                        // Concatenating f with a slash uses the folder's path string, which gives
                        // the same location as new File(f, name).
                        try (FileOutputStream out = new FileOutputStream(new File(f + "/" + MainActivity.maskFileName))) {
                            out.write(response.body().bytes());
                        }
                    }
                    applyThemeSelection(t, position, t.unlocked, adReady);
                } catch (Exception e) {
                    applyThemeSelection(t, position, t.unlocked, adReady);
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable e) {
                applyThemeSelection(t, position, t.unlocked, adReady);
            }
        });
    }
}
