/*
 * Called by PhotoView for a single tap that is confirmed not to be part of a double tap.
 */
package com.tortelix.douyue.view.photoview.listener;

/** A single confirmed tap on a PhotoView. */
public interface OnPhotoTapListener {
    void onExit();
}
