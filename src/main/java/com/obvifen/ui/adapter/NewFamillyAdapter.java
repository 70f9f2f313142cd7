/*
 * Shows incoming family requests as rows with a name, a verification message, a round avatar and a
 * status label, drawn from a list of AddUserModel. setUsers swaps the whole list and redraws.
 * onCreateViewHolder captures the parent's Context, and onBindViewHolder later uses it to look up
 * colors, so binding relies on a holder having been created first, as RecyclerView guarantees.
 * Only rows whose status is 1 respond to taps, which pass the bound model to the
 * OnListItemListener given at construction.
 */
package com.obvifen.ui.adapter;

import android.content.Context;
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
import com.obvifen.model.AddUserModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class NewFamillyAdapter extends RecyclerView.Adapter<NewFamillyAdapter.ViewHolder>
{


    public interface OnListItemListener
    {
        public void onItemClick(AddUserModel item);
    }

    /**
     * Holds the caller's list itself rather than a copy, and getItemCount calls size() on it, so
     * the constructor and setUsers need a non-null list.
     */
    private List<AddUserModel> mValues;
    private OnListItemListener mListener;

    /**
     * Set in onCreateViewHolder rather than the constructor, so it stays null until the first
     * holder is inflated.
     */
    private Context mContext;

    public NewFamillyAdapter(List<AddUserModel> items, OnListItemListener listener)
    {
        mValues = items;
        mListener = listener;
    }


    @Override
    public int getItemCount()
    {
        return mValues.size();
    }

    /**
     * Replaces the list reference instead of copying it, so later edits to the caller's list
     * appear on the next redraw.
     */
    public void setUsers(List<AddUserModel> list)
    {
        mValues = list;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position)
    {
        holder.mItem = mValues.get(position);
        holder.familly_user_name.setText(mValues.get(position).fullName);

        String info = mValues.get(position).verificationInfo;

        // An empty or null verification text falls back to a fixed default message, so the second
        // line is never blank.
        if (TextUtils.isEmpty(info)) {
            info = "请求添加您为家人";
        }
        holder.familly_user_number.setText(info);

        // A network load happens only when there is a non-empty image path, which is appended to a
        // fixed base URL. The placeholder covers the loading, empty and failed cases.
        // RoundedBitmapDisplayer(120) rounds the corners with a radius of 120 px, and results are
        // cached in memory and on disk.
        if (!TextUtils.isEmpty(mValues.get(position).imagepath)) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.mipmap.default_head_img)
                    .showImageForEmptyUri(R.mipmap.default_head_img)
                    .showImageOnFail(R.mipmap.default_head_img)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .displayer(new RoundedBitmapDisplayer(120))
                    .build();

            String imageUrl = mValues.get(position).imagepath;
            Log.e("imageUrl====", imageUrl);
            ImageLoader.getInstance().displayImage("https://images.example" + imageUrl, holder.iv_head, options);
        } else {
            // This is set explicitly because a recycled holder may still show the previous row's
            // avatar.
            holder.iv_head.setImageResource(R.mipmap.default_head_img);
        }

        // The status picks the button label and color. Status 1 uses the unauthorized color and is
        // the only state that acts on a tap; statuses 2, 3 and 4 share the authorized color. It is
        // final so the click listener below can read it.
        final int status = Integer.valueOf(mValues.get(position).status);
        if (status == 1) {
            holder.add_familly_btn.setText("查看");
            holder.add_familly_btn.setTextColor(mContext.getResources().getColor(R.color.familly_request_text_color_unauthorized));
        } else if (status == 2) {
            holder.add_familly_btn.setText("已添加");
            holder.add_familly_btn.setTextColor(mContext.getResources().getColor(R.color.familly_request_text_color_authorized));
        } else if (status == 3) {
            holder.add_familly_btn.setText("已拒绝");
            holder.add_familly_btn.setTextColor(mContext.getResources().getColor(R.color.familly_request_text_color_authorized));
        } else if (status == 4) {
            holder.add_familly_btn.setText("已取消");
            holder.add_familly_btn.setTextColor(mContext.getResources().getColor(R.color.familly_request_text_color_authorized));
        }


        // The listener is reattached on every bind so it captures this row's status. holder.mItem
        // is read at click time, so the listener gets whatever item the holder is bound to then.
        holder.rl_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(status == 1)
                {
                    mListener.onItemClick(holder.mItem);
                }
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        mContext = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_item,parent,false);
        return new ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {

        public final View mView;
        public final ImageView iv_head;
        public final TextView familly_user_name;
        public final TextView familly_user_number;
        public final TextView add_familly_btn;
        public final RelativeLayout rl_info;
        public AddUserModel mItem;

        public ViewHolder(View view)
        {
            super(view);
            mView = view;
            iv_head = (ImageView) view.findViewById(R.id.iv_head);
            familly_user_name = (TextView) view.findViewById(R.id.familly_user_name);
            familly_user_number = (TextView) view.findViewById(R.id.familly_user_number);
            add_familly_btn = (TextView) view.findViewById(R.id.add_familly_btn);
            rl_info = (RelativeLayout) view.findViewById(R.id.rl_info);
        }

        @Override
        public String toString()
        {
            return super.toString() + " '" + familly_user_name.getText() + "'";
        }
    }
}
