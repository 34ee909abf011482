/*
 * Lets a user write and publish a post with text, emoticons and up to eight pictures. Pictures
 * come from the camera or an album screen and are kept in two lists: selectedImages feeds the
 * thumbnail strip and imagePaths is what gets uploaded. Publishing is a chain of callbacks.
 * checkUserStat asks the server whether the user may post, then uploadNextImage sends the pictures
 * one at a time to the storage service and collects their keys and sizes. Only after the last
 * upload succeeds does submitDynamic post the text together with the joined lists. A panel under
 * the editor switches between the soft keyboard and an emoticon grid, driven by keyboard resize
 * callbacks.
 */
package com.tortelix.douyue.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortelix.douyue.R;
import com.tortelix.douyue.adapter.ImageGridAdapter;
import com.tortelix.douyue.application.AppConfig;
import com.tortelix.douyue.application.MyApplication;
import com.tortelix.douyue.bean.EmoticonBean;
import com.tortelix.douyue.util.AppUtils;
import com.tortelix.douyue.util.BitmapUtils;
import com.tortelix.douyue.util.FileUtils;
import com.tortelix.douyue.util.HttpCallback;
import com.tortelix.douyue.util.HttpUtils;
import com.tortelix.douyue.util.Permissions;
import com.tortelix.douyue.util.SignUtils;
import com.tortelix.douyue.util.SmileUtils;
import com.tortelix.douyue.util.TextFilterUtil;
import com.tortelix.douyue.view.HorizontalListView;
import com.tortelix.douyue.view.ResizeLayout;
import com.tortelix.douyue.view.popup.AlbumPopupWindow;
import com.tortelix.douyue.view.emoji.AutoHeightLayout;
import com.tortelix.douyue.view.emoji.listener.EmoticonClickListener;
import com.tortelix.douyue.view.emoji.EmoticonsBuilder;
import com.tortelix.douyue.view.emoji.EmoticonsIndicatorView;
import com.tortelix.douyue.view.emoji.EmoticonsPageView;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 创建动态
 */

public class AddDynamicActivity extends BaseActivity {
    /**
     * Absolute path the camera is told to write to. It is set just before the capture intent
     * starts and is read back when request 102 returns, so it must not change in between.
     */
    private String cameraImagePath = "";

    private EditText contentEdit;

    /**
     * Paths shown in the thumbnail strip; the whole list is swapped for the one returned with
     * request 101.
     */
    private ArrayList<String> selectedImages = new ArrayList<String>();
    /**
     * Paths that publishing uploads; onActivityResult keeps it in step with selectedImages, and it
     * is copied into pendingPaths when publishing starts.
     */
    private ArrayList<String> imagePaths = new ArrayList<String>();

    private HorizontalListView dynamicPicsList;
    private ImageGridAdapter picAdapter;
    private TextView topicText;

    private ProgressDialog progressDialog;
    private View.OnClickListener pickerClickListener;
    private AlbumPopupWindow pickerPopup;
    private RelativeLayout emotionPanel;
    private RelativeLayout facePanel;
    private LinearLayout replyLayout;
    private ImageView emotionButton;
    private ImageView keyboardButton;
    private EmoticonsPageView emoticonsPage;
    private EmoticonsIndicatorView emoticonsIndicator;
    private AutoHeightLayout autoHeightPanel;

