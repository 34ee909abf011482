/*
 * Static helpers for the rest of the app: screen and unit conversions, dialogs, toasts, the soft
 * keyboard, network checks, colour parsing, file deletion, preference storage, image loader setup,
 * the emoticon panel and audio focus. Most methods are independent and only wrap Android or
 * library calls. A few share state: one cached Toast, a keyboard height cached in a static field
 * and mirrored in default preferences, and the "xml_userinfo" preference file, which saveUserInfo
 * and saveUpdateState write and the picture-setting getters read. Dialog builders pick their theme
 * by API level, using LEGACY_DIALOG_THEME below Lollipop. initImageLoader must run before any
 * ImageLoader use.
 */
package com.tortelix.douyue.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tortelix.douyue.R;
import com.tortelix.douyue.application.AppConfig;
import com.tortelix.douyue.bean.EmoticonBean;
import com.tortelix.douyue.bean.EmoticonSetBean;
import com.tortelix.douyue.bean.UpdateStateInfo;
import com.tortelix.douyue.bean.UserInfo;
import com.tortelix.douyue.view.emoji.EmoticonsBuilder;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * App常用工具类
 *
 */
@SuppressLint("NewApi")
public final class AppUtils {

    /**
     * Passed as the theme argument to ProgressDialog and AlertDialog.Builder on devices below
     * Lollipop; Lollipop and later use the Material light alert theme instead.
     */
    public static int LEGACY_DIALOG_THEME = 3;
    // AlertDialog.THEME_HOLO_LIGHT

    public static int DEFAULT_SETTING_ID = 7;

