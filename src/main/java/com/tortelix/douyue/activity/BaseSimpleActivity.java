/*
 * Base activity that the screens below extend, directly or through BaseActivity. onCreate opens
 * three preference files and reads the stored user id. The setContentView override binds the
 * shared toolbar views as soon as a layout is inflated. On the first onStart of a foreground
 * session, a logged-in user is asked for location permission. If it is granted, a single AMap fix
 * is stored in "xml_bdlocation" and then reported to the server. If it is denied, the values
 * already stored there are reported. The static AppConfig.sessionStarted flag gates this and is
 * cleared in onStop once the app leaves the foreground, so the next start reports again.
 */
package com.tortelix.douyue.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.tortelix.douyue.R;
import com.tortelix.douyue.application.AppConfig;
import com.tortelix.douyue.application.MyApplication;
import com.tortelix.douyue.bean.UpdateStateInfo;
import com.tortelix.douyue.openudid.OpenUdid;
import com.tortelix.douyue.util.AppUtils;
import com.tortelix.douyue.util.HttpCallback;
import com.tortelix.douyue.util.HttpUtils;
import com.tortelix.douyue.util.Permissions;
import com.tortelix.douyue.util.SignUtils;
import com.githang.statusbar.StatusBarCompat;
import com.igexin.sdk.PushManager;
import com.mylhyl.acp.AcpOptions;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Lint's API-level check is off for the whole class; the display-cutout attribute in onCreate has
 * its own SDK_INT guard.
 */
@SuppressLint("NewApi")
public class BaseSimpleActivity extends AppCompatActivity {

