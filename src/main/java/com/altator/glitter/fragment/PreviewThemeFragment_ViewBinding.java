/*
 * Connects PreviewThemeFragment to the views of its inflated layout and later disconnects it. The
 * constructor looks up each view by id and stores it in the fragment's matching field. For fifteen
 * clickable views it also installs a debouncing click listener that calls a fragment handler, such
 * as onPurchaseButtonClicked or onBigColor3. Those clickable views are kept in this object's own
 * fields, so unbind can clear every fragment field the constructor set and then detach each
 * listener. unbind may run only once; a second call throws.
 */
package com.altator.glitter.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.altator.glitter.FullPreviewSurfaceView;
import com.altator.glitter.MyCustomAdTitleTextView;
import com.altator.glitter.MyCustomTitleTextView;
import com.altator.glitter.R;

public class PreviewThemeFragment_ViewBinding implements Unbinder {
  /**
   * The fragment being bound; null once unbind has run, which is how a repeated unbind is
   * detected.
   */
  private PreviewThemeFragment target;

  /**
   * Each of the following fields holds a view that received a click listener. They are kept here
   * because unbind has to remove those listeners, and the binding sets no fragment field for two
   * of them (big_color7 and big_color8).
   */
  private View payButtonLayoutView;

  private View setWallpaperLayoutView;

  private View unlockWithAdsLayoutView;

  private View smallColor1View;

  private View smallColor2View;

  private View smallColor3View;

  private View smallColor4View;

  private View bigColor1View;

  private View bigColor2View;

  private View bigColor3View;

  private View bigColor4View;

  private View bigColor5View;

  private View bigColor6View;

  private View bigColor7View;

  private View bigColor8View;

