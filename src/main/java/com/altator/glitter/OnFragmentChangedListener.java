/*
 * Callback telling a listener which page position has just become selected.
 */
package com.altator.glitter;

public interface OnFragmentChangedListener {
    void onPageSelected(int position);
}
