/*
 * Shows a subscription offer screen. Its layout, texts and purchase product depend on static
 * screen and product variants read from MainActivity. onCreateView inflates one of two layouts and
 * binds its views. It then fills price and trial texts from the argument bundle, darkens the
 * system bars, loads the background and schedules a shake of the start button. Option taps update
 * selectedOption through selectOption, and the start button combines that choice with
 * MainActivity.subscriptionSkuVariant to pick the product id passed to
 * MainActivity.purchaseSubscription. Several methods cast the host to MainActivity, so the host
 * activity must be one.
 */
package com.altator.glitter.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.altator.glitter.MainActivity;
import com.altator.glitter.MyCustomAdTitleTextView;
import com.altator.glitter.R;
import com.altator.glitter.WebBrowseActivity;

public class SubscriptionFragment extends Fragment {

    @BindView(R.id.subscription_background)
    ImageView background;
    @BindView(R.id.cancel) ImageView cancelButton;
    @BindView(R.id.option1_tick_image) ImageView option1TickImage;
    @BindView(R.id.option2_tick_image) ImageView option2TickImage;
    @BindView(R.id.subscription_start_button)
    Button subscriptionStartButton;
    @BindView(R.id.option1)
    LinearLayout option1layout;
    @BindView(R.id.option2)
    LinearLayout option2layout;
    @BindView(R.id.sub_year_price_txt)
    MyCustomAdTitleTextView subYearPriceText;
    @BindView(R.id.sub_week_price_txt)
    MyCustomAdTitleTextView subWeekPriceText;
    @BindView(R.id.sub_week_free_trial_txt)
    MyCustomAdTitleTextView subWeekFreeTrialText;
    @BindView(R.id.terms) TextView termsTxt;
    @BindView(R.id.privacy_policy) TextView privacyPolicyTxt;
    /**
     * Chosen option, 1 or 2. It starts at 2, but the first screen variant sets it to 1 in
     * onCreateView, and only that variant reads it when buying.
     */
    private int selectedOption = 2;
    /**
     * Set in onCreateView; the start handler checks it for null, so a click before that logs
     * nothing.
     */
    private FirebaseAnalytics analytics;

    /**
     * Records the choice and restyles both options so only the matching one shows the "on" tick
     * and shape. For example, selectOption(2) gives option 1 ic_tick_off and
     * subscription_option_shape, and option 2 ic_tick_on and subscription_option_shape_on. An
     * index other than 1 or 2 turns both off. It dereferences all four option views, so it needs a
     * layout that contains them.
     */
    private void selectOption(int optionIndex){
        selectedOption = optionIndex;
        int sdkVersion = Build.VERSION.SDK_INT;
        // From Lollipop on, drawables are resolved against the activity theme; earlier versions
        // use the overload without a theme.
        if(sdkVersion>=Build.VERSION_CODES.LOLLIPOP) {
            option1TickImage.setBackground(getResources().getDrawable(optionIndex == 1 ?  R.drawable.ic_tick_on : R.drawable.ic_tick_off, getActivity().getTheme()));
            option2TickImage.setBackground(getResources().getDrawable(optionIndex == 2 ?  R.drawable.ic_tick_on :R.drawable.ic_tick_off, getActivity().getTheme()));
            option1layout.setBackground(getResources().getDrawable(optionIndex == 1 ?  R.drawable.subscription_option_shape_on:R.drawable.subscription_option_shape, getActivity().getTheme()));
            option2layout.setBackground(getResources().getDrawable(optionIndex == 2 ?  R.drawable.subscription_option_shape_on:R.drawable.subscription_option_shape, getActivity().getTheme()));
        }
        else {
            option1TickImage.setBackground(getResources().getDrawable(optionIndex == 1 ?  R.drawable.ic_tick_on : R.drawable.ic_tick_off));
            option2TickImage.setBackground(getResources().getDrawable(optionIndex == 2 ?  R.drawable.ic_tick_on :R.drawable.ic_tick_off));
            option1layout.setBackground(getResources().getDrawable(optionIndex == 1 ?  R.drawable.subscription_option_shape_on:R.drawable.subscription_option_shape));
            option2layout.setBackground(getResources().getDrawable(optionIndex == 2 ?  R.drawable.subscription_option_shape_on:R.drawable.subscription_option_shape));
        }
    }

    @Optional
    @OnClick
    public void onOption1Clicked(){
        selectOption(1);
    }

    @Optional
    @OnClick
    public void onOption2Clicked(){
        selectOption(2);
    }

    @Optional
    @OnClick
    public void onStartSubscriptionClicked(){
        // Product variant mapping: 0 or negative gives "sub_week", 1 gives "sub_week_2", 2 gives
        // "sub_week_no_trial", and any value above 2 keeps the initial "sub_week", so 5 buys
        // "sub_week".
        long price = MainActivity.subscriptionSkuVariant;
        String itemId = "sub_week";
        if (price == 0 || price < 0){
            itemId = "sub_week";
        }
        else if (price == 1 ){
            itemId = "sub_week_2";
        }
        else if (price == 2){
            itemId = "sub_week_no_trial";
        }
        // on the first screen variant, any option other than 1 buys the yearly plan
        if(MainActivity.subscriptionScreenVariant==1)
            if(selectedOption!=1){
                ((MainActivity)getActivity()).purchaseSubscription("sub_year");
            }else
                ((MainActivity)getActivity()).purchaseSubscription(itemId);
        else
            ((MainActivity)getActivity()).purchaseSubscription(itemId);

        // The click is logged after the purchase call has been made, with an empty parameter
        // bundle.
        if(analytics!=null)
            analytics.logEvent("subscription_start_clicked", new Bundle());
    }

