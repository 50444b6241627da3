/*
 * Keeps small app settings in Android SharedPreferences and converts lists to strings and back. A
 * first-run flag and a theme flag each live in their own preferences file. Typed lists are stored
 * as Gson JSON strings, under caller-chosen tags, in a shared file named "123". A list only reads
 * back correctly when setDataList and getDataList are given the same tag and element class. The
 * two static helpers do not touch preferences: they turn a list into Base64 text of
 * Java-serialized bytes and back.
 */
package com.elmeto.ipdvhero.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

/**
 * 操作本地持久化
 */
public class SharePreferenceUtil {

    /**
     * Used by every instance method for getSharedPreferences, so it has to be non-null before any
     * of them is called.
     */
    Context context;

    public SharePreferenceUtil(Context context) {
        this.context = context;
    }

    /**
     * 存储第一次是否过app
     */
    public void setState() {
        SharedPreferences.Editor editor = context.getSharedPreferences("save.state", Context.MODE_PRIVATE).edit();
        // Only true is ever written here, so getState returns false until setState has run once,
        // and true after that.
        editor.putBoolean("isFirst", true);
        editor.apply();
    }

    /**
     * 得到第一次是否过app
     *
     * @return 返回bool值
     */
    public boolean getState() {
        SharedPreferences reader = context.getSharedPreferences("save.state", Context.MODE_PRIVATE);
        return reader.getBoolean("isFirst", false);
    }

    /**
     * 存储主题
     *
     * @param state 主题
     */
    public void setTheme(boolean state) {
        // The file and the key are both named "theme". apply writes to disk in the background, but
        // getTheme sees the new value at once from memory.
        context.getSharedPreferences("theme", Context.MODE_PRIVATE).edit().putBoolean("theme", state).apply();
    }

    /**
     * 获得主题
     *
     * @return 返回bool值
     */
    public boolean getTheme() {
        SharedPreferences reader = context.getSharedPreferences("theme", Context.MODE_PRIVATE);
        return reader.getBoolean("theme", false);
    }


    /**
     * Stores the whole list as one JSON array string under the tag; for example, a list of two
     * objects becomes "[{...},{...}]".
     */
    public <T> void setDataList(String tag, ArrayList<T> datalist) {

        // A null or empty list removes whatever was stored under the tag before.
        if (null == datalist || datalist.size() <= 0) {
            context.getSharedPreferences("123", Context.MODE_PRIVATE).edit().remove(tag).apply();
            return;
        }

        SharedPreferences mySharedPreferences = context.getSharedPreferences("123", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = mySharedPreferences.edit();

        Gson gson = new Gson();

        String strJson = gson.toJson(datalist);

        // Only this tag is replaced; other tags in this file are kept.
        editor.putString(tag, strJson);

        editor.apply();

    }

    @SuppressWarnings({"unchecked", "deprecation"})
    public <T> ArrayList<T> getDataList(String tag, Class<T> type) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("123", Context.MODE_PRIVATE);

        // Returned unchanged when nothing is stored under the tag, so the caller gets an empty
        // list rather than null.
        ArrayList<T> datalist = new ArrayList<T>();

        String strJson = sharedPreferences.getString(tag, null);

        if (null == strJson) {
            return datalist;
        }

        Gson gson = new Gson();

        // The element type is named at run time: a TypeToken of T alone would read maps.
        datalist = gson.fromJson(strJson, TypeToken.getParameterized(ArrayList.class, type).getType());

        return datalist;

    }


    //---------------序列化List<Files>-------------------

    /**
     * List<Files>  -->  string  序列化存储
     *
     * @param SceneList 待存储的文件列表
     * @return base64Str，写入出错时为null
     */
    public static String SceneList2String(ArrayList SceneList) {

        System.out.println("SceneList  长度///：" + SceneList.size());

        //创建字节输出流
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(baos);
        } catch (IOException e) {
            System.out.println("字符数据装载到ObjectOutputStream   出错。。。");
            e.printStackTrace();
        }
        //writeObiect 方法负责写入特定类的对象的状态，
        try {
            // Java serialization writes the list and every object it reaches. If any of them is
            // not Serializable, writeObject throws an IOException and the method returns null.
            oos.writeObject(SceneList);
        } catch (IOException e) {
            System.out.println("writeObject 写入特定类的对象的状态出错。。。");
            e.printStackTrace();
            return null;
        }
        // Base64.DEFAULT inserts line breaks into the text. String2SceneList decodes with the same
        // flag, so the two calls match.
        String SceneListString = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));

        try {
            oos.close();
        } catch (IOException e) {

            e.printStackTrace();
        }
        return SceneListString;

    }

    /**
     * string --> List<Files>  反序列化得到List
     *
     * @param sceneListString 缓存得到的base64String
     * @return 反序列化得到的列表，出错时为null
     */
    public static List String2SceneList(String sceneListString) {
        // Reverses SceneList2String: Base64 text becomes bytes, then Java deserialization rebuilds
        // the list. The classes of the stored elements must be loadable, or readObject fails and
        // null is returned.
        byte[] mobileBytes = Base64.decode(sceneListString.getBytes(),
                Base64.DEFAULT);
        ByteArrayInputStream bais = null;
        bais = new ByteArrayInputStream(mobileBytes);
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(bais);
        } catch (StreamCorruptedException e) {
            System.out.println("objectInputStream    StreamCorruptedException异常   出错。。。");
            e.printStackTrace();
        } catch (IOException e) {
            System.out.println("objectInputStream    IOException异常   出错。。。");
            e.printStackTrace();
        }
        List SceneList = null;
        // If the stream header could not be read, ois is still null here, and the method returns
        // null without reading.
        if (ois != null) {
            try {
                SceneList = (List) ois.readObject();
            } catch (OptionalDataException e) {
                System.out.println("SceneList    OptionalDataException异常   出错。。。");
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                System.out.println("SceneList    ClassNotFoundException异常   出错。。。");
                e.printStackTrace();
            } catch (IOException e) {
                System.out.println("SceneList    IOException异常   出错。。。");
                e.printStackTrace();
            }
        }
        if (ois != null) {
            try {
                ois.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return SceneList;

    }

}
