package com.BelnoVia.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One row per user with letters, keyed by the user's id. LetterListFragment writes the columns
 * id, name, icon and letterNum of tb_letter_user directly.
 */
@DatabaseTable(tableName = "tb_letter_user")
public class LetterUserBean {

    @DatabaseField(id = true)
    private String id;

    @DatabaseField(columnName = "name")
    private String name;

    @DatabaseField(columnName = "icon")
    private String icon;

    @DatabaseField(columnName = "letterNum")
    private int letterNum;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getLetterNum() {
        return letterNum;
    }

    public void setLetterNum(int letterNum) {
        this.letterNum = letterNum;
    }
}
