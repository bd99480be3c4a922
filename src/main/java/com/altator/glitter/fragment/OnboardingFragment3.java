/*
 * An onboarding page with a surface view and no hint card. It loads a font from the coco.ttf asset
 * each time the view is created and applies it to one text view, while the surface view follows
 * the fragment's pause, resume and destroy calls.
 */
package com.altator.glitter.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.altator.glitter.MyCustomCartoonTextView;
import com.altator.glitter.OnboardingSurfaceView2;
import com.altator.glitter.R;

public class OnboardingFragment3 extends Fragment {


    public OnboardingSurfaceView2 surfaceView;

    public static OnboardingFragment3 newInstance(String msg) {
        OnboardingFragment3 frag3 = new OnboardingFragment3();
        Bundle args = new Bundle();
        args.putString("msg", msg);
        frag3.setArguments(args);
        return frag3;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        View v = inflater.inflate(R.layout.fragemnt_onboarding_3, container, false);

        surfaceView = v.findViewById(R.id.visualizer);


        Typeface font = Typeface.createFromAsset(getContext().getAssets(), "coco.ttf");

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        MyCustomCartoonTextView textView4 = v.findViewById(R.id.txtview4);


        int width = metrics.widthPixels;


        // The font set here replaces the text view's typeface for this page only, and it is
        // reloaded whenever the view is rebuilt.
        textView4.setTypeface(font);


        return v;
    }

    @Override
    public void onDestroyView() {
        // Unlike the other pages, the surface view is released before super.onDestroyView().
        if (surfaceView != null) {
            surfaceView.destroy();
        }
        super.onDestroyView();
        Log.d("XXX", "destroy onboard surfaceview 3");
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
}
