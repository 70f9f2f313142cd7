// Stand-in for CityPickerView's CityPicker (liji.library.dev:citypickerview, not served by any registry): a bottom popup
// with province, city and district wheels over a small data file (stubs/res/raw/province_data.json); confirm hands the
// chosen names to the listener, cancel tells it so. Builder options with no counterpart on the wheels
// (visibleItemsCount, itemPadding) are accepted and have no effect.
package com.lljjcoder.citypickerview.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Arrays;
import java.util.Scanner;

public class CityPicker {

    public interface OnCityItemClickListener {
        void onSelected(String... citySelected);

        void onCancel();
    }

    private final Builder options;
    private final JSONArray provinces;
    private final PopupWindow popwindow;
    private final NumberPicker provincePicker;
    private final NumberPicker cityPicker;
    private final NumberPicker districtPicker;
    private OnCityItemClickListener listener;

    private CityPicker(Builder builder) {
        options = builder;
        Context context = builder.context;
        provinces = loadData(context);

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        LinearLayout bar = new LinearLayout(context);
        TextView cancel = barText(context, "取消", builder.cancelTextColor);
        TextView title = barText(context, "选择地区", builder.titleTextColor);
        title.setGravity(Gravity.CENTER);
        TextView confirm = barText(context, "确定", builder.confirmTextColor);
        bar.addView(cancel);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(confirm);
        panel.addView(bar);
        LinearLayout wheels = new LinearLayout(context);
        provincePicker = wheel(context, wheels);
        cityPicker = wheel(context, wheels);
        districtPicker = wheel(context, wheels);
        panel.addView(wheels);

        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(builder.backgroundPop);
        root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        popwindow = new PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        setValues(provincePicker, names(provinces), builder.province, builder.provinceCyclic);
        showCities(builder.city, builder.district);
        provincePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                showCities(null, null);
            }
        });
        cityPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                showDistricts(null);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popwindow.dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popwindow.dismiss();
                if (listener != null) {
                    listener.onSelected(selected(provincePicker), selected(cityPicker), selected(districtPicker));
                }
            }
        });
    }

    public void setOnCityItemClickListener(OnCityItemClickListener listener) {
        this.listener = listener;
    }

    public void show() {
        popwindow.showAtLocation(((Activity) options.context).getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    private void showCities(String city, String district) {
        try {
            JSONArray cities = provinces.getJSONObject(provincePicker.getValue()).getJSONArray("city");
            setValues(cityPicker, names(cities), city, options.cityCyclic);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        showDistricts(district);
    }

    private void showDistricts(String district) {
        try {
            JSONArray areas = provinces.getJSONObject(provincePicker.getValue()).getJSONArray("city")
                    .getJSONObject(cityPicker.getValue()).getJSONArray("area");
            String[] values = new String[areas.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = areas.getString(i);
            }
            setValues(districtPicker, values, district, options.districtCyclic);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void setValues(NumberPicker picker, String[] values, String selected, boolean cyclic) {
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(values.length - 1);
        picker.setDisplayedValues(values);
        picker.setValue(Math.max(0, Arrays.asList(values).indexOf(selected)));
        picker.setWrapSelectorWheel(cyclic);
        // Below Android 10, NumberPicker has no setTextColor or setTextSize. On those versions
        // this stub leaves the wheels in the platform's default text style, and the builder's
        // textColor and textSize have no effect on them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            picker.setTextColor(options.textColor);
            picker.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, options.textSize, picker.getResources().getDisplayMetrics()));
        }
    }

    private static String selected(NumberPicker picker) {
        return picker.getDisplayedValues()[picker.getValue()];
    }

    private static String[] names(JSONArray array) {
        String[] names = new String[array.length()];
        try {
            for (int i = 0; i < names.length; i++) {
                names[i] = array.getJSONObject(i).getString("name");
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return names;
    }

    private static JSONArray loadData(Context context) {
        int id = context.getResources().getIdentifier("province_data", "raw", context.getPackageName());
        try (Scanner in = new Scanner(context.getResources().openRawResource(id), "UTF-8")) {
            return new JSONArray(in.useDelimiter("\\A").next());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static TextView barText(Context context, String text, String color) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.parseColor(color));
        int padding = (int) (14 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }

    private static NumberPicker wheel(Context context, LinearLayout parent) {
        NumberPicker picker = new NumberPicker(context);
        picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        parent.addView(picker, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    public static class Builder {
        private final Context context;
        private int textSize;
        private int textColor;
        private String titleTextColor;
        private String confirmTextColor;
        private String cancelTextColor;
        private int backgroundPop;
        private String province;
        private String city;
        private String district;
        private boolean provinceCyclic;
        private boolean cityCyclic;
        private boolean districtCyclic;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder textSize(int textSize) {
            this.textSize = textSize;
            return this;
        }

        public Builder textColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder titleTextColor(String titleTextColor) {
            this.titleTextColor = titleTextColor;
            return this;
        }

        public Builder confirTextColor(String color) {
            this.confirmTextColor = color;
            return this;
        }

        public Builder cancelTextColor(String color) {
            this.cancelTextColor = color;
            return this;
        }

        public Builder backgroundPop(int backgroundPop) {
            this.backgroundPop = backgroundPop;
            return this;
        }

        public Builder province(String province) {
            this.province = province;
            return this;
        }

        public Builder city(String city) {
            this.city = city;
            return this;
        }

        public Builder district(String district) {
            this.district = district;
            return this;
        }

        public Builder provinceCyclic(boolean cyclic) {
            this.provinceCyclic = cyclic;
            return this;
        }

        public Builder cityCyclic(boolean cyclic) {
            this.cityCyclic = cyclic;
            return this;
        }

        public Builder districtCyclic(boolean cyclic) {
            this.districtCyclic = cyclic;
            return this;
        }

        public Builder visibleItemsCount(int count) {
            return this;
        }

        public Builder itemPadding(int padding) {
            return this;
        }

        public CityPicker build() {
            return new CityPicker(this);
        }
    }
}
