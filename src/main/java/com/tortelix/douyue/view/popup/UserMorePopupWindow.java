/*
 * Inflates popup_user_more and wires ll_black and ll_report to the listener. The ll_black text
 * shows the unblock label only when isBlack is exactly 1; any other value shows the block label.
 */
package com.tortelix.douyue.view.popup;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.tortelix.douyue.R;

/**
 * Block or unblock a user (ll_black, labelled by isBlack: 1 means already blocked) or report them (ll_report).
 */
public class UserMorePopupWindow extends BottomPopupWindow {

    public UserMorePopupWindow(Context context, int isBlack, View.OnClickListener listener) {
        super(context, R.layout.popup_user_more, listener, R.id.ll_black, R.id.ll_report);
        ((TextView) getContentView().findViewById(R.id.ll_black))
                .setText(isBlack == 1 ? R.string.popup_unblack : R.string.popup_black);
    }
}
