/*
 * Callback through which a page index is reported when that page is selected.
 */
package com.altator.glitter.adapter;

public interface FirstPageFragmentListener {
    void onPageSelected(int position);
}
