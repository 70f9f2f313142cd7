/*
 * Shows a three-column table of sleep breath episodes with begin time, end time and duration.
 * setList puts a header row first, built as a SleepBreath from the start, end and duration label
 * strings, followed by the given entries. onBindViewHolder draws position 0 at 14sp and the data
 * rows at 13sp. The Context from the constructor is used only to read those labels.
 */
package com.obvifen.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.model.SleepBreath;

import java.util.ArrayList;
import java.util.List;

public class SleepBreathAdapter extends RecyclerView.Adapter<SleepBreathAdapter.ViewHolder> {

    private List<SleepBreath> list = new ArrayList<>();

    /**
     * setList reads the header labels through this, so it must be non-null whenever setList gets a
     * non-empty list.
     */
    Context ctx;

    public SleepBreathAdapter(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public int getItemCount() {
        return list != null ? list.size() : 0;
    }

    /**
     * Null or empty input leaves the table with no rows at all, not even the header. Otherwise
     * there is one more row than entries: for example, two episodes make three rows, with the data
     * at positions 1 and 2.
     */
    public void setList(List<SleepBreath> list) {
        this.list.clear();
        if (list == null || list.size() <= 0) {
            notifyDataSetChanged();
            return;
        }
        this.list.add(new SleepBreath(ctx.getResources().getString(R.string.start_time), ctx.getResources().getString(R.string.end_time), ctx.getResources().getString(R.string.duration)));
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(SleepBreathAdapter.ViewHolder holder, final int position) {
        SleepBreath breath = list.get(position);
        holder.tv_begin_time.setText(breath.beginTime);
        holder.tv_end_time.setText(breath.endTime);
        holder.tv_duration.setText(breath.duration);
        // Both branches set the size because a recycled holder may last have shown either the
        // header or a data row.
        if (position == 0) {
            holder.tv_begin_time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            holder.tv_end_time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            holder.tv_duration.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        } else {
            holder.tv_begin_time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            holder.tv_end_time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            holder.tv_duration.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        }

    }

    @Override
    public SleepBreathAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sleep_breath_item, parent, false);
        return new SleepBreathAdapter.ViewHolder(view, viewType);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView tv_begin_time;
        public TextView tv_end_time;
        public TextView tv_duration;

        public ViewHolder(View itemView, int type) {
            super(itemView);
            tv_begin_time = itemView.findViewById(R.id.tv_begin_time);
            tv_end_time = itemView.findViewById(R.id.tv_end_time);
            tv_duration = itemView.findViewById(R.id.tv_duration);
        }
    }
}
