/*
 * Drives the subscription screen under Robolectric. Each test starts a RecordingActivity through
 * start(), which runs the shared theme server and marks onboarding as done. The test then reaches
 * the screen in one of two ways: MainActivity's own showSubscriptionScreen, or open(), which adds
 * a SubscriptionFragment with a hand-built argument bundle. tap() clicks and then runs the main
 * looper, so each assertion sees what the click caused. The tests change MainActivity's static
 * settings before opening the screen, and resetStatics puts them back after each test.
 */
package com.altator.glitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.altator.glitter.fragment.SubscriptionFragment;
import com.squareup.picasso.PicassoProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The subscription screen, the terms page and purchases. Purchases go through Play Billing's
 * client, which has no store here and answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    /**
     * The toast text expected after every purchase, because the billing client here always answers
     * without a payment.
     */
    private static final String FAILED = "The purchase could not be made.";

    /** The app's MainActivity, noting which subscription SKU each purchase asks for. */
    public static class RecordingActivity extends MainActivity {
        /**
         * Filled in call order; the tests compare the whole list, so both the order and the number
         * of purchases matter.
         */
        final List<String> skus = new ArrayList<>();

        @Override
        public void purchaseSubscription(String sku) {
            skus.add(sku);
            // The real purchase path still runs, which is what produces the failure toast the
            // tests check.
            super.purchaseSubscription(sku);
        }
    }

    /**
     * The tests set these static fields. Resetting them after each test keeps one test's screen
     * variant, SKU variant or premium flag out of the next.
     */
    @After
    public void resetStatics() {
        MainActivity.subscriptionType = 0;
        MainActivity.subscriptionScreenVariant = 1;
        MainActivity.subscriptionSkuVariant = 0;
        MainActivity.isPremium = false;
        MainActivity.hasPremiumPurchase = false;
    }

    @Test
    public void subscriptionScreenSwitchesOptionsBuysUnpaidAndLinks() throws Exception {
        MainActivity.subscriptionType = 1;
        RecordingActivity activity = start();
        // MainActivity's own route to the screen, unlike open(). Once the looper has run, its
        // loading screen must be gone.
        activity.showSubscriptionScreen();
        TestSupport.idle();
        View screen = top(activity).requireView();
        assertEquals(View.GONE, activity.findViewById(R.id.loading_screen).getVisibility());
        // Variant 1 starts on option 1, the weekly plan.
        assertSelected(screen, 1);
        assertEquals("CONTINUE", text(screen, R.id.subscription_start_button));

        // Option 2 followed by the start button buys sub_year. Option 1 followed by the start
        // button then buys sub_week, giving the list asserted below.
        tap(screen, R.id.option2);
        assertSelected(screen, 2);
        tap(screen, R.id.subscription_start_button);
        tap(screen, R.id.option1);
        assertSelected(screen, 1);
        tap(screen, R.id.subscription_start_button);
        assertEquals(List.of("sub_year", "sub_week"), activity.skus);
        // Both purchases fail, so the latest toast is the failure text and the premium flag stays
        // off.
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.isPremium);

        tap(screen, R.id.privacy_policy);
        // getNextStartedActivity removes the intent it returns, so the next call checks the intent
        // started by the terms tap.
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(Uri.parse("https://wallpaper-app.example/privacy_policy.html"), privacy.getData());
        tap(screen, R.id.terms);
        assertEquals(WebBrowseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        tap(screen, R.id.cancel);
        // Cancel pops the fragment off the back stack, which leaves nothing in fragment_container.
        assertNull(top(activity));
    }

    /** Prices and trial texts from the arguments MainActivity passes, in each screen variant. */
    @Test
    public void pricesAndTrialTextsFollowArgumentsAndVariant() throws Exception {
        RecordingActivity activity = start();
        // The trial length is an ISO-8601 period: P14D becomes the "14-DAY FREE TRIAL" text.
        View screen = open(activity, "$29.99", "$3.99", "P14D");
        assertEquals("$29.99/year", text(screen, R.id.sub_year_price_txt));
        assertEquals("14-DAY FREE TRIAL", text(screen, R.id.sub_week_free_trial_txt));
        assertEquals("$3.99/week after", text(screen, R.id.sub_week_price_txt));
        assertEquals("CONTINUE", text(screen, R.id.subscription_start_button));

        // With an empty trial, the trial line shows the plain weekly price and no "after".
        screen = open(activity, "$29.99", "$3.99", "");
        assertEquals("$29.99/year", text(screen, R.id.sub_year_price_txt));
        assertEquals("$3.99/week", text(screen, R.id.sub_week_free_trial_txt));

        // Variants 2 and 3: activity_subscription2, one weekly plan, the offer on the start button.
        MainActivity.subscriptionScreenVariant = 2;
        // A null year price leaves that key out of the bundle. The variant 2 layout has no option1
        // at all.
        screen = open(activity, null, "$3.99", "P10D");
        assertNull(screen.findViewById(R.id.option1));
        assertEquals("START 10-DAY FREE TRIAL", text(screen, R.id.subscription_start_button));
        assertEquals("$3.99/week after", text(screen, R.id.sub_week_price_txt));
        MainActivity.subscriptionScreenVariant = 3;
        screen = open(activity, null, "$3.99", "");
        // In variant 3 with no trial, the weekly price moves onto the start button itself.
        assertEquals("$3.99/week", text(screen, R.id.subscription_start_button));
    }

    /** The weekly SKU follows subscriptionSkuVariant; variant 1's second option is the yearly plan. */
    @Test
    public void startButtonBuysTheSkuOfVariantAndOption() throws Exception {
        RecordingActivity activity = start();
        // SKU variant 1: the first start buys sub_week_2. After option 2 is chosen, the second
        // start buys sub_year.
        MainActivity.subscriptionSkuVariant = 1;
        View screen = open(activity, null, null, null);
        tap(screen, R.id.subscription_start_button);
        tap(screen, R.id.option2);
        tap(screen, R.id.subscription_start_button);

        MainActivity.subscriptionScreenVariant = 2;
        // In variant 2, SKU variant 2 buys sub_week_no_trial, while 5 and -1 both buy sub_week, as
        // the list below shows.
        for (int skuVariant : new int[] {2, 5, -1}) {
            MainActivity.subscriptionSkuVariant = skuVariant;
            tap(open(activity, null, null, null), R.id.subscription_start_button);
        }
        assertEquals(List.of("sub_week_2", "sub_year", "sub_week_no_trial", "sub_week", "sub_week"), activity.skus);
    }

    @Test
    public void termsPageShowsTermsAndBackStepsThroughItsHistory() throws Exception {
        MainActivity.subscriptionType = 1;
        RecordingActivity main = start();
        main.showSubscriptionScreen();
        TestSupport.idle();
        tap(top(main).requireView(), R.id.terms);
        Intent intent = shadowOf(main).getNextStartedActivity();

        // Robolectric only records the intent the terms link started, so the activity is built
        // from that intent here.
        WebBrowseActivity terms = Robolectric.buildActivity(WebBrowseActivity.class, intent).setup().get();
        // The WebView is the first child of the content root.
        WebView webView = (WebView) ((ViewGroup) terms.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://wallpaper-app.example/terms.html", shadowOf(webView).getLastLoadedUrl());

        // The page has loaded, then the user follows a link in it.
        shadowOf(webView).pushEntryToHistory("https://wallpaper-app.example/terms.html");
        // The second history entry stands for the followed link, so there is a page to go back
        // from.
        shadowOf(webView).pushEntryToHistory("https://wallpaper-app.example/privacy_policy.html");
        // The first back press steps the WebView back to the terms page. The second, with no
        // history left, finishes the activity.
        terms.onBackPressed();
        assertEquals("https://wallpaper-app.example/terms.html", webView.getUrl());
        assertFalse(terms.isFinishing());
        terms.onBackPressed();
        assertTrue(terms.isFinishing());
    }

    private static RecordingActivity start() throws Exception {
        TestSupport.server();
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Marks onboarding as done, so no onboarding fragment fills fragment_container when the
        // activity starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("was_onboarding", true).commit();
        ActivityController<RecordingActivity> controller = Robolectric.buildActivity(RecordingActivity.class).setup();
        // Runs the work the activity posted while starting up before any test looks at it.
        TestSupport.idle();
        return controller.get();
    }

    /** Opens the subscription screen with the arguments MainActivity would give it (null: none). */
    private static View open(MainActivity activity, String yearPrice, String weekPrice, String freeTrial) {
        // A null argument leaves its key out, so the fragment sees the argument as absent rather
        // than as null.
        Bundle bundle = new Bundle();
        if (yearPrice != null) {
            bundle.putString("sub_year_price", yearPrice);
        }
        if (weekPrice != null) {
            bundle.putString("sub_week_price", weekPrice);
        }
        if (freeTrial != null) {
            bundle.putString("sub_free_trial", freeTrial);
        }
        SubscriptionFragment fragment = new SubscriptionFragment();
        fragment.setArguments(bundle);
        // The back stack lets cancel pop the fragment. Each open() stacks a new screen above the
        // ones before it.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).addToBackStack(null).commit();
        // commit() only schedules the transaction; idling runs it, after which requireView
        // succeeds.
        TestSupport.idle();
        return fragment.requireView();
    }

    private static void tap(View screen, int id) {
        screen.findViewById(id).performClick();
        TestSupport.idle();
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The chosen option shows the "on" tick and the "on" shape; the other option shows the "off"
     * pair.
     */
    private static void assertSelected(View screen, int option) {
        assertEquals(option == 1 ? R.drawable.ic_tick_on : R.drawable.ic_tick_off, resId(screen, R.id.option1_tick_image));
        assertEquals(option == 2 ? R.drawable.ic_tick_on : R.drawable.ic_tick_off, resId(screen, R.id.option2_tick_image));
        assertEquals(option == 1 ? R.drawable.subscription_option_shape_on : R.drawable.subscription_option_shape, resId(screen, R.id.option1));
        assertEquals(option == 2 ? R.drawable.subscription_option_shape_on : R.drawable.subscription_option_shape, resId(screen, R.id.option2));
    }

    private static int resId(View screen, int id) {
        // The shadow drawable reports the resource id it was inflated from, which the assertions
        // compare against R.drawable ids.
        return shadowOf(screen.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static Fragment top(MainActivity activity) {
        // Returns null once nothing is left in the container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