    @Optional
    @OnClick
    public void onCloseClicked(){
        // Closes the screen by popping the most recent entry of the activity's fragment back
        // stack; the fragment is not removed directly.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @OnClick
    public void launchPrivacyPolicy(){
        // Opens the privacy policy page in whichever app handles an ACTION_VIEW web link.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wallpaper-app.example/privacy_policy.html"));
        startActivity(intent);
    }

    @OnClick
    public void launchTermsWebView(){
        // Opens WebBrowseActivity with no extras, so the page it shows is decided there.
        Intent intent = new Intent(getActivity(), WebBrowseActivity.class);
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Screen variant 1 uses activity_subscription and every other value uses
        // activity_subscription2. Binding must run before any view field is read, since they stay
        // null until then.
        View v = inflater.inflate(MainActivity.subscriptionScreenVariant==1?R.layout.activity_subscription:R.layout.activity_subscription2, container, false);
        ButterKnife.bind(this, v);
        Bundle bundle = getArguments();
        int sdkVersion = Build.VERSION.SDK_INT;
        // Marshmallow and later resolve the black color with the activity theme, and Lollipop to
        // Lollipop MR1 use ContextCompat. Older versions keep their bar colors, since these window
        // setters need Lollipop.
        if(sdkVersion>=Build.VERSION_CODES.M) {
            getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.black, getActivity().getTheme()));
            getActivity().getWindow().setNavigationBarColor(getResources().getColor(R.color.black, getActivity().getTheme()));
        }
        else if(sdkVersion>=Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getContext(), R.color.black));
            getActivity().getWindow().setNavigationBarColor(ContextCompat.getColor(getContext(), R.color.black));

        }
        // The first variant shows yearly and weekly prices side by side, relabels the start button
        // and preselects option 1.
        if(MainActivity.subscriptionScreenVariant==1){
            // A non-empty free-trial string selects the trial texts, which show its digits.
            if(bundle!=null && bundle.getString("sub_free_trial")!=null && bundle.getString("sub_free_trial").length()>0){
                if(subYearPriceText!=null && bundle.getString("sub_year_price") != null){
                    subYearPriceText.setText(bundle.getString("sub_year_price")+"/year");
                }
                // For example, "P14D" gives "14" and the text "14-DAY FREE TRIAL".
                String trialString = bundle.getString("sub_free_trial").replaceAll("[^0-9]", "");
                subWeekFreeTrialText.setText(trialString+"-DAY FREE TRIAL");
                if(this.subWeekPriceText!=null && bundle.get("sub_week_price")!=null){
                    subWeekPriceText.setText(bundle.getString("sub_week_price")+"/week after");
                }
            }
            else{
                // Without a trial, the start button gets the coco.ttf font loaded from the app's
                // assets.
                final Typeface custom_font = Typeface.createFromAsset(getActivity().getAssets(), "coco.ttf");
                subscriptionStartButton.setTypeface(custom_font);
                if(subYearPriceText!=null && bundle.getString("sub_year_price") != null){
                    subYearPriceText.setText(bundle.getString("sub_year_price")+"/year");
                }
                if(this.subWeekPriceText!=null && bundle.getString("sub_week_price")!=null){
                    subWeekFreeTrialText.setText(bundle.getString("sub_week_price")+"/week");
                }
            }
            subscriptionStartButton.setText("CONTINUE");
            selectOption(1);
        }
        // Variants 2 and 3 show the weekly price and put the offer on the start button. With "P7D"
        // as the trial, the label reads "START 7-DAY FREE TRIAL"; without one, a weekly price of
        // "$1.99" gives "$1.99/week". Any variant value other than 1, 2 or 3 sets none of these
        // texts.
        if(MainActivity.subscriptionScreenVariant==2 || MainActivity.subscriptionScreenVariant==3){
            if(bundle!=null){
                if(this.subWeekPriceText!=null && bundle.get("sub_week_price")!=null){
                    subWeekPriceText.setText(bundle.getString("sub_week_price")+"/week after");
                }
            }
            if(bundle!=null && bundle.getString("sub_free_trial")!=null && bundle.getString("sub_free_trial").length()>0){
                String trialString = bundle.getString("sub_free_trial").replaceAll("[^0-9]", "");
                subscriptionStartButton.setText("START "+trialString+"-DAY FREE TRIAL");
            }
            else if(this.subWeekPriceText!=null && bundle.get("sub_week_price")!=null){
                subscriptionStartButton.setText(bundle.getString("sub_week_price")+"/week");
            }
        }
        // From Oreo on, Picasso loads the background image scaled to the view's size; earlier
        // versions keep whatever the layout sets.
        if(sdkVersion>=Build.VERSION_CODES.O)
            Picasso.get().load(R.drawable.frame2).fit().into(background);
        Context context = getContext();
        final Animation animation = AnimationUtils.loadAnimation(context, R.anim.shake);
        // Shakes the start button once, two seconds after the view is created, on a Handler bound
        // to the calling thread's looper. The null check skips the animation if the button field
        // has been cleared by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(subscriptionStartButton!=null)
                    subscriptionStartButton.startAnimation(animation);
            }
        }, 2000);
        // Logs the screen display with an empty parameter bundle each time the view is created.
        analytics = FirebaseAnalytics.getInstance(getContext());
        if(analytics!=null)
            analytics.logEvent("subscription_screen_show", new Bundle());
        return v;
    }

    /**
     * Each time the fragment detaches, MainActivity is asked whether to show an interstitial; the
     * cast requires the host to be a MainActivity.
     */
    @Override
    public void onDetach(){
        ((MainActivity)getActivity()).maybeShowInterstitial();
        super.onDetach();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }
}
