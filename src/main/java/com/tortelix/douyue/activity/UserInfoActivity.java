/*
 * Shows a user's profile screen, either someone else's or the viewer's own, filled from the server
 * by the personId passed in. onCreate looks up the views, attaches the listeners and then calls
 * loadUserInfo. Its callback replaces the shared userInfo field and sets up the photo pager,
 * badges, text rows, gifts, topics and contact icons. The like, blacklist, chat, contact and call
 * actions all read that field later. Each request is signed with mUserId and a millisecond
 * timestamp, treats code > 0 as success and reports -999 as a connection error, since -999 stays
 * set when the response can't be parsed. A call goes through a middle number: requestPhoneBind
 * stores it, showCallDialog and callPhone dial it, and the result for request 118 releases it
 * through cancelPhoneBind.
 */
package com.tortelix.douyue.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.tortelix.douyue.R;
import com.tortelix.douyue.adapter.AdvPagerAdapter;
import com.tortelix.douyue.bean.GiftInfo;
import com.tortelix.douyue.bean.TopicListInfo;
import com.tortelix.douyue.bean.UserInfo;
import com.tortelix.douyue.util.AppUtils;
import com.tortelix.douyue.util.HttpCallback;
import com.tortelix.douyue.util.HttpUtils;
import com.tortelix.douyue.util.Permissions;
import com.tortelix.douyue.util.SignUtils;
import com.tortelix.douyue.util.TextFilterUtil;
import com.tortelix.douyue.util.VoiceMessagePlayer;
import com.tortelix.douyue.view.popup.UserMorePopupWindow;
import com.tortelix.douyue.view.viewpagerindicator.CirclePageIndicator;
import com.tortelix.douyue.view.viewpagerindicator.HackyViewPager;
import com.easemob.chat.EMContactManager;
import com.githang.statusbar.StatusBarCompat;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * Relies on inherited members mUserId, mContext and mPreferences_userinfo. mUserId is sent as
 * "userid" in every request and is compared with personId to tell the viewer's own profile from
 * someone else's.
 */
public class UserInfoActivity extends BaseActivity{
    private ScrollView scrollPanel;
    /**
     * Kept as a field so the popup's own click handler can dismiss it. It is created again on each
     * tap of the more button, so it exists only after the first such tap.
     */
    private UserMorePopupWindow moreDialog;

    private LinearLayout locationPanel;

    private LinearLayout lovePanel;
    private LinearLayout heightPanel;
    private LinearLayout distancePanel;
    private LinearLayout jobPanel;
    private LinearLayout livePanel;
    private LinearLayout bottomPanel;

    private TextView nicknameText;
    private TextView helloText;
    private TextView infoText;
    private TextView wantText;
    private TextView locationText;
    private TextView loveText;
    private TextView heightText;
    private TextView distanceText;
    private TextView jobText;
    private TextView liveText;
    private TextView regDateText;

    /**
     * Overlay container where playLikeAnimation adds one short-lived heart view per like tap and
     * removes it when the animation ends.
     */
    private FrameLayout likeAnimPanel;
    private RelativeLayout picPanel;
    private HackyViewPager picPager;
    private CirclePageIndicator picIndicator;

    private ImageView backButton;
    private ImageView moreButton;
    private ImageView showVoiceImage;
    private LinearLayout showVoicePanel;
    private TextView showVoiceLength;

    private ImageView memberVipImage;
    private ImageView certImage;
    private ImageView svip;

    private ImageView likeImage;
    /**
     * Despite its view id, this button starts the middle-number phone call. loadUserInfo shows it
     * only when the profile has a non-empty PID.
     */
    private ImageView callImage;
    private ImageView messageImage;

    /**
     * Holds up to four received-gift slots, filled in order from userInfo.getGifts(). Slots beyond
     * the list size stay INVISIBLE, not GONE.
     */
    private LinearLayout giftPanel;
    private LinearLayout gift1Panel;
    private LinearLayout gift2Panel;
    private LinearLayout gift3Panel;
    private LinearLayout gift4Panel;
    private ImageView gift1Image;
    private ImageView gift2Image;
    private ImageView gift3Image;
    private ImageView gift4Image;
    private TextView gift1Count;
    private TextView gift2Count;
    private TextView gift3Count;
    private TextView gift4Count;

    /**
     * Shows up to four topic thumbnails. Tapping anywhere on the panel opens the user's dynamic
     * list rather than a single topic.
     */
    private LinearLayout topicPanel;
    private ImageView topic1Image;
    private ImageView topic2Image;
    private ImageView topic3Image;
    private ImageView topic4Image;

    /**
     * Contact icons for phone, WeChat, QQ and DouYin. The panel is shown when at least one of the
     * four values is non-empty, and each icon is shown only for its own non-empty value.
     */
    private LinearLayout contactInfoPanel;
    private ImageView contactPhoneImage;
    private ImageView contactWxImage;
    private ImageView contactQqImage;
    private ImageView contactDouyinImage;

    private LinearLayout emptyPanel;
    private ImageView emptyImage;
    private TextView emptyText;

