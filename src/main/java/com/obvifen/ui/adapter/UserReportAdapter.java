/*
 * Lists ECG measurement reports, and when there is no data shows a single placeholder row instead:
 * a retry row when the list is null and a start-measuring row when it is empty. getItemCount
 * records which of these three states applies in VIEW_TYPE, and getItemViewType and
 * onCreateViewHolder choose the row layout from it. That means the count must be taken before view
 * types are requested, which is the order RecyclerView uses. A report row shows the level, a
 * score-based color, a suggestion, the date and the measurement kind, and some statuses and scores
 * override that text. Taps on a report go to DetailReportListener, the retry button calls
 * RefreshListener, and the measure button posts a Timestamp on EventBus.
 */
package com.obvifen.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.data.Timestamp;
import com.obvifen.model.EcgDataModel;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class UserReportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Null and empty mean different things here: null shows the retry row, and an empty list shows
     * the start-measuring row.
     */
    private List<EcgDataModel> reportModels;
    private Context mContext;
    private DetailReportListener mlistener;

    public static final String TAG = "UserReportAdapter";


    public UserReportAdapter(Context mContext , DetailReportListener reportListener) {
        this.mContext = mContext;
        this.mlistener = reportListener;
    }

    /**
     * Optional; if it is null, the retry button does nothing.
     */
    private RefreshListener refreshListener;

    public interface RefreshListener{
        void onRefresh();
    }
    /**
     * As a side effect this sets VIEW_TYPE to -1 for a null list, 0 for an empty list and 1 when
     * there is data. Each placeholder case counts as one row.
     */
    @Override
    public int getItemCount() {
        if (reportModels == null) {

            VIEW_TYPE = -1;
            return 1;

        } else if (reportModels.size() > 0) {

            VIEW_TYPE = 1;
            return reportModels.size();

        } else {

            VIEW_TYPE = 0;
            return 1;
        }
    }

    @Override
    public int getItemViewType(int position) {

        if (VIEW_TYPE == 1) {
            // Data rows get view types from 1 upward, one type for each block of four positions:
            // positions 0 to 3 give 1, 4 to 7 give 2, and position 9 gives 3. Every type is at
            // least 1, so each gets report_item, but RecyclerView only reuses holders within the
            // same type.
            return position / 4 + 1;
        } else
            return VIEW_TYPE;
    }

    /**
     * State shared between getItemCount and getItemViewType; it is rewritten on every count.
     */
    public int VIEW_TYPE;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {


        if (holder instanceof UserReportHolder)
        {
            UserReportHolder mHolder = (UserReportHolder) holder;
            final EcgDataModel item = reportModels.get(position);

            Log.e("oooooooo" , "json = " + item.toString());
            mHolder.model = item;
            // The number shown is the level, but its color comes from the score. A score above 85
            // is blue and one above 70 is green; anything else is red, including null. For
            // example, 90 is blue, 80 is green, and 70 is red.
            mHolder.tv_fraction.setText(String.valueOf(item.level));
            if (item.score!=null&& item.score>85) {
                mHolder.tv_fraction.setTextColor(mContext.getResources().getColor(R.color.score_blue));
            } else if (item.score!=null&& item.score>70) {
                mHolder.tv_fraction.setTextColor(mContext.getResources().getColor(R.color.score_green));
            } else {
                mHolder.tv_fraction.setTextColor(mContext.getResources().getColor(R.color.score_red));
            }

            // An empty suggestion text falls back to the analysing message.
            if (TextUtils.isEmpty(item.scoreDesc))
                mHolder.tv_suggestion.setText(mContext.getResources().getString(R.string.data_analysing));
            else
                mHolder.tv_suggestion.setText(item.scoreDesc);

            mHolder.tv_date.setText(item.timebegin);

            if(item.type == 1)
                mHolder.type_msg.setText(mContext.getString(R.string.realtime_measurement_title));
            else if(item.type == 2)
                mHolder.type_msg.setText(mContext.getString(R.string.fast_measurement));
            else if(item.type == 3)
                mHolder.type_msg.setText(R.string.offline_measuremwnt);


            // For type 3, the status overrides the number and the suggestion: 2 or 11 show
            // uploading, 1 shows testing, and 13 shows analysing. Any other status keeps the text
            // set above.
            if (item.type == 3) {
                if (item.status == 2 || item.status == 11) {
                    mHolder.tv_fraction.setText("--");
                    mHolder.tv_suggestion.setText(R.string.data_uploading);
                }

                if (item.status == 1) {
                    mHolder.tv_fraction.setText("--");
                    mHolder.tv_suggestion.setText(R.string.data_testing);
                }

                if(item.status == 13)
                {
                    mHolder.tv_fraction.setText("--");
                    mHolder.tv_suggestion.setText(R.string.data_analysing);
                }
            }
            // This runs last, so a missing or zero score always replaces the number with dashes.
            // The suggestion switches to analysing only for ids of 100000 or more that are not
            // type 3; type 3 rows keep their status text.
            if (item.score== null|| item.score.intValue() == 0) {
                mHolder.tv_fraction.setText("--");

                if (item.id >= 100000 && item.type != 3)
                    mHolder.tv_suggestion.setText(mContext.getResources().getString(R.string.data_analysing));
            }

            mHolder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mlistener != null) {
                        // Type 3 reports without a score cannot be opened. Reports of every other
                        // type reach the listener whatever their score.
                        if (item.type == 3 && (item.score == null || item.score.intValue()==0))
                            return;
                        mlistener.onClick(item);
                    }
                }
            });
        }else if (holder instanceof EmptyHolder){
                EmptyHolder emptyHolder = (EmptyHolder) holder;
                emptyHolder.bt_measure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Posts a Timestamp with the value 0 on the default EventBus for its
                        // subscribers.
                        EventBus.getDefault().post(new Timestamp(0));
                    }
                });
        }else if (holder instanceof RefreshHolder){
            RefreshHolder emptyHolder = (RefreshHolder) holder;
            emptyHolder.bt_refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Log.i(TAG,"重试");
                    if (refreshListener!=null){
                        refreshListener.onRefresh();
                    }

                }
            });
        }


    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        // A view type of 1 or more is a data row, -1 is the retry row, and anything else, which
        // means 0, is the empty row.
        if (viewType >= 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.report_item, parent, false);
            return new UserReportHolder(view);
        }else if (viewType == -1){
            //刷新的状况
            View   view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reflesh, parent, false);
            return new RefreshHolder(view);
        }else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.report_empty_item, parent, false);
            return new EmptyHolder(view);
        }
    }


    public class UserReportHolder extends RecyclerView.ViewHolder
    {


        public View mView;
        public TextView tv_date;
        public TextView tv_suggestion;
        public TextView type_msg , tv_append;
        public TextView tv_fraction;
        public EcgDataModel model;

        public UserReportHolder(View mView)
        {
            super(mView);
            this.mView = mView;
            tv_date = (TextView) mView.findViewById(R.id.tv_date);
            tv_suggestion = (TextView) this.mView.findViewById(R.id.tv_suggestion);
            tv_fraction = (TextView) this.mView.findViewById(R.id.tv_fraction);
            type_msg = (TextView) this.mView.findViewById(R.id.type_msg);
            tv_append = (TextView) this.mView.findViewById(R.id.tv_append);
        }
    }

    public class EmptyHolder extends RecyclerView.ViewHolder
    {
        public Button bt_measure;

        public EmptyHolder(View view)
        {
            super(view);
            bt_measure = (Button) view.findViewById(R.id.bt_measure);
        }

    }
    public class RefreshHolder extends RecyclerView.ViewHolder{
        public TextView tv_refresh;
        public Button  bt_refresh;

        public RefreshHolder(View view)
        {
            super(view);
            tv_refresh=view.findViewById(R.id.tv_request_again);
            bt_refresh=view.findViewById(R.id.bt_refresh);
        }

    }

    public void setOnRefreshListener(RefreshListener refreshListener){
        this.refreshListener=refreshListener;
    }


    /**
     * Copies a non-null list so later changes by the caller do not show. Passing null selects the
     * retry row, and an empty list selects the start-measuring row.
     */
    public void setReportList(List<EcgDataModel> list) {
        if (list != null) {
            this.reportModels = new ArrayList<>();
            reportModels.addAll(list);
            } else {
            reportModels = null;
        }
        Log.i(TAG,"reportModels "+ reportModels);
        notifyDataSetChanged();
    }

    public interface DetailReportListener {
        public void onClick(EcgDataModel model);
    }
}