    /**
     * 判断SD卡是否存在
     *
     * @return
     */
    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only the fully mounted state counts, so read-only or shared media states return false.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * 获取状态栏高度
     *
     * @param activity
     * @return 获取到的状态栏高度
     */
    public static int getStatusBarHeight(Activity activity) {
        try {
            // Reads the platform's internal dimension class by reflection to get the resource id
            // of the status bar height; the id is then turned into pixels for this activity's
            // density.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            return activity.getResources().getDimensionPixelSize(x);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * 获取屏幕高度
     *
     * @param context
     * @return 屏幕高度
     */
    @SuppressWarnings("deprecation")
    public static int getScreenHeight(Context context) {
        // Uses the deprecated Display getters, so the value excludes system bars on many devices
        // and changes with orientation.
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
    }

    /**
     * 获取屏幕宽度
     *
     * @param context
     * @return 屏幕宽度
     */
    @SuppressWarnings("deprecation")
    public static int getScreenWidth(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
    }

    /**
     * dp px 转换
     */
    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel for positive values; for
        // example, 11dp at density 1.5 gives 16.5 + 0.5 = 17px.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * dp px 转换
     */
    public static int px2dp(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Same rounding as dp2px in the other direction; for example, 17px at density 1.5 gives
        // 11.33 + 0.5, which truncates to 11dp.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 显示加载框
     *
     * @param context
     * @return dialog
     */
    public static Dialog showLoadingDialog(Context context) {
        Dialog loadingDialog = new AlertDialog.Builder(context, R.style.round_dialog).create();// 创建窗口
        // The content view is set after show(), so it replaces the layout AlertDialog installs
        // when it is first shown; moving it before show() would lose the custom layout.
        loadingDialog.show();// 显示窗口
        loadingDialog.setContentView(R.layout.dlg_loading_process);
        // Only outside touches are blocked; the back key can still cancel, and the caller must
        // dismiss the returned dialog.
        loadingDialog.setCanceledOnTouchOutside(false);
        return loadingDialog;
    }

    /**
     * 显示进度对话框
     *
     * @param context
     * @param content           显示的内容
     * @param canceledOnTouchBg 是否可以触摸背景取消
     * @return dialog
     */
    @SuppressWarnings("deprecation")
    public static ProgressDialog showProgressDialog(Context context, String content, boolean canceledOnTouchBg) {
        ProgressDialog progressDialog;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            progressDialog = new ProgressDialog(context, LEGACY_DIALOG_THEME);
        } else {
            progressDialog = new ProgressDialog(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        }
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // 设置进度条的形式为圆形转动的进度条
        progressDialog.setIndeterminate(false);// 设置进度条是否为不明确
        progressDialog.setMessage(content);
        // Unlike showProgressDialogRes, this flag only controls touches outside the dialog; the
        // back key still cancels it.
        progressDialog.setCanceledOnTouchOutside(canceledOnTouchBg);
        progressDialog.show();
        return progressDialog;
    }

    /**
     * 显示进度对话框
     *
     * @param context
     * @param strId             显示的id
     * @param canceledOnTouchBg 是否可以取消
     * @return dialog
     */
    @SuppressWarnings("deprecation")
    public static ProgressDialog showProgressDialogRes(Context context, int strId, boolean canceledOnTouchBg) {
        ProgressDialog progressDialog;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            progressDialog = new ProgressDialog(context, LEGACY_DIALOG_THEME);
        } else {
            progressDialog = new ProgressDialog(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        }
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置进度条的形式为圆形转动的进度条
        progressDialog.setMessage(context.getResources().getString(strId));
        // setCancelable also governs the back key, so passing false makes the dialog closable only
        // by code.
        progressDialog.setCancelable(canceledOnTouchBg);
        progressDialog.show();
        return progressDialog;
    }

    /**
     * 消失对话框
     *
     * @param dialog
     * @param activity
     */
    public static void dismissDialog(Dialog dialog, Activity activity) {
        // Dismissal is skipped once the activity is finishing, because its window may already be
        // gone and dismissing then can throw; the dialog is left to die with the activity.
        if (dialog != null && activity != null && !activity.isFinishing()) {
            dialog.dismiss();
        }
    }

    /**
     * One shared Toast, so rapid calls replace the visible text instead of queuing several toasts.
     * It keeps the context from the first call for the life of the process.
     */
    private static Toast toast = null;

    /**
     * Toast显示方法
     *
     * @param context
     * @param msg
     */
    public static void showToast(Context context, String msg) {
        if (toast == null) {
            toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        } else {
            // Reusing the toast shows the new text at once and restarts its display time with
            // show().
            toast.setText(msg);
        }
        toast.show();
    }

    /**
     * Toast 显示方法
     *
     * @param context
     * @param strId
     */
    public static void showToastRes(Context context, int strId) {
        if (toast == null) {
            toast = Toast.makeText(context, context.getResources().getString(strId), Toast.LENGTH_SHORT);
        } else {
            toast.setText(context.getResources().getString(strId));
        }
        toast.show();
    }

    /**
     * 获取App版本名称
     *
     * @param context
     * @return 版本名称
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            PackageManager pm = context.getPackageManager();
            // Only versionName is used; if the package lookup fails, the initial empty string is
            // returned.
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 弹出键盘
     *
     * @param editText 输入框
     */
    public static void showKeyboard(final EditText editText) {
        // A one-shot timer delays the request by 200 ms, giving the field time to be attached and
        // focused before the input method is asked to show.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) editText.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(editText, 0);
                // Cancelling inside the task ends the timer's thread after its single run.
                timer.cancel();
            }

        }, 200);
    }