    private AdvPagerAdapter picAdapter;
    /**
     * Starts as an empty UserInfo so listeners that fire before the first response don't hit null.
     * It is replaced in full by each successful loadUserInfo parse and changed in place by
     * likeUser and toggleBlack.
     */
    private UserInfo userInfo = new UserInfo();
    /**
     * Id of the profile being shown, taken from the "intent_pesonid" extra. It is 0 when the extra
     * is missing, and is passed to every request as "personid" or as the chat id.
     */
    private int personId = 0;
    /**
     * When true, the message button just closes this screen instead of opening a new chat.
     */
    private boolean openedFromChat;
    /**
     * Number returned by the phone-bind request. It is shared by showCallDialog, callPhone and
     * cancelPhoneBind, so it must be set by requestPhoneBind before any of them runs.
     */
    private String middleNumber = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On Lollipop and later the content is laid out behind the status bar, and the status bar
        // is given a fully transparent color (0) so the photo shows through it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            mIsStatusBar = false;
            StatusBarCompat.setStatusBarColor(this, 0, true);

        }
        // The layout must be set before initViews, because every findViewById there resolves
        // against it.
        setContentView(R.layout.activity_user_info);
        // The extra key keeps its spelling "pesonid". Other screens pass the id under the same
        // key, as the report and dynamic intents below do.
        this.personId = getIntent().getIntExtra("intent_pesonid", 0);
        openedFromChat = getIntent().getBooleanExtra("", false);
        // The order matters: initViews fills the view fields, initListeners attaches handlers to
        // them, and only then does loadUserInfo start the request whose callback writes to those
        // views.
        initViews();
        initListeners();
        loadUserInfo();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // keep the toolbar below the status bar when drawing behind it
            ((RelativeLayout.LayoutParams)rl_toolbar_panel.getLayoutParams()).topMargin = AppUtils.getStatusBarHeight(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Caches every view this screen touches in a field. It also makes the photo area square by
     * giving picPanel a height equal to the screen width.
     */
    private void initViews(){
        backButton = (ImageView) findViewById(R.id.top_back);
        moreButton = (ImageView) findViewById(R.id.iv_userinfo_more);

        scrollPanel = (ScrollView) findViewById(R.id.sv_userinfo_panel);
        locationPanel = (LinearLayout) findViewById(R.id.ll_location);
        lovePanel = (LinearLayout) findViewById(R.id.ll_lovedes);
        heightPanel = (LinearLayout) findViewById(R.id.ll_heightdes);
        distancePanel = (LinearLayout) findViewById(R.id.ll_distance);
        jobPanel = (LinearLayout) findViewById(R.id.ll_jobdes);
        livePanel = (LinearLayout) findViewById(R.id.ll_livedes);
        bottomPanel = (LinearLayout) findViewById(R.id.ll_bottom_panel);

        nicknameText = (TextView) findViewById(R.id.tv_nickname);
        helloText = (TextView) findViewById(R.id.tv_hellodes);
        infoText = (TextView) findViewById(R.id.tv_infodes);
        wantText = (TextView) findViewById(R.id.tv_wantdes);
        locationText = (TextView) findViewById(R.id.tv_location);
        loveText = (TextView) findViewById(R.id.tv_lovedes);
        heightText = (TextView) findViewById(R.id.tv_heightdes);
        distanceText = (TextView) findViewById(R.id.tv_distance);
        jobText = (TextView) findViewById(R.id.tv_jobdes);
        liveText = (TextView) findViewById(R.id.tv_livedes);
        regDateText = (TextView) findViewById(R.id.tv_regdate);

        memberVipImage = (ImageView) findViewById(R.id.iv_member_vip);
        certImage = (ImageView) findViewById(R.id.iv_certification);
        svip = (ImageView) findViewById(R.id.iv_svip);

        likeImage = (ImageView) findViewById(R.id.iv_like);
        callImage = (ImageView) findViewById(R.id.iv_gift);
        messageImage = (ImageView) findViewById(R.id.iv_message);

        showVoiceImage = (ImageView) findViewById(R.id.iv_show_voice);
        showVoicePanel = (LinearLayout) findViewById(R.id.ll_show_voice);
        showVoiceLength = (TextView) findViewById(R.id.tv_show_voice_length);

        likeAnimPanel = (FrameLayout) findViewById(R.id.fl_like_amim);

        picPanel = (RelativeLayout) findViewById(R.id.rl_pic_panel);
        // The cast assumes picPanel's parent is a FrameLayout. Setting the height to the screen
        // width makes a 1080-pixel-wide screen show a 1080×1080 photo pager.
        FrameLayout.LayoutParams picParams = (FrameLayout.LayoutParams) picPanel.getLayoutParams();
        picParams.height = AppUtils.getScreenWidth(this);
        picPanel.setLayoutParams(picParams);

        picPager = (HackyViewPager) findViewById(R.id.pic_pager);
        picIndicator = (CirclePageIndicator) findViewById(R.id.pic_indicator);

        giftPanel = (LinearLayout) findViewById(R.id.ll_receive_gift_panel);
        gift1Panel = (LinearLayout) findViewById(R.id.ll_receive_gift1);
        gift2Panel = (LinearLayout) findViewById(R.id.ll_receive_gift2);
        gift3Panel = (LinearLayout) findViewById(R.id.ll_receive_gift3);
        gift4Panel = (LinearLayout) findViewById(R.id.ll_receive_gift4);
        gift1Image = (ImageView) findViewById(R.id.iv_receive_gift1);
        gift2Image = (ImageView) findViewById(R.id.iv_receive_gift2);
        gift3Image = (ImageView) findViewById(R.id.iv_receive_gift3);
        gift4Image = (ImageView) findViewById(R.id.iv_receive_gift4);
        gift1Count = (TextView) findViewById(R.id.tv_receive_gift1_count);
        gift2Count = (TextView) findViewById(R.id.tv_receive_gift2_count);
        gift3Count = (TextView) findViewById(R.id.tv_receive_gift3_count);
        gift4Count = (TextView) findViewById(R.id.tv_receive_gift4_count);

        topicPanel = (LinearLayout) findViewById(R.id.ll_topic_panel);
        topic1Image = (ImageView) findViewById(R.id.iv_topic1);
        topic2Image = (ImageView) findViewById(R.id.iv_topic2);
        topic3Image = (ImageView) findViewById(R.id.iv_topic3);
        topic4Image = (ImageView) findViewById(R.id.iv_topic4);

        contactInfoPanel = (LinearLayout) findViewById(R.id.ll_contact_info_panel);
        contactPhoneImage = (ImageView) findViewById(R.id.iv_contact_phone);
        contactWxImage = (ImageView) findViewById(R.id.iv_contact_wx);
        contactQqImage = (ImageView) findViewById(R.id.iv_contact_qq);
        contactDouyinImage = (ImageView) findViewById(R.id.iv_contact_douyin);

        emptyPanel = (LinearLayout) findViewById(R.id.ll_empty_content);
        emptyImage = (ImageView) findViewById(R.id.iv_empty_pic);
        emptyText = (TextView) findViewById(R.id.tv_empty_content);
    }

    /**
     * Attaches click handlers. Most of them read userInfo when they fire rather than when they are
     * attached, so they see whatever loadUserInfo stored last.
     */
    private void initListeners(){
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the viewer's own profile the button opens the editor for request 109.
                // onActivityResult reloads the profile when the editor returns RESULT_OK.
                if (mUserId == personId){
                    Intent intent = new Intent(mContext, EditMyInfoActivity.class);
                    startActivityForResult(intent, 109);
                } else {
                    // Passes the current blacklist flag so the popup can show the matching state.
                    // The handler dismisses the popup first and then acts on the id of the tapped
                    // row.
                    moreDialog = new UserMorePopupWindow(mContext, userInfo.getIsBlack(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (moreDialog != null) moreDialog.dismiss();
                            int id = v.getId();
                            switch(id){
                                case R.id.ll_black:
                                    // toggleBlack works out from userInfo.getIsBlack() whether to
                                    // add or remove the block, so a fresh popup always matches the
                                    // latest state.
                                    toggleBlack();
                                    break;
                                case R.id.ll_report:
                                    Intent reportUserIntent = new Intent(mContext, ReportUserActivity.class);
                                    reportUserIntent.putExtra("intent_pesonid", personId);
                                    startActivity(reportUserIntent);
                                    break;
                            }
                        }
                    });
                    moreDialog.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                }
            }
        });
        topicPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent userDynamicIntent = new Intent(mContext, UserDynamicActivity.class);
                userDynamicIntent.putExtra("intent_pesonid", personId);
                userDynamicIntent.putExtra("intent_nickname", userInfo.getNickName());
                startActivity(userDynamicIntent);
            }
        });
        likeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request and the animation start together. The heart animation plays even if
                // the server later rejects the like.
                likeUser();
                playLikeAnimation();
            }
        });
        callImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The call flow needs the phone-call permission. requestPhoneBind runs only after
                // it is granted, and a denial leaves the screen unchanged.
                AcpOptions.Builder permission = new AcpOptions.Builder()
                        .setPermissions(Permissions.callPhonePermissions)
                        .setDeniedMessage(mContext.getString(R.string.denied_msg_call_phone))
                        .setRationalMessage(mContext.getString(R.string.ration_msg_call_phone));
                Acp.getInstance(mContext)
                        .request(permission.build(), new AcpListener() {
                            @Override
                            public void onGranted() {
                                requestPhoneBind();
                            }

                            @Override
                            public void onDenied(List<String> permissions) {
                            }
                        });
            }
        });
        messageImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A chatFlag of 1 blocks chatting and shows the server-supplied VIP dialog with
                // both buttons. The second button appears only when getButton2() is non-empty.
                int chatFlag = userInfo.getChatFlag();
                if (chatFlag == 1) {
                    showVipDialog(userInfo.getTitle(), userInfo.getNotice(), userInfo.getButton(), userInfo.getButton2());
                    return;
                }
                // A profile opened from a chat goes back to that chat instead of stacking a second
                // one.
                if (openedFromChat){
                    onBack();
                } else {
                    // Any existing ChatActivity instance is finished before a new one starts, so
                    // only one chat screen stays on the back stack.
                    if (ChatActivity.currentInstance != null) {
                        ChatActivity.currentInstance.finish();
                    }
                    Intent chatIntent = new Intent(mContext, ChatActivity.class);
                    // The chat target id is personId as a string. Face, nickname, VIP and VID come
                    // from the loaded profile, so they are empty defaults if the profile hasn't
                    // loaded yet.
                    chatIntent.putExtra("intent_hx_useid", ""+personId);
                    chatIntent.putExtra("intent_face", userInfo.getFace());
                    chatIntent.putExtra("intent_nickname", userInfo.getNickName());
                    chatIntent.putExtra("intent_uservip", userInfo.getUserVip());
                    chatIntent.putExtra("intent_vid", userInfo.getVID());
                    startActivity(chatIntent);
                }
            }
        });
        contactPhoneImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Contact details are gated on the stored "key_uservip" flag, which defaults to 0.
                // Another user's contact shows the VIP upsell with getCanSeeDes() unless the flag
                // is non-zero, while the viewer's own profile always shows it.
                int userVip = mPreferences_userinfo.getInt("key_uservip", 0);
                if (mUserId != personId && userVip == 0){
                    showVipDialog(userInfo.getTitle(), userInfo.getCanSeeDes(), userInfo.getButton(), "");
                } else {
                    // Type 1 chooses the phone icon in showContactDialog. WeChat, QQ and DouYin
                    // use 2, 3 and 4 below.
                    showContactDialog(userInfo.getPhone(), 1);
                }
            }
        });
        contactWxImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int userVip = mPreferences_userinfo.getInt("key_uservip", 0);
                if (mUserId != personId && userVip == 0){
                    showVipDialog(userInfo.getTitle(), userInfo.getCanSeeDes(), userInfo.getButton(), "");
                } else {
                    showContactDialog(userInfo.getWeChat(), 2);
                }
            }
        });
        contactQqImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int userVip = mPreferences_userinfo.getInt("key_uservip", 0);
                if (mUserId != personId && userVip == 0){
                    showVipDialog(userInfo.getTitle(), userInfo.getCanSeeDes(), userInfo.getButton(), "");
                } else {
                    showContactDialog(userInfo.getQQ(), 3);
                }
            }
        });
        contactDouyinImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int userVip = mPreferences_userinfo.getInt("key_uservip", 0);
                if (mUserId != personId && userVip == 0){
                    showVipDialog(userInfo.getTitle(), userInfo.getCanSeeDes(), userInfo.getButton(), "");
                } else {
                    showContactDialog(userInfo.getDouYin(), 4);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // VoiceMessagePlayer holds a static current player, so audio started from this screen
        // would keep playing after it closes unless it is stopped here.
        if (VoiceMessagePlayer.isPlaying && VoiceMessagePlayer.currentPlayer != null) {
            VoiceMessagePlayer.currentPlayer.stopPlayback();
        }
    }

    /**
     * Fetches the profile for personId and then redraws the whole screen in the callback. It runs
     * at creation and again after the editor returns RESULT_OK for request 109 or 113.
     */
    private void loadUserInfo(){
        final long timeStamp = new Date().getTime();
        String token = SignUtils.buildSignWithUser(mUserId, timeStamp);
        Map<String, String> params = new HashMap<>();
        params.put("userid", ""+mUserId);
        params.put("timestamp", ""+timeStamp);
        params.put("token", token);
        params.put("personid", ""+personId);

        HttpUtils.post(mContext, "DYGetUserInfo.ashx", params, new HttpCallback() {
            @Override
            public void onSuccess(String response) {
                String des = "";
                // -999 is the marker for a response that couldn't be parsed. Because optInt
                // defaults to 1, a parsed response without a "code" field counts as success.
                int code = -999;
                try {
                    JSONObject responseObject = new JSONObject(response);
                    code = responseObject.optInt("code", 1);
                    des = responseObject.optString("des");
                    // The "result" object is parsed with fastjson into a new UserInfo that
                    // replaces the field, so changes earlier made in place by likeUser or
                    // toggleBlack are overwritten by server state.
                    userInfo = JSON.parseObject(responseObject.optString("result"), UserInfo.class);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Drawing is wrapped in its own try so an exception while filling a view is only
                // logged, and the views already set keep their values.
                try {
                    if (code > 0){
                        emptyPanel.setVisibility(View.GONE);
                        scrollPanel.setVisibility(View.VISIBLE);
                        moreButton.setVisibility(View.VISIBLE);
                        // Own profile: the more button becomes an edit button and the like, call
                        // and message bar is hidden. Other profiles get the more menu and the bar.
                        if (mUserId == personId){
                            moreButton.setImageResource(R.drawable.btn_profile_edit);
                            bottomPanel.setVisibility(View.GONE);
                        } else {
                            moreButton.setImageResource(R.drawable.btn_profile_more);
                            bottomPanel.setVisibility(View.VISIBLE);
                        }

                        picAdapter = new AdvPagerAdapter(userInfo.getFaces(), mContext);
                        picPager.setAdapter(picAdapter);
                        picIndicator.setViewPager(picPager);
                        // The page dots only help with several photos. One or zero photos hides
                        // the indicator.
                        if (userInfo.getFaces().size() > 1){
                            picIndicator.setVisibility(View.VISIBLE);
                        } else {
                            picIndicator.setVisibility(View.GONE);
                        }

                        // The call button only appears when the user has a PID, which
                        // requestPhoneBind later sends as "phoneb".
                        if (!TextUtils.isEmpty(userInfo.getPID())) {
                            callImage.setVisibility(View.VISIBLE);
                        } else {
                            callImage.setVisibility(View.GONE);
                        }

                        nicknameText.setText(TextFilterUtil.filterText(mContext, nicknameText, userInfo.getNickName()));

                        // The contact panel is hidden first and then shown by any of the four
                        // checks below. For example, a profile with only a QQ value shows the
                        // panel with just the QQ icon.
                        contactInfoPanel.setVisibility(View.GONE);
                        if (!TextUtils.isEmpty(userInfo.getPhone())){
                            contactInfoPanel.setVisibility(View.VISIBLE);
                            contactPhoneImage.setVisibility(View.VISIBLE);
                        } else {
                            contactPhoneImage.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(userInfo.getWeChat())){
                            contactInfoPanel.setVisibility(View.VISIBLE);
                            contactWxImage.setVisibility(View.VISIBLE);
                        } else {
                            contactWxImage.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(userInfo.getQQ())){
                            contactInfoPanel.setVisibility(View.VISIBLE);
                            contactQqImage.setVisibility(View.VISIBLE);
                        } else {
                            contactQqImage.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(userInfo.getDouYin())){
                            contactInfoPanel.setVisibility(View.VISIBLE);
                            contactDouyinImage.setVisibility(View.VISIBLE);
                        } else {
                            contactDouyinImage.setVisibility(View.GONE);
                        }

                        // Each badge is shown only when its flag equals exactly 1. Any other
                        // value, including 0, hides it.
                        if (userInfo.getUserVip() == 1) {
                            memberVipImage.setVisibility(View.VISIBLE);
                        } else {
                            memberVipImage.setVisibility(View.GONE);
                        }

                        if (userInfo.getVID() == 1){
                            certImage.setVisibility(View.VISIBLE);
                        } else {
                            certImage.setVisibility(View.GONE);
                        }

                        if (userInfo.getSVIP() == 1) {
                            svip.setVisibility(View.VISIBLE);
                        } else {
                            svip.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(userInfo.getUserAudioFile())){
                            showVoicePanel.setVisibility(View.VISIBLE);
                            // The VoiceMessagePlayer itself is the click listener. It gets a
                            // throwaway TextView in place of a length label, because the length is
                            // written to showVoiceLength on the next line.
                            showVoicePanel.setOnClickListener(new VoiceMessagePlayer(userInfo.getUserAudioFile(), showVoiceImage, new TextView(mContext), userInfo.getUserAudioSec(), (Activity)mContext));
                            // The length is shown in seconds followed by a double quote, for
                            // example 12".
                            showVoiceLength.setText(userInfo.getUserAudioSec()+"\"");
                        } else {
                            showVoicePanel.setVisibility(View.GONE);
                        }

                        // Each optional text row is hidden when its value is empty. Filled rows
                        // are passed through TextFilterUtil.filterText before being shown.
                        if (!TextUtils.isEmpty(userInfo.getHelloDes())){
                            helloText.setVisibility(View.VISIBLE);
                            helloText.setText(TextFilterUtil.filterText(mContext, helloText, userInfo.getHelloDes()));
                        } else {
                            helloText.setVisibility(View.GONE);
                        }
                        if (!TextUtils.isEmpty(userInfo.getInfoDes())){
                            infoText.setVisibility(View.VISIBLE);
                            infoText.setText(TextFilterUtil.filterText(mContext, infoText, userInfo.getInfoDes()));
                        } else {
                            infoText.setVisibility(View.GONE);
                        }
                        if (!TextUtils.isEmpty(userInfo.getWantDes())){
                            wantText.setVisibility(View.VISIBLE);
                            wantText.setText(TextFilterUtil.filterText(mContext, wantText, userInfo.getWantDes()));
                        } else {
                            wantText.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(userInfo.getLocation())){
                            locationPanel.setVisibility(View.VISIBLE);
                            locationText.setText(TextFilterUtil.filterText(mContext, locationText, userInfo.getLocation()));
                        } else {
                            locationPanel.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(userInfo.getLoveDes())){
                            lovePanel.setVisibility(View.VISIBLE);
                            loveText.setText(TextFilterUtil.filterText(mContext, loveText, userInfo.getLoveDes()));
                        } else {
                            lovePanel.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(userInfo.getHeightDes())){
                            heightPanel.setVisibility(View.VISIBLE);
                            heightText.setText(TextFilterUtil.filterText(mContext, heightText, userInfo.getHeightDes()));
                        } else {
                            heightPanel.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(userInfo.getDistance())){
                            distancePanel.setVisibility(View.VISIBLE);
                            distanceText.setText(TextFilterUtil.filterText(mContext, distanceText, userInfo.getDistance()));
                        } else {
                            distancePanel.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(userInfo.getJobDes())){
                            jobPanel.setVisibility(View.VISIBLE);
                            jobText.setText(TextFilterUtil.filterText(mContext, jobText, userInfo.getJobDes()));
                        } else {
                            jobPanel.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(userInfo.getLiveDes())){
                            livePanel.setVisibility(View.VISIBLE);
                            liveText.setText(TextFilterUtil.filterText(mContext, liveText, userInfo.getLiveDes()));
                        } else {
                            livePanel.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(userInfo.getRegDate())){
                            regDateText.setVisibility(View.VISIBLE);
                            regDateText.setText(userInfo.getRegDate());
                        } else {
                            regDateText.setVisibility(View.GONE);
                        }

                        // Sets the like button's starting state. A later successful likeUser
                        // switches it to the pressed image without reloading.
                        if (userInfo.getIsLike() == 1){
                            likeImage.setImageResource(R.drawable.btn_like_press_selector);
                        } else {
                            likeImage.setImageResource(R.drawable.btn_like_normal_selector);
                        }

                        List<GiftInfo> gifts = userInfo.getGifts();
                        // All four slots are made INVISIBLE first so a reload with fewer gifts
                        // clears old entries while keeping the row layout. For example, 2 gifts
                        // fill slots 1 and 2 and leave slots 3 and 4 as blank space.
                        if (gifts.size() > 0){
                            giftPanel.setVisibility(View.VISIBLE);
                            gift1Panel.setVisibility(View.INVISIBLE);
                            gift2Panel.setVisibility(View.INVISIBLE);
                            gift3Panel.setVisibility(View.INVISIBLE);
                            gift4Panel.setVisibility(View.INVISIBLE);
                            if (gifts.size() > 0){
                                gift1Panel.setVisibility(View.VISIBLE);
                                Glide.with(mContext).load(gifts.get(0).getPic()).centerCrop().crossFade().placeholder(R.color.white).into(gift1Image);
                                // str_gift_with_count is formatted with the gift's count from
                                // getNum().
                                gift1Count.setText(mContext.getResources().getString(R.string.str_gift_with_count, gifts.get(0).getNum()));
                            }
                            if (gifts.size() > 1){
                                gift2Panel.setVisibility(View.VISIBLE);
                                Glide.with(mContext).load(gifts.get(1).getPic()).centerCrop().crossFade().placeholder(R.color.white).into(gift2Image);
                                gift2Count.setText(mContext.getResources().getString(R.string.str_gift_with_count, gifts.get(1).getNum()));
                            }
                            if (gifts.size() > 2){
                                gift3Panel.setVisibility(View.VISIBLE);
                                Glide.with(mContext).load(gifts.get(2).getPic()).centerCrop().crossFade().placeholder(R.color.white).into(gift3Image);
                                gift3Count.setText(mContext.getResources().getString(R.string.str_gift_with_count, gifts.get(2).getNum()));
                            }
                            if (gifts.size() > 3){
                                gift4Panel.setVisibility(View.VISIBLE);
                                Glide.with(mContext).load(gifts.get(3).getPic()).centerCrop().crossFade().placeholder(R.color.white).into(gift4Image);
                                gift4Count.setText(mContext.getResources().getString(R.string.str_gift_with_count, gifts.get(3).getNum()));
                            }
                        } else {
                            giftPanel.setVisibility(View.GONE);
                        }

                        List<TopicListInfo> topicList = userInfo.getTopics();
                        // Uses the same fill-then-hide pattern as the gifts: at most the first
                        // four topics get thumbnails, and the rest of the list is not shown here.
                        if (topicList.size() > 0){
                            topicPanel.setVisibility(View.VISIBLE);
                            topic1Image.setVisibility(View.INVISIBLE);
                            topic2Image.setVisibility(View.INVISIBLE);
                            topic3Image.setVisibility(View.INVISIBLE);
                            topic4Image.setVisibility(View.INVISIBLE);
                            if (topicList.size() > 0){
                                topic1Image.setVisibility(View.VISIBLE);
                                Glide.with(mContext).load(topicList.get(0).getPic()).centerCrop().crossFade().placeholder(R.color.white).into(topic1Image);
                            }
                            if (topicList.size() > 1){
                                topic2Image.setVisibility(View.VISIBLE);
                                Glide.with(mContext).load(topicList.get(1).getPic()).centerCrop().crossFade().placeholder(R.color.white).into(topic2Image);
                            }
                            if (topicList.size() > 2){
                                topic3Image.setVisibility(View.VISIBLE);
                                Glide.with(mContext).load(topicList.get(2).getPic()).centerCrop().crossFade().placeholder(R.color.white).into(topic3Image);
                            }
                            if (topicList.size() > 3){
                                topic4Image.setVisibility(View.VISIBLE);
                                Glide.with(mContext).load(topicList.get(3).getPic()).centerCrop().crossFade().placeholder(R.color.white).into(topic4Image);
                            }
                        } else {
                            topicPanel.setVisibility(View.GONE);
                        }
                    } else {
                        // Failure path: the profile body, more button and action bar are hidden
                        // and the empty panel is shown. The text is the connection error for -999,
                        // otherwise the server's "des" when it is non-empty.
                        scrollPanel.setVisibility(View.GONE);
                        moreButton.setVisibility(View.GONE);
                        bottomPanel.setVisibility(View.GONE);
                        emptyPanel.setVisibility(View.VISIBLE);
                        emptyImage.setImageResource(R.drawable.ico_user_no_data);
                        if (code == -999){
                            emptyText.setText(R.string.connct_error);
                        } else {
                            if (!TextUtils.isEmpty(des)) emptyText.setText(des);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends a like (typeid 1) for personId. On success it marks userInfo as liked and switches the
     * button image, and on failure it shows a toast.
     */
    private void likeUser(){
        final long timeStamp = new Date().getTime();
        String token = SignUtils.buildSignWithUser(mUserId, timeStamp);
        Map<String, String> params = new HashMap<>();
        params.put("timestamp", ""+timeStamp);
        params.put("userid", ""+mUserId);
        params.put("token", token);
        params.put("personid", ""+personId);
        params.put("typeid", "1");

        HttpUtils.post(mContext, "DYSetUserLike.ashx", params, new HttpCallback() {
            @Override
            public void onSuccess(String response) {
                String des = "";
                int code = -999;
                try {
                    JSONObject responseObject = new JSONObject(response);
                    code = responseObject.optInt("code", 1);
                    des = responseObject.optString("des");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (code > 0){
                        userInfo.setIsLike(1);
                        likeImage.setImageResource(R.drawable.btn_like_press_selector);
                    } else {
                        if (code == -999){
                            AppUtils.showToastRes(mContext, R.string.connct_error);
                        } else {
                            if (!TextUtils.isEmpty(des)) AppUtils.showToast(mContext, des);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Flips the blacklist state on the server and then mirrors it in the chat SDK's blacklist and
     * in userInfo.isBlack, so the next popup shows the new state.
     */
    private void toggleBlack(){
        final long timeStamp = new Date().getTime();
        String token = SignUtils.buildSignWithUser(mUserId, timeStamp);
        Map<String, String> params = new HashMap<>();
        params.put("timestamp", ""+timeStamp);
        params.put("userid", ""+mUserId);
        params.put("token", token);
        params.put("personid", ""+personId);
        // 1 adds the user to the blacklist, 2 removes them
        final int type = (userInfo.getIsBlack() == 1 ? 2 : 1);
        params.put("typeid", ""+type);

        HttpUtils.post(mContext, "DYSetUserBlack.ashx", params, new HttpCallback() {
            @Override
            public void onSuccess(String response) {
                String des = "";
                int code = -999;
                try {
                    JSONObject responseObject = new JSONObject(response);
                    code = responseObject.optInt("code", 1);
                    des = responseObject.optString("des");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // The server's "des" is shown on success and failure alike, so a successful
                    // toggle can show it followed by the local confirmation toast.
                    if (!TextUtils.isEmpty(des)) AppUtils.showToast(mContext, des);
                    if (code > 0){
                        if (type == 1){
                            userInfo.setIsBlack(1);
                            // The chat SDK uses the same string form of personId as the chat id
                            // sent by the message button.
                            EMContactManager.getInstance().addUserToBlackList(""+personId, true);
                            AppUtils.showToastRes(mContext, R.string.has_pull_black);
                        } else if (type == 2) {
                            userInfo.setIsBlack(0);
                            EMContactManager.getInstance().deleteUserFromBlackList(""+personId);
                            AppUtils.showToastRes(mContext, R.string.has_cancel_black);
                            // Only unblocking sets RESULT_OK here, which lets the caller know the
                            // list it came from may have changed. onBack also sets RESULT_OK.
                            setResult(RESULT_OK);
                        }
                    } else {
                        if (code == -999){
                            AppUtils.showToastRes(mContext, R.string.connct_error);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds a non-cancelable upsell dialog. The first button opens VipCenterActivity, the second
     * opens VideoCertificateActivity and the third only closes the dialog.
     */
    private void showVipDialog(String title, String content, String confirmText1, String confirmText2){
        final Dialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.dialog_translucent);

        View view = LayoutInflater.from(mContext).inflate(R.layout.view_dlg_open_vip, null);
        builder.setView(view);
        builder.setCancelable(false);
        dialog = builder.create();

        TextView titleText = (TextView) view.findViewById(R.id.tv_title);
        TextView contentText = (TextView) view.findViewById(R.id.tv_content);
        TextView confirmText1View = (TextView) view.findViewById(R.id.tv_confirm1);
        TextView confirmText2View = (TextView) view.findViewById(R.id.tv_confirm2);
        TextView confirmText3View = (TextView) view.findViewById(R.id.tv_confirm3);

        LinearLayout vipPanel = (LinearLayout) view.findViewById(R.id.ll_vip_panel);
        ViewGroup.LayoutParams vipParams = vipPanel.getLayoutParams();
        // The panel width is changed in place before the dialog is shown, so it applies on first
        // layout. For example, a 1080-pixel screen gives 1080 * 3 / 4 = 810 pixels.
        vipParams.width = AppUtils.getScreenWidth(mContext) * 3 / 4;

        titleText.setText(title);
        contentText.setText(content);
        confirmText1View.setText(confirmText1);
        // An empty confirmText2 leaves the second button with whatever visibility the layout gives
        // it. Its click listener is still attached below.
        if (!TextUtils.isEmpty(confirmText2)){
            confirmText2View.setText(confirmText2);
            confirmText2View.setVisibility(View.VISIBLE);
        }
        confirmText1View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(mContext, VipCenterActivity.class);
                startActivity(intent);
            }
        });
        confirmText2View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(mContext, VideoCertificateActivity.class);
                startActivity(intent);
            }
        });
        confirmText3View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows one contact value with an icon picked by type 1 to 4. Any other type keeps the
     * layout's default image, and the confirm button copies the value to the clipboard.
     */
    private void showContactDialog(final String contact, int type){
        final Dialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.dialog_translucent);

        View view = LayoutInflater.from(mContext).inflate(R.layout.view_dlg_contact_info, null);
        builder.setView(view);
        dialog = builder.create();

        ImageView contactPicImage = (ImageView) view.findViewById(R.id.iv_contact_pic);
        TextView contactText = (TextView) view.findViewById(R.id.tv_contact);
        TextView confirmTextView = (TextView) view.findViewById(R.id.tv_confirm);

        LinearLayout contactPanel = (LinearLayout) view.findViewById(R.id.ll_contact_info_panel);
        ViewGroup.LayoutParams contactParams = contactPanel.getLayoutParams();
        contactParams.width = AppUtils.getScreenWidth(mContext) * 3 / 4;

        contactText.setText(contact);
        if (type == 1){
            contactPicImage.setImageResource(R.drawable.ico_contact_phone);
        } else if (type == 2){
            contactPicImage.setImageResource(R.drawable.ico_contact_weixin);
        } else if (type == 3){
            contactPicImage.setImageResource(R.drawable.ico_contact_qq);
        } else if (type == 4){
            contactPicImage.setImageResource(R.drawable.ico_contact_douyin);
        }

        confirmTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Uses android.content.ClipboardManager.setText, which stores the value as plain
                // text.
                ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(contact);
                AppUtils.showToastRes(mContext, R.string.copy_success);
            }
        });
        dialog.show();
    }

    /**
     * Adds a heart view at a random spot on likeAnimPanel, plays the scale animation on it and
     * removes the view when the animation ends.
     */
    private void playLikeAnimation(){
        View likeView = LayoutInflater.from(mContext).inflate(R.layout.view_like_anim_panel, null);
        ImageView likeAnimImage = (ImageView) likeView.findViewById(R.id.iv_like_anim);

        Drawable drawable = getResources().getDrawable(R.drawable.btn_profile_like_press);
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // The heart keeps the size of btn_profile_like_press, with half that size as margin on
        // each side. For a 60×60 drawable the container is 120×120 and the heart sits centred in
        // it.
        FrameLayout.LayoutParams likeParams = new FrameLayout.LayoutParams(width, height);
        likeParams.topMargin = likeParams.bottomMargin = height / 2;
        likeParams.rightMargin = likeParams.leftMargin = width / 2;

        likeAnimImage.setLayoutParams(likeParams);

        // The offsets are chosen so the doubled box stays on screen. For example, a 1080-pixel
        // width and a 60-pixel heart give randomOffset(960), so the left margin falls in 0..959.
        int randomX = randomOffset(AppUtils.getScreenWidth(mContext) - width * 2);
        int randomY = randomOffset(AppUtils.getScreenHeight(mContext) - height * 2);
        FrameLayout.LayoutParams viewParams = new FrameLayout.LayoutParams(width * 2, height * 2);
        viewParams.leftMargin = randomX;
        viewParams.topMargin = randomY;

        likeAnimPanel.addView(likeView, viewParams);
        Animation likeAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_like_scale);
        likeAnimImage.startAnimation(likeAnimation);
        likeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removal is posted instead of done directly, so the view leaves the hierarchy
                // after the animation callback has returned.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        likeAnimPanel.removeView(likeView);
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
    /**
     * Returns a value from 0 up to maxOffset - 1. Random.nextInt requires maxOffset to be
     * positive.
     */
    private int randomOffset(int maxOffset){
        Random random = new Random();
        return random.nextInt(maxOffset);
    }

    @Override
    public void onBack() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * First step of the masked call. It asks the server to bind the viewer to the profile's PID
     * and keeps the returned MiddleNumber for dialing and later release.
     */
    private void requestPhoneBind(){
        final long timeStamp = new Date().getTime();
        String token = SignUtils.buildSignWithUser(mUserId, timeStamp);
        Map<String, String> params = new HashMap<>();
        params.put("userid", ""+mUserId);
        params.put("timestamp", ""+timeStamp);
        params.put("phoneb", userInfo.getPID());
        params.put("token", token);

        HttpUtils.post(mContext, "DYPhoneBind.ashx", params, new HttpCallback() {
            @Override
            public void onSuccess(String response) {
                String des = "";
                String publish = "";
                int code = -999;
                try {
                    JSONObject responseObject = new JSONObject(response);
                    code = responseObject.optInt("code", 1);
                    des = responseObject.optString("des");
                    publish = responseObject.optString("");
                    JSONObject resultObject = responseObject.optJSONObject("result");
                    // middleNumber is written before the result code is checked. If "result" is
                    // missing, the exception is caught here and middleNumber keeps its previous
                    // value.
                    middleNumber = resultObject.optString("MiddleNumber");

                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // code > 0 offers the call, -9 means the viewer lacks enough time and leads to
                    // the purchase dialog, -999 shows a connection error, and any other code shows
                    // the server's "des" in a dialog.
                    if (code > 0){
                        showCallDialog(publish);
                    } else if (code == -9) {
                        showTimeShortDialog(des);
                    } else {
                        if (code == -999){
                            AppUtils.showToastRes(mContext, R.string.connct_error);
                        } else {
                            if (!TextUtils.isEmpty(des)) showMessageDialog(des);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Non-cancelable prompt that uses the server's message, falling back to dialog_time_short, and
     * offers to open GoldCenterActivity.
     */
    private void showTimeShortDialog(String des){
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(mContext);
        builder.setMessage(TextUtils.isEmpty(des) ? mContext.getResources().getString(R.string.dialog_time_short) : des)
                .setPositiveButton(R.string.str_go_buy, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Intent intent = new Intent(mContext, GoldCenterActivity.class);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false);
        AlertDialog dialog = builder.create();//创建AlertDialog对象
        dialog.show();//显示对话框
    }

    private void showMessageDialog(String message){
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(mContext);
        builder.setMessage(message)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();//创建AlertDialog对象
        dialog.show();//显示对话框
    }

    /**
     * The message is the server's text when there is one, otherwise dial_line_with_num with
     * middleNumber. Confirm dials, and the dialog can't be dismissed any other way.
     */
    private void showCallDialog(String publish){
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(mContext);
        builder.setMessage(TextUtils.isEmpty(publish) ? mContext.getResources().getString(R.string.dial_line_with_num, middleNumber) : publish)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        callPhone();
                    }
                })
                .setCancelable(false);
        AlertDialog dialog = builder.create();//创建AlertDialog对象
        dialog.show();//显示对话框
    }

    /**
     * Dials middleNumber with ACTION_CALL, which needs the permission requested earlier. It is
     * started for request 118 so this screen hears when the call returns.
     */
    private void callPhone(){
        Intent intent = new Intent(Intent.ACTION_CALL);
        Uri data = Uri.parse("" + middleNumber);
        intent.setData(data);
        startActivityForResult(intent, 118);
    }

    /**
     * Releases the middle-number binding by sending the same PID and middleNumber used for the
     * call. The response is ignored.
     */
    private void cancelPhoneBind(){
        final long timeStamp = new Date().getTime();
        String token = SignUtils.buildSignWithUser(mUserId, timeStamp);
        Map<String, String> params = new HashMap<>();
        params.put("userid", ""+mUserId);
        params.put("timestamp", ""+timeStamp);
        params.put("phoneb", userInfo.getPID());
        params.put("middlenumber", middleNumber);
        params.put("token", token);

        HttpUtils.post(mContext, "DYPhoneCancel.ashx", params, new HttpCallback() {
            @Override
            public void onSuccess(String response) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 109 and 113 reload the profile only on RESULT_OK. 118 releases the binding whatever the
        // result code is.
        switch (requestCode){
            case 109:
                if (resultCode == RESULT_OK) {
                    loadUserInfo();
                }
                break;
            case 113:
                if (resultCode == RESULT_OK) {
                    loadUserInfo();
                }
                break;
            case 118:
                // the call through the middle number has ended
                cancelPhoneBind();
                break;
        }
    }
}
