/*
 * Shows users as rows with a name, a phone number and a fixed user icon, reusing the user_item
 * layout and its view ids. Taps on the add button go to the OnListItemListener along with the
 * row's UserModel. The list passed to the constructor is the adapter's own store, and setUsers
 * adds to it.
 */
package com.obvifen.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.model.UserModel;

import java.util.List;

public class UsersRecyclerViewAdapter extends RecyclerView.Adapter<UsersRecyclerViewAdapter.ViewHolder> {


    public interface OnListItemListener {
        public void onItemClick(UserModel item);
    }

    /**
     * This is the caller's list, not a copy. Because it is final it can only change in place.
     */
    private final List<UserModel> mValues;
    private OnListItemListener mListener;

    public UsersRecyclerViewAdapter(List<UserModel> items, OnListItemListener listener) {
        mValues = items;
        mListener = listener;
    }


    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Appends instead of replacing, so calling it twice with the same users lists them twice. The
     * list given to the constructor grows as well.
     */
    public void setUsers(List<UserModel> list) {
        mValues.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.tv_name.setText(mValues.get(position).fullName);
        holder.tv_number.setText(mValues.get(position).phone);
        // The icon is set on every bind, so a recycled row never keeps another row's image.
        holder.iv_head.setImageResource(R.drawable.ic_login_user);


        // Only the add button responds to taps. mListener is called here without a null check, so
        // the adapter must be constructed with a non-null listener. holder.mItem is read at click
        // time.
        holder.tv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onItemClick(holder.mItem);
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_item,parent,false);
        return new ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {


        public final View mView;
        public final ImageView iv_head;
        public final TextView tv_name;
        public final TextView tv_number;
        public final TextView tv_add;
        public UserModel mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            iv_head = (ImageView) view.findViewById(R.id.iv_head);
            tv_name = (TextView) view.findViewById(R.id.familly_user_name);
            tv_number = (TextView) view.findViewById(R.id.familly_user_number);
            tv_add = (TextView) view.findViewById(R.id.add_familly_btn);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + tv_name.getText() + "'";
        }
    }
}
