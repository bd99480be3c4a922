/*
 * Runs the first-launch walkthrough: a continue button steps a pager forward and logs each step to
 * Firebase Analytics. On the last page the button stores a "was_onboarding" flag in the default
 * shared preferences, removes this fragment and hands control to MainActivity. MainActivity then
 * shows its subscription screen, or hides its loading screen and may show its consent form. The
 * button also gets a font from the app's assets and a shake animation three seconds after the view
 * is created.
 */
package com.altator.glitter.fragment;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;
import com.altator.glitter.MainActivity;
import com.altator.glitter.R;
import com.altator.glitter.adapter.OnboardingPagerAdapter;

public class OnboardingMainFragment  extends Fragment {
    /**
     * The four annotated view fields are filled by ButterKnife.bind in onCreateView, through
     * OnboardingMainFragment_ViewBinding, and hold nothing before that call.
     */
    @BindView(R.id.onboard_view_pager)
    ViewPager onboardViewPager;
    @BindView(R.id.onbboarding_viewpager_layout)
    RelativeLayout onboardViewPagerLayout;
    @BindView(R.id.dots_indicator)
    WormDotsIndicator dotsIndicator;
    @BindView(R.id.onboarding_continue_button)
    Button onboardingContinueButton;
    /**
     * Created in onCreateView and read only by the continue button's listener, to log which page
     * was on screen at the tap.
     */
    private FirebaseAnalytics analytics;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragemnt_onboarding_main, container, false);
        ButterKnife.bind(this, v);
        analytics = FirebaseAnalytics.getInstance(getContext());


        // Setting the navigation bar color needs API 21, so older devices keep their default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().setNavigationBarColor(ContextCompat.getColor(getContext(), R.color.black));
        }

        final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "coco.ttf");
        onboardingContinueButton.setTypeface(typeface);

        final Animation shakeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        // The Runnable runs on the main thread 3000 ms later; the null check skips the shake if
        // the button field is null by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (onboardingContinueButton != null) {
                    onboardingContinueButton.startAnimation(shakeAnimation);
                }
            }
        }, 3000);

        onboardingContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (onboardViewPager == null || onboardViewPager.getAdapter() == null) {
                    return;
                }
                // Index 2 is treated as the final page. For example, a tap on page 0 logs
                // "onboarding_show_screen_0" and moves to page 1, a tap on page 1 logs screen_1
                // and moves to page 2, and a tap on page 2 takes the else branch.
                if (onboardViewPager.getCurrentItem() < 2) {
                    Bundle bundle = new Bundle();
                    analytics.logEvent("onboarding_show_screen_" + onboardViewPager.getCurrentItem(), bundle);

                    onboardViewPager.setCurrentItem(onboardViewPager.getCurrentItem() + 1);
                } else {
                    // last page: remember onboarding as done and remove this fragment
                    mPrefs.edit().putBoolean("was_onboarding", true).apply();
                    // commitAllowingStateLoss lets the removal go ahead even after the activity
                    // has saved its state, where commit would throw; the removal is then not
                    // recorded in that saved state.
                    getActivity().getSupportFragmentManager().beginTransaction().remove(OnboardingMainFragment.this).commitAllowingStateLoss();
                    // A positive MainActivity.subscriptionType routes to the subscription screen.
                    // Otherwise the loading screen is hidden, and the consent form is shown only
                    // while onboardingPending is set and consent is not yet completed.
                    if (MainActivity.subscriptionType > 0) {
                        ((MainActivity) getActivity()).showSubscriptionScreen();
                    } else {
                        ((MainActivity) getActivity()).setLoadingScreenVisible(false);
                        if (MainActivity.onboardingPending && !((MainActivity) getActivity()).consentCompleted) {
                            ((MainActivity) getActivity()).showConsentForm();
                        }
                    }
                }
            }
        });

        onboardViewPagerLayout.setVisibility(View.VISIBLE);
        onboardViewPager.setAdapter(new OnboardingPagerAdapter(getChildFragmentManager()));
        // Linked after setAdapter, so the indicator follows a pager that already has its pages.
        dotsIndicator.setViewPager(onboardViewPager);
        onboardViewPager.setOffscreenPageLimit(1);
        onboardViewPager.setVisibility(View.VISIBLE);
        onboardViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {


            }
        });

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("XXX", "destroy main onboard fragment");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
