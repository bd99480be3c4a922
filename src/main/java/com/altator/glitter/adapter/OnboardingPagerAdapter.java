/*
 * Gives a ViewPager its three onboarding pages by index, each a new fragment built with its own
 * layout key. FragmentPagerAdapter calls getItem only when it holds no fragment yet for that
 * index.
 */
package com.altator.glitter.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.altator.glitter.fragment.OnboardingFragment1New;
import com.altator.glitter.fragment.OnboardingFragment2;
import com.altator.glitter.fragment.OnboardingFragment3;

/**
 * The three onboarding pages. OnboardingMainFragment treats index 2 and above as the last page.
 */
public class OnboardingPagerAdapter extends FragmentPagerAdapter {

    public OnboardingPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        // Must cover every page getItem can build. AppStartTest checks that both the pager and the
        // dots report 3.
        return 3;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return OnboardingFragment1New.newInstance("onboarding_1");
        } else if (position == 1) {
            return OnboardingFragment2.newInstance("onboarding_2");
        }
        // Any index other than 0 or 1 falls through to the last page.
        return OnboardingFragment3.newInstance("onboarding_3");
    }
}
