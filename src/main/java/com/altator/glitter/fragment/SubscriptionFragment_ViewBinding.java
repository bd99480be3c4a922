/*
 * Connects SubscriptionFragment to the views of its inflated layout. The constructor looks up each
 * view by id and stores it in the fragment's matching field. For clickable views it also attaches
 * a debounced listener that calls the fragment's handler, and keeps that view so the listener can
 * be removed later. Required views make the constructor throw when absent; optional ones leave the
 * field null and get no listener. unbind reverses all of this and may run only once per binding.
 */
package com.altator.glitter.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.altator.glitter.MyCustomAdTitleTextView;
import com.altator.glitter.R;

public class SubscriptionFragment_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind; a null value afterwards marks the binding as already released.
   */
  private SubscriptionFragment target;

  /**
   * Each of these views is kept only so unbind can remove its click listener.
   */
  private View cancelView;

  private View startButtonView;

  private View option1View;

  private View option2View;

  private View termsView;

  private View privacyPolicyView;

  public SubscriptionFragment_ViewBinding(final SubscriptionFragment target, View source) {
    this.target = target;

    View view;
    // The background must be in the layout too.
    target.background = Utils.findRequiredViewAsType(source, R.id.subscription_background, "field 'background'", ImageView.class);
    // The cancel view is required: a missing id or a view that is not an ImageView throws, and the
    // field name appears in the message.
    view = Utils.findRequiredView(source, R.id.cancel, "field 'cancelButton'");
    target.cancelButton = Utils.castView(view, R.id.cancel, "field 'cancelButton'", ImageView.class);
    cancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCloseClicked();
      }
    });
    // Tick images are optional and get no listener; on a layout without them the field stays null.
    target.option1TickImage = Utils.findOptionalViewAsType(source, R.id.option1_tick_image, "field 'option1TickImage'", ImageView.class);
    target.option2TickImage = Utils.findOptionalViewAsType(source, R.id.option2_tick_image, "field 'option2TickImage'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.subscription_start_button, "field 'subscriptionStartButton'");
    target.subscriptionStartButton = Utils.castView(view, R.id.subscription_start_button, "field 'subscriptionStartButton'", Button.class);
    startButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onStartSubscriptionClicked();
      }
    });
    // The option rows are looked up without a requirement. castView of a missing view leaves the
    // field null, and the listener is skipped.
    view = source.findViewById(R.id.option1);
    target.option1layout = Utils.castView(view, R.id.option1, "field 'option1layout'", LinearLayout.class);
    if (view != null) {
      option1View = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onOption1Clicked();
        }
      });
    }
    view = source.findViewById(R.id.option2);
    target.option2layout = Utils.castView(view, R.id.option2, "field 'option2layout'", LinearLayout.class);
    if (view != null) {
      option2View = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onOption2Clicked();
        }
      });
    }
    // The price and trial texts are optional, so the fragment checks some of them for null before
    // setting text.
    target.subYearPriceText = Utils.findOptionalViewAsType(source, R.id.sub_year_price_txt, "field 'subYearPriceText'", MyCustomAdTitleTextView.class);
    target.subWeekPriceText = Utils.findOptionalViewAsType(source, R.id.sub_week_price_txt, "field 'subWeekPriceText'", MyCustomAdTitleTextView.class);
    target.subWeekFreeTrialText = Utils.findOptionalViewAsType(source, R.id.sub_week_free_trial_txt, "field 'subWeekFreeTrialText'", MyCustomAdTitleTextView.class);
    // The description names both the field and the click method, so a missing terms view is
    // reported against both.
    view = Utils.findRequiredView(source, R.id.terms, "field 'termsTxt' and method 'launchTermsWebView'");
    target.termsTxt = Utils.castView(view, R.id.terms, "field 'termsTxt'", TextView.class);
    termsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.launchTermsWebView();
      }
    });
    view = Utils.findRequiredView(source, R.id.privacy_policy, "field 'privacyPolicyTxt' and method 'launchPrivacyPolicy'");
    target.privacyPolicyTxt = Utils.castView(view, R.id.privacy_policy, "field 'privacyPolicyTxt'", TextView.class);
    privacyPolicyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.launchPrivacyPolicy();
      }
    });
  }

  @Override
  public void unbind() {
    SubscriptionFragment target = this.target;
    // A second call throws, because the first one sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fragment's fields drops its references to the layout's views. The fragment's
    // null checks, such as the one before the delayed shake, then skip their work.
    target.background = null;
    target.cancelButton = null;
    target.option1TickImage = null;
    target.option2TickImage = null;
    target.subscriptionStartButton = null;
    target.option1layout = null;
    target.option2layout = null;
    target.subYearPriceText = null;
    target.subWeekPriceText = null;
    target.subWeekFreeTrialText = null;
    target.termsTxt = null;
    target.privacyPolicyTxt = null;

    // The constructor always stored the required views or threw, so their listeners are removed
    // without null checks.
    cancelView.setOnClickListener(null);
    cancelView = null;
    startButtonView.setOnClickListener(null);
    startButtonView = null;
    // the option views are optional and may be missing from the layout
    if (option1View != null) {
      option1View.setOnClickListener(null);
      option1View = null;
    }
    if (option2View != null) {
      option2View.setOnClickListener(null);
      option2View = null;
    }
    termsView.setOnClickListener(null);
    termsView = null;
    privacyPolicyView.setOnClickListener(null);
    privacyPolicyView = null;
  }
}
