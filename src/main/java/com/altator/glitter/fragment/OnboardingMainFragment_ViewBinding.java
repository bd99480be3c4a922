/*
 * Fills and clears the four view fields of OnboardingMainFragment: the constructor looks each one
 * up by id in the inflated layout, and unbind sets them back to null.
 */
package com.altator.glitter.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;
import com.altator.glitter.R;

public class OnboardingMainFragment_ViewBinding implements Unbinder {
  private OnboardingMainFragment target;

  /**
   * findRequiredViewAsType throws if a view is missing or of another type; the quoted text names
   * the field in that error.
   */
  public OnboardingMainFragment_ViewBinding(OnboardingMainFragment target, View source) {
    this.target = target;

    target.onboardViewPager = Utils.findRequiredViewAsType(source, R.id.onboard_view_pager, "field 'onboardViewPager'", ViewPager.class);
    target.onboardViewPagerLayout = Utils.findRequiredViewAsType(source, R.id.onbboarding_viewpager_layout, "field 'onboardViewPagerLayout'", RelativeLayout.class);
    target.dotsIndicator = Utils.findRequiredViewAsType(source, R.id.dots_indicator, "field 'dotsIndicator'", WormDotsIndicator.class);
    target.onboardingContinueButton = Utils.findRequiredViewAsType(source, R.id.onboarding_continue_button, "field 'onboardingContinueButton'", Button.class);
  }

  @Override
  public void unbind() {
    OnboardingMainFragment target = this.target;
    // Reading target into a local before clearing it makes a second unbind call throw instead of
    // passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.onboardViewPager = null;
    target.onboardViewPagerLayout = null;
    target.dotsIndicator = null;
    target.onboardingContinueButton = null;
  }
}
