/*
 * Holds the province/city list as a tree of beans. The property names data, name and city match
 * the keys of the JSON, which lets a bean-mapping parser fill each level through the setters. The
 * nested classes are static, so they can be created without an outer instance.
 */
package com.elmeto.ipdvhero.account;

import java.util.List;

/**
 * Provinces with their cities, as read from assets/city.json by ChooseCityUtil.
 */
public class CityBean {

    private List<Data> data;

    public List<Data> getData() {
        return data;
    }

    public void setData(List<Data> data) {
        this.data = data;
    }

    /**
     * 省份
     */
    public static class Data {
        private String name;
        private List<City> city;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<City> getCity() {
            return city;
        }

        public void setCity(List<City> city) {
            this.city = city;
        }

        /**
         * 城市
         */
        public static class City {
            private String name;

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }
        }
    }
}
