/*
 * Lets the signed-in user edit their own profile: it loads the profile from the server, shows it
 * in rows, pickers and text fields, and sends changes back. Each picker, dialog or returned
 * activity result writes its value into a local mirror, which preselects the next pick, and into
 * editedUserInfo. saveUserInfo adds the text fields and posts everything with a signed timestamp.
 * Pictures and voice clips are first uploaded through a Qiniu UploadManager, and only the returned
 * keys enter the profile. A save fires after each photo or audio change, on each onStop unless an
 * exit is pending, and on back, where the save's reply then finishes the activity.
 */
package com.tortelix.douyue.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.tortelix.douyue.R;
import com.tortelix.douyue.adapter.RemoteFaceAdapter;
import com.tortelix.douyue.application.AppConfig;
import com.tortelix.douyue.application.MyApplication;
import com.tortelix.douyue.bean.RemoteFaceInfo;
import com.tortelix.douyue.bean.UserInfo;
import com.tortelix.douyue.util.AppUtils;
import com.tortelix.douyue.util.BitmapUtils;
import com.tortelix.douyue.util.CountUpTimer;
import com.tortelix.douyue.util.FileUtils;
import com.tortelix.douyue.util.HttpCallback;
import com.tortelix.douyue.util.HttpUtils;
import com.tortelix.douyue.util.Permissions;
import com.tortelix.douyue.util.SignUtils;
import com.tortelix.douyue.util.TextFilterUtil;
import com.tortelix.douyue.util.VoiceClipPlayer;
import com.tortelix.douyue.util.VoiceMessagePlayer;
import com.tortelix.douyue.view.HorizontalListView;
import com.tortelix.douyue.view.popup.AlbumPopupWindow;
import com.tortelix.douyue.view.popup.ImageActionPopup;
import com.tortelix.douyue.view.wheel.DatePickerPopup;
import com.tortelix.douyue.view.wheel.OptionPickerPopup;
import com.easemob.util.VoiceRecorder;
import com.lzy.okgo.request.Request;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint({"NewApi", "ClickableViewAccessibility", "Wakelock"})
public class EditMyInfoActivity extends BaseActivity {
    private HorizontalListView hlvPics;
    private RemoteFaceAdapter picAdapter;
    // Backs the photo strip. Index 0 is the add tile created in initViews, index 1 is the head
    // picture, and later indexes hold other photos. Loaded entries carry the remote URL as both
    // path and upload URL. Freshly uploaded entries carry the local file as path and the upload
    // key as URL.
    private List<RemoteFaceInfo> faceInfoList;
    private RelativeLayout rlVoice, rlContactWay, rlNickname, rlBirthday, rlIncome, rlJob, rlAdr, rlLoveState, rlHeight,
            rlFigure, rlWant, rlLiveroom, rlChild, rlSmokingStatus, rlDrinkingStatus, rlHideRegTime;
    private EditText etNickname, etJob, etHello, etIntro, etDating;
    private TextView tvBirthday, tvIncome, tvAdr, tvLoveState, tvHeight, tvFigure, tvWant, tvChild, tvLiveroom,
            tvSmokingStatus, tvDrinkingStatus;
    private ImageView ivContactWayTip, ivContactPhone, ivContactWx, ivContactQq, ivContactDouyin, ivHideRegTime;

    // Recreated each time a picture source is needed. It is kept as a field so the click listener
    // and onActivityResult can dismiss whichever one is showing.
    private AlbumPopupWindow imageSourcePopup;
    private View.OnClickListener imageSourceClickListener;

    // Fixed name of the camera output file inside AppConfig.IMAGE_PATH, so each capture overwrites
    // the last one.
    private String cameraHeadFileName = "Camera_head.jpg";
    private ImageActionPopup imageActionPopup;
    private View.OnClickListener imageActionClickListener;
    // True when the next uploaded picture should replace the head picture at index 1 instead of
    // being appended. It is set before the source popup opens, and only a successful upload in
    // uploadPicture clears it.
    private boolean replacingHead;
    // selectedPicIndex is the adapter position tapped in the strip, which the action popup's
    // listener reads later. hideTimeFlag is 1 when the registration time is hidden and 0
    // otherwise, and the switch row flips it.
    private int selectedPicIndex, hideTimeFlag;

    private TextView tvVoiceCancel, tvVoiceConfirm;
    private ImageView ivRecorderStartVoice, ivRecorderVoiceDelete, ivShowVoice, ivVoiceDelete;
    private LinearLayout llRecorderVoice, llShowVoice;
    private ProgressBar pbRecorderVoice;
    private TextView tvRecorderAudiosec, tvShowVoiceLength;
    // uploadedAudioFile is the clip already on the profile, and localAudioPath is a fresh
    // recording not yet uploaded; an empty string means none. The voice row opens the recorder
    // only while uploadedAudioFile is empty. Each path has a matching length in seconds below.
    private String uploadedAudioFile = "", localAudioPath = "";
    private int uploadedAudioSec, localAudioSec;

    private VoiceRecorder voiceRecorder;
    // Held from ACTION_DOWN until the recording ends, a start fails or onPause runs, so the screen
    // stays on while recording.
    private PowerManager.WakeLock wakeLock;
    // Assigned on each press through CountUpTimer.getInstance. onPause stops it only while the
    // recorder is running.
    private CountUpTimer audioTimer;

    private UploadManager uploadManager;
    private ProgressDialog progressDialog;
    // Set by onBack. It makes the save reply call finish(), and it keeps onStop from sending a
    // second save during the exit.
    private boolean exitPending;

