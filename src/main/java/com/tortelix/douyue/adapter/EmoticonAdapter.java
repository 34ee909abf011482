/*
 * Shows emoticon cells, each with a height and a centred square content area set through
 * setItemSize. A cell's icon is a delete picture for the "del" item, a drawable found by the
 * bean's name, or a remote small icon loaded with Glide. Icons are set only after setListener has
 * given a listener. Tapping a cell passes its bean to that listener.
 */
package com.tortelix.douyue.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.tortelix.douyue.R;
import com.tortelix.douyue.adapter.base.BaseListAdapter;
import com.tortelix.douyue.bean.EmoticonBean;
import com.tortelix.douyue.view.emoji.listener.EmoticonClickListener;

import java.util.List;

/**
 * 表情适配器
 * 
 */
@SuppressLint("InflateParams")
public class EmoticonAdapter extends BaseListAdapter<EmoticonBean> {

    //适配器布局item的高
    private int itemHeight = 0;
    //表情内容区域的宽高
    private int spacing = 0;
    
    /**
     * Null until setListener is called; it is read again at click time.
     */
    EmoticonClickListener listener;
    private Context context;

    public EmoticonAdapter(Context context, List<EmoticonBean> list) {
    	super(context, list);
    	this.context = context;
    }
    
    @Override
    public View getItemView(final int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            // The cell height comes from itemHeight at inflation, so with the default 0 the cell
            // has no height until setItemSize has run.
            convertView = inflater.inflate(R.layout.listitem_emoticon, null);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight);
            convertView.setLayoutParams(params);
        }
        /**
         * 每个表情item的初始化
         */
        ImageView ivFace = (ImageView) convertView.findViewById(R.id.item_iv_face);
        RelativeLayout rlContent = (RelativeLayout) convertView.findViewById(R.id.rl_content);
        RelativeLayout rlParent = (RelativeLayout) convertView.findViewById(R.id.rl_parent);
        
        // A square of side spacing, centred in the cell. For example, setItemSize(100, 20) gives
        // an 80 by 80 area.
        RelativeLayout.LayoutParams rl_params = new RelativeLayout.LayoutParams(spacing, spacing);
        rl_params.addRule(RelativeLayout.CENTER_IN_PARENT);
        rlContent.setLayoutParams(rl_params);

        final EmoticonBean item = getList().get(position);
        if (item != null) {
        	rlParent.setBackgroundResource(R.drawable.btn_emoion);
        	
            if(listener != null ){
            	// An empty small-icon URI means a local picture: the "del" content gets the delete
            	// icon, and any other item is looked up as a drawable named by getmName() in this
            	// package.
            	if (TextUtils.isEmpty(item.getIconSmallUri())) {
            		if (item.getContent().equals("del")) {
            			ivFace.setImageResource(R.drawable.btn_delete_emoion);
            		} else {
	            		//默认表情
	            		int resId = context.getResources().getIdentifier(item.getmName(), "drawable", context.getPackageName());  
	            		ivFace.setImageResource(resId);  
            		}
            	} else {
            		// The context must be an Activity for this cast. The remote load is skipped
            		// while that activity is finishing.
            		if (!((Activity) context).isFinishing()) {
            			Glide.with(context)
                        .load(item.getIconSmallUri())
                        .asBitmap()
                        .centerCrop()
                        .dontAnimate()
		        		.into(ivFace);
            		}
            	}
            	
            }
            // A listener is set on every bind, so a recycled cell reports the bean it currently
            // shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null ){
                        listener.onEmoticonClick(item);
                    }
                }
            });
        }
        return convertView;
    }

    /**
     * 设置item大小
     * @param itemHeight
     * @param spacing
     */
    public void setItemSize(int itemHeight, int spacing){
        this.itemHeight = itemHeight;
        // Keeps the content side rather than the gap. For example, itemHeight 100 with spacing 20
        // stores 80.
        this.spacing = this.itemHeight - spacing;
        notifyDataSetChanged();
    }
    
    public void setListener(EmoticonClickListener lis){
        this.listener = lis;
    }
    
}
