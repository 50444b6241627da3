package com.BelnoVia.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.BelnoVia.bean.FileInfo;
import com.BelnoVia.bean.LetterInfo;
import com.BelnoVia.bean.LetterUserBean;
import com.BelnoVia.bean.MessageBean;
import com.BelnoVia.bean.User;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "tb_ipdvhero";
    private static final int DATABASE_VERSION = 1;

    private Dao<User, String> userDao = null;
    private Dao<FileInfo, String> fileInfoDao = null;
    private Dao<MessageBean, String> messageInfoDao = null;
    private Dao<LetterInfo, String> letterInfoDao = null;
    private Dao<LetterUserBean, String> letterUserDao = null;

    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, User.class);
            TableUtils.createTable(connectionSource, FileInfo.class);
            TableUtils.createTable(connectionSource, MessageBean.class);
            TableUtils.createTable(connectionSource, LetterInfo.class);
            TableUtils.createTable(connectionSource, LetterUserBean.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            TableUtils.dropTable(connectionSource, User.class, true);
            TableUtils.dropTable(connectionSource, FileInfo.class, true);
            TableUtils.dropTable(connectionSource, MessageBean.class, true);
            TableUtils.dropTable(connectionSource, LetterInfo.class, true);
            TableUtils.dropTable(connectionSource, LetterUserBean.class, true);

            onCreate(db, connectionSource);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static synchronized DatabaseHelper getHelper(Context context) {
        if (instance == null) {
            synchronized (DatabaseHelper.class) {
                if (instance == null)
                    instance = new DatabaseHelper(context);
            }
        }
        return instance;
    }

    public Dao<User, String> getUserDao() throws SQLException {
        if (userDao == null) {
            userDao = getDao(User.class);
        }
        return userDao;
    }

    public Dao<FileInfo, String> getFileInfoDao() throws SQLException {
        if (fileInfoDao == null) {
            fileInfoDao = getDao(FileInfo.class);
        }
        return fileInfoDao;
    }

    public Dao<MessageBean, String> getMessageInfoDao() throws SQLException {
        if (messageInfoDao == null) {
            messageInfoDao = getDao(MessageBean.class);
        }
        return messageInfoDao;
    }

    public Dao<LetterInfo, String> getLetterInfoDao() throws SQLException {
        if (letterInfoDao == null) {
            letterInfoDao = getDao(LetterInfo.class);
        }
        return letterInfoDao;
    }

    public Dao<LetterUserBean, String> getLetterUserDao() throws SQLException {
        if (letterUserDao == null) {
            letterUserDao = getDao(LetterUserBean.class);
        }
        return letterUserDao;
    }

    @Override
    public void close() {
        super.close();
        userDao = null;
        instance = null;
    }


}
