/*
 * Shows up to three action rows for a phone number, an email address and a URL. Each setter fills
 * its row's text from a format string and hides the row when the value is empty, and clicks on any
 * row go to the listener.
 */
package com.tortelix.douyue.view.popup;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.tortelix.douyue.R;

/**
 * Call (ll_call), mail (ll_mail) or open (ll_url) what a message holds; each row shows only with its value.
 */
public class ContactPopup extends BottomPopupWindow {

    public ContactPopup(Activity activity, View.OnClickListener listener) {
        super(activity, R.layout.popup_contact, listener, R.id.ll_call, R.id.ll_mail, R.id.ll_url);
    }

    public void setPhone(String phone) {
        setRow(R.id.ll_call, R.string.popup_call, phone);
    }

    public void setEmail(String email) {
        setRow(R.id.ll_mail, R.string.popup_mail, email);
    }

    public void setUrl(String url) {
        setRow(R.id.ll_url, R.string.popup_url, url);
    }

    private void setRow(int id, int format, String value) {
        TextView row = (TextView) getContentView().findViewById(id);
        // Null or empty hides the row; the format string is filled with the value either way.
        row.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
        row.setText(row.getResources().getString(format, value));
    }
}
