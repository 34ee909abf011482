/*
 * Base for screens that react when the same account signs in elsewhere. It registers a connection
 * listener with the chat manager in onCreate and removes it in onDestroy. A disconnect whose error
 * contains "conflict" shows a non-cancelable dialog on the UI thread, and confirming it logs out,
 * closes the main tab screen and opens login. The conflict flag is saved with instance state, so a
 * screen recreated after a conflict goes straight to login. Each resume also refreshes the message
 * store.
 */
package com.tortelix.douyue.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.tortelix.douyue.R;
import com.tortelix.douyue.application.MyApplication;
import com.tortelix.douyue.data.MessageStore;
import com.tortelix.douyue.util.AppUtils;
import com.easemob.chat.ConnectionListener;
import com.easemob.chat.EMChatManager;

@SuppressLint("NewApi")
public class BaseActivity extends BaseSimpleActivity {

    /**
     * 账号在别处登录
     */
    private boolean mIsConflict = false;
    /**
     * 连接监听器
     */
    private ConnectionWatcher mMyConnectionListener;
    private AlertDialog.Builder mConflictBuilder;
    private AlertDialog mConflictDialog;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored conflict skips listener registration and jumps to login, closing this screen
        // and the main tab screen.
        if (savedInstanceState != null && savedInstanceState.getBoolean("isConflict", false)) {
            finish();
            if (MainTabActivity.getInstance() != null) {
                MainTabActivity.getInstance().finish();
            }
            startActivity(new Intent(this, LoginOrRegisterActivity.class));
            return;
        }
        mMyConnectionListener = new ConnectionWatcher();
        EMChatManager.getInstance().addConnectionListener(mMyConnectionListener);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persisting the flag lets the check in onCreate survive recreation after the dialog was
        // shown.
        outState.putBoolean("isConflict", mIsConflict);
    }



    /**
     * 显示帐号在别处登录dialog
     */
    private void showConflictDialog() {
        // Set before the isFinishing check, so the flag is saved even when a finishing screen
        // shows no dialog.
        mIsConflict = true;
        if (!isFinishing()) {
            try {
                // The builder is reused while set. Confirming the dialog clears it, so onDestroy
                // then skips dismissing.
                if (mConflictBuilder == null)
                    mConflictBuilder = AppUtils.createAlertDialogBuilder(mContext);
                mConflictBuilder.setTitle(R.string.notification);
                mConflictBuilder.setMessage(R.string.connect_conflict);
                mConflictBuilder.setPositiveButton(R.string.confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                mConflictBuilder = null;
                                MyApplication.getInstance().logout();
                                if (MainTabActivity.getInstance() != null) {
                                    MainTabActivity.getInstance().finish();
                                }
                                startActivity(new Intent(mContext,
                                        LoginOrRegisterActivity.class));
                            }
                        });
                // Non-cancelable, so back cannot close it; the confirm button is the only way out.
                mConflictBuilder.setCancelable(false);
                mConflictDialog = mConflictBuilder.create();
                mConflictDialog.show();
            } catch (Exception e) {
            }

        }
    }

    /**
     * 监听与环信的连接，帐号在别处登录时弹出提示
     */
    private class ConnectionWatcher implements ConnectionListener {
        @Override
        public void onConnecting(String arg0) {

        }

        @Override
        public void onDisConnected(String error) {
            // Matches on the error text passed by the chat library; any string containing
            // "conflict" triggers the dialog.
            if (error != null && error.contains("conflict")) { // 显示帐号在别处登录的dialog
                // Posted to the UI thread because the dialog is built and shown there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showConflictDialog();
                    }
                });
            }

        }

        @Override
        public void onReConnected() {

        }

        @Override
        public void onReConnecting() {

        }

        @Override
        public void onConnected() {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the message store each time any subclass screen comes to the front.
        MessageStore.getInstance(mContext).refresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The builder serves as the marker that a dialog is up. It is null after confirm, so only
        // an unconfirmed dialog is dismissed here.
        if (mConflictBuilder != null) {
            mConflictDialog.dismiss();
            mConflictBuilder = null;
        }
        EMChatManager.getInstance().removeConnectionListener(mMyConnectionListener);
    }

}
