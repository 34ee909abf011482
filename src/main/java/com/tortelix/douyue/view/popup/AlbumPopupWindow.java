/*
 * Inflates popup_album and passes clicks on ll_camera and ll_photo to the given listener, which
 * tells them apart by view id.
 */
package com.tortelix.douyue.view.popup;

import android.content.Context;
import android.view.View;

import com.tortelix.douyue.R;

/**
 * Take a photo (ll_camera) or pick one from the album (ll_photo).
 */
public class AlbumPopupWindow extends BottomPopupWindow {

    public AlbumPopupWindow(Context context, View.OnClickListener listener) {
        super(context, R.layout.popup_album, listener, R.id.ll_camera, R.id.ll_photo);
    }
}
