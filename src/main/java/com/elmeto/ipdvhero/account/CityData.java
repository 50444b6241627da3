package com.elmeto.ipdvhero.account;

import com.alibaba.fastjson.JSON;
import com.elmeto.ipdvhero.MainApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the province/city list and the country list that ship in the app's assets.
 */
public class CityData {

    private static String sCityJson;
    private static CountryBean sCountryBean;

    /**
     * The province/city list as JSON: {"data":[{"name":..,"city":[{"name":..}]}]}.
     */
    public static synchronized String getJson() {
        if (sCityJson == null) {
            sCityJson = readAsset("city.json");
        }
        return sCityJson;
    }

    /**
     * The countries with their dialling codes, read once.
     */
    public static synchronized CountryBean getCountryList() {
        if (sCountryBean == null) {
            sCountryBean = JSON.parseObject(readAsset("country.json"), CountryBean.class);
        }
        return sCountryBean;
    }

    private static String readAsset(String name) {
        try (InputStream in = MainApplication.getContext().getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException("asset " + name + " missing", e);
        }
    }
}