    /**
     * 隐藏键盘
     *
     * @param context 上下文
     */
    public static void hideKeyboard(Context context) {
        InputMethodManager inputMethodManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // The context must be an Activity or the cast throws; with no focused view there is no
            // window token, so nothing happens.
            if (((Activity) context).getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 保存用户信息
     *
     * @param context
     * @param userInfo 用户信息
     */
    public static void saveUserInfo(Context context, UserInfo userInfo, boolean keepTime) {
        // Writes the private "xml_userinfo" file that getIntentPicSize, getIntentPicPress and
        // saveUpdateState also use; commit() writes synchronously on the calling thread.
        SharedPreferences sharedPreferences = context.getSharedPreferences("xml_userinfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(AppConfig.KEY_USER_ID, userInfo.getUserID()); // id
        editor.putString("key_usersecret", userInfo.getUserSecret()); // 密钥
        editor.putString("key_phone", userInfo.getPhoneNumber()); // 手机号码
        editor.putString("key_nickname", userInfo.getNickName()); // 昵称
        editor.putString("key_face", userInfo.getFace()); // 头像
        editor.putInt("", userInfo.getSex());
        editor.putInt("key_uservip", userInfo.getUserVip()); // vip
        editor.commit();
    }

    /**
     * 初始化图片加载组件
     */
    public static void initImageLoader(Context context) {
        // Network fetches time out after 5 s to connect and 30 s to read, queued requests run
        // newest first (LIFO), the memory cache is capped at 2 MB, and the disk cache holds at
        // most 100 files named by MD5 hash.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator()).diskCacheFileCount(100)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .imageDownloader(new com.nostra13.universalimageloader.core.download.BaseImageDownloader(context, 5 * 1000, 30 * 1000))
                .threadPoolSize(3)
                .memoryCacheSize(2 * 1024 * 1024)
                .writeDebugLogs()
                .build();

        // Initialises the process-wide ImageLoader singleton; loads attempted before this call
        // fail.
        ImageLoader.getInstance().init(config);
    }

    /**
     * 网络是否可用 :检查网络状态，无非就监控两个连接，一个是cellular 蜂窝通信链路，通常概念上的gprs，3g等；一个是wifi.
     * 监控这两者的状态，任意一个连接就都可以做 我相信大家看到上面的方法名称，就知道是干吗的了。
     *
     * @param context 上下文
     * @return 如果可用返回true
     */
    public static boolean isNetworkAvailable(Context context) {
        // A null context counts as no network rather than throwing.
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null) {
                // Only the active network is checked; no active network returns false.
                return info.isAvailable();
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * 用来判断是否是wifi还是cmnet
     *
     * @param mContext 上下文
     * @return
     */
    public static boolean isWifiConnected(Context mContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Only the type of the active network is compared, so any active Wi-Fi network returns
        // true.
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }

    /**
     * 颜色文本转换rgb值</br>
     * parseColor("#FFFFFF");
     *
     * @param colorText
     * @return 0xFFFFFFFF 默认转换为白色
     */
    public static int parseColor(String colorText) {
        // Null or empty input maps to opaque white.
        if (TextUtils.isEmpty(colorText))
            return 0xFFFFFFFF;// 默认转换为白色
        int color = 0xFFFFFFFF;
        if (colorText.charAt(0) == '#') {
            // A leading '#' is optional; "#" on its own leaves an empty string, which fails to
            // parse and falls back to white.
            colorText = colorText.substring(1);// 去掉#
        }
        try {
            int colorValue = Integer.parseInt(colorText, 16);// 十六进制
            // Color.rgb forces full opacity, so any alpha digits are dropped; for example,
            // "#336699" becomes 0xFF336699. Eight-digit values above 7FFFFFFF exceed int range,
            // throw, and give white.
            color = Color.rgb(Color.red(colorValue), Color.green(colorValue), Color.blue(colorValue));
        } catch (Exception e) {// 可能抛出java.lang.NumberFormatException
                               // 异常，进行捕获
            e.printStackTrace(); // 打印堆栈信息to控制台
        }
        return color;
    }

    /**
     * 删除文件或文件夹(因为可能包含有图片)
     *
     * @param folder
     */
    public static void deleteFile(File folder, Context context) {
        if (folder != null) {
            if (folder.exists()) {
                // 只能删除文件
                if (folder.isFile()) {
                    folder.delete();
                    // After each file or folder is deleted, MediaStore image rows whose _data
                    // matches the path are removed so galleries stop listing it.
                    context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data LIKE ?",
                            new String[] { folder.getAbsolutePath() });
                    return;
                }
                // 删除有文件的文件夹
                if (folder.isDirectory()) {
                    File[] files = folder.listFiles();
                    // listFiles() returns null when the directory cannot be read; that case is
                    // treated like an empty folder.
                    if (files == null || files.length == 0) {
                        folder.delete();
                        context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                "_data LIKE ?", new String[] { folder.getAbsolutePath() });
                    } else {
                        // Children are deleted depth first, because File.delete() only removes a
                        // directory that is already empty.
                        for (File f : files) {
                            deleteFile(f, context);
                        }
                        folder.delete();
                        context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                "_data LIKE ?", new String[] { folder.getAbsolutePath() });
                    }
                }
            }
        }
    }

    /**
     * 获取朋友圈设置图片大小
     *
     * @param context
     * @return
     */
    public static int getIntentPicSize(Context context) {
        SharedPreferences settings = context.getSharedPreferences("xml_userinfo", Context.MODE_PRIVATE);
        // Falls back to 1200 when nothing has been stored under this key.
        return settings.getInt("intent_picsize", 1200);
    }

    /**
     * 获取朋友圈设置图片质量
     *
     * @param context
     * @return
     */
    public static int getIntentPicPress(Context context) {
        SharedPreferences settings = context.getSharedPreferences("xml_userinfo", Context.MODE_PRIVATE);
        // Falls back to 60 when nothing has been stored under this key.
        return settings.getInt("intent_picpress", 60);
    }

    /**
     * 获取文本的高度
     *
     * @param textView
     * @return
     */
    public static int getTextHeight(TextView textView) {
        // A fresh Paint with only the view's text size is used, so the view's typeface and line
        // spacing are ignored.
        Paint p = new Paint();
        p.setTextSize(textView.getTextSize());
        Paint.FontMetrics fm = p.getFontMetrics();
        // bottom minus top spans the font's full extent, rounded up to whole pixels.
        return (int) Math.ceil(fm.bottom - fm.top);
    }

    /**
     * 保留两位小数
     * 
     * @param d
     * @return
     */
    public static String formatDouble(double d) {
        // Rounds to two decimals; for example, 3.14159 → round(314.159) = 314 → 3.14.
        d = (double) Math.round(d * 100) / 100;
        // Whole results print without a decimal part; for example, 2.999 rounds to 3.0 and returns
        // "3".
        if (d - Math.round(d) == 0) {
            return String.valueOf((long) d);
        }
        return String.valueOf(d);
    }

    /**
     * 获取软键盘高度
     * 
     * @param context
     * @return
     */
    public static int getKeyboardHeight(Context context) {
        // The stored value, if positive and different, is pushed into the static cache through
        // saveKeyboardHeight; the cached value, 276 by default, is then returned.
        int height = PreferenceManager.getDefaultSharedPreferences(context).getInt(DEF_KEYBOARDHEIGHT, 0);
        if (height > 0 && keyboardHeight != height) {
            saveKeyboardHeight(context, height);
        }
        return keyboardHeight;
    }

    private static final String DEF_KEYBOARDHEIGHT = "DEF_KEYBOARDHEIGHT";
    /**
     * Process-wide cache of the last known keyboard height in pixels, seeded with 276 until a
     * height is saved.
     */
    private static int keyboardHeight = 276;

    public static void saveKeyboardHeight(Context context, int height) {
        // Preferences are written only when the value changes, but the cache is always updated.
        if (keyboardHeight != height) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(DEF_KEYBOARDHEIGHT, height).commit();
        }
        keyboardHeight = height;
    }

