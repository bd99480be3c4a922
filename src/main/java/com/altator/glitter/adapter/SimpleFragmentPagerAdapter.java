/*
 * Supplies the main ViewPager with a fresh fragment per tab, four tabs or five when
 * MainActivity.showLuxTab is set, and lets the third slot toggle between the categories grid and
 * one category's RecentsFragment. swapFragment removes the fragment held in currentFragment,
 * stores its replacement there and tells the listener. getItem hands that stored fragment back for
 * slot 2. getItemPosition marks both kinds of slot-2 fragment as stale, so on a data-set change
 * the pager drops them and asks getItem again instead of reusing them.
 */
package com.altator.glitter.adapter;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import com.altator.glitter.MainActivity;
import com.altator.glitter.OnFragmentChangedListener;
import com.altator.glitter.fragment.CategoriesFragment;
import com.altator.glitter.fragment.DownloadedFragment;
import com.altator.glitter.fragment.HomeFragment;
import com.altator.glitter.fragment.InitialsFragment;
import com.altator.glitter.fragment.RecentsFragment;

import java.util.List;

public class SimpleFragmentPagerAdapter extends FragmentPagerAdapter {

    /**
     * Called with the chosen position after every swap, in either direction.
     */
    private final OnFragmentChangedListener listener;
    private final FragmentManager fragmentManager;

    /**
     * The slot-2 fragment of the five-tab layout: a CategoriesFragment, or after a swap a
     * RecentsFragment with a category argument; null in a new adapter until getItem or
     * swapFragment fills it.
     */
    private Fragment currentFragment;

    public SimpleFragmentPagerAdapter(Context context, FragmentManager fm, OnFragmentChangedListener listener) {
        super(fm);
        this.listener = listener;
        fragmentManager = fm;
    }

    @Override
    public int getCount() {
        // Must match getItem's branches: the extra Categories tab moves Initials and Downloaded to
        // positions 3 and 4.
        return MainActivity.showLuxTab ? 5 : 4;
    }

    @Override
    public int getItemPosition(Object object) {
        if (object instanceof RecentsFragment) {
            // A RecentsFragment with a non-negative category fills the Categories slot and is
            // dropped on refresh so the swapped-in fragment can replace it; other RecentsFragments
            // are kept.
            return ((RecentsFragment)object).getCategory() >= 0 ? PagerAdapter.POSITION_NONE : PagerAdapter.POSITION_UNCHANGED;
        } else if (object instanceof CategoriesFragment) {
            // Always stale, so a swap away from the grid takes effect.
            return PagerAdapter.POSITION_NONE;
        }
        return PagerAdapter.POSITION_UNCHANGED;
    }

    /**
     * Return the Fragment that should be displayed for the given page number.
     */
    @Override
    public Fragment getItem(int position) {
        if (MainActivity.showLuxTab) {
            // 0 -> HomeFragment -> Home tab
            // 1 -> RecentsFragment -> Recents tab
            // 2 -> CategoriesFragment -> Categories tab
            // 3 -> InitialsFragment -> Initials tab
            // 4 -> DownloadedFragment -> Downloaded tab
            if(position == 0) {
                return new HomeFragment();
            }  else if(position == 1) {
                return new RecentsFragment();
            } else if (position == 2) {
                // Returns the held fragment rather than a new one, so after swapFragment the pager
                // shows whatever was stored here.
                if (currentFragment == null) {
                    currentFragment = new CategoriesFragment();
                }
                return currentFragment;
            } else if(position == 3) {
                return new InitialsFragment();
            } else if(position == 4) {
                return new DownloadedFragment();
            } else {
                // Positions beyond the count fall back to Home.
                return new HomeFragment();
            }
        } else {
            // 0 -> HomeFragment -> Home tab
            // 1 -> RecentsFragment -> Recents tab
            // 2 -> InitialsFragment -> Initials tab
            // 3 -> DownloadedFragment -> Downloaded tab
            if(position == 0) {
                return new HomeFragment();
            }  else if(position == 1) {
                return new RecentsFragment();
            } else if(position == 2) {
                return new InitialsFragment();
            } else if(position == 3) {
                return new DownloadedFragment();
            } else {
                return new HomeFragment();
            }
        }
    }

    public void swapFragment(int position) {
        // Without a held fragment (the activity was recreated), the one in the Categories slot is
        // taken: the grid, or a category's RecentsFragment.
        if (currentFragment == null) {
            List<Fragment> fragments = fragmentManager.getFragments();
            for (Fragment fragment : fragments) {
                if (fragment instanceof CategoriesFragment) {
                    currentFragment = fragment;
                } else if (fragment instanceof RecentsFragment && ((RecentsFragment) fragment).getCategory() >= 0) {
                    currentFragment = fragment;
                }
            }
        }
        if (currentFragment != null) {
            // The old fragment must leave the manager, or FragmentPagerAdapter would find it by
            // tag and reattach it without calling getItem.
            fragmentManager.beginTransaction().remove(currentFragment).commit();
        }
        // Example: swapFragment(3) while the grid is held stores a RecentsFragment whose arguments
        // hold category 3; the next call replaces that with a new CategoriesFragment.
        if (!(currentFragment instanceof RecentsFragment)) {
            currentFragment = new RecentsFragment();
            Bundle args = new Bundle();
            args.putInt("category", position);
            currentFragment.setArguments(args);
        } else {
            currentFragment = new CategoriesFragment();
        }
        listener.onPageSelected(position);
    }
}
