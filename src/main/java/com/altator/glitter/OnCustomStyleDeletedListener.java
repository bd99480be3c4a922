/*
 * Callback telling a listener that the custom style at a list position was deleted.
 */
package com.altator.glitter;

public interface OnCustomStyleDeletedListener {
    void onCustomStyleDeleted(int position);
}