    /**
     * Filled by setToolBar after each setContentView; findViewById gives null for any id the
     * inflated layout lacks, so subclasses must only touch the views their layout has.
     */
    protected ImageView toolbar_iv_left, toolbar_iv_left1, toolbar_iv_right, toolbar_iv_right1;
    protected TextView toolbar_title, toolbar_tv_left, toolbar_tv_right, toolbar_tv_right1, toolbar_tv_left1_new, toolbar_tv_right_new;
    protected RelativeLayout rl_toolbar_panel;
    /**
     * Read only inside setToolBar, so a subclass must set it to false before calling
     * setContentView to skip the status bar tint.
     */
    protected boolean mIsStatusBar = true;
    /**
     * 0 when no id is stored; onStart treats only values above 0 as logged in, and the value is
     * also sent and signed in every request built here.
     */
    protected int mUserId;
    protected Context mContext;
    /**
     * Holds the result object parsed from the last status report, which is handed to
     * AppUtils.saveUpdateState when the code is positive.
     */
    private UpdateStateInfo mUpdateStateInfo;
    private AMapLocationChangeListener mAMapLocationListener;
    /**
     * Created by initLBS and destroyed either there, when it is replaced, or in onDestroy.
     */
    private AMapLocationClient mlocationClient;
    protected SharedPreferences mPreferences_setting, mPreferences_userinfo, mPreferences_location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Short-edge cutout mode, available from API 28, lets the window draw into a notch on the
        // short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        mContext = BaseSimpleActivity.this;
        // Registered in the application's activity list; onDestroy removes it again.
        MyApplication.getInstance().addActivity(this);
        mPreferences_setting = mContext.getSharedPreferences("xml_setting", Context.MODE_PRIVATE);
        mPreferences_location = mContext.getSharedPreferences("xml_bdlocation", Context.MODE_PRIVATE);
        mPreferences_userinfo = BaseSimpleActivity.this.getSharedPreferences("xml_userinfo", Context.MODE_PRIVATE);
        // Missing key yields 0, the logged-out value.
        mUserId = mPreferences_userinfo.getInt(AppConfig.KEY_USER_ID, 0);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Binding right after inflation means every toolbar field is ready as soon as a subclass's
        // setContentView call returns.
        setToolBar();
    }

    protected void setToolBar() {
        rl_toolbar_panel = ((RelativeLayout) findViewById(R.id.rl_toolbar_panel));
        toolbar_iv_left = (ImageView) findViewById(R.id.toolbar_iv_left);
        toolbar_iv_left1 = (ImageView) findViewById(R.id.toolbar_iv_left1);
        toolbar_iv_right = (ImageView) findViewById(R.id.toolbar_iv_right);
        toolbar_iv_right1 = (ImageView) findViewById(R.id.toolbar_iv_right1);
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        toolbar_tv_left = (TextView) findViewById(R.id.toolbar_tv_left);
        toolbar_tv_left1_new = (TextView) findViewById(R.id.toolbar_tv_left1_new);
        toolbar_tv_right = (TextView) findViewById(R.id.toolbar_tv_right);
        toolbar_tv_right1 = (TextView) findViewById(R.id.toolbar_tv_right1);
        toolbar_tv_right_new = (TextView) findViewById(R.id.toolbar_tv_right_new);
        if (mIsStatusBar) {
            StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.colorPrimaryDark));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng analytics needs onResume and onPause paired on every activity to time page visits.
        com.umeng.analytics.MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPause(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag is static and shared by all activities, so moving between screens does not
        // repeat the permission request and location report within one foreground session.
        if (!AppConfig.sessionStarted) {
            AppConfig.sessionStarted = true;
            // Logged-out users (id 0) skip both the permission request and the status report.
            if (mUserId > 0) {
                // 请求定位权限
                com.mylhyl.acp.Acp.getInstance(this).request(new AcpOptions.Builder().setPermissions(Permissions.locationPermissions)
                        .setDeniedMessage(mContext.getString(R.string.denied_msg_location))
                        .setRationalMessage(mContext.getString(R.string.ration_msg_location))
                        .build(), new com.mylhyl.acp.AcpListener() {
                    @Override
                    public void onGranted() {
                        initLBS();
                    }

                    @Override
                    public void onDenied(List<String> permissions) {
                        // 用户拒绝授予权限，告诉后台用户的状态
                        getUserUpdateStat("0");
                    }
                });
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // When one activity of the app hands over to another, the process is still foreground and
        // the flag stays set; only leaving the app resets it.
        if (!isAppOnForeground()) {
            AppConfig.sessionStarted = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().removeActivity(this);
        if (mlocationClient != null) {
            mlocationClient.onDestroy();
        }
    }

    /*检测app是否正常在前台运行*/
    protected boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        // A null process list is treated as background, so onStop resets the session flag in that
        // case.
        if (appProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // True only when a process named exactly like the package has foreground importance;
            // any other importance counts as background.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    protected void initLBS() {
        // Destroying a previous client first keeps a second initLBS call from leaving two clients
        // running.
        if (mlocationClient != null) {
            mlocationClient.onDestroy();
        }
        mAMapLocationListener = new AMapLocationChangeListener();
        mlocationClient = new AMapLocationClient(this);
        AMapLocationClientOption option = new AMapLocationClientOption();
        // 设置定位监听
        mlocationClient.setLocationListener(mAMapLocationListener);
        // 设置定位模式为高精度模式
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // 设置定位参数
        mlocationClient.setLocationOption(option);
        // 设置为单次定位
        option.setOnceLocation(true);
        // 启动定位
        mlocationClient.startLocation();
    }

    /**
     * Receives the single fix, normalises it into "xml_bdlocation" and then hands the cleaned
     * values to onGetLocationChanged.
     */
    private class AMapLocationChangeListener implements AMapLocationListener {

        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            // Stops updates after the first callback, whether or not it carried a location.
            mlocationClient.stopLocation();
            mPreferences_location = mContext.getSharedPreferences("xml_bdlocation", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mPreferences_location.edit();
            String city = "";
            String province = "";
            if (amapLocation != null) {
                // When the city field is empty, the district is used in its place.
                if (TextUtils.isEmpty(amapLocation.getCity())) {
                    city = amapLocation.getDistrict();
                } else {
                    city = amapLocation.getCity();
                }
                province = amapLocation.getProvince();
                // Null or empty values become "" so the later suffix checks and the stored strings
                // never hold null.
                if (TextUtils.isEmpty(city)) {
                    city = "";
                }
                if (TextUtils.isEmpty(province)) {
                    province = "";
                }
                // Drops one trailing suffix character: a 3-character city ending in that character
                // is stored as its first 2 characters.
                if (!TextUtils.isEmpty(city) && city.endsWith("市")) {
                    city = city.substring(0, city.length() - 1);
                }
                // The province loses a trailing character of either of the two accepted suffixes
                // in the same way.
                if (!TextUtils.isEmpty(province) && (province.endsWith("省") || province.endsWith("市"))) {
                    province = province.substring(0, province.length() - 1);
                }
                editor.putLong("key_lastVisitTime", new java.util.Date().getTime());
                editor.putString("key_city", city);
                editor.putString("key_province", province);
                editor.putString("key_country", amapLocation.getCountry());
                editor.putString("key_adr", amapLocation.getAddress());
                // Stored as "longitude,latitude", for example "120.1,30.2".
                editor.putString("key_coordinate", amapLocation.getLongitude() + "," + amapLocation.getLatitude());
            } else {
                // A null location still stamps the visit time but blanks every field, so the next
                // report sends empty location values.
                editor.putLong("key_lastVisitTime", new java.util.Date().getTime());
                editor.putString("key_city", "");
                editor.putString("key_province", "");
                editor.putString("key_country", "");
                editor.putString("key_adr", "");
                editor.putString("key_coordinate", "");
            }
            // commit writes synchronously, so the values are in place before getUserUpdateStat
            // reads them back from preferences.
            editor.commit();
            onGetLocationChanged(amapLocation != null ? amapLocation.getCountry() : "", province, city);
        }
    }

    /*获取位置*/
    protected void onGetLocationChanged(String country, String province, String city) {
        // The default reports status with action "0"; subclasses may override to use the location
        // first.
        getUserUpdateStat("0");
    }

    /*根据状态告诉服务器该用户改变状态*/
    protected void getUserUpdateStat(String actionid) {
        java.util.Date now = new java.util.Date();
        long timestamp = now.getTime();
        HashMap<String, String> params = new HashMap<>();
        // Location comes from preferences, not from the caller, so on the permission-denied path
        // it is whatever an earlier fix stored, or "" when none was ever stored.
        String country = mPreferences_location.getString("key_country", "");
        String province = mPreferences_location.getString("key_province", "");
        String city = mPreferences_location.getString("key_city", "");
        String addr = mPreferences_location.getString("key_adr", "");
        String coordinate = mPreferences_location.getString("key_coordinate", "");

        SharedPreferences info = mContext.getSharedPreferences("xml_userinfo", MODE_PRIVATE);
        String gtClientID = info.getString("key_clientid", "");
        // Falls back to asking the push SDK when no client id was saved under "key_clientid".
        if (TextUtils.isEmpty(gtClientID)) {
            gtClientID = PushManager.getInstance().getClientid(mContext);
        }
        String versionid = "" + AppUtils.getAppVersionName(mContext);
        params.put("userid", "" + mUserId);
        params.put("timestamp", "" + timestamp);
        String openuid = OpenUdid.getOpenUdid();
        params.put("versionid", versionid);
        // The token signs the user id, the timestamp and the device id joined to "2" and the
        // version name, so the server can check it against the other parameters sent.
        params.put("token", SignUtils.buildSignWithUser(mUserId, timestamp, openuid + "2" + versionid));
        params.put("actionid", "" + actionid);
        params.put("adr", addr);
        params.put("country", country);
        params.put("province", province);
        params.put("city", city);
        params.put("gtclientid", gtClientID);
        params.put("coordinate", coordinate);

        HttpUtils.post(mContext, "DYUserUpdateStat.ashx", params, new HttpCallback() {

            @Override
            public void onSuccess(String t) {
                // If the body is not JSON, code stays -999 and neither branch below runs; a reply
                // without "code" gets 1 and counts as success.
                int code = -999;
                try {
                    JSONObject jsonObj = new JSONObject(t);
                    code = jsonObj.optInt("code", 1);
                    mUpdateStateInfo = JSON.parseObject(jsonObj.optString("result"), UpdateStateInfo.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Positive codes save the parsed state, -100 forces a logout, and every other
                    // code is ignored silently.
                    if (code > 0) {
                        AppUtils.saveUpdateState(mContext, mUpdateStateInfo);
                    } else if (code == -100) {
                        // Logs out, closes the main tab screen if one exists and opens the login
                        // screen; this activity itself is left running.
                        MyApplication.getInstance().logout();
                        if (MainTabActivity.getInstance() != null)
                            MainTabActivity.getInstance().finish();
                        startActivity(new Intent(mContext, LoginOrRegisterActivity.class));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press, with repeat count 0, is routed to onBack, so subclasses can
        // intercept it; key repeats and other keys use the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * Default back behaviour; ContactInfoActivity overrides it to save before closing.
     */
    public void onBack() {
        BaseSimpleActivity.this.finish();
    }
}