    // editedUserInfo carries only the fields changed since the last successful save. It is
    // replaced with a fresh instance after each one, so unchanged fields are never resent, unless
    // it changed while that save was out; then the next save sends it whole again.
    private UserInfo userInfo, editedUserInfo = new UserInfo();
    // Mirrors of the current choices, seeded from the loaded profile and updated by the pickers,
    // so each picker opens at the value last chosen. They are not sent themselves; each pick is
    // also copied into editedUserInfo, which is what saveUserInfo reads.
    private int birthYear, birthMonth, birthDay;
    private String income, love, height, figure, want, liveroom, child, smoking, drinking;
    // Contact values that drive the contact icons and are passed to ContactInfoActivity. Request
    // 108 writes the returned values here and into editedUserInfo.
    private String phone, wechat, qq, douyin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_myinfo);
        // initViews binds every view that setListeners attaches listeners to, so these two calls
        // must keep this order.
        initViews();
        setListeners();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A screen-dim wake lock tagged with the package name. It is acquired only while a
        // recording runs.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, mContext.getPackageName());
        // The Handler is created here on the main thread, so it is bound to the main looper.
        voiceRecorder = new VoiceRecorder(new Handler());
        uploadManager = new UploadManager(AppConfig.uploadConfig());
        // The profile request is asynchronous. Until its reply runs showUserInfo, the strip holds
        // only the add tile and the fields stay empty.
        fetchUserInfo();
    }

    private void initViews() {
        toolbar_title.setText(R.string.edit_user_info);
        toolbar_iv_left.setVisibility(View.VISIBLE);
        hlvPics = (HorizontalListView) findViewById(R.id.hlv_pics);
        faceInfoList = new ArrayList<RemoteFaceInfo>();
        // The add tile, flagged true so isAdd() can tell it apart, must stay at index 0. The
        // strip's click handler treats position 0 as add and every later position as a photo.
        faceInfoList.add(new RemoteFaceInfo("", "", true));
        picAdapter = new RemoteFaceAdapter(mContext, faceInfoList);
        hlvPics.setAdapter(picAdapter);
        rlVoice = findViewById(R.id.rl_voice);
        rlContactWay = findViewById(R.id.rl_contact_way);
        rlNickname = findViewById(R.id.rl_nickname);
        rlBirthday = findViewById(R.id.rl_birthday);
        rlIncome = findViewById(R.id.rl_income);
        rlJob = findViewById(R.id.rl_job);
        rlAdr = findViewById(R.id.rl_adr);
        rlLoveState = findViewById(R.id.rl_love_state);
        rlHeight = findViewById(R.id.rl_height);
        rlFigure = findViewById(R.id.rl_figure);
        rlWant = findViewById(R.id.rl_want);
        rlLiveroom = findViewById(R.id.rl_liveroom);
        rlChild = findViewById(R.id.rl_child);
        rlSmokingStatus = findViewById(R.id.rl_smoking_status);
        rlDrinkingStatus = findViewById(R.id.rl_drinking_status);
        rlHideRegTime = findViewById(R.id.rl_hideregtime);
        etNickname = findViewById(R.id.et_nickname);
        etJob = findViewById(R.id.et_job);
        etHello = findViewById(R.id.et_hello);
        etIntro = findViewById(R.id.et_intro);
        etDating = findViewById(R.id.et_dating);
        tvBirthday = findViewById(R.id.tv_birthday);
        tvIncome = findViewById(R.id.tv_income);
        tvAdr = findViewById(R.id.tv_adr);
        tvLoveState = findViewById(R.id.tv_love_state);
        tvHeight = findViewById(R.id.tv_height);
        tvFigure = findViewById(R.id.tv_figure);
        tvWant = findViewById(R.id.tv_want);
        tvChild = findViewById(R.id.tv_child);
        tvLiveroom = findViewById(R.id.tv_liveroom);
        tvSmokingStatus = findViewById(R.id.tv_smoking_status);
        tvDrinkingStatus = findViewById(R.id.tv_drinking_status);
        ivContactWayTip = (ImageView) findViewById(R.id.iv_contact_way_tip);
        ivContactPhone = findViewById(R.id.iv_contact_phone);
        ivContactWx = findViewById(R.id.iv_contact_wx);
        ivContactQq = findViewById(R.id.iv_contact_qq);
        ivContactDouyin = findViewById(R.id.iv_contact_douyin);
        ivHideRegTime = (ImageView) findViewById(R.id.iv_hideregtime);
        tvVoiceCancel = findViewById(R.id.tv_voice_cancel);
        tvVoiceConfirm = findViewById(R.id.tv_voice_confirm);
        ivRecorderStartVoice = findViewById(R.id.iv_recorder_start_voice);
        ivRecorderVoiceDelete = findViewById(R.id.iv_recorder_voice_delete);
        // Recording is press to start and release to stop. That needs raw touch events, so a touch
        // listener is used here rather than a click listener.
        ivRecorderStartVoice.setOnTouchListener(new VoiceRecordTouchListener());
        llRecorderVoice = findViewById(R.id.ll_recorder_voice);
        pbRecorderVoice = findViewById(R.id.pb_recorder_voice);
        // 120 matches the upper bound passed to audioTimer.start, so each counted second moves the
        // bar one step.
        pbRecorderVoice.setMax(120);
        tvRecorderAudiosec = findViewById(R.id.tv_recorder_audiosec);
        tvRecorderAudiosec.setText("0\"");
        ivShowVoice = findViewById(R.id.iv_show_voice);
        ivVoiceDelete = findViewById(R.id.iv_voice_delete);
        llShowVoice = findViewById(R.id.ll_show_voice);
        tvShowVoiceLength = findViewById(R.id.tv_show_voice_length);
        // The contact hint shows until the contact row is first opened. Opening it stores false
        // under this key.
        if (mPreferences_userinfo.getBoolean(AppConfig.KEY_CONTACT_WAY_TIP, true)) {
            ivContactWayTip.setVisibility(View.VISIBLE);
        } else
            ivContactWayTip.setVisibility(View.GONE);
    }

    private void showUserInfo() {
        // Runs after fetchUserInfo parses the profile. Loaded pictures are appended after the add
        // tile, each with its remote URL as both display path and upload URL. With no pictures,
        // only the add tile remains.
        if (userInfo.getPic1() != null && userInfo.getPic1().size() > 0) {
            for (String uploadUrl : userInfo.getPic1()) {
                faceInfoList.add(new RemoteFaceInfo(uploadUrl, uploadUrl, false));
            }
            picAdapter.setList(faceInfoList);
        }
        phone = userInfo.getPhone();
        wechat = userInfo.getWeChat();
        qq = userInfo.getQQ();
        douyin = userInfo.getDouYin();
        hideTimeFlag = userInfo.getIsHideTime();
        if (!TextUtils.isEmpty(phone))
            ivContactPhone.setVisibility(View.VISIBLE);
        else
            ivContactPhone.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(wechat))
            ivContactWx.setVisibility(View.VISIBLE);
        else
            ivContactWx.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(qq))
            ivContactQq.setVisibility(View.VISIBLE);
        else
            ivContactQq.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(douyin))
            ivContactDouyin.setVisibility(View.VISIBLE);
        else
            ivContactDouyin.setVisibility(View.GONE);
        // Text is passed through TextFilterUtil before display. saveUserInfo filters it again when
        // it reads the views back.
        etNickname.setText(TextFilterUtil.filterText(mContext, etNickname, userInfo.getNickName()));
        etHello.setText(TextFilterUtil.filterText(mContext, etHello, userInfo.getHello()));
        etIntro.setText(TextFilterUtil.filterText(mContext, etIntro, userInfo.getIntro()));
        etDating.setText(TextFilterUtil.filterText(mContext, etDating, userInfo.getDating()));
        birthYear = userInfo.getBirthYear();
        birthMonth = userInfo.getBirthMonth();
        birthDay = userInfo.getBirthDay();
        // Age is the difference of calendar years alone; month and day do not enter. If birthYear
        // is 30 less than the current year, the row shows 30 whatever the birthday.
        int curYear = Calendar.getInstance().get(Calendar.YEAR);
        int age = curYear - birthYear;
        tvBirthday.setText(mContext.getResources().getString(R.string.date_format_with_age, birthYear, birthMonth,
                birthDay, age));
        income = userInfo.getIncome();
        tvIncome.setText(income);
        etJob.setText(TextFilterUtil.filterText(mContext, etJob, userInfo.getJob()));
        // A profile whose city equals its province shows one name. Request 106 stores the province
        // as the city when no city was picked, which leads here. getProvince() must not be null;
        // otherwise this call throws, and the catch in fetchUserInfo skips every field below.
        if (userInfo.getProvince().equals(userInfo.getCity())) {
            tvAdr.setText(userInfo.getProvince());
        } else {
            tvAdr.setText(userInfo.getProvince() + " " + userInfo.getCity());
        }
        love = userInfo.getLove();
        tvLoveState.setText(love);
        height = userInfo.getHeight();
        // Height is kept as a bare number string, and this format resource adds the unit for
        // display only.
        tvHeight.setText(mContext.getResources().getString(R.string.str_height_with_unit, height));
        figure = userInfo.getFigure();
        tvFigure.setText(figure);
        want = userInfo.getWant();
        tvWant.setText(want);
        liveroom = userInfo.getLiveroom();
        tvLiveroom.setText(liveroom);
        child = userInfo.getChild();
        tvChild.setText(child);
        smoking = userInfo.getSmoking();
        tvSmokingStatus.setText(smoking);
        drinking = userInfo.getDrinking();
        tvDrinkingStatus.setText(drinking);
        // The switch image mirrors hideTimeFlag: 1 shows the on image, and any other value shows
        // off.
        if (hideTimeFlag == 1)
            ivHideRegTime.setImageResource(R.drawable.push_turn_on);
        else
            ivHideRegTime.setImageResource(R.drawable.push_turn_off);
        // An existing clip shows the player row and disables the voice row, so nothing new can be
        // recorded until showDeleteAudioDialog clears it. Without a clip, the delete icon becomes
        // a disabled arrow, and the player row is hidden but keeps its space.
        uploadedAudioFile = userInfo.getUserAudioFile();
        uploadedAudioSec = userInfo.getUserAudioSec();
        if (!TextUtils.isEmpty(uploadedAudioFile)) {
            llShowVoice.setVisibility(View.VISIBLE);
            ivVoiceDelete.setImageResource(R.drawable.ico_delete);
            tvShowVoiceLength.setText(uploadedAudioSec + "\"");
            rlVoice.setEnabled(false);
            llShowVoice.setOnClickListener(new VoiceMessagePlayer(uploadedAudioFile, ivShowVoice, tvShowVoiceLength,
                    uploadedAudioSec, (Activity) mContext));
        } else {
            ivVoiceDelete.setImageResource(R.drawable.arrow_right);
            ivVoiceDelete.setEnabled(false);
            llShowVoice.setVisibility(View.INVISIBLE);
        }
    }

    private void setListeners() {
        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });
        // Position 0 opens the picture source popup to add a photo. Any other position remembers
        // its index and opens the action popup for that photo.
        hlvPics.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                AppUtils.hideKeyboard(mContext);
                if (position == 0) {// 点击Add Pic
                    replacingHead = false;
                    imageSourcePopup = new AlbumPopupWindow(mContext, imageSourceClickListener);
                    imageSourcePopup.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                } else {
                    selectedPicIndex = position;
                    // The two flags say whether the tapped picture sits past index 1, the head
                    // slot, and whether more than one photo exists beside the add tile. With two
                    // photos, tapping the second gives true and true; tapping the head alone gives
                    // false and false.
                    imageActionPopup = new ImageActionPopup(mContext, position > 1, picAdapter.getCount() > 2,
                            imageActionClickListener);
                    imageActionPopup.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                }
            }
        });
        rlContactWay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ContactInfoActivity.class);
                intent.putExtra("intent_phone", phone);
                intent.putExtra("intent_wx", wechat);
                intent.putExtra("intent_qq", qq);
                intent.putExtra("intent_douyin", douyin);
                // The edited values come back as request 108 in onActivityResult. Opening the row
                // also retires the contact hint for good.
                startActivityForResult(intent, 108);
                ivContactWayTip.setVisibility(View.GONE);
                mPreferences_userinfo.edit().putBoolean(AppConfig.KEY_CONTACT_WAY_TIP, false).commit();
            }
        });
        rlNickname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.showKeyboard(etNickname);
                etNickname.requestFocus();
            }
        });
        rlBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the current date. A pick updates the mirrors, editedUserInfo
                // and the row text, but nothing is sent until the next save.
                new DatePickerPopup(mContext, birthYear, birthMonth, birthDay, new DatePickerPopup.OnDateSelectListener() {
                    @Override
                    public void onDateSelected(int year, int month, int day) {
                        birthYear = year;
                        birthMonth = month;
                        birthDay = day;
                        editedUserInfo.setBirthYear(year);
                        editedUserInfo.setBirthMonth(month);
                        editedUserInfo.setBirthDay(day);
                        int age = Calendar.getInstance().get(Calendar.YEAR) - year;
                        tvBirthday.setText(mContext.getResources()
                                .getString(R.string.date_format_with_age, year, month, day, age));
                    }
                }).showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
        rlIncome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each option picker follows one pattern. It opens at the mirrored value with a
                // resource array of options, and a pick writes the mirror, editedUserInfo and the
                // row text. The value is sent on the next save.
                new OptionPickerPopup(mContext, income,
                        mContext.getResources().getStringArray(R.array.annual_income), "",
                        new OptionPickerPopup.OnOptionSelectListener() {
                            @Override
                            public void onOptionSelected(String selectedOption) {
                                income = selectedOption;
                                editedUserInfo.setIncome(selectedOption);
                                tvIncome.setText(selectedOption);
                            }
                        }).showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
        rlJob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.showKeyboard(etJob);
                etJob.requestFocus();
            }
        });
        rlAdr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, AdrTabActivity.class);
                // The chosen address comes back as request 106.
                startActivityForResult(intent, 106);
            }
        });
        rlLoveState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new OptionPickerPopup(mContext, love, mContext.getResources().getStringArray(R.array.love), "",
                        new OptionPickerPopup.OnOptionSelectListener() {
                            @Override
                            public void onOptionSelected(String selectedOption) {
                                love = selectedOption;
                                editedUserInfo.setLove(selectedOption);
                                tvLoveState.setText(selectedOption);
                            }
                        }).showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
        rlHeight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds 61 entries, the numbers 140 to 200. For example, i = 0 gives "140" and i
                // = 60 gives "200".
                String[] opts = new String[61];
                for (int i = 0; i < opts.length; i++) {
                    opts[i] = (i + 140) + "";
                }
                new OptionPickerPopup(mContext, height, opts, "", new OptionPickerPopup.OnOptionSelectListener() {
                    @Override
                    public void onOptionSelected(String selectedOption) {
                        height = selectedOption;
                        editedUserInfo.setHeight(selectedOption);
                        tvHeight.setText(mContext.getResources().getString(R.string.str_height_with_unit,
                                selectedOption));
                    }
                }).showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
        rlFigure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new OptionPickerPopup(mContext, figure, mContext.getResources().getStringArray(R.array.figure), "",
                        new OptionPickerPopup.OnOptionSelectListener() {
                            @Override
                            public void onOptionSelected(String selectedOption) {
                                figure = selectedOption;
                                editedUserInfo.setFigure(selectedOption);
                                tvFigure.setText(selectedOption);
                            }
                        }).showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
        rlWant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new OptionPickerPopup(mContext, want, mContext.getResources().getStringArray(R.array.want), "",
                        new OptionPickerPopup.OnOptionSelectListener() {
                            @Override
                            public void onOptionSelected(String selectedOption) {
                                want = selectedOption;
                                editedUserInfo.setWant(selectedOption);
                                tvWant.setText(selectedOption);
                            }
                        }).showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
        rlLiveroom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new OptionPickerPopup(mContext, liveroom, mContext.getResources().getStringArray(R.array.liveroom), "",
                        new OptionPickerPopup.OnOptionSelectListener() {
                            @Override
                            public void onOptionSelected(String selectedOption) {
                                liveroom = selectedOption;
                                editedUserInfo.setLiveroom(selectedOption);
                                tvLiveroom.setText(selectedOption);
                            }
                        }).showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
        rlChild.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new OptionPickerPopup(mContext, child, mContext.getResources().getStringArray(R.array.child), "",
                        new OptionPickerPopup.OnOptionSelectListener() {
                            @Override
                            public void onOptionSelected(String selectedOption) {
                                child = selectedOption;
                                editedUserInfo.setChild(selectedOption);
                                tvChild.setText(selectedOption);
                            }
                        }).showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
        rlSmokingStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new OptionPickerPopup(mContext, smoking, mContext.getResources().getStringArray(R.array.smoking), "",
                        new OptionPickerPopup.OnOptionSelectListener() {
                            @Override
                            public void onOptionSelected(String selectedOption) {
                                smoking = selectedOption;
                                editedUserInfo.setSmoking(selectedOption);
                                tvSmokingStatus.setText(selectedOption);
                            }
                        }).showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
        rlDrinkingStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new OptionPickerPopup(mContext, drinking, mContext.getResources().getStringArray(R.array.drinking), "",
                        new OptionPickerPopup.OnOptionSelectListener() {
                            @Override
                            public void onOptionSelected(String selectedOption) {
                                drinking = selectedOption;
                                editedUserInfo.setDrinking(selectedOption);
                                tvDrinkingStatus.setText(selectedOption);
                            }
                        }).showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
        rlHideRegTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips between 0 and 1: |0 - 1| = 1 and |1 - 1| = 0. The new value is queued for
                // the next save.
                hideTimeFlag = Math.abs(hideTimeFlag - 1);
                editedUserInfo.setIsHideTime(hideTimeFlag);
                if (hideTimeFlag == 1)
                    ivHideRegTime.setImageResource(R.drawable.push_turn_on);
                else
                    ivHideRegTime.setImageResource(R.drawable.push_turn_off);
            }
        });
        rlVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An uploaded clip must be deleted before a new one can be recorded.
                if (!TextUtils.isEmpty(uploadedAudioFile))
                    return;
                // The recorder panel opens before the permission answer arrives. Both permission
                // callbacks are empty, so granting or denying changes nothing here.
                llRecorderVoice.setVisibility(View.VISIBLE);
                Acp.getInstance(mContext)
                        .request(new AcpOptions.Builder()
                                .setPermissions(new String[]{Manifest.permission.RECORD_AUDIO})
                                .setDeniedMessage(mContext.getString(R.string.denied_msg_audio))
                                .setRationalMessage(mContext.getString(R.string.ration_msg_audio))
                                .build(),
                                new AcpListener() {
                                    @Override
                                    public void onGranted() {
                                    }

                                    @Override
                                    public void onDenied(List<String> permissions) {
                                    }
                                });
            }
        });
        tvVoiceCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only hides the panel. A recording already made stays in localAudioPath and is
                // still there when the panel reopens.
                llRecorderVoice.setVisibility(View.GONE);
            }
        });
        ivRecorderVoiceDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteVoiceDialog();
            }
        });
        ivVoiceDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteAudioDialog();
            }
        });
        tvVoiceConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing recorded there is nothing to upload, so the panel just closes.
                if (TextUtils.isEmpty(localAudioPath)) {
                    llRecorderVoice.setVisibility(View.GONE);
                    return;
                }
                progressDialog = AppUtils.showProgressDialog(mContext,
                        getResources().getString(R.string.editting), false);
                // The object key is a nonce for the user plus the recording's extension, so a path
                // ending in ".amr" yields the nonce plus ".amr". The path must contain a dot: with
                // none, lastIndexOf gives -1 and substring throws.
                uploadManager.put(localAudioPath, SignUtils.generateNonce(mUserId)
                                + localAudioPath.substring(localAudioPath.lastIndexOf(".")),
                        SignUtils.getSettingKey(mContext), new UpCompletionHandler() {
                            @Override
                            public void complete(String key, ResponseInfo info, JSONObject response) {
                                Log.i("qiniu", key + ", " + info + ", " + response);
                                try {
                                    // The dismiss is wrapped in a try, so an exception there
                                    // cannot stop the result handling below.
                                    AppUtils.dismissDialog(progressDialog, EditMyInfoActivity.this);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (info.isOK()) {
                                    // Only the upload key and the length enter the profile, and
                                    // saveUserInfo sends them at once.
                                    editedUserInfo.setUserAudioFile(key);
                                    editedUserInfo.setUserAudioSec(localAudioSec);
                                    saveUserInfo();
                                    rlVoice.setEnabled(false);
                                    // From here the local recording file serves as the uploaded
                                    // clip, and the player row plays it. localAudioPath is
                                    // cleared, so confirm has nothing left to send.
                                    uploadedAudioFile = localAudioPath;
                                    uploadedAudioSec = localAudioSec;
                                    localAudioPath = "";
                                    localAudioSec = 0;
                                    llShowVoice.setVisibility(View.VISIBLE);
                                    llShowVoice.setOnClickListener(new VoiceMessagePlayer(uploadedAudioFile,
                                            ivShowVoice, tvShowVoiceLength, uploadedAudioSec, (Activity) mContext));
                                    ivVoiceDelete.setEnabled(true);
                                    ivVoiceDelete.setImageResource(R.drawable.ico_delete);
                                    tvShowVoiceLength.setText(uploadedAudioSec + "\"");
                                    llRecorderVoice.setVisibility(View.GONE);
                                    // The recorder panel goes back to idle. The touch listener
                                    // that onFinished removed is put back, so the next press
                                    // records again.
                                    pbRecorderVoice.setProgress(0);
                                    tvRecorderAudiosec.setText("0\"");
                                    ivRecorderVoiceDelete.setVisibility(View.GONE);
                                    ivRecorderStartVoice.setImageResource(R.drawable.start_voice_selector);
                                    ivRecorderStartVoice.setOnTouchListener(new VoiceRecordTouchListener());
                                } else {
                                    AppUtils.showToast(mContext, info.error);
                                }
                            }
                        }, null);
            }
        });
        // Shared by the add and change-head flows. replacingHead is set before this popup opens,
        // and it decides later whether the upload appends or replaces.
        imageSourceClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageSourcePopup != null) {
                    imageSourcePopup.dismiss();
                }
                switch (v.getId()) {
                    // Album picking needs storage permission, and the chosen image comes back as
                    // request 101. Denial does nothing.
                    case R.id.ll_photo:
                        Acp.getInstance(mContext)
                                .request(new AcpOptions.Builder()
                                        .setPermissions(Permissions.storagePermissions)
                                        .setDeniedMessage(mContext.getString(R.string.denied_msg_storage))
                                        .setRationalMessage(mContext.getString(R.string.ration_msg_storage))
                                        .build(),
                                        new AcpListener() {
                                            @Override
                                            public void onGranted() {
                                                Intent intent = new Intent(mContext, AlbumImageGridActivity.class);
                                                intent.putExtra("intent_isselectpic", true);
                                                startActivityForResult(intent, 101);
                                            }

                                            @Override
                                            public void onDenied(List<String> permissions) {
                                            }
                                        });
                        break;
                    // The camera needs its permission and the image directory, which is created
                    // here if missing. The output file is handed over as a URI from
                    // FileUtils.getUriForFile, and the result arrives as request 102.
                    case R.id.ll_camera:
                        Acp.getInstance(mContext)
                                .request(new AcpOptions.Builder()
                                        .setPermissions(Permissions.cameraPermissions)
                                        .setDeniedMessage(mContext.getString(R.string.denied_msg_camera))
                                        .setRationalMessage(mContext.getString(R.string.ration_msg_camera))
                                        .build(),
                                        new AcpListener() {
                                            @Override
                                            public void onGranted() {
                                                try {
                                                    File dir = new File(AppConfig.IMAGE_PATH);
                                                    if (!dir.exists()) {
                                                        dir.mkdirs();
                                                    }
                                                    Intent cameraIntent = new Intent(
                                                            MediaStore.ACTION_IMAGE_CAPTURE);
                                                    // The capture is written to a fixed file name inside
                                                    // IMAGE_PATH. Request 102 later reads the image
                                                    // back from that same name.
                                                    File output = new File(dir, cameraHeadFileName);
                                                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                                            FileUtils.getUriForFile(mContext, output));
                                                    startActivityForResult(cameraIntent, 102);
                                                } catch (ActivityNotFoundException e) {
                                                    AppUtils.showToastRes(mContext, R.string.file_not_found);
                                                }
                                            }

                                            @Override
                                            public void onDenied(List<String> permissions) {
                                            }
                                        });
                        break;
                }
            }
        };
        // Acts on selectedPicIndex, which was set when the strip item was tapped.
        imageActionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageActionPopup != null) {
                    imageActionPopup.dismiss();
                }
                switch (v.getId()) {
                    case R.id.ll_preview:
                        // Previews the full-size image by dropping the "_360" marker from the
                        // path, so "a_360.jpg" becomes "a.jpg". A path without the marker is used
                        // unchanged, and the pager gets a single image.
                        String image = picAdapter.getList().get(selectedPicIndex).getPath()
                                .replace("_360", "");
                        Intent intent = new Intent(mContext, GestureImagePagerActivity.class);
                        intent.putExtra("intent_images", new String[]{image});
                        startActivity(intent);
                        break;
                    case R.id.ll_set_head:
                        // Index 1 is the head slot, so swapping the chosen photo there makes it
                        // the head, and syncPicList saves the new order. Tapping index 1 itself
                        // swaps it with itself and saves the same order.
                        Collections.swap(picAdapter.getList(), 1, selectedPicIndex);
                        picAdapter.notifyDataSetChanged();
                        syncPicList();
                        break;
                    case R.id.ll_change_head:
                        // The replacement always lands at index 1, whichever picture was tapped.
                        replacingHead = true;
                        imageSourcePopup = new AlbumPopupWindow(mContext, imageSourceClickListener);
                        imageSourcePopup.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                        break;
                    case R.id.ll_delete:
                        // The item is removed through the adapter. syncPicList then reads
                        // faceInfoList to build the list it saves.
                        picAdapter.removeItem(selectedPicIndex);
                        syncPicList();
                        break;
                }
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A returning activity first closes any picture source popup still open.
        if (imageSourcePopup != null) {
            imageSourcePopup.dismiss();
        }
        // Parsed as (resultCode == RESULT_OK) != true, so any other result, such as a cancel,
        // returns here and changes nothing.
        if (resultCode == Activity.RESULT_OK != true) {
            return;
        }
        // How the codes chain: 101 (album) and 102 (camera) both hand the image to the crop screen
        // as 107, and 107's result is uploaded. 106 returns the address, and 108 returns the
        // contact ways.
        switch (requestCode) {
            case 101:// Select from album
                if (data != null) {
                    String imagePath = data.getStringExtra("intent_images");
                    Intent intent = new Intent();
                    intent.setClass(mContext, ImageFilterCropActivity.class);
                    intent.putExtra("intent_path", imagePath);
                    startActivityForResult(intent, 107);
                }
                break;
            case 102:// Camera
                // No data is read here; the file the camera wrote is the result. The name is built
                // by plain concatenation, so it matches the File(dir, name) used at capture only
                // when IMAGE_PATH ends with a separator.
                String imagePath = AppConfig.IMAGE_PATH + cameraHeadFileName;
                Intent intent = new Intent();
                intent.setClass(mContext, ImageFilterCropActivity.class);
                intent.putExtra("intent_path", imagePath);
                startActivityForResult(intent, 107);
                break;
            case 106:// 地址选择
                if (data != null) {
                    String country = data.getStringExtra("intent_country");
                    String province = data.getStringExtra("intent_province");
                    String city = data.getStringExtra("intent_city");
                    // The row shows province and city as returned, before an empty city is
                    // replaced below. The profile then stores the province as the city, which
                    // showUserInfo later shows as one name.
                    tvAdr.setText(province + " " + city);
                    if (TextUtils.isEmpty(city))
                        city = province;
                    editedUserInfo.setCountry(country);
                    editedUserInfo.setProvince(province);
                    editedUserInfo.setCity(city);
                }
                break;
            case 107:// Upload after crop
                // The cropped file's path comes back in the intent and goes straight to
                // uploadPicture.
                String uploadImagePath = data.getStringExtra("intent_path");
                uploadPicture(uploadImagePath);
                break;
            case 108:// 联系方式
                if (data != null) {
                    // Returned values overwrite both the mirrors and editedUserInfo. An empty
                    // value hides its icon, and a non-empty one shows it.
                    phone = data.getStringExtra("intent_phone");
                    wechat = data.getStringExtra("intent_wx");
                    qq = data.getStringExtra("intent_qq");
                    douyin = data.getStringExtra("intent_douyin");
                    editedUserInfo.setPhone(phone);
                    editedUserInfo.setWeChat(wechat);
                    editedUserInfo.setQQ(qq);
                    editedUserInfo.setDouYin(douyin);
                    if (!TextUtils.isEmpty(phone))
                        ivContactPhone.setVisibility(View.VISIBLE);
                    else
                        ivContactPhone.setVisibility(View.GONE);
                    if (!TextUtils.isEmpty(wechat))
                        ivContactWx.setVisibility(View.VISIBLE);
                    else
                        ivContactWx.setVisibility(View.GONE);
                    if (!TextUtils.isEmpty(qq))
                        ivContactQq.setVisibility(View.VISIBLE);
                    else
                        ivContactQq.setVisibility(View.GONE);
                    if (!TextUtils.isEmpty(douyin))
                        ivContactDouyin.setVisibility(View.VISIBLE);
                    else
                        ivContactDouyin.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    private void uploadPicture(final String picPath) {
        progressDialog = AppUtils.showProgressDialog(mContext, getResources().getString(R.string.editting), false);
        // The picture is decoded with sampling, re-encoded as JPEG at the quality
        // AppUtils.getIntentPicPress returns, and uploaded from memory under a nonce key ending in
        // ".jpg".
        Bitmap selectBitmap = BitmapUtils.decodeSampledBitmap(picPath);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        selectBitmap.compress(Bitmap.CompressFormat.JPEG,
                AppUtils.getIntentPicPress(MyApplication.getInstance().getApplicationContext()), baos);
        uploadManager.put(baos.toByteArray(), SignUtils.generateNonce(mUserId) + ".jpg",
                SignUtils.getSettingKey(mContext), new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject response) {
                        try {
                            AppUtils.dismissDialog(progressDialog, EditMyInfoActivity.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (info.isOK()) {
                            // On success, the entry keeps the local path for display and the
                            // returned key as its upload URL. A replacement goes to index 1 and
                            // clears replacingHead; otherwise the picture is appended. syncPicList
                            // then saves the list. A failed upload shows the error and leaves
                            // replacingHead as it was.
                            if (replacingHead) {
                                picAdapter.setItem(1, new RemoteFaceInfo(picPath, key, false));
                                replacingHead = false;
                            } else {
                                picAdapter.addItem(new RemoteFaceInfo(picPath, key, false));
                            }
                            syncPicList();
                        } else {
                            AppUtils.showToast(mContext, info.error);
                        }
                    }
                }, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Playback runs through static players shared by the app, so a clip started from this
        // screen is stopped when the activity is destroyed.
        if (VoiceMessagePlayer.isPlaying && VoiceMessagePlayer.currentPlayer != null) {
            VoiceMessagePlayer.currentPlayer.stopPlayback();
        }
        if (VoiceClipPlayer.isPlaying && VoiceClipPlayer.currentPlayer != null) {
            VoiceClipPlayer.currentPlayer.stopPlayback();
        }
    }

    private void fetchUserInfo() {
        // Each request is signed: the token is built from the user id and this millisecond
        // timestamp, and all three are sent together. saveUserInfo builds the same three
        // parameters.
        long timestamp = new Date().getTime();
        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", "" + mUserId);
        params.put("timestamp", "" + timestamp);
        String token = SignUtils.buildSignWithUser(mUserId, timestamp);
        params.put("token", token);
        HttpUtils.post(mContext, "DYGetUserInfoMe.ashx", params, new HttpCallback() {
            @Override
            public void onSuccess(String t) {
                // -999 marks a reply that could not be parsed, and a reply without a code counts
                // as 1. Only a positive code shows the profile, so an unparseable reply leaves the
                // screen empty.
                int resultCode = -999;
                try {
                    JSONObject response = new JSONObject(t);
                    resultCode = response.optInt("code", 1);
                    String result = response.optString("result");
                    userInfo = JSON.parseObject(result, UserInfo.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (resultCode > 0) {
                    try {
                        // Any exception inside showUserInfo is caught here, and the display stops
                        // at the field that raised it.
                        showUserInfo();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onBack() {
        // Back first closes an open recorder panel. Otherwise it starts a final save and leaves
        // finishing to that save's reply, so the activity stays open until the server answers.
        if (llRecorderVoice.getVisibility() == View.VISIBLE)
            llRecorderVoice.setVisibility(View.GONE);
        else {
            exitPending = true;
            saveUserInfo();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStop also runs when the album, camera, crop, address or contact screen covers this
        // one, so changes are saved each time it leaves the foreground. During an exit, onBack has
        // already started the save.
        if (!exitPending)
            saveUserInfo();
    }

    private void syncPicList() {
        // Builds the ordered list of upload URLs from each entry except the add tile, so the head
        // at index 1 comes first, and saves it at once.
        List<String> list = new ArrayList<String>();
        for (RemoteFaceInfo faceInfo : faceInfoList) {
            if (!faceInfo.isAdd())
                list.add(faceInfo.getUploadUrl());
        }
        editedUserInfo.setPic1(list);
        saveUserInfo();
    }

    private void saveUserInfo() {
        // Joins the picture keys with commas and drops the trailing one: ["a", "b"] gives "a,b".
        // With no list or an empty one, pic1 is sent as an empty string.
        StringBuffer pic1 = new StringBuffer();
        if (editedUserInfo.getPic1() != null && editedUserInfo.getPic1().size() > 0) {
            for (String s : editedUserInfo.getPic1()) {
                pic1.append(s);
                pic1.append(",");
            }
            if (pic1.length() > 0) {
                pic1 = pic1.deleteCharAt(pic1.length() - 1);
            }
        }
        // The five text fields are read from their views, trimmed and filtered on every save, so
        // they are sent each time whether edited or not. This happens before the snapshot below is
        // taken, so they are part of it.
        editedUserInfo.setNickName(TextFilterUtil.filterText(mContext, etNickname.getText().toString().trim()));
        editedUserInfo.setJob(TextFilterUtil.filterText(mContext, etJob.getText().toString().trim()));
        editedUserInfo.setHello(TextFilterUtil.filterText(mContext, etHello.getText().toString().trim()));
        editedUserInfo.setIntro(TextFilterUtil.filterText(mContext, etIntro.getText().toString().trim()));
        editedUserInfo.setDating(TextFilterUtil.filterText(mContext, etDating.getText().toString().trim()));
        long timestamp = new Date().getTime();
        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", "" + mUserId);
        params.put("timestamp", "" + timestamp);
        String token = SignUtils.buildSignWithUser(mUserId, timestamp);
        params.put("token", token);
        params.put("phone", editedUserInfo.getPhone());
        params.put("wechat", editedUserInfo.getWeChat());
        params.put("qq", editedUserInfo.getQQ());
        params.put("douyin", editedUserInfo.getDouYin());
        params.put("nickname", editedUserInfo.getNickName());
        // Birth parts are sent only when positive, and the hide flag and audio length only when
        // not negative. The other fields are put in exactly as editedUserInfo holds them.
        if (editedUserInfo.getBirthYear() > 0)
            params.put("birthyear", "" + editedUserInfo.getBirthYear());
        if (editedUserInfo.getBirthMonth() > 0)
            params.put("birthmonth", "" + editedUserInfo.getBirthMonth());
        if (editedUserInfo.getBirthDay() > 0)
            params.put("birthday", "" + editedUserInfo.getBirthDay());
        params.put("school", editedUserInfo.getSchool());
        params.put("income", editedUserInfo.getIncome());
        params.put("job", editedUserInfo.getJob());
        params.put("country", editedUserInfo.getCountry());
        params.put("province", editedUserInfo.getProvince());
        params.put("city", editedUserInfo.getCity());
        params.put("love", editedUserInfo.getLove());
        params.put("height", editedUserInfo.getHeight());
        params.put("figure", editedUserInfo.getFigure());
        params.put("want", editedUserInfo.getWant());
        params.put("hello", editedUserInfo.getHello());
        params.put("intro", editedUserInfo.getIntro());
        params.put("dating", editedUserInfo.getDating());
        params.put("liveRoom", editedUserInfo.getLiveroom());
        params.put("child", editedUserInfo.getChild());
        params.put("smoking", editedUserInfo.getSmoking());
        params.put("drinking", editedUserInfo.getDrinking());
        if (editedUserInfo.getIsHideTime() >= 0)
            params.put("ishidetime", "" + editedUserInfo.getIsHideTime());
        params.put("pic1", pic1.toString());
        params.put("audiofile", editedUserInfo.getUserAudioFile());
        if (editedUserInfo.getUserAudioSec() >= 0)
            params.put("audiosec", "" + editedUserInfo.getUserAudioSec());
        // What is sent, to tell in the reply whether anything changed while the request was out
        final String sentChanges = JSON.toJSONString(editedUserInfo);
        HttpUtils.post(mContext, "DYUpdateUser.ashx", params, new HttpCallback() {
            @Override
            public void onStart(Request request) {
                super.onStart(request);
            }

            @Override
            public void onSuccess(String t) {
                // -999 marks an unreadable reply and brings the connection error toast, and a
                // reply without a code counts as success. A code of zero or below shows the
                // server's des text when there is one.
                int resultCode = -999;
                String errorMsg = "";
                try {
                    JSONObject response = new JSONObject(t);
                    resultCode = response.optInt("code", 1);
                    errorMsg = response.optString("des");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // After a successful save, the collected changes are reset and RESULT_OK is
                    // set for the caller. Changes made while the request was out are kept for the
                    // next save.
                    if (resultCode > 0) {
                        // Equal JSON means no setter has changed editedUserInfo since the snapshot
                        // was taken. A setter that wrote the value already there also leaves it
                        // equal, and that value was sent. Any difference keeps the whole object
                        // for the next save.
                        if (sentChanges.equals(JSON.toJSONString(editedUserInfo)))
                            editedUserInfo = new UserInfo();
                        // The caller gets RESULT_OK once any save succeeds, even if a later save
                        // fails.
                        setResult(Activity.RESULT_OK);
                    } else if (resultCode == -999) {
                        AppUtils.showToastRes(mContext, R.string.connct_error);
                    } else if (!TextUtils.isEmpty(errorMsg))
                        AppUtils.showToast(mContext, errorMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // During an exit, the activity finishes after this reply, whether the save worked
                // or not.
                if (exitPending) {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen releases the wake lock. A running recording is ended by stopping its
        // timer, the same step ACTION_UP takes.
        if (wakeLock.isHeld())
            wakeLock.release();
        if (voiceRecorder.isRecording()) {
            audioTimer.stop();
        }
    }

    private void showDeleteVoiceDialog() {
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(mContext);
        builder.setMessage(R.string.dialog_delete).setTitle(R.string.delete)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Discards the local recording that was not yet uploaded: its file is
                        // deleted, and the path and length are cleared.
                        if (!TextUtils.isEmpty(localAudioPath)) {
                            new File(localAudioPath).delete();
                            localAudioPath = "";
                            localAudioSec = 0;
                        }
                        // A clip playing from the recorder button is stopped before the panel
                        // resets.
                        if (VoiceClipPlayer.isPlaying && VoiceClipPlayer.currentPlayer != null) {
                            VoiceClipPlayer.currentPlayer.stopPlayback();
                        }
                        tvRecorderAudiosec.setText("0\"");
                        pbRecorderVoice.setProgress(0);
                        ivRecorderVoiceDelete.setVisibility(View.GONE);
                        ivRecorderStartVoice.setImageResource(R.drawable.start_voice_selector);
                        // The touch listener is restored, since onFinished removed it when the
                        // recording became playable.
                        ivRecorderStartVoice.setOnTouchListener(new VoiceRecordTouchListener());
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showDeleteAudioDialog() {
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(mContext);
        builder.setMessage(R.string.dialog_delete_dynamic).setTitle(R.string.delete)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Removes the uploaded clip from the profile: an empty file and a length
                        // of 0 are sent at once. The voice row is then enabled for a new
                        // recording, and the player row is hidden.
                        if (!TextUtils.isEmpty(uploadedAudioFile)) {
                            if (VoiceMessagePlayer.isPlaying && VoiceMessagePlayer.currentPlayer != null) {
                                VoiceMessagePlayer.currentPlayer.stopPlayback();
                            }
                            editedUserInfo.setUserAudioSec(0);
                            editedUserInfo.setUserAudioFile("");
                            saveUserInfo();
                            rlVoice.setEnabled(true);
                            uploadedAudioFile = "";
                            uploadedAudioSec = 0;
                            llShowVoice.setVisibility(View.INVISIBLE);
                            ivVoiceDelete.setEnabled(false);
                            ivVoiceDelete.setImageResource(R.drawable.arrow_right);
                        }
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // Timer listener for one recording. onProgress copies the elapsed seconds into the label and
    // bar, and onFinished stops the recorder and arms playback. View updates are posted with
    // runOnUiThread, so they run on the main thread whichever thread the timer calls from.
    private class VoiceRecordCallback implements CountUpTimer.CountUpListener {
        @Override
        public void onProgress(final long second) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvRecorderAudiosec.setText(second + "\"");
                    // Progress counts in seconds against the maximum of 120 set in initViews.
                    pbRecorderVoice.setProgress((int) second);
                }
            });
        }

        @Override
        public void onFinished() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (wakeLock.isHeld())
                        wakeLock.release();
                    AppUtils.setMusicMute(mContext, false);
                    // stopRecoding returns the clip length in seconds, and the file is kept only
                    // when that length is above 0. This is the only place the recorder is stopped,
                    // so each recording ends through this callback.
                    localAudioSec = voiceRecorder.stopRecoding();
                    tvRecorderAudiosec.setText(localAudioSec + "\"");
                    pbRecorderVoice.setProgress(localAudioSec);
                    if (localAudioSec > 0) {
                        localAudioPath = voiceRecorder.getVoiceFilePath();
                        // The button turns from recorder into player: the touch listener is
                        // removed, and a VoiceClipPlayer click listener plays the file.
                        ivRecorderStartVoice.setOnTouchListener(null);
                        ivRecorderStartVoice.setSelected(false);
                        ivRecorderStartVoice.setImageResource(R.drawable.play_voice_selector);
                        ivRecorderStartVoice.setOnClickListener(new VoiceClipPlayer(localAudioPath, ivRecorderStartVoice,
                                EditMyInfoActivity.this));
                        ivRecorderVoiceDelete.setVisibility(View.VISIBLE);
                    } else {
                        // A zero-length recording resets the label and shows a toast, and
                        // localAudioPath keeps whatever it held before.
                        tvRecorderAudiosec.setText("0\"");
                        AppUtils.showToast(mContext, "录音时间太短");
                    }
                }
            });
        }
    }

    // Press-and-hold recording: ACTION_DOWN starts the recorder and a count-up from 0 to 120, and
    // ACTION_UP stops the timer. Stopping the recorder happens only in the timer's onFinished.
    // Returning true from ACTION_DOWN consumes the press.
    class VoiceRecordTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Recording needs mounted external storage. Without it, a toast shows and the
                    // press is not consumed.
                    if (!AppUtils.isExternalStorageMounted()) {
                        Toast.makeText(mContext, "发送语音需要sdcard支持!", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    // Music is muted after the storage check. onFinished, or a failed start below,
                    // turns it back on.
                    AppUtils.setMusicMute(mContext, true);
                    try {
                        audioTimer = CountUpTimer.getInstance();
                        v.setPressed(true);
                        wakeLock.acquire();
                        // A recorder that is already running is not restarted, but the timer is
                        // started anyway.
                        if (!voiceRecorder.isRecording()) {
                            voiceRecorder.startRecording(null, "0", mContext);
                        }
                        audioTimer.start(0L, 120L);
                        audioTimer.setListener(new VoiceRecordCallback());
                        tvRecorderAudiosec.setText("0\"");
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        v.setPressed(false);
                        if (wakeLock.isHeld())
                            wakeLock.release();
                        AppUtils.setMusicMute(mContext, false);
                        AppUtils.showToastRes(mContext, R.string.recoding_fail);
                        return false;
                    }
                case MotionEvent.ACTION_MOVE:
                    return true;
                case MotionEvent.ACTION_UP:
                    v.setPressed(false);
                    // Stopping the timer is all that release does; the recorder stops in the
                    // timer's onFinished.
                    audioTimer.stop();
                    return true;
                default:
                    return false;
            }
        }
    }
}
