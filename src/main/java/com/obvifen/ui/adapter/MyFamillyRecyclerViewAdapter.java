/*
 * Lists family members with a name and a round avatar. It has one listener for tapping a row and
 * another for the delete icon. The constructor's list is kept by reference: removeByPosition
 * changes it directly, and setFamillyList only triggers a redraw of it. Avatars with a stored path
 * load through ImageLoader with default_head_img as the fallback, and members without a path get
 * that image directly.
 */
package com.obvifen.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.model.UserModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that displays a list of family members ({@link UserModel}).
 */
public class MyFamillyRecyclerViewAdapter extends RecyclerView.Adapter<MyFamillyRecyclerViewAdapter.ViewHolder> {
    public static final String TAG = "FamilyAdapter";
    private List<UserModel> mValues;
    /**
     * Receives delete-icon taps together with the member and its row position.
     */
    private final OnListFragmentInteractionListener mListener;
    private OnFamillyDetailListener mDetailListener;

    public MyFamillyRecyclerViewAdapter(List<UserModel> items, OnListFragmentInteractionListener listener,OnFamillyDetailListener detailListener) {
        mValues = items;
        mListener = listener;
        mDetailListener = detailListener;
    }
    @Override
    public int getItemCount() {
       Log.i(TAG,"item count ="+mValues.size());
        // mValues must not be null. The count is logged on every call.
        return mValues.size();
    }

    public void removeByPosition(int position) {
        Log.i(TAG,position+"removeByPosition before "+mValues.size());
        // List.remove with an int removes by index. A position outside 0 to size minus 1 throws
        // IndexOutOfBoundsException.
        mValues.remove(position);
        Log.i(TAG,position+"removeByPosition after "+mValues.size());
        // A full refresh rebinds all rows, so each delete listener picks up its shifted position.
        this.notifyDataSetChanged();
    }

    /**
     * Redraws from mValues and reads familyList only for the log. New data must already be in
     * mValues, and a null familyList throws on size().
     */
    public void setFamillyList(List<UserModel> familyList) {
        Log.i(TAG,"数据改变，刷新适配器"+familyList.size());
        this.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        Log.i(TAG,"onBindViewHolder,position="+position+","+mValues.get(position).fullName);
        holder.mItem =  mValues.get(position);
        holder.tv_name.setText(mValues.get(position).fullName);
        // TextUtils.isEmpty treats both null and an empty string as having no avatar.
        if(!TextUtils.isEmpty(mValues.get(position).imagepath)) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.mipmap.default_head_img) //设置图片在下载期间显示的图片
                    .showImageForEmptyUri(R.mipmap.default_head_img)//设置图片Uri为空或是错误的时候显示的图片
                    .showImageOnFail(R.mipmap.default_head_img)  //设置图片加载/解码过程中错误时候显示的图片
                    .cacheInMemory(true)//设置下载的图片是否缓存在内存中
                    .cacheOnDisk(true)//设置下载的图片是否缓存在SD卡中
                    .displayer(new RoundedBitmapDisplayer(120))//是否设置为圆角，弧度为多少
                    .build();//构建完成
            String imageUrl = mValues.get(position).imagepath;
            Log.e("imageUrl====", imageUrl);
            // imagepath is taken as a path and appended to a fixed host before loading.
            ImageLoader.getInstance().displayImage("https://portal.example" + imageUrl, holder.iv_head, options);
        }else {
            // Set explicitly because a recycled holder may still show another member's picture.
            holder.iv_head.setImageResource(R.mipmap.default_head_img);
        }
        holder.rl_familly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mDetailListener != null) {
                    // Uses holder.mItem, which this bind has just set, so the tap reports the
                    // member currently shown.
                    mDetailListener.onClick(holder.mItem);
                }
            }
        });
        holder.iv_delet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // position is the value captured at bind time. A removal is followed by a full
                    // refresh, which rebinds rows with their new positions.
                    mListener.onListFragmentInteraction(holder.mItem,position);
                }
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_familly, parent, false);
        return new ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView iv_head;
        public final ImageView iv_delet;
        public final TextView tv_name;
        public UserModel mItem;
        public RelativeLayout rl_familly;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            iv_head =  (ImageView)view.findViewById(R.id.iv_user_head);
            iv_delet = (ImageView) view.findViewById(R.id.iv_delet);
            tv_name = (TextView) view.findViewById(R.id.tv_name);
            rl_familly = (RelativeLayout)view.findViewById(R.id.rl_familly);
        }

        @Override
        public String toString() {
            // Appends the shown name, so logged holders can be told apart.
            return super.toString() + " '" + tv_name.getText() + "'";
        }
    }

    public  interface OnFamillyDetailListener {
        void onClick(UserModel item);
    }

    public interface OnListFragmentInteractionListener {

        void onListFragmentInteraction(UserModel item,int position);
    }
}
