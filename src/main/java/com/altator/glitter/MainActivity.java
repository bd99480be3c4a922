/*
 * Hosts the tab pager and the overlays drawn above it, and holds app-wide static flags that other
 * screens read and set. onCreate builds the pager, connects to the billing service and starts the
 * feed request. The billing connection fills the products map and replays owned purchases through
 * onPurchasesUpdated. That method sets the premium flags and asks each visible HomeFragment to
 * repopulate. The feed response fills two spot lists, each with a header spot first, then
 * refreshes the fragments that show them. The preview reports back through handleActivityResult
 * and onImageSaved, which start a purchase, open the wallpaper chooser, share an image or upload a
 * thumbnail.
 */
package com.altator.glitter;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.altator.glitter.adapter.FirstPageFragmentListener;
import com.altator.glitter.adapter.SimpleFragmentPagerAdapter;
import com.altator.glitter.fragment.HomeFragment;
import com.altator.glitter.fragment.InitialsFragment;
import com.altator.glitter.fragment.OnboardingMainFragment;
import com.altator.glitter.fragment.PreviewThemeFragment;
import com.altator.glitter.fragment.RecentsFragment;
import com.altator.glitter.fragment.SubscriptionFragment;
import com.altator.glitter.model.FeedQueryJSON;
import com.altator.glitter.model.GenericResponseJSON;
import com.altator.glitter.model.ProductDetails;
import com.altator.glitter.network.RetrofitClient;
import com.altator.glitter.network.UploadService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The tabbed main screen. Preview, subscription and onboarding fragments are shown over the tabs
 * in fragment_container. The statics below are the app's remote-config-like settings, with the
 * defaults a free user runs with, and its session state.
 */
public class MainActivity extends AppCompatActivity implements FirstPageFragmentListener, PurchasesUpdatedListener {

    public static boolean adsEnabled = true;
    public static boolean autoDriftEnabled = false;
    public static boolean backToPreviewAllowed;
    /** 0 none, 1 and 2 an anchored banner in the preview, 3 hides the banner there. */
    public static int bannerBehaviour = 1;
    public static boolean bannerHiddenByAbuse;
    public static boolean customThemeCreated;
    public static boolean dailyRewardEnabled = false;
    public static boolean dailyRewardReady;
    public static String debugTag = "";
    public static String goldPackPrice = "";
    public static String silverPackPrice = "";
    public static boolean hasPremiumPurchase;
    public static boolean isPremium;
    public static boolean isTablet;
    public static boolean lowResolution;
    public static int luxRewardCount = 0;
    public static long luxUnlockAdsTargetCount = 3;
    public static boolean luxUnlockWithAdsEnabled = true;
    public static String maskFileName = "mask.png";
    public static int nativeAdInterval = 8;
    public static int nativeAdType = 0;
    public static boolean onboardingPending;
    public static boolean openAdPending;
    public static boolean pendingAppOpenRefresh;
    /** The theme id that an update of its thumbnail or mask is for. */
    public static int pendingThemeId;
    public static boolean previewMode;
    public static boolean rateDialogPending;
    public static boolean resumeAdPending;
    public static boolean rewardCompletedFlag;
    /** The ads stand-in loads no rewarded ad, so none is ever available. */
    public static boolean rewardUnavailable = true;
    public static boolean rewardedEnabled = true;
    public static boolean saveShareForceRewardedAd = false;
    public static int screenHeightPixels;
    public static int seasonThemeInterval = 7;
    public static boolean downloadsChanged;
    /** True until this session has uploaded an image for review. */
    public static boolean reviewUploadAvailable = true;
    public static boolean simulateUpload;
    public static boolean showLuxTab = true;
    public static int subscriptionScreenVariant = 1;
    public static int subscriptionSkuVariant = 0;
    /** Above 0 the app sells subscriptions instead of packs. */
    public static int subscriptionType = 0;

    /**
     * Queried as one-time products. Only gold_pack is treated as a premium purchase in
     * onPurchasesUpdated; silver_pack only has its price recorded.
     */
    private static final List<String> IN_APP_SKUS = Arrays.asList("gold_pack", "silver_pack");
    /**
     * Owning any of these sets isPremium. showSubscriptionScreen shows the yearly SKU and one of
     * the three weekly ones.
     */
    private static final List<String> SUBSCRIPTION_SKUS = Arrays.asList("sub_year", "sub_week", "sub_week_2", "sub_week_no_trial");

    public boolean consentCompleted;

