/*
 * Wraps the ORMLite Dao for FileInfo rows from the shared DatabaseHelper, catching each
 * SQLException and printing its stack trace instead of rethrowing. updateFileStateToSQL is the
 * main entry: it looks up a row with queryFile, inserts a new row when none exists, or otherwise
 * updates the one flag column that mode selects.
 */
package com.BelnoVia.bean;

import android.content.Context;

import com.BelnoVia.database.DatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.List;

public class FileInfoDao {

	/**
	 * Debugging tag for the application.
	 */
	private static final String TAG = "FileInfoDao";
	public static final int MODE_UPLOAD = 1;
	public static final int MODE_DOWNLOAD = 2;

	protected Dao<FileInfo, String> mDao;
	protected DatabaseHelper mHelper;

	public FileInfoDao(Context context) {

		getDao(context);
	}

	private void getDao(Context context) {

		mHelper = DatabaseHelper.getHelper(context);

		try {
			mDao = mHelper.getFileInfoDao();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void add(List<FileInfo> items) {

		if (items == null || items.isEmpty())
			return;

		for (FileInfo info : items)
			add(info);
	}

	public void add(FileInfo item) {

		try {
			// createIfNotExists leaves an existing row with the same id untouched, so adding a
			// duplicate does not overwrite its flags.
			mDao.createIfNotExists(item);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void deleted() {
		
		try {
			// Loads every row first and then passes that whole list to delete.
			mDao.delete(queryAll());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public List<FileInfo> queryAll() {

		List<FileInfo> items = null;

		try {
			items = mDao.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return items;
	}

	public FileInfo queryFile(String fileID) {
		
		QueryBuilder<FileInfo, String> qb = mDao.queryBuilder();
		
		List<FileInfo> items = null;

		try {
			qb.where().eq(FileInfo.COLUMN_NAME_ID, fileID);
			items = qb.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return items.size()==0?null:items.get(0);
	}

	public void update(String fileID, String colum, Object value) {
		
		UpdateBuilder<FileInfo, String> ub = mDao.updateBuilder();

		try {
			ub.where().eq(FileInfo.COLUMN_NAME_ID, fileID);
			// colum must be a stored column name such as isUpLoaded or isDownLoaded, and value
			// must suit that column.
			ub.updateColumnValue(colum, value);
			ub.update();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void updateFileStateToSQL(String imgUrl, int mode,boolean isDownLoaded, boolean isUpLoaded){
		
		FileInfo info = queryFile(imgUrl);
		
		//插入数据
		if(info==null){
			info = new FileInfo();
			info.setId(imgUrl);
			info.setUpLoaded(isUpLoaded);
			info.setDownLoaded(isDownLoaded);
			
			add(info);
		}else{
			//更新数据库
			switch (mode) {
			case MODE_UPLOAD:
				update(imgUrl,"isUpLoaded", isUpLoaded);
				break;
			case MODE_DOWNLOAD:
				update(imgUrl,"isDownLoaded", isDownLoaded);
				break;
			default:
				break;
			}
		
		}
	}

	public void close() {

		mHelper.close();
	}
	
}
