/*
 * Holds a Gson-parsed response whose data payload is a list of integers.
 */
package com.elmeto.ipdvhero.retrofit.bean;

import java.util.List;

public class AddContactsResBean extends ResBean {
    public List<Integer> data;
}
