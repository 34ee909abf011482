/*
 * Builds the action sheet for one picture, toggling rows by the two flags: notHead picks whether
 * the set head or the change head row shows, and hasTwoOrMore whether delete shows.
 */
package com.tortelix.douyue.view.popup;

import android.content.Context;
import android.view.View;

import com.tortelix.douyue.R;

/**
 * Actions on one profile picture: preview; set as head (other pictures) or change the head (the head picture);
 * delete, offered only while two or more pictures remain.
 */
public class ImageActionPopup extends BottomPopupWindow {

    public ImageActionPopup(Context context, boolean notHead, boolean hasTwoOrMore, View.OnClickListener listener) {
        super(context, R.layout.popup_image_action, listener,
                R.id.ll_preview, R.id.ll_set_head, R.id.ll_change_head, R.id.ll_delete);
        // Exactly one of the two head rows is visible, chosen by notHead.
        getContentView().findViewById(R.id.ll_set_head).setVisibility(notHead ? View.VISIBLE : View.GONE);
        getContentView().findViewById(R.id.ll_change_head).setVisibility(notHead ? View.GONE : View.VISIBLE);
        getContentView().findViewById(R.id.ll_delete).setVisibility(hasTwoOrMore ? View.VISIBLE : View.GONE);
    }
}
