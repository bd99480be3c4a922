/*
 * One onboarding page that hosts an animated surface view and a hint card. It logs an analytics
 * event each time its view is created, and it pauses, resumes and destroys the surface view in
 * step with the fragment's lifecycle. When the pager marks the page visible, the hint appears
 * after 300 ms and hides at 2500 ms; both delays count from the same moment, so the hint shows for
 * about 2.2 seconds.
 */
package com.altator.glitter.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.altator.glitter.MyCustomCartoonTextView;
import com.altator.glitter.OnboardingSurfaceView0;
import com.altator.glitter.R;

public class OnboardingFragment1New extends Fragment {

    CardView hintView;
    public OnboardingSurfaceView0 surfaceView;

    public static OnboardingFragment1New newInstance(String msg) {
        OnboardingFragment1New frag1New = new OnboardingFragment1New();
        Bundle args = new Bundle();
        args.putString("msg", msg);
        frag1New.setArguments(args);
        return frag1New;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        View v = inflater.inflate(R.layout.fragemnt_onboarding_1_v2, container, false);

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        Bundle log1 = new Bundle();
        // Logged on every view creation, so a page whose view is recreated logs again.
        firebaseAnalytics.logEvent("onboarding_show_screen_0_new", log1);

        surfaceView = v.findViewById(R.id.visualizer);
        hintView = v.findViewById(R.id.hint);

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        MyCustomCartoonTextView textView4 = v.findViewById(R.id.txtview4);


        int width = metrics.widthPixels;


        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The surface view is released with the view, which the pager destroys and recreates.
        if (surfaceView != null) {
            surfaceView.destroy();
        }
        Log.d("XXX", "destroy onboard surfaceview 2");
    }

    @Override
    public void onPause() {
        super.onPause();
        if (surfaceView != null) {
            surfaceView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (surfaceView != null) {
            surfaceView.resume();
        }
    }

    /**
     * This can run before onCreateView, while hintView is still null, so the runnables check it
     * when they fire rather than now.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);


        if (isVisibleToUser) {

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (hintView != null)
                        hintView.setVisibility(View.VISIBLE);
                }
            }, 300);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (hintView != null)
                        hintView.setVisibility(View.GONE);
                }
            }, 2500);

        }
    }
}
