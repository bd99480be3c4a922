package com.altator.glitter;

/**
 * Marks a list that hosts feed tiles which a reviewer may accept; it asks nothing of them.
 */
public interface OnCustomStyleAcceptListener {
}
