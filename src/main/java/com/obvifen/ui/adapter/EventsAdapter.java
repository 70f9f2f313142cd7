/*
 * Lists ECG events by their type name and lets the user pick one event type as a filter, marking
 * matching rows with a check. The selection is stored as a type code, not a row, so one tap marks
 * every row of that type. Tapping a row of the selected type clears the selection. After each tap
 * all rows redraw, and the listener receives the tapped event plus whether a type is now selected.
 */
package com.obvifen.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.localdb.model.EcgEvent;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.EventTypeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 心电事件列表适配器
 */
public class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.ViewHolder> {
    private List<EcgEvent> events = new ArrayList<>();
    /**
     * -1 stands for no selection. Event types are shorts and are compared with this int after
     * widening.
     */
    private int selectedEventType = -1;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tv;
        public ImageView iv_select;

        public ViewHolder(View v, int viewType) {
            super(v);
            tv = (TextView) v.findViewById(R.id.tv_event);
            iv_select = (ImageView) v.findViewById(R.id.iv_select);
        }
    }

    @Override
    public int getItemCount() {
        return events != null ? events.size() : 0;
    }

    /**
     * 给适配器设置数据
     *
     * @param abnormalList
     */
    public void setAbnormalList(List<EcgEvent> abnormalList) {
        // Appends rather than replaces, so calling this twice shows both lists. A null argument is
        // ignored.
        if (abnormalList != null) {
            events.addAll(abnormalList);
            notifyDataSetChanged();
        }
    }

    private OnItemClickListener itemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        String eventstr = EventTypeUtils.getEventTypeName(BaseApplication.getInstance(), events.get(position).getEventtype());
        holder.tv.setText(eventstr);
        // Because matching is by type, several rows can show the check at once. For example, three
        // events of type 5 are all checked while 5 is selected.
        if (selectedEventType == events.get(position).getEventtype()) {
            holder.iv_select.setVisibility(View.VISIBLE);
            holder.iv_select.setImageResource(R.mipmap.check);
        } else {
            holder.iv_select.setVisibility(View.INVISIBLE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                short eventtype = events.get(position).getEventtype();
                // A second tap on the selected type clears it. A tap on any other type moves the
                // selection there.
                if (eventtype == selectedEventType) {
                    selectedEventType = -1;
                } else {
                    selectedEventType = eventtype;
                }

                notifyDataSetChanged();
                if (itemClickListener != null) {
                    // isSelect is true when the tap left a type selected and false when it cleared
                    // the selection.
                    itemClickListener.onClick(events.get(position), !(selectedEventType == -1));
                }
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.event_item, parent, false);
        ViewHolder vh = new ViewHolder(v, viewType);
        return vh;
    }

    /**
     * 点击事件侦听
     */
    public interface OnItemClickListener {
        public void onClick(EcgEvent event, boolean isSelect);
    }
}
