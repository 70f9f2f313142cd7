/*
 * Lists arrhythmia terms in a RecyclerView, underlines each one like a link, and opens
 * AbnormalActivity for the tapped term. The terms come from setAbnormalList. On a tap, the row
 * text is matched against the heart_abnormal string array, and the matching index picks the page
 * address from abnormal_glossary_url. Those two arrays must therefore keep the same order, and the
 * address array must be at least as long. Both arrays are loaded in onCreateViewHolder, which runs
 * before any row exists to be tapped.
 */
package com.obvifen.ui.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.ui.activity.AbnormalActivity;
import com.obvifen.ui.component.BaseApplication;

import java.util.List;

/**
 * 术语解释适配器
 */
public class AbnormalAdapter extends RecyclerView.Adapter<AbnormalAdapter.ViewHolder> {

    public static final String TAG = "AbnormalAdapter";
    //region 属性
    private List<String> abnormals;
    /**
     * 心律失常术语数组
     */
    private String[] abnormalArr;
    /**
     * 术语文档的URL数组
     */
    private String[] url;

    /**
     * These are the values returned by getItemViewType. onCreateViewHolder inflates the same
     * layout for both.
     */
    private final int TYPE_EMPTY = 0;
    private final int TYPE_NORMAL = 1;
    //endregion 属性

    @Override
    public int getItemCount() {
        // A null list, as before setAbnormalList is first called, counts as zero rows.
        return abnormals == null ? 0 : abnormals.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tv;

        public ViewHolder(View v, int viewType) {
            super(v);

            tv = (TextView) v.findViewById(R.id.tv_abnormal);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (abnormals.size() == 0) {
            return TYPE_EMPTY;
        }
        return TYPE_NORMAL;
    }

    /**
     * 给适配器设置数据
     *
     * @param abnormalList
     */
    public void setAbnormalList(List<String> abnormalList) {
        // The list is held by reference, so changes the caller makes to it later show up only
        // after another notify call.
        abnormals = abnormalList;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
            final String content = abnormals.get(position);

            SpannableString content1 = new SpannableString(content);
            // The underline covers the whole text, from 0 to its length.
            content1.setSpan(new UnderlineSpan(), 0, content.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            holder.tv.setText(content1);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Linear search for the tapped text in abnormalArr. i stops at the first exact
                    // match, or becomes -1 when no entry matches. For example, if the text equals
                    // the third entry, i is 2 and url[2] is opened.
                    int i;
                    for (i = 0; ; i++) {
                        if (i >= abnormalArr.length) {
                            i = -1;
                            break;
                        }
                        if (abnormalArr[i].equals(content)) {
                            Log.i(TAG, "异常：" + content + "," + abnormalArr[i] + ",index=" + i + ",i=" + i);
                            break;
                        }
                    }
                    if (i != -1)//点击了有效内容
                    {
                        String urls = url[i];
                        Log.i(TAG, "Click url:" + urls);
                        // The activity is started from the application context, which has no task
                        // of its own, so FLAG_ACTIVITY_NEW_TASK is required or startActivity
                        // throws.
                        Intent intentterm = new Intent(BaseApplication.getInstance(), AbnormalActivity.class);
                        intentterm.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // AbnormalActivity receives the term under "name" and its address under
                        // "URL".
                        intentterm.putExtra("name", content);
                        intentterm.putExtra("URL", urls);
                        BaseApplication.getInstance().startActivity(intentterm);
                    } else {
                        Log.e(TAG, "index is invalided " + i);
                    }
                }
            });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.abnormal_item, parent, false);

        // Reloaded each time a holder is created, so both arrays are set before the first bind and
        // click.
        abnormalArr = BaseApplication.getInstance().getResources().getStringArray(R.array.heart_abnormal);
        url = BaseApplication.getInstance().getResources().getStringArray(R.array.abnormal_glossary_url);

        ViewHolder vh = new ViewHolder(v, viewType);
        return vh;
    }
}
