/*
 * Shows a province and city picker dialog built from the CityData JSON and reports the chosen
 * names. createDialog sets every field the other methods use, so it must run first. It fills the
 * province picker and preselects the entry that matches the incoming names. onValueChange keeps
 * newCityArray in step with the pickers, rebuilding the city list through changeCity when the
 * province changes. tvSure hands newCityArray to the callback and tvCancel only dismisses. Divider
 * and text colours are set by reflection on private NumberPicker fields.
 */
package com.elmeto.ipdvhero.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.elmeto.ipdvhero.R;
import com.elmeto.ipdvhero.account.CityBean;
import com.elmeto.ipdvhero.account.CityData;

import java.lang.reflect.Field;
import java.util.List;

public class ChooseCityUtil implements View.OnClickListener, NumberPicker.OnValueChangeListener {

    private static final String TAG = ChooseCityUtil.class.getSimpleName();

    Context context;
    AlertDialog dialog;
    TextView tvCancel, tvSure;
    NumberPicker npProvince, npCity;
    ChooseCityInterface cityInterface;
    /**
     * Picker values are indexes into bean.getData() and, for cities, into the selected province's
     * city list.
     */
    CityBean bean;

    /**
     * 0:所在省
     * 1:所在城市
     */
    String[] newCityArray = new String[2];

    /**
     * 显示默认选择框
     *
     * @param cityArray 城市数组,0:省,1:市
     */
    public void createDialog(Context context, String[] cityArray, ChooseCityInterface cityInterface) {
        this.context = context;
        this.cityInterface = cityInterface;
        // The JSON is parsed again on every createDialog call.
        bean = JSON.parseObject(CityData.getJson(), CityBean.class);
        // cityArray needs at least two non-null entries; they are trimmed before matching.
        newCityArray[0] = cityArray[0].trim();
        newCityArray[1] = cityArray[1].trim();
        dialog = new AlertDialog.Builder(context).create();
        // The custom layout is installed on the window after show(), and its views are looked up
        // from the window.
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_choose_city);
        tvCancel = (TextView) window.findViewById(R.id.tvCancel);
        tvSure = (TextView) window.findViewById(R.id.tvSure);
        tvCancel.setOnClickListener(this);
        tvSure.setOnClickListener(this);
        //省份
        npProvince = (NumberPicker) window.findViewById(R.id.npProvince);
        //城市
        npCity = (NumberPicker) window.findViewById(R.id.npCity);

        //初始化控件
        setNomal();
        //省级
        String[] array = new String[bean.getData().size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = bean.getData().get(i).getName();
        }
        // The province range is 0 to size-1, one value per displayed name.
        npProvince.setDisplayedValues(array);
        npProvince.setMinValue(0);
        npProvince.setMaxValue(array.length - 1);

        // If no name matches, changeCity is never called, so the city picker stays unfilled and
        // newCityArray keeps the incoming names.
        for (int i = 0; i < array.length; i++) {
            if (newCityArray[0].trim().equals(array[i])) {
                npProvince.setValue(i);
                changeCity(i);
            }
        }
    }

    /**
     * 初始化城市信息
     *
     * @param value 省份下标
     */
    private void changeCity(int value) {
        // Fills the city picker for province index value and selects the city named in
        // newCityArray[1], falling back to index 0.
        List<CityBean.Data.City> city = bean.getData().get(value).getCity();
        String[] city_str = new String[city.size()];
        for (int i = 0; i < city_str.length; i++) {
            city_str[i] = city.get(i).getName();
        }
        // If this order of calls throws, the same settings are retried with the displayed values
        // set first.
        try {
            npCity.setMinValue(0);
            npCity.setMaxValue(city_str.length - 1);
            npCity.setWrapSelectorWheel(true);
            npCity.setDisplayedValues(city_str);
        } catch (Exception e) {
            npCity.setDisplayedValues(city_str);
            npCity.setMinValue(0);
            npCity.setMaxValue(city_str.length - 1);
            npCity.setWrapSelectorWheel(true);
        }
        // For example, if newCityArray[1] matches the third city, index 2 is selected and the
        // method returns before the fallback to 0.
        for (int i = 0; i < city_str.length; i++) {
            if (city_str[i].equals(newCityArray[1].trim())) {
                npCity.setValue(i);
                return;
            }
        }
        npCity.setValue(0);
    }

    /**
     * 初始化控件
     */
    private void setNomal() {
        npProvince.setOnValueChangedListener(this);
        npCity.setOnValueChangedListener(this);
        //设置分割线颜色
        setNumberPickerDividerColor(npProvince);
        setNumberPickerDividerColor(npCity);
        //设置字体颜色
        setNumberPickerTextColor(npProvince, ContextCompat.getColor(context, R.color.colorPrimaryDark));
        setNumberPickerTextColor(npCity, ContextCompat.getColor(context, R.color.colorPrimaryDark));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvCancel:
                dialog.dismiss();
                break;
            case R.id.tvSure:
                dialog.dismiss();
                // The array itself is passed, so the callback sees the latest selection.
                cityInterface.sure(newCityArray);
                break;
        }
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        switch (picker.getId()) {
            //选择省
            case R.id.npProvince:
                List<CityBean.Data> province = bean.getData();
                // The province name is taken from the picker's new value; the city list is then
                // rebuilt and newCityArray[1] set to that province's first city. get(0) requires
                // every province to have at least one city.
                newCityArray[0] = province.get(npProvince.getValue()).getName();
                changeCity(npProvince.getValue());
                newCityArray[1] = province.get(npProvince.getValue()).getCity().get(0).getName();
                break;
            //选择市
            case R.id.npCity:
                // The city index is read against the currently selected province's list.
                List<CityBean.Data.City> city = bean.getData().get(npProvince.getValue()).getCity();
                newCityArray[1] = city.get(npCity.getValue()).getName();
                break;
        }
    }

    /**
     * 设置分割线的颜色
     */
    private void setNumberPickerDividerColor(NumberPicker np) {
        NumberPicker picker = np;
        // Searches fields by name; if none is called mSelectionDivider, the loop ends and the
        // default divider remains.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    // Failures are only printed, leaving the divider unchanged.
                    pf.set(picker, new ColorDrawable(ContextCompat.getColor(context, R.color.filter_color_red_dark)));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * 设置文字的颜色
     *
     * @return false-设置失败, 不符合要求，true-设置成功
     */
    public static boolean setNumberPickerTextColor(NumberPicker numberPicker, int color) {
        boolean result = false;
        // Recolours both the shared wheel paint and the EditText child, and returns true if any
        // EditText child was recoloured.
        final int count = numberPicker.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = numberPicker.getChildAt(i);
            if (child instanceof EditText) {
                try {
                    // getClass() looks the field up on the runtime class, so for a NumberPicker
                    // subclass it throws NoSuchFieldException and the method returns false.
                    Field selectorWheelPaintField = numberPicker.getClass()
                            .getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint) selectorWheelPaintField.get(numberPicker)).setColor(color);
                    ((EditText) child).setTextColor(color);
                    numberPicker.invalidate();
                    result = true;
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

}
