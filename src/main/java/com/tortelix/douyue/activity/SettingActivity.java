/*
 * Settings screen that lets the user toggle message notifications, sound and vibration, clear the
 * app's stored files, change the bound phone number, open other account pages, and log out. Each
 * toggle flips a boolean field, updates its icon, passes the value to the chat SDK's options
 * object and writes it to the settings preferences. onResume reloads all three switches from those
 * preferences through refreshSwitches. When the system has notifications turned off for the app,
 * onResume forces all three preferences to false, and the new-message switch will not turn on but
 * offers the system notification settings instead. Cache clearing deletes the same four
 * directories whose total size updateCacheSize displays.
 */
package com.tortelix.douyue.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortelix.douyue.R;
import com.tortelix.douyue.application.AppConfig;
import com.tortelix.douyue.application.MyApplication;
import com.tortelix.douyue.util.AppUtils;
import com.tortelix.douyue.util.FileUtils;
import com.tortelix.douyue.util.Permissions;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.mylhyl.acp.AcpOptions;

import java.io.File;
import java.util.List;

/**
 * 设置页面
 */
public class SettingActivity extends BaseActivity {

    private RelativeLayout blacklistLayout, clearCacheLayout, changePhoneLayout, freezeLayout, soundLayout, newMsgLayout, vibrateLayout, adviceLayout, praiseLayout;
    private ImageView soundIcon, newMsgIcon, vibrateIcon;
    private TextView logoutText, changePhoneText, phoneText, cacheSizeText;
    /**
     * These fields mirror the three switches. Every resume overwrites them from the preferences,
     * and the click handlers update them.
     */
    private boolean soundOn, vibrateOn, newMsgOn;
    /**
     * Loading dialog shown while the cache is cleared; it is dismissed on the UI thread once
     * deletion ends.
     */
    private Dialog progressDialog;
    private EMChatOptions chatOptions;
    private String phone;
    /**
     * 通知栏是否开启 true:开启，false:关闭
     */
    private boolean notificationEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Fetched before the listeners are attached, since every switch handler writes into this
        // options object.
        chatOptions = EMChatManager.getInstance().getChatOptions();
        // Must be read before initViews, which masks the number for display.
        phone=mPreferences_userinfo.getString("key_phone", "");
        initViews();
        initListeners();

    }

    private void initViews() {
        toolbar_title.setText(R.string.setting);
        toolbar_iv_left.setVisibility(View.VISIBLE);
        blacklistLayout = (RelativeLayout) findViewById(R.id.rl_blacklist);
        clearCacheLayout = (RelativeLayout) findViewById(R.id.rl_clear_cache);
        changePhoneLayout = (RelativeLayout) findViewById(R.id.rl_change_phonenum);
        freezeLayout = (RelativeLayout) findViewById(R.id.rl_freeze_account);
        soundLayout = (RelativeLayout) findViewById(R.id.rl_sound);
        newMsgLayout = (RelativeLayout) findViewById(R.id.rl_newmsg);
        vibrateLayout = (RelativeLayout) findViewById(R.id.rl_vibrate);
        adviceLayout = (RelativeLayout) findViewById(R.id.rl_advice);
        praiseLayout = (RelativeLayout) findViewById(R.id.rl_praise);

        logoutText = (TextView) findViewById(R.id.tv_logout);
        changePhoneText = (TextView) findViewById(R.id.tv_change_phonenum);
        phoneText = (TextView) findViewById(R.id.tv_phonenum);
        cacheSizeText = (TextView) findViewById(R.id.tv_cache_size);

        soundIcon = (ImageView) findViewById(R.id.iv_sound);
        newMsgIcon = (ImageView) findViewById(R.id.iv_newmsg);
        vibrateIcon = (ImageView) findViewById(R.id.iv_vibrate);

        // Keeps the first three and the last four characters, e.g. 12345678901 shows as
        // 123****8901. The stored number needs at least four characters for both substring calls
        // to succeed.
        phoneText.setText(phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4));
        // Sizes are measured once, at creation. After a clear, the label is blanked directly
        // instead of being measured again.
        updateCacheSize();

    }

    @Override
    protected void onResume() {
        super.onResume();
        /**
         * 是否可以通知栏通知
         */
        notificationEnabled = NotificationManagerCompat.from(mContext).areNotificationsEnabled();
        // Checked on each resume, so a change made in the system settings takes effect when the
        // user comes back. The preferences are only ever forced to false here. Turning system
        // notifications back on does not restore the switches; they stay off until the user
        // toggles them.
        SharedPreferences.Editor editor = mPreferences_setting.edit();
        if (!notificationEnabled) { //如果不能通知栏通知则表示开关为关。
            editor.putBoolean(AppConfig.KEY_SOUND, false);
            editor.putBoolean(AppConfig.KEY_VIBRATE, false);
            editor.putBoolean(AppConfig.KEY_NEW_MSG, false);
        }
        // Committed before refreshSwitches reads the same preferences.
        editor.commit();

        refreshSwitches();

    }
    /**
     * 从SharePreference获取switch开关状态并刷新
     */
    private void refreshSwitches(){
        // Missing keys default to true, so on a first run with system notifications enabled all
        // three switches show as on.
        soundOn = mPreferences_setting.getBoolean(AppConfig.KEY_SOUND, true);
        vibrateOn = mPreferences_setting.getBoolean(AppConfig.KEY_VIBRATE, true);
        newMsgOn = mPreferences_setting.getBoolean(AppConfig.KEY_NEW_MSG, true);

        if (soundOn)
            soundIcon.setImageResource(R.drawable.push_turn_on);
        else
            soundIcon.setImageResource(R.drawable.push_turn_off);

        if (newMsgOn)
            newMsgIcon.setImageResource(R.drawable.push_turn_on);
        else
            newMsgIcon.setImageResource(R.drawable.push_turn_off);

        if (vibrateOn)
            vibrateIcon.setImageResource(R.drawable.push_turn_on);
        else
            vibrateIcon.setImageResource(R.drawable.push_turn_off);
    }

    private void initListeners() {
        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A synthetic back key-down is sent through onKeyDown, so the toolbar arrow takes
                // the same path as the hardware back key.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });

        blacklistLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, BlackListActivity.class);
                startActivity(intent);
            }
        });
        soundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sound is toggled independently of the new-message switch; the new value goes to
                // both the chat options and the preferences.
                if (soundOn) {
                    soundOn = false;
                    soundIcon.setImageResource(R.drawable.push_turn_off);
                } else {
                    soundIcon.setImageResource(R.drawable.push_turn_on);
                    soundOn = true;
                }
                chatOptions.setNoticeBySound(soundOn);
                mPreferences_setting.edit().putBoolean(AppConfig.KEY_SOUND, soundOn).commit();
            }
        });

        newMsgLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning new messages off also turns sound and vibration off, and all three
                // values are written out below. Turning it on changes only this switch and leaves
                // sound and vibration at their current values.
                if (newMsgOn) {
                    newMsgOn = false;
                    soundOn = false;
                    vibrateOn = false;
                    newMsgIcon.setImageResource(R.drawable.push_turn_off);
                    soundIcon.setImageResource(R.drawable.push_turn_off);
                    vibrateIcon.setImageResource(R.drawable.push_turn_off);
                } else {
                    // With system notifications off, the switch stays off and nothing is saved;
                    // the dialog offers the system settings page instead.
                    if (!notificationEnabled) {
                        showOpenNotificationDialog();
                        return;
                    }
                    newMsgIcon.setImageResource(R.drawable.push_turn_on);
                    newMsgOn = true;
                }
                //显示赋值的同时作共享 属性赋值
                chatOptions.setNotificationEnable(newMsgOn);
                chatOptions.setNoticeBySound(soundOn);
                chatOptions.setNoticedByVibrate(vibrateOn);
                mPreferences_setting.edit().putBoolean(AppConfig.KEY_NEW_MSG, newMsgOn).commit();
                mPreferences_setting.edit().putBoolean(AppConfig.KEY_SOUND, soundOn).commit();
                mPreferences_setting.edit().putBoolean(AppConfig.KEY_VIBRATE, vibrateOn).commit();
            }
        });

        vibrateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vibrateOn) {
                    vibrateOn = false;
                    vibrateIcon.setImageResource(R.drawable.push_turn_off);
                } else {
                    vibrateIcon.setImageResource(R.drawable.push_turn_on);
                    vibrateOn = true;
                }
                chatOptions.setNoticedByVibrate(vibrateOn);
                mPreferences_setting.edit().putBoolean(AppConfig.KEY_VIBRATE, vibrateOn).commit();
            }
        });
        changePhoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, LoginActivity.class);
                intent.putExtra("", 2);
                // Request code 105 leads back to onActivityResult, which re-reads and re-masks the
                // phone number.
                startActivityForResult(intent, 105);
            }
        });
        freezeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, FreezeUserActivity.class);
                startActivity(intent);
            }
        });

        clearCacheLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion waits for storage permission. If it is denied, onDenied does nothing,
                // so no files are removed and no message appears.
                com.mylhyl.acp.Acp.getInstance(mContext).request(
                        new AcpOptions.Builder()
                                .setPermissions(Permissions.storagePermissions)
                                .setDeniedMessage(mContext.getString(R.string.denied_msg_storage))
                                .setRationalMessage(mContext.getString(R.string.ration_msg_storage))
                                .build(), new com.mylhyl.acp.AcpListener() {

                    @Override
                    public void onGranted() {
                        progressDialog = AppUtils.showLoadingDialog(mContext);
                        // Files are deleted on a worker thread so the loading dialog stays
                        // responsive. The dialog, toast and label are then updated through
                        // runOnUiThread, because views may only be touched on the main thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                clearCache();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppUtils.dismissDialog(progressDialog, SettingActivity.this);
                                        AppUtils.showToastRes(SettingActivity.this, R.string.str_clear_complete);
                                        // The label is blanked instead of recomputed, the same
                                        // text updateCacheSize shows for a total of zero.
                                        cacheSizeText.setText("");
                                    }
                                });
                            }
                        }).start();

                    }

                    @Override
                    public void onDenied(List<String> permissions) {
                    }
                });
            }
        });

        adviceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, AdviceActivity.class);
                startActivity(intent);
            }
        });

        praiseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The market URI opens the store page for this package. If no app can handle it,
                // startActivity throws and the exception is only logged.
                try {
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        logoutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoutDialog();
            }
        });
    }

    /**
     * 弹出提示，开启通知通知
     */
    private void showOpenNotificationDialog(){
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(mContext);
        builder.setMessage(R.string.dialog_open_msg)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        openNotificationSettings();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }


    /**
     * 打开通知栏设置
     * 1，5.0及以上的版本跳转到应用的通知管理中
     * 2，其余版本跳转到系统设置里的应用详情页
     */
    public void openNotificationSettings() {
        ApplicationInfo applicationInfo = getApplicationInfo();
        String pkg = getPackageName();
        int uid = applicationInfo.uid;
        // Example: API 21 and above take this branch, API 19 takes the next one, and API 20 or 18
        // and below fall to the last one. Here the package and uid are put under both the platform
        // extra keys and the plain app_package and app_uid keys.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, pkg);
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, uid);
            intent.putExtra("app_package", pkg);
            intent.putExtra("app_uid", uid);
            startActivity(intent);
        } else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + mContext.getPackageName()));
            startActivity(intent);
        } else {
            Intent intent = new Intent();
            // Unlike the API 19 branch, this one adds FLAG_ACTIVITY_NEW_TASK and builds the
            // package URI from parts rather than parsing a string.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", mContext.getPackageName(), null));
            startActivity(intent);
        }
    }

    private void showLogoutDialog() {
        AlertDialog.Builder exitBuilder = AppUtils.createAlertDialogBuilder(mContext);
        exitBuilder.setMessage(R.string.dialog_exit)
                .setTitle(R.string.out)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // This screen is finished and the session logged out. The main tab and
                        // conversation screens are also finished if they are still alive, so they
                        // are not left behind the login-or-register screen started last.
                        finish();
                        MyApplication.getInstance().logout();
                        if (MainTabActivity.getInstance() != null)
                            MainTabActivity.getInstance().finish();
                        if (ConversationActivity.getInstance() != null)
                            ConversationActivity.getInstance().finish();
                        startActivity(new Intent(mContext, LoginOrRegisterActivity.class));
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        exitBuilder.create().show();
    }

    /**
     * 清除缓存
     */
    private void clearCache() {
        // Deletes the same four directories that updateCacheSize measures; it runs on the worker
        // thread started by the clear-cache handler.
        clearCacheDir(mContext);
        clearFilesDir(mContext);
        clearExternalCacheDir(mContext);
        clearExternalFilesDir(mContext);
    }

    public void clearCacheDir(Context context) {
        AppUtils.deleteFile(context.getCacheDir(), mContext);
    }

    public void clearFilesDir(Context context) {
        AppUtils.deleteFile(context.getFilesDir(), mContext);
    }

    public void clearExternalCacheDir(Context context) {
        // External directories are deleted only when external storage is mounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            AppUtils.deleteFile(context.getExternalCacheDir(), mContext);
        }
    }

    public void clearExternalFilesDir(Context context) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            AppUtils.deleteFile(context.getExternalFilesDir(null), mContext);
        }
    }

    /**
     * 更新缓存大小
     */
    private void updateCacheSize() {
        // Sums the internal files and cache directories, plus the external cache and files
        // directories when external storage is mounted. Example: a total of 0 bytes leaves the
        // label empty rather than showing a formatted zero.
        long size = 0;
        File filesDir = mContext.getFilesDir();
        File cacheDir = mContext.getCacheDir();
        size += FileUtils.getFileSize(filesDir);
        size += FileUtils.getFileSize(cacheDir);

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File externalCacheDir = mContext.getExternalCacheDir();
            File externalFilesDir = mContext.getExternalFilesDir(null);
            size += FileUtils.getFileSize(externalCacheDir);
            size += FileUtils.getFileSize(externalFilesDir);
        }
        if (size > 0) {
            String cacheSize = FileUtils.formatFileSize(size);
            cacheSizeText.setText(cacheSize);
        } else {
            cacheSizeText.setText("");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the phone-change flow, started with request code 105,
        // refreshes the label, using the same masking as initViews.
        if (resultCode == RESULT_OK && requestCode == 105) {
            phone = mPreferences_userinfo.getString("key_phone", "");
            phoneText.setText(phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4));
        }
    }
}
