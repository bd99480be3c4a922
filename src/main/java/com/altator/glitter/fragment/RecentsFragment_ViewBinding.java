/*
 * Connects a RecentsFragment to views in its inflated layout. The constructor fills its four view
 * fields, throwing if any required id is missing or has the wrong type. It also sends toolbar
 * clicks through a debouncing listener to onCategoryBackClick. unbind clears these fields and the
 * listener, and it may be called only once.
 */
package com.altator.glitter.fragment;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.altator.glitter.MyCustomAdTitleTextView;
import com.altator.glitter.R;

public class RecentsFragment_ViewBinding implements Unbinder {
  private RecentsFragment target;

  /**
   * Kept so unbind can remove the click listener after the target's toolbar field is cleared.
   */
  private View toolbarView;

  public RecentsFragment_ViewBinding(final RecentsFragment target, View source) {
    this.target = target;

    View view;
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    target.progressContainer = Utils.findRequiredViewAsType(source, R.id.progress_layout, "field 'progressContainer'", CardView.class);
    view = Utils.findRequiredView(source, R.id.toolbar, "field 'categoriesBackLayout' and method 'onCategoryBackClick'");
    target.categoriesBackLayout = Utils.castView(view, R.id.toolbar, "field 'categoriesBackLayout'", Toolbar.class);
    toolbarView = view;
    // The debouncing listener drops rapid repeated clicks before calling the fragment.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCategoryBackClick();
      }
    });
    target.categoryName = Utils.findRequiredViewAsType(source, R.id.category_name, "field 'categoryName'", MyCustomAdTitleTextView.class);
  }

  @Override
  public void unbind() {
    RecentsFragment target = this.target;
    // The target is set to null on the first call, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.progressContainer = null;
    target.categoriesBackLayout = null;
    target.categoryName = null;

    // Removing the listener stops a late click from reaching the unbound fragment.
    toolbarView.setOnClickListener(null);
    toolbarView = null;
  }
}
