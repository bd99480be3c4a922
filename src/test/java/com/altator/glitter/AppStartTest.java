/*
 * Runs the real start-up under Robolectric, once as a first start (startApp false) and once as a
 * later start (true). Each tap of continue is followed by TestSupport.idle. The tests check that
 * the pager and its dots stay in step, that all three page fragments get built, that leaving the
 * last page writes was_onboarding and shows the tabs, and that a subscriptionType above 0 ends on
 * the paywall instead.
 */
package com.altator.glitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.altator.glitter.fragment.OnboardingFragment1New;
import com.altator.glitter.fragment.OnboardingFragment2;
import com.altator.glitter.fragment.OnboardingFragment3;
import com.altator.glitter.fragment.OnboardingMainFragment;
import com.altator.glitter.fragment.SubscriptionFragment;
import com.google.android.material.tabs.TabLayout;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: the onboarding on the first start, the tabs after it and on later starts. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void resetStatics() {
        // These statics outlive the activity within one test JVM, so a value one test sets would
        // leak into the next.
        MainActivity.subscriptionType = 0;
        MainActivity.onboardingPending = false;
    }

    @Test
    public void firstStartStepsThroughOnboardingToTabs() throws Exception {
        MainActivity activity = TestSupport.startApp(false).get();
        // On a first start the loading screen stays visible under the onboarding until the
        // onboarding finishes.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_screen).getVisibility());
        OnboardingMainFragment onboarding = (OnboardingMainFragment) top(activity);
        ViewPager pager = activity.findViewById(R.id.onboard_view_pager);
        WormDotsIndicator dots = activity.findViewById(R.id.dots_indicator);
        // The pager's adapter and the pager the dots follow must report the same page count.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, dots.getPager().getCount());

        Set<Class<?>> pages = new HashSet<>();
        // Two taps move to pages 1 and 2. Child fragments are collected before each tap so that
        // every page built along the way is counted.
        for (int page = 1; page <= 2; page++) {
            onboarding.getChildFragmentManager().getFragments().forEach(f -> pages.add(f.getClass()));
            tapContinue(activity);
            assertEquals(page, pager.getCurrentItem());
            assertEquals(page, dots.getPager().getCurrentItem());
            assertTrue(top(activity) instanceof OnboardingMainFragment);
        }
        onboarding.getChildFragmentManager().getFragments().forEach(f -> pages.add(f.getClass()));
        assertEquals(Set.of(OnboardingFragment1New.class, OnboardingFragment2.class, OnboardingFragment3.class), pages);
        // Reaching the last page does not write the flag; only leaving it does.
        assertFalse(wasOnboarding(activity));

        tapContinue(activity);
        assertTrue(wasOnboarding(activity));
        // An empty fragment container means the tabs are showing.
        assertNull(top(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.loading_screen).getVisibility());
        // The ads stand-in has no consent form, so consent completes at once.
        assertTrue(activity.consentCompleted);
        assertEquals(List.of("Home", "Recents", "Categories", "Initials", "Downloaded"), tabTitles(activity));
    }

    @Test
    public void secondStartGoesStraightToTabs() throws Exception {
        MainActivity activity = TestSupport.startApp(true).get();
        assertNull(top(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.loading_screen).getVisibility());
        assertEquals(List.of("Home", "Recents", "Categories", "Initials", "Downloaded"), tabTitles(activity));
    }

    /** A subscription seller ends the onboarding on the paywall instead; closing it shows the tabs. */
    @Test
    public void onboardingEndsOnSubscriptionScreenWhenSubscriptionsAreSold() throws Exception {
        // Set before start-up so that MainActivity reads it while starting.
        MainActivity.subscriptionType = 1;
        MainActivity activity = TestSupport.startApp(false).get();
        // Two taps step through the pages and the third leaves the last one.
        for (int i = 0; i < 3; i++) {
            tapContinue(activity);
        }
        assertTrue(wasOnboarding(activity));
        assertTrue(top(activity) instanceof SubscriptionFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.loading_screen).getVisibility());
        // Consent has not completed while the paywall is up, unlike the plain first start.
        assertFalse(activity.consentCompleted);

        // Closing the paywall must leave the container empty, which means the tabs are showing.
        activity.findViewById(R.id.cancel).performClick();
        TestSupport.idle();
        assertNull(top(activity));
    }

    private static void tapContinue(MainActivity activity) {
        activity.findViewById(R.id.onboarding_continue_button).performClick();
        // Lets the posted page changes and fragment transactions run before the caller asserts.
        TestSupport.idle();
    }

    private static Fragment top(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static boolean wasOnboarding(MainActivity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("was_onboarding", false);
    }

    private static List<String> tabTitles(MainActivity activity) {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // String.valueOf turns a null tab text into "null", so a missing title fails the list
            // comparison instead of throwing.
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return titles;
    }
}
