/*
 * Runs a one-to-one or group chat screen on the Easemob chat SDK. It loads the conversation for
 * the user or group id from the launching intent and shows it through ChatAdapter in a
 * pull-to-refresh list. Text, emoticon, image and push-to-talk voice messages are sent by adding
 * them to that conversation. chatType (1 for single chat, 2 for group) picks the conversation
 * type, the group flag on outgoing messages and which database paging call loads older history.
 * While resumed it listens for new-message and acknowledgement events and refreshes the list. The
 * input bar switches between keyboard, emoticon panel, extra-button panel and voice mode only by
 * toggling view visibility.
 */
package com.tortelix.douyue.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tortelix.douyue.R;
import com.tortelix.douyue.adapter.AudioPlayer;
import com.tortelix.douyue.adapter.ChatAdapter;
import com.tortelix.douyue.application.AppConfig;
import com.tortelix.douyue.bean.EmoticonBean;
import com.tortelix.douyue.event.EventBridge;
import com.tortelix.douyue.util.AppUtils;
import com.tortelix.douyue.util.HttpCallback;
import com.tortelix.douyue.util.HttpUtils;
import com.tortelix.douyue.util.Permissions;
import com.tortelix.douyue.util.SignUtils;
import com.tortelix.douyue.util.SmileUtils;
import com.tortelix.douyue.util.TextFilterUtil;
import com.tortelix.douyue.util.ThumbUtils;
import com.tortelix.douyue.view.DropdownListView;
import com.tortelix.douyue.view.ResizeLayout;
import com.tortelix.douyue.view.emoji.AutoHeightLayout;
import com.tortelix.douyue.view.emoji.EmoticonsBuilder;
import com.tortelix.douyue.view.emoji.EmoticonsIndicatorView;
import com.tortelix.douyue.view.emoji.EmoticonsPageView;
import com.tortelix.douyue.view.emoji.EmoticonsToolBarView;
import com.tortelix.douyue.view.emoji.listener.EmoticonClickListener;
import com.easemob.EMChatRoomChangeListener;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.VoiceRecorder;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint({"NewApi", "HandlerLeak", "ClickableViewAccessibility", "Wakelock", "InflateParams"})
public class ChatActivity extends BaseActivity implements View.OnClickListener, DropdownListView.OnRefreshListener, EMEventListener {
    // Set to this activity in initChatData and cleared in onDestroy only if it still points here,
    // so a newer chat screen is not cleared by an older one being destroyed.
    public static ChatActivity currentInstance;

    // Delay in milliseconds before onRefresh loads an older page, posted through a Handler.
    private static int refreshDelayMillis = 100;
    private ImageView userHeadImage, vipImage, certificationImage;
    private TextView nicknameText, onlineStatusText;

    // Guards onRefresh so that a second pull while a page is loading does not start another
    // database load.
    private boolean isLoadingMore;
    private Button moreButton;
    private PowerManager.WakeLock wakeLock;
    private TextView pressToTalkText;
    private ImageView emoticonsButton, keyboardButton;
    private View recordingContainer;
    private ImageView micImage;
    private TextView recordingHint;
    private DropdownListView messageList;
    private EditText messageInput;
    private View sendButton;
    private View pressToSpeakButton;
    private LinearLayout faceContainer, buttonContainer;
    private RelativeLayout editTextLayout;

    // Numeric form of chatUserId for single chats; stays 0 if the id is not a number, and is sent
    // as personid by fetchLastActivityTime and passed to UserInfoActivity.
    private int personId;

    private AutoHeightLayout autoHeightLayout;
    private RelativeLayout emoticonsLayout;
    private EmoticonsPageView emoticonsPageView;//表情内容部分
    private EmoticonsToolBarView emoticonsToolBar;//表情切换栏
    private EmoticonsIndicatorView emoticonsIndicatorView;

    private ClipboardManager clipboardManager;
    private View keyboardModeButton;
    private View voiceModeButton;
    public String playingMsgId;
    private ChatAdapter messageAdapter;
    private InputMethodManager inputMethodManager;
    private Drawable[] recordAnimationDrawables;
    private int chatType;
    private EMConversation conversation;
    private String chatUserId;
    private VoiceRecorder voiceRecorder;
    private String nickname, face;
    // Number of messages loaded from the database per page, both on first load and on each pull to
    // refresh.
    private final int pageSize = 20;
    // Set when the conversation had unread messages on entry or a message is deleted, and passed
    // to ConversationActivity.refreshConversation when the screen is left.
    private boolean hasUnreadMessages = false;
    private EMChatRoomChangeListener chatRoomChangeListener;
    // Receives frame updates from voiceRecorder while recording; msg.what is used directly as an
    // index into the 14 recording animation drawables.
    private Handler voiceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only indexes 0 to 13 exist in recordAnimationDrawables, so any other value is
            // ignored rather than throwing ArrayIndexOutOfBoundsException.
            if (msg.what >= 0 && msg.what < 14) {
                micImage.setImageDrawable(recordAnimationDrawables[msg.what]);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The init calls below depend on each other: initViews finds every view, initChatData sets
        // chatUserId and personId and builds the adapter, and fetchLastActivityTime needs
        // personId, so the order must stay.
        setContentView(R.layout.activity_chat);
        mUserId = mPreferences_userinfo.getInt(AppConfig.KEY_USER_ID, 0);
        nickname = mPreferences_userinfo.getString("key_nickname", "");
        face = mPreferences_userinfo.getString("key_face", "");
        chatType = getIntent().getIntExtra("intent_hx_chattype", 1);

        initViews();
        initEmoticons();
        initChatData();
        initListeners();
        fetchLastActivityTime();//查看对方从上次在线到现在的时间差
    }