    private final ArrayList<FeedQueryJSON.Spot> feedSpots = new ArrayList<>();
    private final ArrayList<FeedQueryJSON.Spot> initialsSpots = new ArrayList<>();
    /**
     * Keyed by SKU and filled asynchronously after billing connects. Until then it is empty, so
     * purchase shows the failure toast.
     */
    private final Map<String, ProductDetails> products = new HashMap<>();
    private SimpleFragmentPagerAdapter pagerAdapter;
    private SharedPreferences preferences;
    private BillingClient billingClient;
    private AdView bannerAdView;
    private View loadingScreen;
    private View progressOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Stored in statics so other screens can read the screen size and tablet state without
        // holding this activity.
        screenHeightPixels = metrics.heightPixels;
        isTablet = getResources().getConfiguration().smallestScreenWidthDp >= 600;

        loadingScreen = findViewById(R.id.loading_screen);
        progressOverlay = findViewById(R.id.progress_overlay);
        bannerAdView = new AdView(this);

        ViewPager viewPager = findViewById(R.id.view_pager);
        // The Categories slot is swapped by removing its fragment; the pager may only rebuild the
        // page once that removal has run.
        pagerAdapter = new SimpleFragmentPagerAdapter(this, getSupportFragmentManager(), position -> {
            getSupportFragmentManager().executePendingTransactions();
            pagerAdapter.notifyDataSetChanged();
        });
        viewPager.setAdapter(pagerAdapter);
        // Keeps every page alive, so switching tabs does not recreate fragments, and loadFeed and
        // onPremiumStateChanged can find them through getFragments.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);
        // The chosen array must have at least as many titles as the pager has tabs, or the loop
        // below indexes past its end.
        String[] titles = getResources().getStringArray(showLuxTab ? R.array.tab_titles : R.array.tab_titles_no_categories);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabs.getTabAt(i).setText(titles[i]);
        }

        // enablePendingPurchases is required by the billing library before build.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // On any other response code nothing is loaded, so products stays empty and
                // purchases fail with a toast.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    loadProducts(BillingClient.SkuType.INAPP, IN_APP_SKUS);
                    loadProducts(BillingClient.SkuType.SUBS, SUBSCRIPTION_SKUS);
                    // Sends owned purchases through the same handler as new ones, so premium flags
                    // are restored at startup. A failed query also shows the purchase-failed
                    // toast.
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (result, purchases) -> onPurchasesUpdated(result, purchases));
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (result, purchases) -> onPurchasesUpdated(result, purchases));
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        // Onboarding runs only on a fresh start, not on recreation, and only while was_onboarding
        // is unset. The loading screen stays up until something hides it, for example
        // showSubscriptionScreen.
        if (savedInstanceState == null && !preferences.getBoolean("was_onboarding", false)) {
            onboardingPending = true;
            setLoadingScreenVisible(true);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new OnboardingMainFragment()).commit();
        }
        // Runs on every onCreate, including recreation after a configuration change.
        loadFeed();
    }

    @Override
    protected void onDestroy() {
        // Ends the billing connection before the activity is torn down.
        billingClient.endConnection();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // While allowed, Back on an open preview closes its initials sheet and leaves the preview
        // open; otherwise the default pops the back stack.
        if (backToPreviewAllowed && top instanceof PreviewThemeFragment) {
            ((PreviewThemeFragment) top).hideInitialsSheet();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The Categories grid passes the tapped position; a category feed passes -1 to go back to the
     * grid. Either way the Categories slot is swapped.
     */
    @Override
    public void onPageSelected(int position) {
        pagerAdapter.swapFragment(position);
    }

    private void loadFeed() {
        RetrofitClient.getRetrofit().create(UploadService.class).getFeed().enqueue(new Callback<FeedQueryJSON>() {
            @Override
            public void onResponse(Call<FeedQueryJSON> call, Response<FeedQueryJSON> response) {
                FeedQueryJSON feed = response.body();
                // A null body covers both an empty response and an unsuccessful one, since
                // Retrofit gives no body for non-2xx codes.
                if (feed == null) {
                    showNetworkError();
                    return;
                }
                // Row 0 of both lists is the gold-pack row, which the tabs draw over a header spot.
                feedSpots.clear();
                // A fresh header spot is built for each list, so the two lists never share one
                // object.
                feedSpots.add(headerSpot(feed));
                feedSpots.addAll(feed.getItems());
                initialsSpots.clear();
                initialsSpots.add(headerSpot(feed));
                initialsSpots.addAll(feed.getItemsInitials());
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    // Only the main recents list (negative category) is refreshed; category feeds
                    // keep their content.
                    if (fragment instanceof RecentsFragment && ((RecentsFragment) fragment).getCategory() < 0) {
                        ((RecentsFragment) fragment).refreshAdapter();
                    } else if (fragment instanceof InitialsFragment) {
                        ((InitialsFragment) fragment).hideProgressAndReset();
                    }
                }
            }

            @Override
            public void onFailure(Call<FeedQueryJSON> call, Throwable t) {
                showNetworkError();
            }
        });
    }

    private static FeedQueryJSON.Spot headerSpot(FeedQueryJSON feed) {
        // Spot is an inner class of FeedQueryJSON, so it needs the feed instance to be created.
        FeedQueryJSON.Spot header = feed.new Spot();
        header.setHeader(true);
        return header;
    }

    public ArrayList<FeedQueryJSON.Spot> getFeedSpots() {
        return feedSpots;
    }

    public ArrayList<FeedQueryJSON.Spot> getInitialsSpots() {
        return initialsSpots;
    }

    private void showOverTabs(Fragment fragment) {
        // Adding instead of replacing keeps the tabs underneath, and the back stack entry lets
        // Back remove the overlay.
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).addToBackStack(null).commit();
    }

    public void showPreviewThemeFragment(Bundle bundle) {
        PreviewThemeFragment fragment = new PreviewThemeFragment();
        fragment.setArguments(bundle);
        showOverTabs(fragment);
    }

    public void showSubscriptionScreen() {
        Bundle bundle = new Bundle();
        ProductDetails year = products.get("sub_year");
        // Variant 1 selects sub_week_2, variant 2 selects sub_week_no_trial, and any other value
        // selects sub_week.
        ProductDetails week = products.get(subscriptionSkuVariant == 1 ? "sub_week_2" : subscriptionSkuVariant == 2 ? "sub_week_no_trial" : "sub_week");
        // A product whose details have not loaded is left out of the bundle, so the fragment must
        // cope with missing price keys.
        if (year != null) {
            bundle.putString("sub_year_price", year.getProductPriceFormatted());
        }
        if (week != null) {
            bundle.putString("sub_week_price", week.getProductPriceFormatted());
            bundle.putString("sub_free_trial", week.getSkuDetails().getFreeTrialPeriod());
        }
        SubscriptionFragment fragment = new SubscriptionFragment();
        fragment.setArguments(bundle);
        // Hides the loading screen so the subscription screen is visible even when it opens during
        // onboarding.
        setLoadingScreenVisible(false);
        showOverTabs(fragment);
    }

    public void setLoadingScreenVisible(boolean visible) {
        loadingScreen.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Consent is asked by the ad services; their stand-in has no consent form to show, so there
     * is nothing to consent to.
     */
    public void showConsentForm() {
        // Marks consent as done and ends the pending onboarding state in one step.
        consentCompleted = true;
        onboardingPending = false;
    }

    public void setProgressVisible(boolean visible) {
        progressOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showNetworkError() {
        showToast(getString(R.string.network_error));
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Results reported by the preview: 99 with a pack SKU starts its purchase (without one, the
     * preview was left without setting a wallpaper); 8 sets the live wallpaper.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result or one without data is ignored for every request code.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == 99) {
            String sku = data.getStringExtra("packSku");
            // A missing or empty SKU means the preview closed without choosing a pack, so nothing
            // is bought.
            if (sku != null && sku.length() > 0) {
                purchaseInAppItem(sku);
            }
        } else if (requestCode == 8) {
            openWallpaperChooser();
        }
    }

    private void openWallpaperChooser() {
        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        // Names this app's wallpaper service so the system shows its preview directly.
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(this, GlitterWallpaperService.class));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If no activity handles the direct intent, the general live wallpaper list is opened
            // instead.
            startActivity(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
        }
    }

    /**
     * Called by Scene once a captured frame is saved: with wallpaper set it is the new thumbnail
     * of theme pendingThemeId, otherwise it is shared (a rewarded ad first, when share is set; the ads
     * stand-in has no fill, so it is shared at once).
     */
    public void onImageSaved(File file, boolean share, boolean wallpaper) {
        if (wallpaper) {
            uploadThumbnail(file);
            return;
        }
        // FileProvider resolves the file only if it lies under a path configured for this
        // authority; otherwise getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the content URI without any storage permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.share_button)));
    }

    private void uploadThumbnail(File file) {
        // With no theme id set (0 or less), the image is dropped with no upload and no toast.
        if (pendingThemeId <= 0) {
            return;
        }
        RequestBody requestFile = RequestBody.create(MediaType.parse("image/jpg"), file);
        // Sent as the multipart field "image", with the file's own name.
        MultipartBody.Part body = MultipartBody.Part.createFormData("image", file.getName(), requestFile);
        RetrofitClient.getRetrofit().create(UploadService.class).uploadThumbnail(pendingThemeId, body).enqueue(new Callback<GenericResponseJSON>() {
            @Override
            public void onResponse(Call<GenericResponseJSON> call, Response<GenericResponseJSON> response) {
                // isSuccessful covers only 2xx codes; any other status shows the network error
                // text.
                showToast(response.isSuccessful() ? "Thumbnail updated!" : getString(R.string.network_error));
            }

            @Override
            public void onFailure(Call<GenericResponseJSON> call, Throwable t) {
                showNetworkError();
            }
        });
    }

    // --- Ads: the ads stand-in has no fill, so none is ever due or shown. ---

    public boolean shouldShowInterstitial(int position, int index) {
        // Returns false for every position and index.
        return false;
    }

    public boolean shouldShowNativeAd(int position, int index) {
        // Returns false for every position and index.
        return false;
    }

    public void maybeShowInterstitial() {
    }

    /**
     * No rewarded ad loads, so an open preview keeps showing that the next ad is loading.
     */
    public void showRewardedAd(int reason) {
        // Acts only when the preview is the top overlay; otherwise nothing happens.
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (top instanceof PreviewThemeFragment) {
            ((PreviewThemeFragment) top).setAdLoading(false);
        }
    }

    public AdView getInlineAdView() {
        return null;
    }

    public AdView getBannerAdView() {
        return bannerAdView;
    }

    public AdSize getAnchoredBannerSize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The width is converted to dp. For example, 1080 px at density 2.625 gives 411 dp.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (metrics.widthPixels / metrics.density));
    }

    public int dpToPx(int dp) {
        // The cast truncates the result. For example, 16 dp at density 3 gives 48 px, and 15 dp at
        // density 2.625 gives 39 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    // --- Daily reward: off unless dailyRewardEnabled is set. ---

    public void dismissDailyRewardDialog() {
    }

    public void recordDailyReward() {
        // Only clears the ready flag; nothing else is recorded here.
        dailyRewardReady = false;
    }

    public void onPremiumStateChanged() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // The getView check skips home fragments whose views are not created, since
            // populateThemes runs only on those with a view.
            if (fragment instanceof HomeFragment && fragment.getView() != null) {
                ((HomeFragment) fragment).populateThemes();
            }
        }
    }

    // --- Billing ---

    private void loadProducts(String type, List<String> skus) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(type).build();
        billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            // A null list means no details arrived. Each returned SKU replaces its earlier entry,
            // so reloading does not duplicate products.
            if (skuDetailsList == null) {
                return;
            }
            for (SkuDetails details : skuDetailsList) {
                ProductDetails product = new ProductDetails(details.getSku(), details.getTitle(), details.getDescription(),
                        details.getPrice(), details.getPriceCurrencyCode(), details.getPriceAmountMicros() / 1000000.0);
                product.setSkuDetails(details);
                products.put(details.getSku(), product);
                if (details.getSku().equals("gold_pack")) {
                    // Stored in statics so pack screens can show the localized price string.
                    goldPackPrice = details.getPrice();
                } else if (details.getSku().equals("silver_pack")) {
                    silverPackPrice = details.getPrice();
                }
            }
        });
    }

    public void purchaseInAppItem(String sku) {
        purchase(sku);
    }

    public void purchaseSubscription(String sku) {
        purchase(sku);
    }

    private void purchase(String sku) {
        ProductDetails product = products.get(sku);
        // Fails fast when the client is not connected or the SKU's details have not loaded yet.
        if (!billingClient.isReady() || product == null) {
            showToast(getString(R.string.purchase_failed));
            return;
        }
        BillingResult result = billingClient.launchBillingFlow(this, BillingFlowParams.newBuilder().setSkuDetails(product.getSkuDetails()).build());
        // A successful launch only opens the billing UI; the outcome arrives later in
        // onPurchasesUpdated.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            showToast(getString(R.string.purchase_failed));
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int code = billingResult.getResponseCode();
        if (code != BillingClient.BillingResponseCode.OK || purchases == null) {
            // A user cancel is silent; every other failure, including a null purchase list, shows
            // a toast.
            if (code != BillingClient.BillingResponseCode.USER_CANCELED) {
                // runOnUiThread posts only when called off the main thread, so this path works for
                // both the purchase listener and the query callbacks.
                runOnUiThread(() -> showToast(getString(R.string.purchase_failed)));
            }
            return;
        }
        boolean changed = false;
        for (Purchase purchase : purchases) {
            // Pending and other non-purchased states are skipped, so they grant nothing yet.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            if (!purchase.isAcknowledged()) {
                // The billing service refunds purchases that stay unacknowledged, so each one is
                // acknowledged once; the result is ignored.
                billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), result -> { });
            }
            // These flags are only set to true here, so nothing in this handler turns premium off
            // again.
            for (String sku : purchase.getSkus()) {
                if (SUBSCRIPTION_SKUS.contains(sku)) {
                    isPremium = true;
                    changed = true;
                } else if (sku.equals("gold_pack")) {
                    hasPremiumPurchase = true;
                    changed = true;
                }
            }
        }
        if (changed) {
            // Repopulates the home lists on the main thread so tiles and tags reflect the new
            // premium state.
            runOnUiThread(this::onPremiumStateChanged);
        }
    }
}
