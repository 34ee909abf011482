/*
 * Lets the user choose gallery images: every media-store image is listed in a grid, newest
 * modified first, and each ticked image is mirrored as a thumbnail in a bottom strip. Grid toggles
 * report through ImageToggleListener to the activity. The activity enforces the single or maximum
 * count, keeps selectedViews and selectedImages in step, and updates the "n/max" counter. In pick
 * mode the first tapped image is returned at once. Otherwise the OK button returns the list, and
 * back returns it with RESULT_CANCELED. A receiver registered between onResume and onPause
 * rebuilds the grid on storage events.
 */
package com.tortelix.douyue.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.tortelix.douyue.R;
import com.tortelix.douyue.util.AppUtils;
import com.tortelix.douyue.util.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

@SuppressLint({"ShowToast", "NewApi"})
public class AlbumImageGridActivity extends BaseActivity {

    private GridView gridView;
    private AlbumImageGridActivity.ImageGridAdapter adapter;
    // Raw entries from ImageUtils grouping. Each entry is split on '&', and only the segment after
    // the first '&' is kept as a path in imagePaths.
    private ArrayList<String> allImagePaths = new ArrayList<String>();
    private LinearLayout selectedImageLayout;
    private HorizontalScrollView selectedScrollView;
    private ProgressBar progressBar;
    private LinearLayout okButton;
    private RelativeLayout bottomLayout;
    // Grid order of paths. The adapter holds this very list, so changing it and calling
    // notifyDataSetChanged updates the grid.
    private ArrayList<String> imagePaths = new ArrayList<String>();
    // Maps each path to its thumbnail in the bottom strip. A key here means the path is selected,
    // which is what removeSelected tests.
    private HashMap<String, ImageView> selectedViews = new HashMap<String, ImageView>();
    // Ordered selection returned to the caller under "intent_images". onCreate replaces it with
    // the incoming extra, or with an empty list when that extra is absent.
    private ArrayList<String> selectedImages = new ArrayList<String>();

    private TextView selectCountText;
    // Limit read from "intentpiccount", 8 when absent. It is not consulted in single mode, where
    // the limit is one.
    private int maxSelectCount;
    private boolean singleMode = false;
    // Pick mode hides the bottom strip and finishes on the first tapped image, returning that
    // single path as a string extra.
    private boolean pickMode = false;