    /**
     * 创建表情面板
     */
    public static EmoticonsBuilder createEmoticonPanel(Context context) {
        ArrayList<EmoticonSetBean> emoticonSets = new ArrayList<EmoticonSetBean>();
        ArrayList<EmoticonBean> emoticons = new ArrayList<EmoticonBean>();
        // Builds 80 emoticons whose third argument is "ee_0" through "ee_79", all in a single set.
        for (int i = 0; i < 80; ++i) {
            EmoticonBean mEmoticonBean = new EmoticonBean(0L, "", "ee_" + i, "");
            emoticons.add(mEmoticonBean);
        }
        EmoticonSetBean mEmoticonSetBean = new EmoticonSetBean("", 3, 7, "", "", true, 20, 0, 10, emoticons);
        emoticonSets.add(mEmoticonSetBean);
        return new EmoticonsBuilder.Builder()
                .setSets(emoticonSets)
                .build();
    }

    /**
     * 设置音乐播放器是否需要静音
     *
     * @param activity The activity context to get AudioManager service
     * @param mute     true(静音), false(不静音)
     * @return true if get audio focus or lose audio focus successfully, otherwise false
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    public static boolean setMusicMute(Context activity, boolean mute) {
        if (activity == null) {
            Log.d("ANDROID_LAB", "context is null.");
            return false;
        }

        boolean result = false;
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (mute) {
            // A transient focus request with no listener asks other players, such as music apps,
            // to pause until focus is abandoned.
            int request = audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            if (request == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                result = true;
            }
        } else {
            // Abandons focus taken with the null listener above, letting paused players resume;
            // true means the system granted the release.
            int request = audioManager.abandonAudioFocus(null);
            if (request == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                result = true;
            }
        }

        Log.d("ANDROID_LAB", "pauseMusic bMute=" + mute + " result=" + result);
        return result;
    }

    public static android.app.AlertDialog.Builder createAlertDialogBuilder(Context context) {
        android.app.AlertDialog.Builder builder;
        // Same theme choice as the progress dialogs, so dialogs look alike across API levels.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder = new android.app.AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new android.app.AlertDialog.Builder(context, LEGACY_DIALOG_THEME);
        }
        return builder;
    }

    public static String[] stripSuffix360(String[] oldArray) {
        if (oldArray == null) {
            // A null array gives null; a null element inside the array would throw.
            return null;
        }
        String[] newArray = new String[oldArray.length];

        for (int i = 0; i < newArray.length; i++) {
            // Every "_360" occurrence is removed, not only a trailing one; for example,
            // "a_360.png" becomes "a.png".
            newArray[i] = oldArray[i].replace("_360", "");
        }

        return newArray;
    }
    
    /**
     * 根据下载  保存用户设置信息
     * @param context	
     * @param info
     * @return  void
     */
    public static void saveUpdateState(Context context,UpdateStateInfo info){
    	//用户配置相关
    	SharedPreferences sharedPreferences = context.getSharedPreferences(
				"xml_setting", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		// Picture size is written only when positive, so a zero or negative value keeps the
		// previous setting.
		if(info.getPicSize()>0){
			editor.putInt("key_picsize", info.getPicSize());
		}
		// A picture press value of 0 is stored as 60, matching the default in getIntentPicPress.
		editor.putInt("key_picpress", ((info.getPicPress()==0) ? 60:info.getPicPress()));

		editor.putString(AppConfig.UP_TOKEN_KEY, info.getUpToken());
		editor.commit();
		
		//用户VIP是否过期判断相关
		SharedPreferences sharedPreferences_userinfo = context.getSharedPreferences(
				"xml_userinfo", Context.MODE_PRIVATE);
		// The VIP flag goes to "xml_userinfo" with the same key saveUserInfo writes, so this
		// overwrites the value saved at login.
		SharedPreferences.Editor editor_userinfo = sharedPreferences_userinfo.edit();
		editor_userinfo.putInt("key_uservip", info.getUserVip());
		editor_userinfo.commit();
    }
}
