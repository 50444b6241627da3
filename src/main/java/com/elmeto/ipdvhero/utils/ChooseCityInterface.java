/*
 * Callback that receives the confirmed selection from ChooseCityUtil as a two-element array:
 * province name, then city name.
 */
package com.elmeto.ipdvhero.utils;

public interface ChooseCityInterface {

    void sure(String[] cityArray);

}
