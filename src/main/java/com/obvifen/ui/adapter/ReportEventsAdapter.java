/*
 * Lists ECG events as rows showing the event name and a wall-clock time, and highlights the row
 * tapped last. A caller sets the recording start with setEcgBeginTime and the events with
 * setAbnormalList. Each row's time is that start plus the event's initial offset, formatted by
 * DateUtils. Tapping a row moves the highlight and hands its EcgEvent to the optional
 * OnItemClickListener.
 */
package com.obvifen.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.localdb.model.EcgEvent;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.EventTypeUtils;
import com.obvifen.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class ReportEventsAdapter extends RecyclerView.Adapter<ReportEventsAdapter.ViewHolder> {

    /**
     * The base added to each event's offset. Setting it does not redraw anything, so call
     * setEcgBeginTime before setAbnormalList.
     */
    private long ecgBeginTime;
    private List<EcgEvent> events = new ArrayList<>();
    /**
     * The adapter position of the highlighted row. -1 means no row is highlighted, since no
     * position can equal it.
     */
    private int selectPos = -1;
    private ReportEventsAdapter.OnItemClickListener itemClickListener;

    private String getEventTime(long offset) {
        long time = ecgBeginTime + offset;
        return DateUtils.formatTime(time);
    }

    @Override
    public int getItemCount() {
        return events != null ? events.size() : 0;
    }

    /**
     * Copies the events into the adapter's own list, so later changes to the argument are not
     * seen. Passing null just clears the rows.
     */
    public void setAbnormalList(List<EcgEvent> events) {
        this.events.clear();
        if (events == null) {
            notifyDataSetChanged();
            return;
        }
        this.events.addAll(events);
        notifyDataSetChanged();
    }

    public void setEcgBeginTime(long time) {
        this.ecgBeginTime = time;
    }

    public void setOnItemClickListener(ReportEventsAdapter.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public void onBindViewHolder(ReportEventsAdapter.ViewHolder holder, final int position) {
        // 设置事件名称
        String eventName = EventTypeUtils.getEventName(BaseApplication.getInstance(), events.get(position).getEventtype());
        // The offset is narrowed to int before it is added. For example, a begin time of 1000 and
        // an offset of 250 pass 1250 to formatTime.
        String eventTime = getEventTime(events.get(position).getInitoffset().intValue());
        holder.tv_event_name.setText(eventName);
        holder.tv_time.setText(eventTime);
        if (position == selectPos) {
            holder.itemView.setBackgroundResource(R.drawable.report_event_item_select_bg);
        } else {
            holder.itemView.setBackgroundResource(R.drawable.report_event_item_bg);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All rows are redrawn so that the previously highlighted row goes back to the
                // normal background. Here position is the value captured at bind time.
                selectPos = position;
                notifyDataSetChanged();
                if (itemClickListener != null)
                    itemClickListener.onClick(events.get(position));
            }
        });
    }

    @Override
    public ReportEventsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.report_event_item, parent, false);
        return new ReportEventsAdapter.ViewHolder(view, viewType);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView tv_event_name;
        public TextView tv_time;

        public ViewHolder(View itemView, int type) {
            super(itemView);
            tv_event_name = itemView.findViewById(R.id.tv_event_name);
            tv_time = itemView.findViewById(R.id.tv_time);
        }
    }

    public interface OnItemClickListener {

        void onClick(EcgEvent event);
    }
}
