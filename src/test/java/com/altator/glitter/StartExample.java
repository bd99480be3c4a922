package com.altator.glitter;

import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.altator.glitter.fragment.OnboardingMainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: Android's part is played by Robolectric. Starts the theme server
 * stand-in, launches MainActivity as a first start, prints the screen, steps through the
 * onboarding and prints the tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        MainActivity activity = TestSupport.startApp(false).get();
        // The onboarding covers the whole screen.
        System.out.println("=== First start ===\n" + TestSupport.describe(activity.findViewById(R.id.fragment_container)));

        Button next = activity.findViewById(R.id.onboarding_continue_button);
        for (int i = 0; i < 3; i++) {
            next.performClick();
            TestSupport.idle();
        }
        TestSupport.waitUntil("the feed", () -> !activity.getFeedSpots().isEmpty());
        TestSupport.waitUntil("onboarding to close", () -> activity.getSupportFragmentManager().getFragments().stream()
                .noneMatch(f -> f instanceof OnboardingMainFragment));
        System.out.println("=== After the onboarding: the Home tab ===\n" + TestSupport.describe(activity.getWindow().getDecorView()));

        ViewPager tabs = activity.findViewById(R.id.view_pager);
        tabs.setCurrentItem(1, false);
        TestSupport.idle();
        System.out.println("=== The Recents tab, with the server's feed ===\n" + TestSupport.describe(tabs));
    }
}