    /**
     * Filtered post text, captured in checkUserStat before uploads begin, so edits made during the
     * upload never reach submitDynamic.
     */
    private String contentText = "";
    private UploadManager uploadManager;
    /**
     * Comma-joined upload keys, heights and widths, built in the same order with one entry per
     * uploaded picture; all three are reset at the start of each publish.
     */
    private StringBuffer uploadKeys;
    private StringBuffer uploadHeights;
    private StringBuffer uploadWidths;
    /**
     * Queue of paths still to upload. uploadNextImage removes from the front, so its size in the
     * callback tells whether that picture was the last.
     */
    private ArrayList<String> pendingPaths;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_dynamic);
        // Views are looked up first because the adapter, the emoticon panel and the listeners
        // below all use them.
        initViews();
        initAdapter();
        initEmoticons();
        initListeners();
        // One upload manager, built from AppConfig.uploadConfig(), is reused for every picture.
        uploadManager = new UploadManager(AppConfig.uploadConfig());
    }

    private void initAdapter() {
        // The 8 is the same picture limit that the click listener checks.
        picAdapter = new ImageGridAdapter(mContext, selectedImages, 8);
        dynamicPicsList.setAdapter(picAdapter);
    }

    void initViews() {
        toolbar_iv_left.setVisibility(View.VISIBLE);
        toolbar_title.setText(R.string.add_dynamic);
        contentEdit = (EditText) findViewById(R.id.et_dynamic_content);
        emotionPanel = (RelativeLayout) findViewById(R.id.rl_emotion_keyboard_panel);
        contentEdit.setFocusable(true);
        contentEdit.setFocusableInTouchMode(true);
        contentEdit.requestFocus();
        dynamicPicsList = (HorizontalListView) findViewById(R.id.hlv_dynamic_pics);
        dynamicPicsList.setVisibility(View.VISIBLE);
        replyLayout = (LinearLayout) findViewById(R.id.ll_reply);
        emotionButton = (ImageView) findViewById(R.id.reply_emotion);
        keyboardButton = (ImageView) findViewById(R.id.reply_keyboard);
        facePanel = (RelativeLayout) findViewById(R.id.rl_show_face);
        topicText = (TextView) findViewById(R.id.tv_add_topic);
        autoHeightPanel = (AutoHeightLayout) findViewById(R.id.aht_add_dynamic);
        // Tells the resizing layout that facePanel is the child whose height follows the keyboard.
        autoHeightPanel.setAutoHeightLayoutView(facePanel);
        emoticonsPage = (EmoticonsPageView) findViewById(R.id.view_epv);
        emoticonsIndicator = (EmoticonsIndicatorView) findViewById(R.id.view_eiv);
    }

    private void initEmoticons() {
        EmoticonsBuilder builder = AppUtils.createEmoticonPanel(mContext);
        emoticonsPage.setBuilder(builder);
    }

    private void initListeners() {
        dynamicPicsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The last cell opens the source picker only while fewer than 8 pictures are
                // chosen. At 8 it behaves like every other cell and opens the previewer at that
                // position.
                if (picAdapter.getCount() - 1 == position) {
                    if (selectedImages.size() < 8) {
                        AppUtils.hideKeyboard(AddDynamicActivity.this);
                        // A new popup is built on each tap and kept in pickerPopup, so that
                        // pickerClickListener can dismiss it.
                        pickerPopup = new AlbumPopupWindow(mContext, pickerClickListener);
                        pickerPopup.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    } else {
                        openPreview(position);
                    }
                } else {
                    openPreview(position);
                }
            }

            public void openPreview(int position) {
                Intent i = new Intent(mContext, PreviewImagePagerActivity.class);
                i.putExtra("intent_position", position);
                i.putStringArrayListExtra("intent_images", selectedImages);
                // Uses request code 101, the same code as the album screen, so whatever list the
                // previewer returns replaces the current selection.
                startActivityForResult(i, 101);
            }
        });

        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only pictures trigger the confirm dialog; text alone is discarded without
                // asking.
                if (selectedImages.size() > 0) {
                    showCancelDialog();
                } else {
                    finish();
                }
            }
        });

        // Shared by both rows of the popup. It closes the popup first, then requests the matching
        // runtime permissions before launching anything.
        pickerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pickerPopup != null) {
                    pickerPopup.dismiss();
                }
                switch (v.getId()) {
                    case R.id.ll_camera:
                        Acp.getInstance(mContext).request(
                                new AcpOptions.Builder()
                                        .setPermissions(Permissions.cameraPermissions)
                                        .setDeniedMessage(mContext.getString(R.string.denied_msg_camera))
                                        .setRationalMessage(mContext.getString(R.string.ration_msg_camera))
                                        .build(),
                                new AcpListener() {
                                    @Override
                                    public void onGranted() {
                                        File dir = new File(AppConfig.IMAGE_PATH);
                                        if (!dir.exists()) {
                                            dir.mkdirs();
                                        }
                                        // A random UUID file name keeps each capture from
                                        // overwriting an earlier one in AppConfig.IMAGE_PATH.
                                        String imageName = UUID.randomUUID().toString() + ".png";
                                        cameraImagePath = AppConfig.IMAGE_PATH + imageName;
                                        File image = new File(cameraImagePath);
                                        Intent getImageByCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        // The camera receives a URI from FileUtils.getUriForFile,
                                        // while the plain path is kept in cameraImagePath for the
                                        // result handler.
                                        getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT,FileUtils.getUriForFile(mContext,image));
                                        startActivityForResult(getImageByCamera,102);
                                    }

                                    // A denial does nothing here; the denial and rationale
                                    // messages were handed to Acp in the options.
                                    @Override
                                    public void onDenied(List<String> permissions) {
                                    }
                                });
                        break;
                    case R.id.ll_photo:
                        Acp.getInstance(mContext).request(
                                new AcpOptions.Builder()
                                        .setPermissions(Permissions.storagePermissions)
                                        .setDeniedMessage(mContext.getString(R.string.denied_msg_storage))
                                        .setRationalMessage(mContext.getString(R.string.ration_msg_storage))
                                        .build(),
                                new AcpListener() {
                                    @Override
                                    public void onGranted() {
                                        Intent intent = new Intent(mContext, AlbumImageGridActivity.class);
                                        intent.putStringArrayListExtra("intent_images", selectedImages);
                                        startActivityForResult(intent, 101);
                                    }

                                    @Override
                                    public void onDenied(List<String> permissions) {
                                    }
                                });
                        break;
                }
            }
        };

        contentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus and a tap (below) both open the reply bar in keyboard mode: the emoticon
                // button is shown, the keyboard button is hidden and the resizable area is made
                // visible.
                if (hasFocus) {
                    replyLayout.setVisibility(View.VISIBLE);
                    emotionPanel.setVisibility(View.VISIBLE);
                    emotionButton.setVisibility(View.VISIBLE);
                    keyboardButton.setVisibility(View.INVISIBLE);
                    autoHeightPanel.showAutoView();
                }
            }
        });
        // Repeats the focus handling because a tap on a box that already has focus fires no focus
        // change.
        contentEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replyLayout.setVisibility(View.VISIBLE);
                emotionPanel.setVisibility(View.VISIBLE);
                emotionButton.setVisibility(View.VISIBLE);
                keyboardButton.setVisibility(View.INVISIBLE);
                autoHeightPanel.showAutoView();
            }
        });
        autoHeightPanel.setOnResizeListener(new ResizeLayout.OnResizeListener() {
            @Override
            public void onKeyboardShown(final int h) {
                // The new height is applied from a runnable posted to the view's queue rather than
                // inside the resize callback itself.
                autoHeightPanel.post(new Runnable() {
                    @Override
                    public void run() {
                        autoHeightPanel.setAutoViewHeight(h);
                    }
                });
            }

            @Override
            public void onKeyboardHidden(final int h) {
                // A visible emoticon button means the user is typing rather than browsing
                // emoticons, so a hidden keyboard collapses the panel and then the reply bar.
                // While the emoticon grid is open the button is invisible and the panel stays.
                if (emotionButton.getVisibility() == View.VISIBLE) {
                    autoHeightPanel.hideAutoView();
                    autoHeightPanel.post(new Runnable() {
                        @Override
                        public void run() {
                            replyLayout.setVisibility(View.GONE);
                        }
                    });
                }
            }

            @Override
            public void onKeyboardHeightChanged(final int h) {
                autoHeightPanel.post(new Runnable() {
                    @Override
                    public void run() {
                        autoHeightPanel.setAutoViewHeight(h);
                    }
                });
            }
        });

        emotionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swapping the buttons before hiding the keyboard matters: onKeyboardHidden then
                // sees the emoticon button invisible and leaves the panel open for the grid.
                emotionButton.setVisibility(View.INVISIBLE);
                keyboardButton.setVisibility(View.VISIBLE);
                autoHeightPanel.showAutoView();
                AppUtils.hideKeyboard(mContext);
            }
        });

        keyboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyboardButton.setVisibility(View.INVISIBLE);
                emotionButton.setVisibility(View.VISIBLE);
                // The emoticon button becomes visible again, so a later keyboard hide collapses
                // the panel as usual.
                AppUtils.showKeyboard(contentEdit);
            }
        });

        topicText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping this text starts the publish flow; checkUserStat then chooses between
                // the membership dialog and uploading.
                checkUserStat();
            }
        });

        // Forwards each paging event one-to-one to the dot indicator.
        emoticonsPage.setOnIndicatorListener(new EmoticonsPageView.OnIndicatorListener() {
            @Override
            public void onIndicatorInit(int index) {
                emoticonsIndicator.initIndicator(index);
            }

            @Override
            public void onIndicatorCountChanged(int count) {
                emoticonsIndicator.setIndicatorCount(count);
            }

            @Override
            public void onIndicatorSelect(int index) {
                emoticonsIndicator.selectIndicator(index);
            }

            @Override
            public void onIndicatorMove(int oldPosition, int newPosition) {
                emoticonsIndicator.moveIndicator(oldPosition, newPosition);
            }
        });

        emoticonsPage.setEmoticonClickListener(new EmoticonClickListener() {
            @Override
            public void onEmoticonClick(EmoticonBean bean) {
                if(contentEdit != null) {
                    // Focus is requested first so that the edits below act on this box's cursor.
                    contentEdit.setFocusable(true);
                    contentEdit.setFocusableInTouchMode(true);
                    contentEdit.requestFocus();
                    // Event type 1 is the grid's delete key. It removes a whole emoticon code that
                    // ends right at the cursor, otherwise one character. Example: text "ab[xy]"
                    // with the cursor at 6 gives previous "ab[xy]" with the last "[" at 2; if
                    // "[xy]" is a known key, characters 2 to 6 are deleted.
                    if (bean.getEventType() == 1L) {
                        // Empty text, or a cursor at position 0, leaves nothing to delete.
                        if (!TextUtils.isEmpty(contentEdit.getText())) {
                            int startPos = contentEdit.getSelectionStart();
                            if (startPos > 0) {
                                String previous = contentEdit.getText().toString().substring(0, startPos);
                                int previousIdx = previous.lastIndexOf("[");
                                if (previous.endsWith("]") && previousIdx != -1) {
                                    if (SmileUtils.containsKey(previous.substring(previousIdx, startPos))) {
                                        contentEdit.getEditableText().delete(previousIdx, startPos);
                                    } else {
                                        // A synthetic DEL key-down carrying soft-keyboard flags
                                        // makes the EditText delete one character, as a real key
                                        // press would.
                                        KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL,
                                                0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                                        contentEdit.dispatchKeyEvent(event);
                                    }
                                } else {
                                    KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL,
                                            0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                                    contentEdit.dispatchKeyEvent(event);
                                }

                            }

                        }
                        // Returning here keeps the delete key from being looked up below as an
                        // emoticon name.
                        return;
                    }
                    try {
                        //使用反射从对应的类中取出我们的表情
                        Class smileClass = Class.forName("com.tortelix.douyue.util.SmileUtils");
                        // The emoticon's name must match a public static String field of
                        // SmileUtils; that field's value is the text inserted.
                        Field field = smileClass.getField(bean.getmName());
                        int startPos = contentEdit.getSelectionStart();
                        Editable editable = contentEdit.getEditableText();
                        // Inserts at the cursor when it lies inside the text. A cursor at the end,
                        // or -1, appends, which has the same result at the end.
                        if (startPos >= 0 && startPos < editable.length()) {
                            editable.insert(startPos, (String) field.get(null));
                        } else {
                            editable.append((String) field.get(null));
                        }
                    } catch (ClassNotFoundException e) {
                        // Any lookup failure is logged and nothing is inserted.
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
            public void onGroupSelected(int position) {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results leave both lists unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 102:
                    // A camera result appends one picture to both lists and rebuilds the strip's
                    // adapter.
                    selectedImages.add(cameraImagePath);
                    picAdapter = new ImageGridAdapter(mContext, selectedImages, 8);
                    dynamicPicsList.setAdapter(picAdapter);
                    imagePaths.add(cameraImagePath);
                    break;
                case 101:
                    if (data != null) {
                        // Request 101 comes from either the album screen or the previewer. The
                        // returned list replaces the selection, and a missing extra falls back to
                        // an empty list.
                        selectedImages = data.getStringArrayListExtra("intent_images");
                    }
                    if (selectedImages == null) {
                        selectedImages = new ArrayList<String>();
                    }
                    picAdapter = new ImageGridAdapter(mContext, selectedImages, 8);
                    dynamicPicsList.setAdapter(picAdapter);
                    // imagePaths is rebuilt from the new selection so that uploads match what is
                    // shown.
                    imagePaths.clear();
                    imagePaths.addAll(selectedImages);
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void submitDynamic() {

        // Each request is signed by SignUtils from the user id and the current time in
        // milliseconds; the same time is sent as the timestamp.
        long time = (new Date()).getTime();
        Map<String, String> map = new HashMap<String, String>();
        map.put("timestamp", "" + time);
        map.put("userid", "" + mUserId);
        map.put("token", SignUtils.buildSignWithUser(mUserId, time));
        map.put("summary", contentText);
        // Three comma-separated lists in matching order, for example keys "k1,k2", widths
        // "720,640" and heights "1280,480". All three are empty when no pictures were chosen.
        map.put("key2", uploadKeys.toString());
        map.put("width2", uploadWidths.toString());
        map.put("height2", uploadHeights.toString());

        HttpUtils.post(mContext, "DYAddTopic.ashx", map, new HttpCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    AppUtils.dismissDialog(progressDialog, AddDynamicActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // -999 marks a reply that could not be parsed. A reply with no code field counts
                // as 1, which is success.
                int code = -999;
                String des = "";
                try {
                    JSONObject obj = new JSONObject(response);
                    code = obj.optInt("code", 1);
                    des = obj.optString("des");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // A positive code ends the activity with RESULT_OK. Otherwise it stays open
                    // and shows a connection error or the server's message.
                    if (code > 0) {
                        if (!TextUtils.isEmpty(des)) {
                            AppUtils.showToast(mContext, des);
                        }
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        if (code == -999) {
                            AppUtils.showToastRes(mContext, R.string.connct_error);
                        } else if(!TextUtils.isEmpty(des)) {
                            AppUtils.showToast(mContext, des);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onBack() {
        // Back first collapses an open reply bar, then asks before discarding pictures, and only
        // otherwise finishes.
        if (replyLayout.getVisibility() == View.VISIBLE) {
            autoHeightPanel.hideAutoView();
            emotionButton.setVisibility(View.VISIBLE);
            keyboardButton.setVisibility(View.INVISIBLE);
            replyLayout.setVisibility(View.GONE);
        } else if (selectedImages.size() > 0) {
            showCancelDialog();
        } else {
            finish();
        }
    }


    private void showCancelDialog() {

        // The positive button finishes the activity and drops the draft; the negative button only
        // closes the dialog.
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(mContext);

        builder.setMessage(getResources().getString(R.string.dialog_dynamic_cancel))
                .setPositiveButton(getResources().getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                finish();
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.cancel();
                            }
                        });

        builder.create().show();

    }

    private void uploadNextImage() {
        // Takes the next path off the front of the queue and decodes it with the app's
        // picture-size setting. It is then JPEG-compressed at the app's quality setting.
        final Bitmap bitmap = BitmapUtils.loadBitmapByWidth(pendingPaths.remove(0), AppUtils.getIntentPicSize(MyApplication.getInstance().getApplicationContext()));
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, AppUtils.getIntentPicPress(MyApplication.getInstance().getApplicationContext()), stream);
        byte[] data = stream.toByteArray();
        // The object key is a nonce for the user plus ".jpg", and SignUtils.getSettingKey supplies
        // the upload token.
        uploadManager.put(data, SignUtils.generateNonce(mUserId) + ".jpg", SignUtils.getSettingKey(mContext), new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject res) {
                if (info.isOK()) {
                    // The queue was already shortened, so size 0 here means this was the last
                    // picture: it is appended without a trailing comma and the post is sent. With
                    // two pictures, the first completion appends "k1," and recurses, and the
                    // second appends "k2", giving "k1,k2".
                    if (pendingPaths.size() > 0) {
                        uploadKeys.append(key).append(",");
                        uploadWidths.append(bitmap.getWidth()).append(",");
                        uploadHeights.append(bitmap.getHeight()).append(",");
                        uploadNextImage();
                    } else {
                        uploadKeys.append(key);
                        uploadWidths.append(bitmap.getWidth());
                        uploadHeights.append(bitmap.getHeight());
                        submitDynamic();
                    }
                } else {
                    // A failed upload shows the error and stops the chain, so submitDynamic is not
                    // called. Earlier entries stay in the buffers until the next publish resets
                    // them.
                    AppUtils.showToast(mContext, info.error);
                    try {
                        AppUtils.dismissDialog(progressDialog, AddDynamicActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, null);
    }

    private void checkUserStat() {

        long time = (new Date()).getTime();
        Map<String, String> map = new HashMap<String, String>();
        map.put("timestamp", "" + time);
        map.put("userid", "" + mUserId);
        map.put("token", SignUtils.buildSignWithUser(mUserId, time));

        HttpUtils.post(mContext, "DYGetUserStat.ashx", map, new HttpCallback() {
            @Override
            public void onSuccess(String response) {
                // Defaults: code -999 means an unreadable reply, and flag 0 means posting is
                // allowed.
                int flag = 0;
                int code = -999;
                String des = "", title = "", confirm1Text = "", content = "", confirm2Text = "";
                try {
                    JSONObject obj = new JSONObject(response);
                    code = obj.optInt("code", 1);
                    des = obj.optString("des");
                    JSONObject result = obj.optJSONObject("result");
                    // If result is absent, the exception is caught after code was already read, so
                    // flag stays 0.
                    flag = result.optInt("Flag");
                    title = result.optString("Title");
                    confirm2Text = result.optString("Button2");
                    content = result.optString("Notice");
                    confirm1Text = result.optString("Button");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (code > 0) {
                        // Flag 1 blocks posting and shows a dialog built from the server's title,
                        // notice and button texts.
                        if (flag == 1) {
                            showVipDialog(title, content, confirm1Text, confirm2Text);
                        } else {
                            // The text is filtered once, here, before the progress dialog and the
                            // uploads start.
                            contentText = TextFilterUtil.filterText(mContext, contentEdit.getText().toString());

                            progressDialog = AppUtils.showProgressDialog(mContext, getString(R.string.being_sending), false);
                            // Copies imagePaths so the upload queue can be consumed without
                            // touching the selection.
                            pendingPaths = new ArrayList<String>();
                            pendingPaths.addAll(imagePaths);
                            uploadKeys = new StringBuffer();
                            uploadHeights = new StringBuffer();
                            uploadWidths = new StringBuffer();
                            // With no pictures, the post goes straight to submitDynamic with empty
                            // lists.
                            if (pendingPaths.size() > 0) {
                                uploadNextImage();
                            } else {
                                submitDynamic();
                            }
                        }
                    } else {
                        if (code == -999) {
                            AppUtils.showToastRes(mContext, R.string.connct_error);
                        } else if (!TextUtils.isEmpty(des)) {
                            AppUtils.showToast(mContext, des);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void showVipDialog(String title, String content, String confirm1Text, String confirm2Text) {
        // The dialog is not cancelable, so only its three buttons close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.dialog_translucent);
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_dlg_open_vip, null);
        builder.setView(view);
        builder.setCancelable(false);
        final Dialog dialog = builder.create();
        TextView titleText = (TextView) view.findViewById(R.id.tv_title);
        TextView contentText = (TextView) view.findViewById(R.id.tv_content);
        TextView confirmText1 = (TextView) view.findViewById(R.id.tv_confirm1);
        TextView confirmText2 = (TextView) view.findViewById(R.id.tv_confirm2);
        TextView cancelText = (TextView) view.findViewById(R.id.tv_confirm3);
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.ll_vip_panel);
        // The panel is three quarters of the screen width, for example 810 px on a 1080 px screen.
        layout.getLayoutParams().width = AppUtils.getScreenWidth(mContext) * 3 / 4;
        titleText.setText(title);
        contentText.setText(content);
        confirmText1.setText(confirm1Text);
        // The second button's text and visibility are set only when the server sent text for it.
        if(!TextUtils.isEmpty(confirm2Text)) {
            confirmText2.setText(confirm2Text);
            confirmText2.setVisibility(View.VISIBLE);
        }

        confirmText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The first button opens VipCenterActivity and the second opens
                // VideoCertificateActivity; each closes the dialog first.
                Intent intent = new Intent(mContext, VipCenterActivity.class);
                startActivity(intent);
            }
        });

        confirmText2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(mContext, VideoCertificateActivity.class);
                startActivity(intent);
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
