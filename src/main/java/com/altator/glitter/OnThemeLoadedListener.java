/*
 * Callback with no arguments, signalling that a theme has finished loading.
 */
package com.altator.glitter;

public interface OnThemeLoadedListener {
    void onThemeLoaded();
}