    private void initListeners() {
        // Keeps the bottom panel, which holds the emoticon and extra-button containers, sized to
        // the soft keyboard so switching between them does not make the layout jump.
        autoHeightLayout.setOnResizeListener(new ResizeLayout.OnResizeListener() {
            @Override
            public void onKeyboardShown(final int heightDiff) {
                // Queued with post so the new height is applied on a later pass of the main loop
                // rather than inside the resize callback.
                autoHeightLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        autoHeightLayout.setAutoViewHeight(heightDiff);
                    }
                });
            }

            @Override
            public void onKeyboardHidden(int heightDiff) {
                // The emoticon button is invisible exactly while the emoticon panel is open, so
                // hiding the keyboard to show that panel does not collapse it; the panel is hidden
                // only when the keyboard goes away for other reasons.
                if (emoticonsButton.getVisibility() == View.VISIBLE) {
                    autoHeightLayout.hideAutoView();
                }
            }

            @Override
            public void onKeyboardHeightChanged(final int heightDiff) {
                autoHeightLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        autoHeightLayout.setAutoViewHeight(heightDiff);
                    }
                });
            }
        });

        emoticonsPageView.setOnIndicatorListener(new EmoticonsPageView.OnIndicatorListener() {
            @Override
            public void onIndicatorSelect(int index) {
                emoticonsIndicatorView.selectIndicator(index);
            }

            @Override
            public void onIndicatorCountChanged(int count) {
                emoticonsIndicatorView.setIndicatorCount(count);
            }

            @Override
            public void onIndicatorInit(int index) {
                emoticonsIndicatorView.initIndicator(index);
            }

            @Override
            public void onIndicatorMove(int oldPosition, int newPosition) {
                emoticonsIndicatorView.moveIndicator(oldPosition, newPosition);
            }
        });
        // An emoticon tap either deletes backwards (event type 1) or inserts the emoticon's text
        // code at the cursor.
        emoticonsPageView.setEmoticonClickListener(new EmoticonClickListener() {
            @Override
            public void onEmoticonClick(EmoticonBean bean) {
                if (messageInput == null) {
                    return;
                }
                messageInput.setFocusable(true);
                messageInput.setFocusableInTouchMode(true);
                messageInput.requestFocus();
                // Backspace path: if the text just before the cursor ends in a bracketed code
                // known to SmileUtils, the whole code is removed at once, otherwise one character
                // is deleted. Example: text "ab[xy]" with the cursor at 6 gives body "ab[xy]",
                // lastIndexOf("[") = 2, candidate "[xy]"; if SmileUtils.containsKey("[xy]") then
                // characters 2 to 6 are deleted, else a single DEL key event is sent.
                if (bean.getEventType() == 1) {
                    if (!TextUtils.isEmpty(messageInput.getText())) {
                        int selectionStart = messageInput.getSelectionStart();
                        // Nothing happens when the cursor is at position 0, since there is nothing
                        // before it to delete.
                        if (selectionStart > 0) {
                            String body = messageInput.getText().toString().substring(0, selectionStart);
                            int i = body.lastIndexOf("[");// 获取最后一个表情的位置
                            if (i != -1 && body.endsWith("]")) {
                                CharSequence cs = body.substring(i, selectionStart);
                                if (SmileUtils.containsKey(cs.toString())) {
                                    messageInput.getEditableText().delete(i, selectionStart);
                                } else {
                                    // A synthetic DEL key event is dispatched so the EditText
                                    // handles the single-character delete itself.
                                    KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
                                    messageInput.dispatchKeyEvent(event);
                                }
                            } else {
                                KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
                                messageInput.dispatchKeyEvent(event);
                            }
                        }
                    }
                } else {
                    // The emoticon's name is looked up by reflection as a public static field of
                    // SmileUtils, and that field's string value is what gets inserted. If no field
                    // matches, the exception is printed and nothing is inserted.
                    Field f = null;
                    try {
                        f = Class.forName("com.tortelix.douyue.util.SmileUtils").getField(bean.getmName());
                        int idx = messageInput.getSelectionStart();
                        Editable edit = messageInput.getEditableText();
                        // A cursor outside the text, or at its very end, appends; otherwise the
                        // code is inserted at the cursor position.
                        if (idx < 0 || idx >= edit.length()) {
                            edit.append((String) f.get(null));
                        } else {
                            edit.insert(idx, (String) f.get(null));
                        }
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onGroupSelected(int groupPosition) {
                emoticonsToolBar.setToolBtnSelect(groupPosition);
            }
        });
        // Tabs in the toolbar and pages in the page view stay in step: a tab click selects its
        // page here, and a page change selects its tab through onGroupSelected.
        emoticonsToolBar.setOnToolBarItemClickListener(new EmoticonsToolBarView.OnToolBarItemClickListener() {
            @Override
            public void onToolBarItemClick(int position) {
                emoticonsPageView.setPageSelect(position);
            }
        });
    }

    // The same builder is given to both the page view and the toolbar so their groups line up by
    // position.
    private void initEmoticons() {
        EmoticonsBuilder builder = AppUtils.createEmoticonPanel(mContext);
        emoticonsPageView.setBuilder(builder);
        emoticonsToolBar.setBuilder(builder);
    }

    // Finds all views and fills the header from intent extras. It must run before initEmoticons
    // and initListeners, which use the emoticon views found here.
    protected void initViews() {
        toolbar_tv_right.setText(R.string.data);
        toolbar_tv_right.setTextColor(getResources().getColor(R.color.btn_red_normal_color));
        toolbar_tv_right.setVisibility(View.VISIBLE);
        toolbar_iv_left.setVisibility(View.VISIBLE);
        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lets the conversation list update this chat's row, passing whether unread or
                // deleted messages changed it, before the screen closes.
                if (ConversationActivity.getInstance() != null) {
                    ConversationActivity.getInstance().refreshConversation(chatUserId, hasUnreadMessages);
                }
                finish();
            }
        });
        toolbar_tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, UserInfoActivity.class);
                intent.putExtra("intent_pesonid", personId);
                intent.putExtra("", true);
                startActivity(intent);
            }
        });
        recordingContainer = findViewById(R.id.recording_container);
        micImage = (ImageView) findViewById(R.id.mic_image);
        recordingHint = (TextView) findViewById(R.id.recording_hint);
        messageList = (DropdownListView) findViewById(R.id.list);
        messageList.setOnRefreshListenerHead(this);

        messageInput = (EditText) findViewById(R.id.et_sendmessage);
        keyboardModeButton = findViewById(R.id.btn_set_mode_keyboard);
        editTextLayout = (RelativeLayout) findViewById(R.id.edittext_layout);
        voiceModeButton = findViewById(R.id.btn_set_mode_voice);
        sendButton = findViewById(R.id.btn_send);
        pressToSpeakButton = findViewById(R.id.btn_press_to_speak);
        pressToTalkText = (TextView) findViewById(R.id.tv_btntalk);
        faceContainer = (LinearLayout) findViewById(R.id.ll_face_container);
        buttonContainer = (LinearLayout) findViewById(R.id.ll_btn_container);
        emoticonsButton = (ImageView) findViewById(R.id.iv_emoticons);
        keyboardButton = (ImageView) findViewById(R.id.iv_keyboard);
        emoticonsLayout = (RelativeLayout) findViewById(R.id.rl_emoticons);
        moreButton = (Button) findViewById(R.id.btn_more);
        emoticonsButton.setVisibility(View.VISIBLE);
        keyboardButton.setVisibility(View.INVISIBLE);
        autoHeightLayout = (AutoHeightLayout) findViewById(R.id.aht_chat);
        autoHeightLayout.setAutoHeightLayoutView(faceContainer);
        emoticonsPageView = (EmoticonsPageView) findViewById(R.id.view_epv);
        emoticonsIndicatorView = (EmoticonsIndicatorView) findViewById(R.id.view_eiv);
        emoticonsToolBar = (EmoticonsToolBarView) findViewById(R.id.view_etv);

        userHeadImage = (ImageView) findViewById(R.id.iv_user_head);
        vipImage = (ImageView) findViewById(R.id.iv_member_vip);
        certificationImage = (ImageView) findViewById(R.id.iv_certification);
        nicknameText = (TextView) findViewById(R.id.tv_nickname);
        onlineStatusText = (TextView) findViewById(R.id.tv_user_online);

        nicknameText.setText(TextFilterUtil.filterText(mContext, toolbar_title, getIntent().getStringExtra("intent_nickname")));
        Glide.with(mContext).load(getIntent().getStringExtra("intent_face")).asBitmap().centerCrop().
                dontAnimate().placeholder(R.drawable.user_face).into(userHeadImage);
        // The VIP and certification badges show only when their intent extras equal 1; a missing
        // extra defaults to 0 and hides them.
        if (getIntent().getIntExtra("intent_uservip", 0) == 1) {
            vipImage.setVisibility(View.VISIBLE);
        } else {
            vipImage.setVisibility(View.GONE);
        }

        if (getIntent().getIntExtra("intent_vid", 0) == 1) {
            certificationImage.setVisibility(View.VISIBLE);
        } else {
            certificationImage.setVisibility(View.GONE);
        }

        recordAnimationDrawables = new Drawable[]{
                getResources().getDrawable(R.drawable.record_animate_01),
                getResources().getDrawable(R.drawable.record_animate_02),
                getResources().getDrawable(R.drawable.record_animate_03),
                getResources().getDrawable(R.drawable.record_animate_04),
                getResources().getDrawable(R.drawable.record_animate_05),
                getResources().getDrawable(R.drawable.record_animate_06),
                getResources().getDrawable(R.drawable.record_animate_07),
                getResources().getDrawable(R.drawable.record_animate_08),
                getResources().getDrawable(R.drawable.record_animate_09),
                getResources().getDrawable(R.drawable.record_animate_10),
                getResources().getDrawable(R.drawable.record_animate_11),
                getResources().getDrawable(R.drawable.record_animate_12),
                getResources().getDrawable(R.drawable.record_animate_13),
                getResources().getDrawable(R.drawable.record_animate_14),};

        // The recorder reports its animation frames through voiceHandler, so the drawables above
        // must exist before recording can start.
        voiceRecorder = new VoiceRecorder(voiceHandler);
        pressToSpeakButton.setOnTouchListener(new VoiceTouchListener());
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable edt) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the send button while there is text and the more button while the input is
                // empty; setText("") after sending switches back to the more button through this
                // callback.
                if (!TextUtils.isEmpty(s)) {
                    moreButton.setVisibility(View.GONE);
                    sendButton.setVisibility(View.VISIBLE);
                } else {
                    moreButton.setVisibility(View.VISIBLE);
                    sendButton.setVisibility(View.GONE);
                }
                if (before <= 0 && s.length() != 0) {

                }
            }
        });
    }

    // Works out which conversation to open from chatType, then loads it, builds the adapter and
    // forwards a message if one was requested; loadConversation must come before initAdapter so
    // the adapter sees the loaded history.
    private void initChatData() {
        currentInstance = this;
        emoticonsButton.setOnClickListener(this);
        keyboardButton.setOnClickListener(this);

        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Keeps the soft keyboard closed when the screen opens, so the message list is visible
        // first.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The dim wake lock is acquired while a voice message is recorded and released on finger
        // up, on recording failure and in onPause.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, getPackageName());
        if (chatType == 1) {
            chatUserId = getIntent().getStringExtra("intent_hx_useid");

            try {
                // A non-numeric id leaves personId at 0 instead of failing the screen.
                personId = Integer.parseInt(chatUserId);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else {
            chatUserId = getIntent().getStringExtra("groupId");
            // Only group chats (type 2) call the onConversationReady hook, which does nothing in
            // this class.
            if (chatType == 2) {
                onConversationReady();
            }
        }
        loadConversation();
        initAdapter();
        String forward_msg_id = getIntent().getStringExtra("forward_msg_id");
        if (forward_msg_id != null) {
            forwardMessage(forward_msg_id);
        }
    }

    // Empty hook, called from initChatData for group chats before the conversation is loaded.
    protected void onConversationReady() {

    }

    // Opens the conversation for chatUserId and marks it read, recording first whether anything
    // was unread. If fewer than one page is in memory but the database holds more, one page older
    // than the oldest in-memory message is loaded. Example: 5 messages in memory and 50 in total
    // gives loadMoreMsgFromDB(id of message 0, 20); with nothing in memory the id is null.
    protected void loadConversation() {
        try {
            if (chatType == 1) {
                conversation = EMChatManager.getInstance().getConversationByType(chatUserId, EMConversation.EMConversationType.Chat);
            } else if (chatType == 2) {
                conversation = EMChatManager.getInstance().getConversationByType(chatUserId, EMConversation.EMConversationType.GroupChat);
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            return;
        }
        if (conversation.getUnreadMsgCount() > 0) {
            hasUnreadMessages = true;
        }
        conversation.markAllMessagesAsRead();
        final List<EMMessage> msgs = conversation.getAllMessages();
        int msgCount = msgs != null ? msgs.size() : 0;
        // Pull to refresh is enabled only when there is at least one message to page back from.
        if (msgCount > 0) {
            messageList.setPullRefreshEnable(true);
        }
        if (msgCount < conversation.getAllMsgCount() && msgCount < pageSize) {
            String msgId = null;
            if (msgs != null && msgs.size() > 0) {
                msgId = msgs.get(0).getMsgId();
            }
            if (chatType == 1) {
                conversation.loadMoreMsgFromDB(msgId, pageSize);
            } else {
                conversation.loadMoreGroupMsgFromDB(msgId, pageSize);
            }
        }
        // The listener is kept in a field so onDestroy can remove it. It closes this screen when
        // the room with this id is destroyed, or when the current user is kicked from it, after
        // leaving the room.
        EMChatManager.getInstance().addChatRoomChangeListener(chatRoomChangeListener = new EMChatRoomChangeListener() {
            @Override
            public void onChatRoomDestroyed(String roomId, String roomName) {
                if (roomId.equals(chatUserId)) {
                    finish();
                }
            }

            @Override
            public void onMemberJoined(String roomId, String participant) {

            }

            @Override
            public void onMemberExited(String roomId, String roomName, String participant) {

            }

            @Override
            public void onMemberKicked(String roomId, String roomName, String participant) {
                if (roomId.equals(chatUserId)) {
                    String curUser = EMChatManager.getInstance().getCurrentUser();
                    if (curUser.equals(participant)) {
                        EMChatManager.getInstance().leaveChatRoom(chatUserId);
                        finish();
                    }
                }
            }
        });
    }

    // The adapter reads messages for chatUserId. refreshAndScroll shows the loaded history and
    // moves to the latest message.
    protected void initAdapter() {
        messageAdapter = new ChatAdapter(ChatActivity.this, chatUserId);
        // 显示消息
        messageList.setAdapter(messageAdapter);
        messageAdapter.refreshAndScroll();
        // Touching the list closes the emoticon and button panels and restores the emoticon
        // button; returning false lets the list still scroll and handle the touch.
        messageList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 隐藏键盘，底部菜单栏
                autoHeightLayout.hideAutoView();
                emoticonsButton.setVisibility(View.VISIBLE);
                keyboardButton.setVisibility(View.INVISIBLE);
                buttonContainer.setVisibility(View.GONE);
                return false;
            }
        });
    }

    // Resends a stored message as a new one in this chat: text is sent again by content, and an
    // image by its local file, falling back to the thumbnail path when the full image file is
    // gone. Other message types are ignored.
    protected void forwardMessage(String forward_msg_id) {
        final EMMessage forward_msg = EMChatManager.getInstance().getMessage(forward_msg_id);
        EMMessage.Type type = forward_msg.getType();
        switch (type) {
            case TXT:
                //send txt
                sendText(((TextMessageBody) forward_msg.getBody()).getMessage());
                break;
            case IMAGE:
                //send img
                String filePath = ((ImageMessageBody) forward_msg.getBody()).getLocalUrl();
                if (filePath != null) {
                    File file = new File(filePath);
                    if (!file.exists()) {
                        // 不存在大图发送缩略图
                        filePath = ThumbUtils.getThumbPath(filePath);
                    }
                    sendImage(filePath);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 8 from any child screen closes this chat with RESULT_OK before any other
        // handling.
        if (resultCode == 8) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        // Request 3 returns a list position with result 1 (copy) or 2 (delete) for the message at
        // that position.
        if (requestCode == 3) {
            switch (resultCode) {
                case 1:
                    int position = data.getIntExtra("position", -1);
                    EMMessage copyMsg = (messageAdapter.getMessage(position));
                    if (copyMsg.getType() == EMMessage.Type.IMAGE) {
                        ImageMessageBody imageBody = (ImageMessageBody) copyMsg.getBody();
                        // 复制的图片以前缀标记本地路径
                        clipboardManager.setText("EASEMOBIMG" + imageBody.getLocalUrl());
                    } else {
                        clipboardManager.setText(((TextMessageBody) copyMsg.getBody()).getMessage());
                    }
                    break;
                case 2:
                    int deletePosition = data.getIntExtra("position", -1);
                    EMMessage deleteMsg = (messageAdapter.getMessage(deletePosition));
                    conversation.removeMessage(deleteMsg.getMsgId());
                    // After deleting, the list is redrawn and selects the row above the deleted
                    // one; without a position extra it selects the old last row.
                    messageAdapter.refreshAndSelect(data.getIntExtra("position", messageAdapter.getCount()) - 1);
                    hasUnreadMessages = true;
                    break;
            }
        }
        if (resultCode == RESULT_OK) {
            // With RESULT_OK, request 2 clears the whole conversation, 101 sends picked images, 11
            // pastes a copied image, 25 adds the sender of the message at the given position to
            // the blacklist, and any other request refreshes the list if the conversation has
            // messages.
            if (requestCode == 2) {
                EMChatManager.getInstance().clearConversation(chatUserId);
                messageAdapter.refresh(false);
            } else if (requestCode == 101) {
                if (data != null) {
                    ArrayList<String> ims = data.getStringArrayListExtra("intent_images");
                    if (ims != null) {
                        sendImages(ims);
                        // After the images are sent, moreClick toggles the extra-button panel.
                        moreClick(moreButton);
                    }
                }
            } else if (requestCode == 11) {
                if (!(TextUtils.isEmpty(clipboardManager.getText()))) {
                    String imagePath = clipboardManager.getText().toString();
                    // Only clipboard text carrying the image prefix written by the copy branch
                    // above is treated as an image path; the prefix is stripped to get the local
                    // file path.
                    if (imagePath.startsWith("EASEMOBIMG")) {
                        sendImage(imagePath.replace("EASEMOBIMG", ""));
                    }
                }
            } else if (requestCode == 25) {
                EMMessage blacklistMsg = (messageAdapter.getMessage(data.getIntExtra("position", -1)));
                blockUser(blacklistMsg.getFrom());
            } else {
                if (conversation.getMsgCount() > 0) {
                    messageAdapter.refresh(false);
                    setResult(RESULT_OK);
                }

            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // sendText does nothing for empty text, so the button only acts when there is content.
        if (id == R.id.btn_send) {// 点击发送按钮(发文字和表情)
            String s = messageInput.getText().toString();
            sendText(s);
            // For this one fixed chat partner id, the sent text is also posted through
            // submitAdvice.
            if (personId == 5291315) {
                submitAdvice(s);
            }
        } else if (id == R.id.btn_picture) {
            // Storage permission is requested first; the album picker opens only after it is
            // granted.
            Acp.getInstance(mContext).request(new AcpOptions.Builder()
                            .setPermissions(Permissions.storagePermissions)
                            .setDeniedMessage(mContext.getString(R.string.denied_msg_storage))
                            .setRationalMessage(mContext.getString(R.string.ration_msg_storage)).build(),
                    new AcpListener() {
                        @Override
                        public void onGranted() {
                            pickImages();
                        }

                        @Override
                        public void onDenied(List<String> permissions) {

                        }
                    });

        } else if (id == R.id.iv_emoticons) {
            // Opening the emoticon panel swaps the emoticon button for the keyboard button, hides
            // the button panel and closes the keyboard.
            emoticonsButton.setVisibility(View.INVISIBLE);
            keyboardButton.setVisibility(View.VISIBLE);
            buttonContainer.setVisibility(View.GONE);
            autoHeightLayout.showAutoView();
            AppUtils.hideKeyboard(mContext);

        } else if (id == R.id.iv_keyboard) {
            emoticonsButton.setVisibility(View.VISIBLE);
            keyboardButton.setVisibility(View.INVISIBLE);
            buttonContainer.setVisibility(View.GONE);
            AppUtils.showKeyboard(messageInput);

        }
    }

    // Opens the album grid with a pick count of 4; the chosen paths come back in onActivityResult
    // under request 101 as the intent_images list.
    public void pickImages() {
        Intent intent = new Intent(mContext, AlbumImageGridActivity.class);
        intent.putExtra("intentpiccount", 4);
        startActivityForResult(intent, 101);
    }

    // Builds a text message with the sender's nickname and VIP level as attributes, plus the face
    // only in group chats, and adds it to the conversation. The list then scrolls to it and the
    // input is cleared. Any exception shows an empty toast on the UI thread and leaves the input
    // text in place.
    private void sendText(String content) {
        if (content.length() > 0) {
            try {
                EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
                if (chatType == 2) {
                    message.setChatType(EMMessage.ChatType.GroupChat);
                    message.setAttribute("Face", face);
                }
                message.setAttribute("NickName", nickname);
                message.setAttribute("VIP", "" + mPreferences_userinfo.getInt("key_uservip", 0));
                TextMessageBody txtBody = new TextMessageBody(content);
                message.addBody(txtBody);
                message.setReceipt(chatUserId);
                conversation.addMessage(message);
                messageAdapter.refreshAndScroll();
                messageInput.setText("");
                // RESULT_OK tells the calling screen that this chat has changed.
                setResult(RESULT_OK);
            } catch (Exception e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        AppUtils.showToast(ChatActivity.this.mContext, "");
                    }
                });
                e.printStackTrace();
            }
        }
    }

    // Sends a recorded voice file with its duration in the same way as text messages. A missing
    // file returns silently, and a length that is not a number is caught by the general catch,
    // which shows a toast.
    private void sendVoice(String filePath, String fileName, String length, boolean isResend) {
        if (!(new File(filePath).exists())) {
            return;
        }
        try {
            EMMessage message = EMMessage.createSendMessage(EMMessage.Type.VOICE);
            if (chatType == 2) {
                message.setChatType(EMMessage.ChatType.GroupChat);
                message.setAttribute("Face", face);
            }
            message.setAttribute("NickName", nickname);
            message.setAttribute("VIP", "" + mPreferences_userinfo.getInt("key_uservip", 0));
            message.setReceipt(chatUserId);
            int len = Integer.parseInt(length);
            VoiceMessageBody body = new VoiceMessageBody(new File(filePath), len);
            message.addBody(body);
            conversation.addMessage(message);
            messageAdapter.refreshAndScroll();
            setResult(RESULT_OK);
        } catch (Exception e) {
            AppUtils.showToast(ChatActivity.this.mContext, "");
            e.printStackTrace();
        }
    }

    // Sends one image file as an image message. Only IllegalArgumentException is caught, which
    // then shows a toast and adds no message.
    private void sendImage(String filePath) {
        String to = chatUserId;
        EMMessage message = null;
        try {
            message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
            if (chatType == 2) {
                message.setChatType(EMMessage.ChatType.GroupChat);
                message.setAttribute("Face", face);
            }
            message.setAttribute("NickName", nickname);
            message.setAttribute("VIP", "" + mPreferences_userinfo.getInt("key_uservip", 0));
            message.setReceipt(to);
            ImageMessageBody body = new ImageMessageBody(new File(filePath));
            message.addBody(body);
            conversation.addMessage(message);
            messageList.setAdapter(messageAdapter);
            messageAdapter.refreshAndScroll();
            setResult(RESULT_OK);
        } catch (IllegalArgumentException e) {
            AppUtils.showToast(ChatActivity.this.mContext, "");
            e.printStackTrace();
        }
    }

    // Creates one image message per path and refreshes the list once after the loop. If one path
    // throws IllegalArgumentException, the loop stops, but messages already added stay in the
    // conversation.
    private void sendImages(ArrayList<String> filePaths) {
        String to = chatUserId;
        EMMessage message = null;
        try {
            for (String path : filePaths) {
                message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
                if (chatType == 2) {
                    message.setChatType(EMMessage.ChatType.GroupChat);
                    message.setAttribute("Face", face);
                }
                message.setAttribute("NickName", nickname);
                message.setAttribute("VIP", "" + mPreferences_userinfo.getInt("key_uservip", 0));
                message.setReceipt(to);
                ImageMessageBody body = new ImageMessageBody(new File(path));
                message.addBody(body);
                conversation.addMessage(message);
            }
            messageList.setAdapter(messageAdapter);
            messageAdapter.refreshAndScroll();
            setResult(RESULT_OK);
        } catch (IllegalArgumentException e) {
            AppUtils.showToast(ChatActivity.this.mContext, "");
            e.printStackTrace();
        }
    }

    // Puts the message at this conversation position back into the CREATE status and redraws the
    // list with that row selected.
    public void resendMessage(int position) {
        EMMessage msg = null;
        msg = conversation.getMessage(position);
        msg.status = EMMessage.Status.CREATE;
        messageAdapter.refreshAndSelect(position);
    }

    // Push-to-talk: pressing starts recording, sliding above the button arms cancel, and releasing
    // either sends the voice message or discards it.
    class VoiceTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Music is muted for the duration of the press and unmuted on release or
                    // cancel.
                    AppUtils.setMusicMute(mContext, true);
                    if (!AppUtils.isExternalStorageMounted()) {
                        AppUtils.showToastRes(ChatActivity.this.mContext, R.string.send_voice_need_sdcard_support);
                        // Returning false on ACTION_DOWN makes Android stop sending the rest of
                        // this gesture, so no recording starts and no release is handled.
                        return false;
                    }
                    try {
                        pressToTalkText.setText(R.string.button_releasetotalk);
                        v.setPressed(true);
                        wakeLock.acquire();
                        // Any voice message that is playing is stopped before recording, so
                        // playback is not captured.
                        if (AudioPlayer.isPlaying) {
                            AudioPlayer.currentPlayer.stopPlayVoice();
                        }
                        recordingContainer.setVisibility(View.VISIBLE);
                        recordingHint.setText(getString(R.string.move_up_to_cancel));
                        recordingHint.setBackgroundColor(Color.TRANSPARENT);
                        voiceRecorder.startRecording(null, chatUserId, getApplicationContext());
                    } catch (Exception e) {
                        e.printStackTrace();
                        v.setPressed(false);
                        if (wakeLock.isHeld()) wakeLock.release();
                        recordingContainer.setVisibility(View.INVISIBLE);
                        AppUtils.showToastRes(ChatActivity.this.mContext, R.string.recoding_fail);
                        // On a recording failure the button, wake lock and overlay are reset, and
                        // the gesture is dropped by returning false.
                        return false;
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // A negative y means the finger is above the button's top edge; the hint then
                    // switches to "release to cancel" with a highlighted background.
                    if (event.getY() < 0) {
                        pressToTalkText.setText(R.string.button_pushtotalk);
                        recordingHint.setText(getString(R.string.release_to_cancel));
                        recordingHint.setBackgroundResource(R.drawable.recording_text_hint_bg);
                    } else {
                        pressToTalkText.setText(R.string.button_releasetotalk);
                        recordingHint.setText(getString(R.string.move_up_to_cancel));
                        recordingHint.setBackgroundColor(Color.TRANSPARENT);
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    AppUtils.setMusicMute(mContext, false);
                    v.setPressed(false);
                    pressToTalkText.setText(R.string.button_pushtotalk);
                    recordingContainer.setVisibility(View.INVISIBLE);
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    // Releasing above the button, or a system cancel, discards the recording;
                    // otherwise the recording is stopped and its returned length decides the
                    // outcome.
                    if (event.getY() < 0 || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        voiceRecorder.discardRecording();
                    } else {
                        try {
                            int length = voiceRecorder.stopRecoding();
                            // A positive length is sent as the voice duration, -1011 shows the
                            // no-permission message, and any other value (0 or another negative)
                            // is reported as too short.
                            if (length > 0) {
                                sendVoice(voiceRecorder.getVoiceFilePath(), voiceRecorder.getVoiceFileName(chatUserId), Integer.toString(length), false);
                            } else if (length == -1011) {
                                AppUtils.showToastRes(ChatActivity.this.mContext, R.string.Recording_without_permission);
                            } else {
                                AppUtils.showToastRes(ChatActivity.this.mContext, R.string.The_recording_time_is_too_short);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppUtils.showToastRes(ChatActivity.this.mContext, R.string.send_failure_please);
                        }
                    }
                    return true;
                default:
                    return false;
            }
        }
    }

    // Switches the input bar to voice mode: it hides the text field and panels, shows the
    // press-to-speak button and the keyboard toggle, and asks for the RECORD_AUDIO permission.
    public void setModeVoice(View view) {
        editTextLayout.setVisibility(View.GONE);
        autoHeightLayout.hideAutoView();
        view.setVisibility(View.GONE);
        emoticonsLayout.setVisibility(View.GONE);
        keyboardModeButton.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.GONE);
        moreButton.setVisibility(View.VISIBLE);
        pressToSpeakButton.setVisibility(View.VISIBLE);
        emoticonsButton.setVisibility(View.VISIBLE);
        keyboardButton.setVisibility(View.INVISIBLE);
        buttonContainer.setVisibility(View.GONE);
        Acp.getInstance(mContext).request(new AcpOptions.Builder()
                        .setPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO})
                        .setDeniedMessage(mContext.getString(R.string.denied_msg_audio))
                        .setRationalMessage(mContext.getString(R.string.ration_msg_audio)).build(),
                new AcpListener() {
                    @Override
                    public void onGranted() {
                    }

                    @Override
                    public void onDenied(List<String> permissions) {
                    }
                });
    }

    // Switches back to text mode and restores the more or send button from the current input,
    // matching the rule in the TextWatcher.
    public void setModeKeyboard(View view) {
        emoticonsLayout.setVisibility(View.VISIBLE);
        editTextLayout.setVisibility(View.VISIBLE);
        view.setVisibility(View.GONE);
        voiceModeButton.setVisibility(View.VISIBLE);
        messageInput.requestFocus();
        pressToSpeakButton.setVisibility(View.GONE);
        if (TextUtils.isEmpty(messageInput.getText())) {
            moreButton.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.GONE);
        } else {
            moreButton.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
        }
    }

    // If the button panel is hidden it is opened and the emoticon panel closed. If it is already
    // showing while the emoticon panel is also visible, the emoticon panel is closed and the
    // button panel kept. Otherwise the button panel is closed.
    public void moreClick(View view) {
        if (buttonContainer.getVisibility() == View.GONE) {
            System.out.println("more gone");
            autoHeightLayout.hideAutoView();
            buttonContainer.setVisibility(View.VISIBLE);
        } else {
            if (faceContainer.getVisibility() == View.VISIBLE) {
                faceContainer.setVisibility(View.GONE);
                buttonContainer.setVisibility(View.VISIBLE);
                emoticonsButton.setVisibility(View.VISIBLE);
                keyboardButton.setVisibility(View.INVISIBLE);
            } else {
                buttonContainer.setVisibility(View.GONE);
            }
        }
    }

    public void editClick(View view) {
        buttonContainer.setVisibility(View.GONE);
        emoticonsButton.setVisibility(View.VISIBLE);
        keyboardButton.setVisibility(View.INVISIBLE);
    }

    // Removes the chat room listener added in loadConversation, so finished screens no longer get
    // room callbacks.
    protected void onDestroy() {
        super.onDestroy();
        EMChatManager.getInstance().removeChatRoomChangeListener(chatRoomChangeListener);
        if (currentInstance == this)
            currentInstance = null;
    }

    // Refreshes the list to pick up changes made while the screen was hidden, then registers for
    // new-message, offline-message, delivery and read acknowledgement events; these are
    // unregistered in onStop.
    @Override
    protected void onResume() {
        super.onResume();
        if (messageAdapter != null) {
            messageAdapter.refresh(false);
        }
        EventBridge.getInstance(mContext).register(this);
        EMChatManager.getInstance().registerEventListener(this, new EMNotifierEvent.Event[]{
                EMNotifierEvent.Event.EventNewMessage,
                EMNotifierEvent.Event.EventOfflineMessage,
                EMNotifierEvent.Event.EventDeliveryAck,
                EMNotifierEvent.Event.EventReadAck
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBridge.getInstance(mContext).unregister(this);
        EMChatManager.getInstance().unregisterEventListener(this);
    }

    // Releases the wake lock, stops voice playback and discards any recording in progress, so none
    // of them continue after the screen leaves the foreground.
    @Override
    protected void onPause() {
        super.onPause();
        if (wakeLock.isHeld()) wakeLock.release();
        if (AudioPlayer.isPlaying && AudioPlayer.currentPlayer != null)
            AudioPlayer.currentPlayer.stopPlayVoice();
        if (voiceRecorder.isRecording()) {
            voiceRecorder.discardRecording();
            recordingContainer.setVisibility(View.INVISIBLE);
        }
    }

    private void blockUser(String userName) {
        try {
            EMContactManager.getInstance().addUserToBlackList(userName, true);
        } catch (EaseMobException e) {
            e.printStackTrace();
        }
    }

    public void back(View view) {
        finish();
    }

    // An intent for the same user is passed on as usual; one for a different user finishes this
    // screen and starts a new chat with that intent.
    protected void onNewIntent(Intent intent) {
        String username = intent.getStringExtra("intent_hx_useid");
        if (chatUserId.equals(username))
            super.onNewIntent(intent);
        else {
            finish();
            startActivity(intent);
        }

    }

    public String getChatUserId() {
        return chatUserId;
    }

    public ListView getMessageList() {
        return messageList;
    }

    // Back closes the emoticon panel first, then the button panel, and only then leaves, telling
    // ConversationActivity to refresh this chat's row.
    @Override
    public void onBack() {
        if (faceContainer.getVisibility() == View.VISIBLE) {
            faceContainer.setVisibility(View.GONE);
            emoticonsButton.setVisibility(View.VISIBLE);
            keyboardButton.setVisibility(View.INVISIBLE);
        } else if (buttonContainer.getVisibility() == View.VISIBLE) {
            buttonContainer.setVisibility(View.GONE);
        } else {
            if (ConversationActivity.getInstance() != null) {
                ConversationActivity.getInstance().refreshConversation(chatUserId, hasUnreadMessages);
            }
            finish();
        }
    }

    // SDK events are handled through runOnUiThread so that adapter and list updates happen on the
    // main thread.
    @Override
    public void onEvent(EMNotifierEvent event) {
        switch (event.getEvent()) {
            case EventNewMessage: {
                EMMessage message = (EMMessage) event.getData();
                String username = null;
                // A group message is matched to this screen by its recipient (the group id) and a
                // single-chat message by its sender.
                if (message.getChatType() == EMMessage.ChatType.GroupChat) {
                    username = message.getTo();
                } else {
                    username = message.getFrom();
                }
                if (getChatUserId().equals(username)) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The list scrolls to the new message only if one of the last two rows
                            // was already visible. Example: with 30 rows and the last visible
                            // position at 28 or 29 it calls refresh(true); at 20 it calls
                            // refresh(false) and keeps the reader's place.
                            if (messageList.getLastVisiblePosition() == messageList.getCount() - 1 || messageList.getLastVisiblePosition() == messageList.getCount() - 2) {
                                messageAdapter.refresh(true);
                            } else {
                                messageAdapter.refresh(false);
                            }
                        }
                    });
                } else {
                    // Messages for other chats are handed to MainTabActivity.
                    if (MainTabActivity.getInstance() != null) {
                        MainTabActivity.getInstance().onMessageReceived(message);
                    }
                }
                break;
            }
            case EventOfflineMessage:
            case EventDeliveryAck: {
                runOnUiThread(new Runnable() {
                    public void run() {
                        messageAdapter.refresh(false);
                    }
                });
                break;
            }
            case EventReadAck: {
                runOnUiThread(new Runnable() {
                    public void run() {
                        messageAdapter.refresh(false);
                    }
                });
                break;
            }
        }
    }

    // Loads one older page when pulled at the very top and not already loading; any other pull
    // just ends the refresh indicator.
    @Override
    public void onRefresh() {
        if (messageList.getFirstVisiblePosition() == 0 && !isLoadingMore) {
            isLoadingMore = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    List<EMMessage> messages;
                    try {
                        if (chatType == 1) {
                            // The page is taken from before the oldest message shown, which is
                            // adapter row 0.
                            messages = conversation.loadMoreMsgFromDB(messageAdapter.getMessage(0).getMsgId(), pageSize);
                        } else {
                            messages = conversation.loadMoreGroupMsgFromDB(messageAdapter.getMessage(0).getMsgId(), pageSize);
                        }
                    } catch (Exception e1) {
                        // On a load failure the flag and indicator are reset so a later pull can
                        // try again.
                        isLoadingMore = false;
                        messageList.onRefreshComplete();
                        return;
                    }
                    if (messages.size() > 0) {
                        // Selecting row messages.size() keeps the previously top message in place
                        // after the older ones are added above it. A page shorter than pageSize
                        // means the history is exhausted: for example, 20 loaded keeps pulling
                        // enabled, while 7 loaded or none turns it off.
                        messageAdapter.refreshAndSelect(messages.size());
                        if (messages.size() != pageSize)
                            messageList.setPullRefreshEnable(false);
                    } else {
                        messageList.setPullRefreshEnable(false);
                    }
                    isLoadingMore = false;
                    messageList.onRefreshComplete();
                }
            }, refreshDelayMillis);
        } else {
            messageList.onRefreshComplete();
        }
    }

    // Posts a signed request with the current time and both user ids. On a positive response code
    // it shows the returned LastActivityTime in the online status text.
    private void fetchLastActivityTime() {
        long time = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        params.put("timestamp", time + "");
        params.put("userid", mUserId + "");
        params.put("token", SignUtils.buildSignWithUser(mUserId, time));
        params.put("personid", personId + "");
        HttpUtils.post(mContext, "DYGetUserDistance.ashx", params, new HttpCallback() {
            @Override
            public void onSuccess(String response) {
                // The code stays -999 if the response is not valid JSON, and optInt gives 1 when
                // the code key is absent. If "result" is missing, the exception is caught and
                // lastTime stays empty.
                int code = -999;
                String lastTime = "";
                try {
                    JSONObject responseJSON = new JSONObject(response);
                    code = responseJSON.optInt("code", 1);
                    responseJSON.optString("des");
                    JSONObject jsonObject = responseJSON.optJSONObject("result");
                    lastTime = jsonObject.optString("LastActivityTime");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (code > 0) {
                    try {
                        onlineStatusText.setText(lastTime);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    // Posts the text with a signed timestamp, shows any returned des message, and closes the chat
    // when the response code is positive.
    private void submitAdvice(String content) {
        long timestamp = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        params.put("userid", mUserId + "");
        params.put("timestamp", timestamp + "");
        params.put("token", SignUtils.buildSignWithUser(mUserId, timestamp));
        params.put("content", content);
        HttpUtils.post(mContext, "DYPostAdvice.ashx", params, new HttpCallback() {
            @Override
            public void onSuccess(String response) {
                int code = -999;
                String des = "";
                try {
                    JSONObject responseJSON = new JSONObject(response);
                    // As in fetchLastActivityTime, a missing code key counts as 1 and therefore
                    // finishes the screen, while a response that cannot be parsed keeps -999.
                    code = responseJSON.optInt("code", 1);
                    des = responseJSON.optString("des");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (!TextUtils.isEmpty(des)) {
                        AppUtils.showToast(mContext, des);
                    }
                    if (code > 0) {
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
