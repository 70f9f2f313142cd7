/*
 * Builds the rows of the alarm switch list and writes each switch toggle back into the caller's
 * boolean array. Sound toggles go through AlarmVoiceUtils into the AlarmSettingModel.
 * DeviceUtils.isFullAlarmMode chooses the names list in the constructor, and getView asks it again
 * to decide which rows are locked or show a heart-rate value. Every tap ends in
 * notifyDataSetChanged, so the ListView rebuilds all rows from alarmState and the model.
 */
package com.obvifen.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.model.AlarmSettingModel;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.AlarmVoiceUtils;
import com.obvifen.utils.DeviceUtils;

/**
 * ListView adapter for the alarm switches. alarmState belongs to the caller and is changed in place,
 * and true draws the open switch. Rows are addressed by position in alarmState and AlarmVoiceUtils, so
 * alarmState needs at least as many entries as alarmNames: 23 in the domestic list, 7 otherwise.
 */
public class AlarmAdapter extends BaseAdapter {
    private boolean[] alarmState = null;
    private Context mContext ;
    /**
     * Set by SwitchListener just before it flips an entry; only that listener reads it.
     */
    private int currentPosition = 0;
    public static String TAG = "AlarmAdapter";
    String [] alarmNames ;
    /**
     * Taken once from BaseApplication in the constructor. The same object is passed to
     * AlarmVoiceUtils for every row, both to read and to toggle.
     */
    private AlarmSettingModel alarmSettingModel;
    public AlarmAdapter(Context mContext, boolean[] alarmState){
        this.alarmState = alarmState;
        this.mContext = mContext;
        // Order matters because getView checks fixed positions. In this long list, positions 0 and
        // 1 are the locked rows, and 2 and 3 show the maximum and minimum heart rate. In the short
        // list, 0 and 1 show the heart rates.
        if(DeviceUtils.isFullAlarmMode(mContext)) {
            alarmNames = new String[]{this.mContext.getResources().getString(R.string.tingbo), this.mContext.getResources().getString(R.string.shichan_shisu), this.mContext.getResources().getString(R.string.xindongguosu), this.mContext.getResources().getString(R.string.xindongguohuan),
                    this.mContext.getResources().getString(R.string.shixingguosu), this.mContext.getResources().getString(R.string.shixingguohuan), this.mContext.getResources().getString(R.string.feichixuxingshisu), this.mContext.getResources().getString(R.string.shixingjielv), this.mContext.getResources().getString(R.string.duolianfashizao),
                    this.mContext.getResources().getString(R.string.shixingchengdui), this.mContext.getResources().getString(R.string.duixingpvcs), this.mContext.getResources().getString(R.string.shixingerlianlv), this.mContext.getResources().getString(R.string.shixingsanlianlv), this.mContext.getResources().getString(R.string.shixingdanfa),
                    this.mContext.getResources().getString(R.string.xinlvbuqi), this.mContext.getResources().getString(R.string.fangchan), this.mContext.getResources().getString(R.string.zanting), this.mContext.getResources().getString(R.string.loubo), this.mContext.getResources().getString(R.string.ganzhishibai), this.mContext.getResources().getString(R.string.shuchushibai),
                    this.mContext.getResources().getString(R.string.duohuoshibai), this.mContext.getResources().getString(R.string.sttaigao), this.mContext.getResources().getString(R.string.styadi)
            };
        } else {
            alarmNames = new String[]{this.mContext.getResources().getString(R.string.xindongguosu), this.mContext.getResources().getString(R.string.xindongguohuan), this.mContext.getResources().getString(R.string.xinlvbuqi), this.mContext.getResources().getString(R.string.fangchan),
                   this.mContext.getResources().getString(R.string.shixingdanfa), this.mContext.getResources().getString(R.string.zanting), this.mContext.getResources().getString(R.string.loubo)
            };
        }
        alarmSettingModel = BaseApplication.getInstance().getAlarmSettingModel();
    }

    @Override
    public int getCount() {
        // The row count follows the names list, not alarmState, so any extra alarmState entries
        // are never shown.
        return alarmNames.length;
    }

    @Override
    public Object getItem(int i) {
        return alarmNames[i];
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id. The names array is fixed after construction, so ids stay
        // stable.
        return i;
    }


    class ViewHolder {
        ImageView alarmSwitchBtn;
        TextView alarmName;
        ImageView iv_edit;
        ImageView iv_sound_state;
        TextView tv_heart_rate;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        final ViewHolder viewHolder;

        // Only new views are inflated and looked up. Recycled views reuse the holder stored in
        // their tag.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.alarm_setting_item_layout, null);
            viewHolder = new ViewHolder();

