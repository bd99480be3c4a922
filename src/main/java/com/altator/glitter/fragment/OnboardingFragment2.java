/*
 * An onboarding page of the same shape as the first, without analytics. It passes pause, resume
 * and destroy on to its own surface view type and shows the hint card from 300 ms to 2500 ms after
 * the page becomes visible.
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

import com.altator.glitter.MyCustomCartoonTextView;
import com.altator.glitter.OnboardingSurfaceView1;
import com.altator.glitter.R;

public class OnboardingFragment2 extends Fragment {

    CardView hintView;

    public OnboardingSurfaceView1 surfaceView;

    public static OnboardingFragment2 newInstance(String msg) {
        OnboardingFragment2 frag2 = new OnboardingFragment2();
        Bundle args = new Bundle();
        args.putString("msg", msg);
        frag2.setArguments(args);
        return frag2;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        View v = inflater.inflate(R.layout.fragemnt_onboarding_2, container, false);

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
        // The surface view is released with the view, after super.onDestroyView().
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
     * Only a true value schedules the hint; turning invisible does not cancel a show or hide that
     * is already pending.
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
