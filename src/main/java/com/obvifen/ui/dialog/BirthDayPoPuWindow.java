/*
 * Shows a bottom popup with three number wheels for picking a birth date, with years running from
 * 1900 to ten years before the current year. The constructor reads today's date through
 * getCurrentDate, presets the wheels from a yyyy-MM-dd string or from 1970-1-1, and hooks
 * listeners onto the year and month wheels. Those listeners call getday to fit the day range to
 * the month and leap year. They then call changeMonth and changeDay, which cap months and days on
 * the latest year so that no date later than ten years before today can be picked. Callers read
 * the choice back as unpadded text through getBirthDay or getMonthAndday.
 */
package com.obvifen.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.utils.DatePicker;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BirthDayPoPuWindow extends PopupWindow {
    private final String TAG = "BirthDayPoPuWindow";
    private int year = 1984;
    private int month = 1;

    private DatePicker numberpicker_year;
    private DatePicker numberpicker_month;
    private DatePicker numberpicker_day;
    private TextView confirmBtn, cancelBtn;

    private View mMenuYearView;
    private String birthday = "";
    /**
     * Today's year, month and day as strings, split from yyyy-MM-dd. The day keeps any leading
     * zero, which Integer.valueOf accepts.
     */
    String[] dateTime;
    /**
     * Current month without its leading zero, e.g. 06 becomes 6.
     */
    String monthNum;
    /**
     * Latest selectable year as text, which is the current year minus 10. changeMonth and
     * changeDay compare the year wheel against it.
     */
    String yearNum;

    /**
     * itemsOnClick serves both the confirm and the cancel button, so it has to tell them apart by
     * the clicked view. An empty birthday presets the wheels to 1970-1-1.
     */
    public BirthDayPoPuWindow(Activity context, View.OnClickListener itemsOnClick, String birthday) {
        this.birthday = birthday;
        // 获取LayoutInflater实例
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 获取日期控件
        mMenuYearView = inflater.inflate(R.layout.choose_birthday_date, null);
        //对popupwindow进行初始化
        numberpicker_year = (DatePicker) mMenuYearView.findViewById(R.id.numberpicker_year);
        numberpicker_month = (DatePicker) mMenuYearView.findViewById(R.id.numberpicker_month);
        numberpicker_day = (DatePicker) mMenuYearView.findViewById(R.id.numberpicker_day);
        cancelBtn = (TextView) mMenuYearView.findViewById(R.id.txt_back);
        confirmBtn = (TextView) mMenuYearView.findViewById(R.id.txt_sure);
        // 设置SelectPicPopupWindow的View
        this.setContentView(mMenuYearView);
        // 设置SelectPicPopupWindow弹出窗体的宽
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置SelectPicPopupWindow弹出窗体的高
        this.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        // 设置SelectPicPopupWindow弹出窗体可点击
        this.setFocusable(true);

        // 设置SelectPicPopupWindow的动画效果
        this.setAnimationStyle(R.style.AnimBottom);
        // 设置SelectPicPopupWindow的背景
        ColorDrawable dw = new ColorDrawable(0xffffffff); //纯色
        this.setBackgroundDrawable(dw);
        // 获取当前日期
        getCurrentDate();
        //日期选择器格式 2016 06 05
        numberpicker_year.setMinValue(1900);
        // dateTime is filled by getCurrentDate just above. The upper bound matches yearNum, so a
        // current year of Y gives the range 1900 to Y minus 10.
        numberpicker_year.setMaxValue(Integer.valueOf(dateTime[0]) - 10);
        numberpicker_day.setMinValue(1);
        numberpicker_day.setMaxValue(30);
        numberpicker_month.setMinValue(1);
        numberpicker_month.setMaxValue(12);
        numberpicker_year.setWrapSelectorWheel(true);
        numberpicker_month.setWrapSelectorWheel(true);
        numberpicker_day.setWrapSelectorWheel(true);

        if (!TextUtils.isEmpty(birthday)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date date = null;
            try {
                date = sdf.parse(birthday);
            } catch (ParseException e) {
                e.printStackTrace();
                // An unparsable birthday falls back to 1 January 1970 through the deprecated Date
                // constructor, whose year counts from 1900 and whose month counts from 0.
                date = new Date(70, 0, 1);
            }
            // The deprecated getters count years from 1900 and months from 0, so both are shifted
            // to calendar values. getDate is already the day of the month.
            numberpicker_year.setValue(date.getYear() + 1900);
            numberpicker_month.setValue(date.getMonth() + 1);
            // getday runs before the day is set, so the day range already fits the parsed month
            // and a 31st can stick where the default maximum of 30 would not allow it.
            getday();
            numberpicker_day.setValue(date.getDate());
        } else {
            numberpicker_year.setValue(1970);
            numberpicker_month.setValue(1);
            numberpicker_day.setValue(1);
        }
        //禁止日期控件弹出输入编辑
        numberpicker_year.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Blocking descendant focus keeps each picker's inner text field from taking focus, so
        // tapping a wheel does not open the keyboard.
        numberpicker_month.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberpicker_day.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        //设置字体和分割线高度
        setNumberPicker(numberpicker_year);
        setNumberPicker(numberpicker_month);
        setNumberPicker(numberpicker_day);
        setNumberPickerDividerHeight(numberpicker_year);
        setNumberPickerDividerHeight(numberpicker_month);
        setNumberPickerDividerHeight(numberpicker_day);

        // Only the year and month wheels get listeners, because a day change never alters any
        // other range.
        numberpicker_year.setOnValueChangedListener(yearChangedListener);
        numberpicker_month.setOnValueChangedListener(monthChangedListener);
        numberpicker_year.setOnScrollListener(yearScrollListener);
        numberpicker_month.setOnScrollListener(monthScrollListener);
        confirmBtn.setOnClickListener(itemsOnClick);
        cancelBtn.setOnClickListener(itemsOnClick);
    }

    /**
     * 滑动选择器改变判断月份
     */
    private NumberPicker.OnScrollListener yearScrollListener = new NumberPicker.OnScrollListener() {
        @Override
        public void onScrollStateChange(NumberPicker view, int scrollState) {
            // Every scroll state (touch scroll, fling and idle) reruns changeMonth, so the month
            // cap is reapplied when a scroll starts as well as when it settles, not only on value
            // changes.
            switch (scrollState) {
                case NumberPicker.OnScrollListener.SCROLL_STATE_FLING:
                    changeMonth();
                    break;
                case NumberPicker.OnScrollListener.SCROLL_STATE_IDLE:
                    changeMonth();
                    break;
                case NumberPicker.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    changeMonth();
                    break;
            }
        }
    };

    /**
     * 滑动选择器改变判断天
     */
    private NumberPicker.OnScrollListener monthScrollListener = new NumberPicker.OnScrollListener() {

        @Override
        public void onScrollStateChange(NumberPicker view, int scrollState) {
            // Same pattern for the month wheel: every scroll state reruns changeDay to recheck the
            // day cap.
            switch (scrollState) {
                case NumberPicker.OnScrollListener.SCROLL_STATE_FLING:

                    changeDay();
                    break;
                case NumberPicker.OnScrollListener.SCROLL_STATE_IDLE:
                    changeDay();
                    break;
                case NumberPicker.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    changeDay();
                    break;
            }
        }
    };

    /**
     * Formats today as yyyy-MM-dd with the default locale and time zone, then fills dateTime,
     * monthNum and yearNum, which the constructor and the cap methods read.
     */
    private void getCurrentDate() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String date = simpleDateFormat.format(new Date());
        dateTime = date.split("-");
        if (dateTime[1].startsWith("0")) {
            // Only a single leading zero can be present here (01 to 09), so removing every 0
            // leaves the one digit.
            monthNum = dateTime[1].replace("0", "");
        } else {
            monthNum = dateTime[1];
        }
        yearNum = String.valueOf(Integer.valueOf(dateTime[0]) - 10);
    }

    /**
     * 判断改变年份滑动
     */
    private NumberPicker.OnValueChangeListener yearChangedListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

            // Order matters. getday first resets the day range for the new year, since February
            // changes between 28 and 29 days. changeMonth then caps months and days if the latest
            // year is reached.
            getday();
            changeMonth();
        }
    };

    /**
     * 滑动判断改变月份
     */
    private void changeMonth() {
        // On the latest year, months stop at the current month, e.g. a current month of 6 allows 1
        // to 6. Any other year restores 12. The day cap is rechecked only in the capped case.
        if (String.valueOf(numberpicker_year.getValue()).equals(yearNum) || String.valueOf(numberpicker_year.getMaxValue()) == yearNum) {
            numberpicker_month.setMaxValue(Integer.valueOf(monthNum));
            changeDay();
        } else {
            numberpicker_month.setMaxValue(12);
        }
    }

    /**
     * 滑动判断改变天数
     */
    private void changeDay() {
        // Applies only on the latest year. In the current month, days stop at today's day, e.g.
        // 15. In the other months of that year the maximum becomes 30. Other years keep the range
        // set by getday.
        if (String.valueOf(numberpicker_year.getValue()).equals(yearNum) || String.valueOf(numberpicker_year.getMaxValue()) == yearNum) {
            if (numberpicker_month.getValue() == Integer.valueOf(monthNum)) {
                numberpicker_day.setMaxValue(Integer.valueOf(dateTime[2]));
            } else {
                numberpicker_day.setMaxValue(30);
            }
        }
    }

    /**
     * 判断改变月份
     */
    private NumberPicker.OnValueChangeListener monthChangedListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            // getday sets the month's length first, then changeDay may lower it on the latest
            // year.
            getday();
            changeDay();
        }
    };

    /**
     * 根据月份判断天数
     */
    private void getday() {
        // Day count follows the month and year wheels: 31, 30, or 28/29 for February.
        int year = numberpicker_year.getValue();
        switch (numberpicker_month.getValue()) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                numberpicker_day.setMaxValue(31);
                numberpicker_day.setMinValue(1);
                break;
            case 4:
            case 6:
            case 9:
            case 11:
                numberpicker_day.setMaxValue(30);
                numberpicker_day.setMinValue(1);
                break;
            case 2:
                // Leap year rule: divisible by 4 but not by 100, or divisible by 400. For example,
                // 2000 gives 29 days and 1900 gives 28.
                if (((year % 4 == 0) && (year % 100 != 0)) || (year % 400 == 0)) // 判断闰年
                {
                    numberpicker_day.setMaxValue(29);
                } else {
                    numberpicker_day.setMaxValue(28);
                }
                numberpicker_day.setMinValue(1);
                break;
        }
    }

    /**
     * touch监听
     */
    private View.OnTouchListener popTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A tap above the top of lin_layout, that is outside the picker panel, dismisses the
            // popup when the finger lifts. Returning true consumes every event.
            int height = mMenuYearView.findViewById(R.id.lin_layout).getTop();
            int y = (int) event.getY();
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (y < height) {
                    dismiss();
                }
            }
            return true;
        }
    };

    /**
     * Uses reflection on NumberPicker's private mSelectionDividerHeight field to set the divider
     * height to 2. It searches NumberPicker's own declared fields because a subclass does not list
     * inherited ones. If the field is absent nothing changes, and a failed set is only printed.
     */
    private void setNumberPickerDividerHeight(NumberPicker numberPicker) {
        NumberPicker picker = numberPicker;
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDividerHeight")) {
                pf.setAccessible(true);
                int result = 2;
                try {
                    pf.set(picker, result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    public String getBirthDay() {
        // Values are joined without zero padding, e.g. year 1990, month 3 and day 7 give 1990-3-7.
        String birthDay = numberpicker_year.getValue() + "-" + numberpicker_month.getValue() + "-" + numberpicker_day.getValue();
        return birthDay;
    }

    public String getMonthAndday() {
        // Same unpadded format without the year, e.g. 3-7.
        String birthDay = numberpicker_month.getValue() + "-" + numberpicker_day.getValue();
        return birthDay;
    }

    //设置字体大小和颜色
    public void setNumberPicker(View view) {
        // Acts only on an EditText; any other view passes through unchanged.
        if (view instanceof EditText) {
            ((EditText) view).setTextColor(0x333333);
            ((EditText) view).setTextSize(15f);
        }
    }
}
