/*
 * Builds one page per KeyModel for an indicator banner, reading entries from the inherited mDatas
 * list. Every entry except the last shows its lock name and two links. One link opens the unlock
 * history, passing the lock id, and the other opens the lock details, passing the whole model. The
 * last entry is drawn as an add-lock tile with both links hidden. On every page the door image
 * forwards its position to the listener given to setImageOnItemOnClickListener. All clicks are
 * filtered through AppUtils.isNotFastClick to drop rapid repeats.
 */
package com.eldatia.caogen.smartlock.utils.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.flyco.banner.widget.Banner.BaseIndicatorBanner;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.activity.LockDetilesActivity;
import com.eldatia.caogen.smartlock.activity.OpenLockHistoryActivity;
import com.eldatia.caogen.smartlock.bluetooth.model.KeyModel;
import com.eldatia.caogen.smartlock.utils.AppUtils;

public class HomeBanner extends BaseIndicatorBanner<KeyModel,HomeBanner> {
    public HomeBanner(Context context) {
        this(context, null);
    }

    public HomeBanner(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public HomeBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public View onCreateItemView(final int position) {

        View itemView = View.inflate(mContext, R.layout.item_zoom_view, null);
        TextView tv_lock_name = (TextView)itemView.findViewById(R.id.tv_lock_name);
        ImageView iv_open_door = (ImageView)itemView.findViewById(R.id.iv_open_door);
        TextView tv_key_history = (TextView)itemView.findViewById(R.id.tv_key_history);
        TextView tv_key_detiles = (TextView)itemView.findViewById(R.id.tv_key_detiles);
        // A null entry returns the inflated layout unchanged, with the template text and no click
        // listeners.
        final KeyModel keyModel = mDatas.get(position);
        if(keyModel != null){
            // 最后一项为“添加门锁”入口
            if(position == mDatas.size()-1){
                tv_lock_name.setText("添加常用门锁");
                // The door image still gets its click listener below, so tapping the add tile
                // reports position mDatas.size()-1 to the listener.
                iv_open_door.setImageResource(R.drawable.selector_home_add);
                tv_key_history.setVisibility(GONE);
                tv_key_detiles.setVisibility(GONE);
            }else{
                tv_lock_name.setText(keyModel.getLockName());
                tv_key_history.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(AppUtils.isNotFastClick()){
                            // The extras are keyed by the literal strings "LockId" and "KeyModel",
                            // which the started activities have to read back under the same keys.
                            mContext.startActivity(new Intent(mContext,OpenLockHistoryActivity.class)
                                    .putExtra("LockId",keyModel.getLockId()));
                        }
                    }
                });
                tv_key_detiles.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(AppUtils.isNotFastClick()) {
                            // Passing the model object as an extra compiles only because KeyModel
                            // is Serializable or Parcelable.
                            mContext.startActivity(new Intent(mContext, LockDetilesActivity.class)
                                    .putExtra("KeyModel",keyModel));
                        }
                    }
                });
            }
            iv_open_door.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(AppUtils.isNotFastClick()) {
                        // The position captured from onCreateItemView is the same index used into
                        // mDatas, so the listener can look up the entry itself.
                        mImageOnItemOnClick.setImageOnItemOnClick(position);
                    }
                }
            });
        }
        return itemView;
    }

    /**
     * Stays null until setImageOnItemOnClickListener is called, and the door click dereferences it
     * without a check, so it must be set before the banner is shown.
     */
    private ImageOnItemOnClick mImageOnItemOnClick;
    public interface ImageOnItemOnClick{
        public void setImageOnItemOnClick(int position);
    }
    public void setImageOnItemOnClickListener(ImageOnItemOnClick listener){
        this.mImageOnItemOnClick = listener;
    }

    @Override
    public void onTitleSlect(TextView tv, int position) {

    }
}