            viewHolder.alarmSwitchBtn = (ImageView) view.findViewById(R.id.alarm_switch_btn);
            viewHolder.alarmName = (TextView) view.findViewById(R.id.alarm_name);
            viewHolder.iv_sound_state = (ImageView) view.findViewById(R.id.iv_sound_state);
            viewHolder.tv_heart_rate = (TextView) view.findViewById(R.id.tv_heart_rate);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // Every property that some rows change is reset first, because a recycled view may still
        // carry a visible heart-rate text or a dimmed switch from another position.
        viewHolder.tv_heart_rate.setVisibility(View.GONE);
        viewHolder.alarmSwitchBtn.setImageAlpha(255);
        viewHolder.alarmName.setText(alarmNames[position]);
        if (alarmState[position]) {
            viewHolder.alarmSwitchBtn.setImageResource(R.drawable.btn_h_open);
            viewHolder.iv_sound_state.setVisibility(View.VISIBLE);
        } else {
            viewHolder.alarmSwitchBtn.setImageResource(R.drawable.btn_close);
            viewHolder.iv_sound_state.setVisibility(View.INVISIBLE);
        }
        // Attached before the mode checks so that the locked rows below can remove it again.
        viewHolder.alarmSwitchBtn.setOnClickListener(new SwitchListener(position,viewHolder.alarmSwitchBtn));
        if(DeviceUtils.isFullAlarmMode(mContext)) {
            // In full mode, the first two switches are drawn at alpha 90 of 255 and lose their
            // listener, so they cannot be toggled here. They still show whatever alarmState holds.
            if(position == 0||position == 1){
                viewHolder.alarmSwitchBtn.setImageAlpha(90);
                viewHolder.alarmSwitchBtn.setOnClickListener(null);
            }
            if(position == 2 || position ==3) {
                viewHolder.tv_heart_rate.setVisibility(View.VISIBLE);
                if(position == 2) {
                    // Heart-rate limits are read from BaseApplication on every bind, so a changed
                    // limit appears after the next refresh.
                    viewHolder.tv_heart_rate.setText(String.valueOf(BaseApplication.getInstance().getHeartRateMax()));
                } else if(position == 3) {
                    viewHolder.tv_heart_rate.setText(String.valueOf(BaseApplication.getInstance().getHeartRateMin()));
                }
            }
        } else {
            if(position == 0 || position ==1) {
                viewHolder.tv_heart_rate.setVisibility(View.VISIBLE);
                if(position == 0) {
                    viewHolder.tv_heart_rate.setText(String.valueOf(BaseApplication.getInstance().getHeartRateMax()));
                } else if(position == 1) {
                    viewHolder.tv_heart_rate.setText(String.valueOf(BaseApplication.getInstance().getHeartRateMin()));
                }
            }
        }
        // The sound state comes from the model by position, independent of the switch. The icon is
        // visible only while the switch is on.
        if(AlarmVoiceUtils.getAlarmVoice(alarmSettingModel, position)){
            viewHolder.iv_sound_state.setImageResource(R.drawable.ic_sound_open);
        }else{
            viewHolder.iv_sound_state.setImageResource(R.drawable.ic_sound_close);
        }
        viewHolder.iv_sound_state.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the value in the model, then refreshes all rows so this icon is redrawn
                // from the new value.
                AlarmVoiceUtils.toggleAlarmVoice(alarmSettingModel, position);
                notifyDataSetChanged();
            }
        });
        return view;
    }

    /**
     * 开关控制处理事件
     */
    class SwitchListener implements View.OnClickListener {
        /**
         * Captured at bind time. Each bind attaches a new listener, so a recycled view never keeps
         * an old position.
         */
        private int position;
        private ImageView isSwitchBtn;

        public SwitchListener(int position,ImageView iv) {
            this.position = position;
            isSwitchBtn = iv;
        }

        @Override
        public void onClick(View view) {
            currentPosition = position;
            // The listener is attached only to alarm_switch_btn in getView, so this check passes
            // for every click it receives.
            if (view.getId() == R.id.alarm_switch_btn) {
                // Flips the caller's array entry. For example, a row at position 4 that held false
                // becomes true, and its icon switches to btn_h_open.
                if (alarmState[currentPosition]) {
                    isSwitchBtn.setImageResource(R.drawable.btn_close);
                    alarmState[currentPosition] = false;
                } else {
                    isSwitchBtn.setImageResource(R.drawable.btn_h_open);
                    alarmState[currentPosition] = true;
                }
                // The icon was already set directly above. The full refresh repaints all rows from
                // alarmState anyway.
                notifyDataSetChanged();
            }

        }
    }
}
