/*
 * Callback handing over a chosen theme together with its position in the list.
 */
package com.altator.glitter;

public interface OnStyleSelectedListener {
    void onStyleSelected(ThemeData theme, int position);
}