  /**
   * target is final because each anonymous listener below captures it to call the fragment's
   * handler; source is the root of the inflated layout that is searched for every id.
   */
  public PreviewThemeFragment_ViewBinding(final PreviewThemeFragment target, View source) {
    this.target = target;

    // Scratch variable reused for each view that also gets a click listener.
    View view;
    // findRequiredViewAsType throws if the id is missing from the layout or the view is not of the
    // given class. A layout change that drops or retypes one of these views therefore fails here,
    // at binding time; the quoted string names the field in that error.
    target.surfaceView = Utils.findRequiredViewAsType(source, R.id.visualizer, "field 'surfaceView'", FullPreviewSurfaceView.class);
    target.unlockTitle = Utils.findRequiredViewAsType(source, R.id.unlock_title, "field 'unlockTitle'", TextView.class);
    target.unlockAdsText = Utils.findRequiredViewAsType(source, R.id.unlock_ads_text, "field 'unlockAdsText'", TextView.class);
    target.unlockImageIcon = Utils.findRequiredViewAsType(source, R.id.unlock_icon, "field 'unlockImageIcon'", ImageView.class);
    target.setWallpaperIcon = Utils.findRequiredViewAsType(source, R.id.set_icon, "field 'setWallpaperIcon'", ImageView.class);
    target.addToFavouritesButton = Utils.findRequiredViewAsType(source, R.id.button_add_to_favourites, "field 'addToFavouritesButton'", FloatingActionButton.class);
    target.shareImageButton = Utils.findRequiredViewAsType(source, R.id.button_share_image, "field 'shareImageButton'", FloatingActionButton.class);
    target.reportAbuseButton = Utils.findRequiredViewAsType(source, R.id.button_report, "field 'reportAbuseButton'", FloatingActionButton.class);
    target.uploadImageButton = Utils.findRequiredViewAsType(source, R.id.button_upload, "field 'uploadImageButton'", FloatingActionButton.class);
    target.shareMenuButton = Utils.findRequiredViewAsType(source, R.id.share_menu_button, "field 'shareMenuButton'", FloatingActionsMenu.class);
    target.initialsButton = Utils.findRequiredViewAsType(source, R.id.button_initials, "field 'initialsButton'", FloatingActionButton.class);
    target.updateThumbButton = Utils.findRequiredViewAsType(source, R.id.button_update_thumb, "field 'updateThumbButton'", FloatingActionButton.class);
    target.updateMaskButton = Utils.findRequiredViewAsType(source, R.id.button_update_mask, "field 'updateMaskButton'", FloatingActionButton.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
    target.densitySeekBar = Utils.findRequiredViewAsType(source, R.id.seekBarDensity, "field 'densitySeekBar'", SeekBar.class);
    target.cancelBottomSheet = Utils.findRequiredViewAsType(source, R.id.sheet_cancel_icon, "field 'cancelBottomSheet'", AppCompatButton.class);
    target.autodetectCheckbox = Utils.findRequiredViewAsType(source, R.id.checkbox_autodetect, "field 'autodetectCheckbox'", CheckBox.class);
    target.invertCheckbox = Utils.findRequiredViewAsType(source, R.id.checkbox_invert, "field 'invertCheckbox'", CheckBox.class);
    target.textureCheckbox = Utils.findRequiredViewAsType(source, R.id.checkbox_texture, "field 'textureCheckbox'", CheckBox.class);
    target.parentLayout = Utils.findRequiredViewAsType(source, R.id.coordinatorLayout, "field 'parentLayout'", CoordinatorLayout.class);
    target.previewLayout = Utils.findRequiredViewAsType(source, R.id.preview_layout, "field 'previewLayout'", ConstraintLayout.class);
    target.seekbarDensityLayout = Utils.findRequiredViewAsType(source, R.id.seekBarDensityLayout, "field 'seekbarDensityLayout'", LinearLayout.class);
    target.optionsLayout = Utils.findRequiredViewAsType(source, R.id.options_layout, "field 'optionsLayout'", LinearLayout.class);
    target.orLayout = Utils.findRequiredViewAsType(source, R.id.or_layout, "field 'orLayout'", LinearLayout.class);
    // Clickable views take two steps: findRequiredView fetches the plain View, with error text
    // naming both the field and the handler, and castView then checks its type for the fragment
    // field. The uncast View is also kept in payButtonLayoutView for unbind.
    view = Utils.findRequiredView(source, R.id.pay_button_layout, "field 'payButtonLayout' and method 'onPurchaseButtonClicked'");
    target.payButtonLayout = Utils.castView(view, R.id.pay_button_layout, "field 'payButtonLayout'", RelativeLayout.class);
    payButtonLayoutView = view;
    // DebouncingOnClickListener ignores further debounced clicks, on this or any other bound view,
    // until a re-enable step it posts to the main thread has run. A rapid double tap therefore
    // calls onPurchaseButtonClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPurchaseButtonClicked();
      }
    });
    // These text views are typed as the app's own MyCustomAdTitleTextView and
    // MyCustomTitleTextView, so the layout must use those classes at these ids or the type check
    // throws.
    target.priceButtonText = Utils.findRequiredViewAsType(source, R.id.price_text_button, "field 'priceButtonText'", MyCustomAdTitleTextView.class);
    target.toGetWallpaperText = Utils.findRequiredViewAsType(source, R.id.to_get_wallpaper_text, "field 'toGetWallpaperText'", MyCustomTitleTextView.class);
    target.backgroundLayout = Utils.findRequiredViewAsType(source, R.id.background_layout, "field 'backgroundLayout'", ImageView.class);
    target.autodetectLayout = Utils.findRequiredViewAsType(source, R.id.settings_layout, "field 'autodetectLayout'", LinearLayout.class);
    // Taps here run onSetWallpaperLayoutClicked, with the same cast, keep and debounce steps as
    // the pay button.
    view = Utils.findRequiredView(source, R.id.set_wallpaper_layout, "field 'setWallpaperLayout' and method 'onSetWallpaperLayoutClicked'");
    target.setWallpaperLayout = Utils.castView(view, R.id.set_wallpaper_layout, "field 'setWallpaperLayout'", RelativeLayout.class);
    setWallpaperLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSetWallpaperLayoutClicked();
      }
    });
    // Same steps again; unlockWithAdsLayoutView keeps this view so unbind can detach the listener
    // that calls onWatchAdsButtonClicked.
    view = Utils.findRequiredView(source, R.id.unlock_with_ads_layout, "field 'unlockWithAdsLayout' and method 'onWatchAdsButtonClicked'");
    target.unlockWithAdsLayout = Utils.castView(view, R.id.unlock_with_ads_layout, "field 'unlockWithAdsLayout'", RelativeLayout.class);
    unlockWithAdsLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onWatchAdsButtonClicked();
      }
    });
    // From here to luxTagImage the views are only looked up and given no listeners, so unbind just
    // nulls their fields.
    target.adsToWatchCountText = Utils.findRequiredViewAsType(source, R.id.ads_to_watch_count_text, "field 'adsToWatchCountText'", MyCustomAdTitleTextView.class);
    target.watchAdsProgressbar = Utils.findRequiredViewAsType(source, R.id.watch_ads_progressbar, "field 'watchAdsProgressbar'", ProgressBar.class);
    target.watchNextAdButtonLayout = Utils.findRequiredViewAsType(source, R.id.watch_next_add_button_layout, "field 'watchNextAdButtonLayout'", ShimmerFrameLayout.class);
    target.watchNextAdButton = Utils.findRequiredViewAsType(source, R.id.watch_next_add_button, "field 'watchNextAdButton'", Button.class);
    target.watchAdsText = Utils.findRequiredViewAsType(source, R.id.watch_ad_text, "field 'watchAdsText'", MyCustomTitleTextView.class);
    target.loadingNextAdTextLayout = Utils.findRequiredViewAsType(source, R.id.loading_next_ad_layout, "field 'loadingNextAdTextLayout'", LinearLayout.class);
    target.orImage = Utils.findRequiredViewAsType(source, R.id.or_image, "field 'orImage'", ImageView.class);
    target.initialsBottomSheet = Utils.findRequiredViewAsType(source, R.id.initials_bottom_sheet, "field 'initialsBottomSheet'", RelativeLayout.class);
    target.enableInitialsCheckbox = Utils.findRequiredViewAsType(source, R.id.checkbox_enable_initials, "field 'enableInitialsCheckbox'", CheckBox.class);
    target.bigInitialsEditText = Utils.findRequiredViewAsType(source, R.id.edit_initials, "field 'bigInitialsEditText'", EditText.class);
    target.initialsFirstNameEditText = Utils.findRequiredViewAsType(source, R.id.edit_firstname, "field 'initialsFirstNameEditText'", EditText.class);
    // adView and adViewContainerTemp are both bound as FrameLayout; a layout with another view
    // type at either id fails the type check.
    target.adView = Utils.findRequiredViewAsType(source, R.id.adView, "field 'adView'", FrameLayout.class);
    target.adViewContainerTemp = Utils.findRequiredViewAsType(source, R.id.adViewTemp, "field 'adViewContainerTemp'", FrameLayout.class);
    target.dailyRewardTag = Utils.findRequiredViewAsType(source, R.id.daily_reward_tag, "field 'dailyRewardTag'", LinearLayout.class);
    target.luxTagImage = Utils.findRequiredViewAsType(source, R.id.lux_tag, "field 'luxTagImage'", ImageView.class);
    // The small color swatches are stored as plain View with no castView step, so any view type at
    // these ids binds. Each tap calls its own numbered handler; for example, small_color2 calls
    // onSmallColor2.
    view = Utils.findRequiredView(source, R.id.small_color1, "field 'small_color1' and method 'onSmallColor1'");
    target.small_color1 = view;
    smallColor1View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSmallColor1();
      }
    });
    view = Utils.findRequiredView(source, R.id.small_color2, "field 'small_color2' and method 'onSmallColor2'");
    target.small_color2 = view;
    smallColor2View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSmallColor2();
      }
    });
    view = Utils.findRequiredView(source, R.id.small_color3, "field 'small_color3' and method 'onSmallColor3'");
    target.small_color3 = view;
    smallColor3View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSmallColor3();
      }
    });
    // The fourth small swatch ends the small set; the big swatches that follow repeat the same
    // pattern with handlers onBigColor1 to onBigColor8.
    view = Utils.findRequiredView(source, R.id.small_color4, "field 'small_color4' and method 'onSmallColor4'");
    target.small_color4 = view;
    smallColor4View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSmallColor4();
      }
    });
    // big_color1 to big_color6 are stored both on the fragment and in this object's fields: unbind
    // nulls the fragment field, while the kept view is the one whose listener gets removed.
    view = Utils.findRequiredView(source, R.id.big_color1, "field 'big_color1' and method 'onBigColor1'");
    target.big_color1 = view;
    bigColor1View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBigColor1();
      }
    });
    view = Utils.findRequiredView(source, R.id.big_color2, "field 'big_color2' and method 'onBigColor2'");
    target.big_color2 = view;
    bigColor2View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBigColor2();
      }
    });
    view = Utils.findRequiredView(source, R.id.big_color3, "field 'big_color3' and method 'onBigColor3'");
    target.big_color3 = view;
    bigColor3View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBigColor3();
      }
    });
    view = Utils.findRequiredView(source, R.id.big_color4, "field 'big_color4' and method 'onBigColor4'");
    target.big_color4 = view;
    bigColor4View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBigColor4();
      }
    });
    view = Utils.findRequiredView(source, R.id.big_color5, "field 'big_color5' and method 'onBigColor5'");
    target.big_color5 = view;
    bigColor5View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBigColor5();
      }
    });
    view = Utils.findRequiredView(source, R.id.big_color6, "field 'big_color6' and method 'onBigColor6'");
    target.big_color6 = view;
    bigColor6View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBigColor6();
      }
    });
    // big_color7 and big_color8 get no fragment field, and their error text names only the
    // handler. bigColor7View is the only reference this binding keeps, and unbind uses it to
    // detach the listener.
    view = Utils.findRequiredView(source, R.id.big_color7, "method 'onBigColor7'");
    bigColor7View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBigColor7();
      }
    });
    // Last binding step. Taps are delivered on the main thread only after this constructor
    // returns, so every fragment field above is already set when any handler runs.
    view = Utils.findRequiredView(source, R.id.big_color8, "method 'onBigColor8'");
    bigColor8View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBigColor8();
      }
    });
  }

  /**
   * Reverses the constructor: clears target first, then nulls every fragment field the constructor
   * set, then detaches the fifteen listeners.
   */
  @Override
  public void unbind() {
    PreviewThemeFragment target = this.target;
    // A second call finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling these fields drops the fragment's references to the view tree; fragment code that
    // runs afterwards sees null in each of them.
    target.surfaceView = null;
    target.unlockTitle = null;
    target.unlockAdsText = null;
    target.unlockImageIcon = null;
    target.setWallpaperIcon = null;
    target.addToFavouritesButton = null;
    target.shareImageButton = null;
    target.reportAbuseButton = null;
    target.uploadImageButton = null;
    target.shareMenuButton = null;
    target.initialsButton = null;
    target.updateThumbButton = null;
    target.updateMaskButton = null;
    target.progressBar = null;
    target.densitySeekBar = null;
    target.cancelBottomSheet = null;
    target.autodetectCheckbox = null;
    target.invertCheckbox = null;
    target.textureCheckbox = null;
    target.parentLayout = null;
    target.previewLayout = null;
    target.seekbarDensityLayout = null;
    target.optionsLayout = null;
    target.orLayout = null;
    target.payButtonLayout = null;
    target.priceButtonText = null;
    target.toGetWallpaperText = null;
    target.backgroundLayout = null;
    target.autodetectLayout = null;
    target.setWallpaperLayout = null;
    target.unlockWithAdsLayout = null;
    target.adsToWatchCountText = null;
    target.watchAdsProgressbar = null;
    target.watchNextAdButtonLayout = null;
    target.watchNextAdButton = null;
    target.watchAdsText = null;
    target.loadingNextAdTextLayout = null;
    target.orImage = null;
    target.initialsBottomSheet = null;
    target.enableInitialsCheckbox = null;
    target.bigInitialsEditText = null;
    target.initialsFirstNameEditText = null;
    target.adView = null;
    target.adViewContainerTemp = null;
    target.dailyRewardTag = null;
    target.luxTagImage = null;
    // The swatch fields are nulled like the rest; big_color7 and big_color8 are absent because the
    // constructor never set them.
    target.small_color1 = null;
    target.small_color2 = null;
    target.small_color3 = null;
    target.small_color4 = null;
    target.big_color1 = null;
    target.big_color2 = null;
    target.big_color3 = null;
    target.big_color4 = null;
    target.big_color5 = null;
    target.big_color6 = null;

    // Each listener is an anonymous class holding the fragment through target, so removing it
    // stops the views from keeping the fragment reachable. The kept field is then nulled so this
    // object lets go of the view.
    payButtonLayoutView.setOnClickListener(null);
    payButtonLayoutView = null;
    setWallpaperLayoutView.setOnClickListener(null);
    setWallpaperLayoutView = null;
    unlockWithAdsLayoutView.setOnClickListener(null);
    unlockWithAdsLayoutView = null;
    smallColor1View.setOnClickListener(null);
    smallColor1View = null;
    smallColor2View.setOnClickListener(null);
    smallColor2View = null;
    smallColor3View.setOnClickListener(null);
    smallColor3View = null;
    smallColor4View.setOnClickListener(null);
    smallColor4View = null;
    bigColor1View.setOnClickListener(null);
    bigColor1View = null;
    bigColor2View.setOnClickListener(null);
    bigColor2View = null;
    bigColor3View.setOnClickListener(null);
    bigColor3View = null;
    bigColor4View.setOnClickListener(null);
    bigColor4View = null;
    bigColor5View.setOnClickListener(null);
    bigColor5View = null;
    bigColor6View.setOnClickListener(null);
    bigColor6View = null;
    // bigColor7View and bigColor8View are cleared only here, since the binding set no fragment
    // field for them.
    bigColor7View.setOnClickListener(null);
    bigColor7View = null;
    bigColor8View.setOnClickListener(null);
    bigColor8View = null;
  }
}