    // Called after a grid toggle click with the cell position, its path and the toggle's state
    // after the click.
    public interface ImageToggleListener {
        void onToggle(ToggleButton imageView, int position, String imagePath, boolean isChecked);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_image);
        selectedImages = getIntent().getStringArrayListExtra("intent_images");
        maxSelectCount = getIntent().getIntExtra("intentpiccount", 8);
        if (selectedImages == null) {
            selectedImages = new ArrayList<String>();
        }
        singleMode = getIntent().getBooleanExtra("isSinglePic", false);
        pickMode = getIntent().getBooleanExtra("intent_isselectpic", false);
        loadImages();
        // Keeps the segment after the first '&' of each entry, then sorts so the most recently
        // modified file comes first.
        for (String pathTime : allImagePaths) {
            imagePaths.add(pathTime.split("&")[1]);
        }
        Collections.sort(imagePaths, new PathTimeComparator());
        initViews();
        setListeners();
    }

    private BroadcastReceiver mediaReceiver = null;

    @Override
    protected void onResume() {
        super.onResume();
        // The "file" data scheme is needed because these storage broadcasts carry file URIs; a
        // filter without it would not match them.
        final IntentFilter filter = new IntentFilter(
                Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addDataScheme("file");
        mediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Rebuilds paths from the media store on each storage event. This rebuilt list
                    // is not passed through the comparator, so its order follows the grouping map.
                    loadImages();
                    imagePaths.clear();
                    for (String pathTime : allImagePaths) {
                        imagePaths.add(pathTime.split("&")[1]);
                    }
                    // The old adapter's listener is carried over so toggles keep working on the
                    // replacement adapter, which shares the same selectedImages list.
                    ImageToggleListener toggleListener = adapter.toggleListener;
                    adapter = new AlbumImageGridActivity.ImageGridAdapter(
                            AlbumImageGridActivity.this, imagePaths, selectedImages);
                    adapter.setToggleListener(toggleListener);
                    gridView.setAdapter(adapter);
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.showToastRes(mContext, R.string.no_sdcard);
                }
            }
        };
        registerReceiver(mediaReceiver, filter);
    }

    @Override
    protected void onPause() {
        // Unregistering here pairs with registration in onResume, so each resume creates a fresh
        // receiver.
        super.onPause();
        if (mediaReceiver != null) {
            unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    // Binds each path to an image and a toggle. It stores no selection of its own but reads the
    // list passed in, which in this activity is the live selectedImages.
    private class ImageGridAdapter extends BaseAdapter implements View.OnClickListener {
        private ArrayList<String> images;
        private Context context;
        private ImageToggleListener toggleListener;
        private DisplayMetrics metrics;
        private ArrayList<String> selectedPaths;
        public ImageGridAdapter(Context context, ArrayList<String> imagePaths, ArrayList<String> selectedImages) {
            this.context = context;
            this.images = imagePaths;
            // A null selection list becomes an empty one so isSelected can loop without a null
            // check.
            if (selectedImages != null) {
                this.selectedPaths = selectedImages;
            } else {
                this.selectedPaths = new ArrayList<String>();
            }
            metrics = new DisplayMetrics();
            ((Activity) this.context).getWindowManager()
                    .getDefaultDisplay().getMetrics(metrics);

        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0; binding and clicks work by position only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // The holder is stored both in the outer holder field and in the view tag;
                // recycled views get it back from the tag.
                holder = new AlbumImageGridActivity.ViewHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.griditem_album_select_img, parent, false);
                holder.imageView = (ImageView) convertView.findViewById(R.id.image_view);
                holder.toggleButton = (ToggleButton) convertView.findViewById(R.id.toggle_button);
                convertView.setTag(holder);
            } else {
                holder = (AlbumImageGridActivity.ViewHolder) convertView.getTag();
            }

            int size = images.size();
            String path;
            // A position at or past the end falls back to "camera_default". Any path containing
            // "default" shows the placeholder drawable instead of loading a file.
            if (images != null && size > position) {
                path = images.get(position);
            } else {
                path = "camera_default";
            }

            if (path.contains("default")) {
                // Glide requests are skipped once the activity is finishing.
                if (!isFinishing()) {
                    Glide.with(context)
                            .load(Integer.valueOf(R.drawable.img_placeholder)).centerCrop()
                            .into(holder.imageView);
                }
            } else {
                if (!isFinishing()) {
                    Glide.with(context)
                            .load(path).centerCrop()
                            .placeholder(R.drawable.img_placeholder).into(holder.imageView);
                }
            }

            // The position tag lets the shared click listener map back to the right path. Because
            // cells are recycled, the tag is reset on every bind.
            holder.toggleButton.setTag(position);
            holder.toggleButton.setOnClickListener(this);
            // 选择状态
            if (isSelected(path)) {
                holder.toggleButton.setChecked(true);
            } else {
                holder.toggleButton.setChecked(false);
            }

            return convertView;
        }

        // 是否已选中
        private boolean isSelected(String path) {
            for (String pathString : selectedPaths) {
                if (pathString.equals(path)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onClick(View v) {
            // The click has already flipped the toggle, so isChecked() is the new state, for
            // example true when the user has just ticked it.
            if (v instanceof ToggleButton) {
                ToggleButton toggleButton = (ToggleButton) v;
                int position = (Integer) toggleButton.getTag();
                int size = images.size();
                // A click whose tagged position is no longer inside images is dropped.
                if (images != null && toggleListener != null && position < size) {
                    toggleListener.onToggle(toggleButton,
                            position,
                            images.get(position),
                            toggleButton.isChecked()
                    );
                }
            }
        }

        public void setToggleListener(ImageToggleListener toggleListener) {
            this.toggleListener = toggleListener;
        }

    }

    class ViewHolder {
        public ImageView imageView;
        public ToggleButton toggleButton;
    }

    // Last holder bound by getView. It is shared across calls and meaningful only within a single
    // getView.
    ViewHolder holder;

    private void initViews() {
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        progressBar.setVisibility(View.GONE);
        gridView = (GridView) findViewById(R.id.myGrid);
        adapter = new AlbumImageGridActivity.ImageGridAdapter(this, imagePaths, selectedImages);
        gridView.setAdapter(adapter);
        selectedImageLayout = (LinearLayout) findViewById(R.id.selected_image_layout);
        bottomLayout = (RelativeLayout) findViewById(R.id.bottom_layout);
        okButton = (LinearLayout) findViewById(R.id.ok_button);
        selectCountText = (TextView) findViewById(R.id.selectecount);
        selectedScrollView = (HorizontalScrollView) findViewById(R.id.scrollview);
        // Must run after selectCountText is looked up, since it writes the counter.
        showSelectedImages();
        toolbar_title.setText(R.string.str_album);
        toolbar_iv_left.setVisibility(View.VISIBLE);
        toolbar_tv_right.setVisibility(View.VISIBLE);
        if (pickMode) {
            bottomLayout.setVisibility(View.GONE);
        } else {
            bottomLayout.setVisibility(View.VISIBLE);
        }

        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar back icon replays a back key press so it follows the same path as
                // the hardware key in onKeyDown, including RESULT_CANCELED.
                KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, key);

            }
        });
    }

    // Builds strip thumbnails for images the caller preselected. Tapping one removes it and
    // unticks its grid toggle when the path is still in imagePaths.
    private void showSelectedImages() {
        if (selectedImages == null) {
            return;
        }
        // 已选中状态
        for (final String path : selectedImages) {
            ImageView imageView = (ImageView) LayoutInflater.from(mContext)
                    .inflate(R.layout.view_choosed_img, selectedImageLayout, false);
            selectedImageLayout.addView(imageView);
            selectedViews.put(path, imageView);
            if (!isFinishing()) {
                Glide.with(mContext)
                        .load(path).centerCrop().placeholder(R.drawable.img_placeholder)
                        .into(imageView);
            }
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeSelected(path);
                    for (int i = 0; i < imagePaths.size(); i++) {
                        if (imagePaths.get(i).equals(path)) {
                            ToggleButton chb = (ToggleButton) getGridChildView(i, gridView)
                                    .findViewById(R.id.toggle_button);
                            chb.setChecked(false);
                            break;
                        }
                    }
                }
            });
        }
        if (singleMode) {
            selectCountText.setVisibility(View.GONE);
        } else {
            selectCountText.setVisibility(View.VISIBLE);
            // For example, 3 preselected images with the default limit show "3/8".
            selectCountText.setText(selectedImages.size() + "/" + maxSelectCount);
        }

    }

    // Returns the on-screen cell for an adapter index, or a newly inflated view from the adapter
    // when that index is scrolled out. Example: first visible 12 with 9 children covers 12..20, so
    // index 15 maps to child 3, while index 25 goes to getView.
    public View getGridChildView(int index, GridView gridView) {
        int firstListItemPosition = gridView.getFirstVisiblePosition();
        int lastListItemPosition = firstListItemPosition
                + gridView.getChildCount() - 1;
        if (index < firstListItemPosition || index > lastListItemPosition) {
            return gridView.getAdapter().getView(index, null, gridView);
        } else {
            final int childIndex = index - firstListItemPosition;
            return gridView.getChildAt(childIndex);
        }
    }

    private void setListeners() {

        adapter.setToggleListener(new ImageToggleListener() {
            @Override
            public void onToggle(final ToggleButton toggleButton, int position, final String path,
                                 boolean isChecked) {
                if (pickMode) {
                    Intent data = new Intent();
                    data.putExtra("intent_images", path);
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    // The count checks run before the checked state is read, so at the limit a tap
                    // either rejects a new image or removes a selected one. With max 8 and 8
                    // selected, ticking a new image unticks it and shows a toast. Tapping an
                    // already selected image removes it and shows 7/8.
                    int currentNum = selectedImages.size();
                    if (singleMode) {
                        if (currentNum >= 1) {  //单选只选一张
                            toggleButton.setChecked(false);
                            if (!removeSelected(path)) {
                                AppUtils.showToast(mContext, "只能选择1张图片");
                            }
                            return;
                        }
                    } else if (currentNum >= maxSelectCount) { //设置最大可选中
                        toggleButton.setChecked(false);
                        if (!removeSelected(path)) {
                            AppUtils.showToast(mContext, "只能选择" + maxSelectCount + "张图片");
                        }
                        return;
                    }
                    if (isChecked) {
                        // A path that already has a thumbnail is ignored, so this branch never
                        // adds the same path twice to the strip or to selectedImages.
                        if (!selectedViews.containsKey(path)) {
                            ImageView imageView = (ImageView) LayoutInflater.from(mContext)
                                    .inflate(R.layout.view_choosed_img, selectedImageLayout, false);
                            selectedImageLayout.addView(imageView);

                            // Delayed 100 ms so the strip has measured the new child. Scrolling to
                            // strip width minus viewport width, for example 900 - 720 = 180,
                            // brings the newest thumbnail into view.
                            imageView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    int offset = selectedImageLayout.getMeasuredWidth()
                                            - selectedScrollView.getWidth();
                                    if (offset > 0) {
                                        selectedScrollView.smoothScrollTo(offset, 0);
                                    }
                                }
                            }, 100);

                            selectedViews.put(path, imageView);
                            selectedImages.add(path);
                            if (!isFinishing()) {
                                Glide.with(AlbumImageGridActivity.this.mContext)
                                        .load(path).centerCrop()
                                        .placeholder(R.drawable.img_placeholder)
                                        .into(imageView);
                            }
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The toggle tapped may since hold another cell, so the
                                    // visible cells are bound again from the selection.
                                    removeSelected(path);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                            // Counter after adding, for example "4/8" when the fourth image is
                            // ticked.
                            selectCountText.setText(selectedImages.size() + "/" + maxSelectCount);
                        }
                    } else {
                        // Unticking a selected cell drops its thumbnail and list entry together.
                        removeSelected(path);
                    }
                }
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent data = new Intent();
                data.putStringArrayListExtra("intent_images", selectedImages);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    // Removes a path from the strip, the map and the list together, then updates the counter. It
    // returns false when the path was not selected, and callers use that result to decide whether
    // to show the limit toast.
    private boolean removeSelected(String path) {
        if (selectedViews.containsKey(path)) {
            selectedImageLayout.removeView(selectedViews.get(path));
            selectedViews.remove(path);
            removeFromList(selectedImages, path);
            selectCountText.setText(selectedImages.size() + "/" + maxSelectCount);
            return true;
        }
        return false;
    }

    // Removes only the first equal entry, matching by value rather than by identity.
    private void removeFromList(ArrayList<String> list, String path) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).equals(path)) {
                list.remove(i);
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Empties the shared list and notifies the adapter before dropping the references. When
        // the list is already empty, nothing is cleared or nulled.
        int size = imagePaths.size();
        if (gridView != null && imagePaths != null && size > 0) {
            imagePaths.clear();
            adapter.notifyDataSetChanged();
            gridView = null;
            imagePaths = null;
        }
    }

    // Orders paths by file modification time, descending. An older path1 returns 1 and sorts after
    // path2, so the newest file comes first; equal times compare as 0.
    private class PathTimeComparator implements Comparator {
        @Override
        public int compare(Object path1, Object path2) {
            return compareByModified((String) path1, (String) path2);
        }

        public int compareByModified(String path1, String path2) {
            if (new File(path1).lastModified() < new File(path2).lastModified()) {
                return 1;
            } else if (new File(path1).lastModified() == new File(path2).lastModified()) {
                return 0;
            } else {
                return -1;
            }
        }
    }

    // Fills allImagePaths from every image row in external storage. A null cursor or a failed
    // query shows the no-storage toast and leaves the previous list unchanged.
    private void loadImages() {
        Cursor cursor = null;

        try {
            cursor = getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
            if (cursor == null) {
                AppUtils.showToastRes(mContext, R.string.no_sdcard);
                return;
            }
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            AppUtils.showToastRes(mContext, R.string.no_sdcard);
            return;
        }
        HashMap<String, LinkedList<String>> hashMap = ImageUtils.groupImagesByBucket(cursor);
        allImagePaths.clear();
        for (Map.Entry<String, LinkedList<String>> entry : hashMap.entrySet()) {
            LinkedList<String> linkedList = entry.getValue();
            if (linkedList != null) {
                if (linkedList.size() > 0) {
                    allImagePaths.addAll(linkedList);
                }
            }
        }
        // The cursor is closed only after the grouping has read it.
        cursor.close();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first, non-repeat back press returns the current selection with RESULT_CANCELED.
        // Held-key repeats and other keys fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Intent data = new Intent();
            data.putStringArrayListExtra("intent_images", selectedImages);
            setResult(RESULT_CANCELED, data);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
