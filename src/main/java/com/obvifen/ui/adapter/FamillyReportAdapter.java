/*
 * Shows analysis report rows, each with the fraction, suggestion and date text of a FamillyItem,
 * and hands the tapped item to a DetailReportListener. The constructor's list is kept by
 * reference, and setFamillyItemList appends into it. The caller's list and the shown rows are
 * therefore one collection.
 */
package com.obvifen.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.model.FamillyItem;

import java.util.List;

/**
 * 家庭成员分析结果报告适配器
 */
public class FamillyReportAdapter extends RecyclerView.Adapter<FamillyReportAdapter.FamillyReportHolder> {

    private List<FamillyItem> famillyItemList;

    public interface DetailReportListener {
        void onClick(FamillyItem item);
    }

    private DetailReportListener mlistener;
    public FamillyReportAdapter(List<FamillyItem> list,DetailReportListener listener) {
        this.famillyItemList = list;
        this.mlistener = listener;
    }

    @Override
    public int getItemCount() {
        // The constructor's list must not be null, since size() is called on it directly.
        return famillyItemList.size();
    }

    public void setFamillyItemList(List<FamillyItem> resultList){
        // Adds to the end of the existing list without notifying, so the caller must trigger a
        // refresh for the new rows to appear.
        famillyItemList.addAll(resultList);
    }

    @Override
    public void onBindViewHolder(FamillyReportHolder holder, int position) {
        final FamillyItem item = famillyItemList.get(position);
        // Stores the bound item on the holder. The click listener captures the final local item
        // instead.
        holder.famillyItem = item;

        holder.tv_fraction.setText(item.fraction);
        holder.tv_suggestion.setText(item.suggestion);
        holder.tv_date.setText(item.date);
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener, row taps do nothing.
                if (mlistener != null) {
                    mlistener.onClick(item);
                }
            }
        });
    }

    @Override
    public FamillyReportHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.report_item, parent, false);
        return new FamillyReportHolder(view);
    }

    public class FamillyReportHolder extends RecyclerView.ViewHolder {
        public TextView tv_date;
        public TextView tv_fraction;
        public TextView tv_suggestion;
        public TextView tv_detail;
        public FamillyItem famillyItem;
        public View mView;

        public FamillyReportHolder(View view) {
            super(view);
            this.mView = view;
            // Each view is looked up once per holder and reused on every bind.
            tv_date = (TextView) view.findViewById(R.id.tv_date);
            tv_suggestion  = (TextView) mView.findViewById(R.id.tv_suggestion);
            tv_fraction  = (TextView) mView.findViewById(R.id.tv_fraction);
        }
    }

}
