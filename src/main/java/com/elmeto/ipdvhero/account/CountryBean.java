package com.elmeto.ipdvhero.account;

import java.util.List;

/**
 * The country list of the dialling-code picker, as read from assets/country.json.
 */
public class CountryBean {

    public List<CountryData> data;

    /**
     * One country: its name, its dialling code without "+" and its ISO region, e.g. "CN".
     */
    public static class CountryData {
        private String countryName;
        private String countryCode;
        private String regionChar;

        public String getCountryName() {
            return countryName;
        }

        public void setCountryName(String countryName) {
            this.countryName = countryName;
        }

        public String getCountryCode() {
            return countryCode;
        }

        public void setCountryCode(String countryCode) {
            this.countryCode = countryCode;
        }

        public String getRegionChar() {
            return regionChar;
        }

        public void setRegionChar(String regionChar) {
            this.regionChar = regionChar;
        }
    }
}
