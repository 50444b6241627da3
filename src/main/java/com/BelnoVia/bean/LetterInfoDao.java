/*
 * Wraps the ORMLite Dao for LetterInfo rows from the shared DatabaseHelper, printing and
 * swallowing each SQLException. It adds letters without overwriting existing ids, pages through
 * one user's letters with queryTenData, looks up or updates a single letter by id, and deletes all
 * rows.
 */
package com.BelnoVia.bean;

import android.content.Context;

import com.BelnoVia.database.DatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.List;

public class LetterInfoDao {

	public static final int MODE_UPLOAD = 1;
	public static final int MODE_DOWNLOAD = 2;

	protected Dao<LetterInfo, String> mDao;
	protected DatabaseHelper mHelper;

	public LetterInfoDao(Context context) {

		getDao(context);
	}

	private void getDao(Context context) {

		mHelper = DatabaseHelper.getHelper(context);

		try {
			mDao = mHelper.getLetterInfoDao();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public List<LetterInfo> queryTenData(String userID,long offset,long rows) {

		QueryBuilder<LetterInfo, String> qb = mDao.queryBuilder();
		List<LetterInfo> items = null;

		try {
			
			// Skips offset rows, then returns at most rows rows among letters whose userID
			// matches; no orderBy is set, so the order is whatever the database returns. For
			// example, offset 10 with rows 10 gives the second block of ten.
			qb.offset(offset).limit(rows).
				where()
				.eq("userID", userID);
			
			items = qb.query();

		} catch (SQLException e) {
			e.printStackTrace();
		}

		// Stays null if the query throws.
		return items;
	}
	public void add(List<LetterInfo> items) {

		if (items == null || items.isEmpty())
			return;

		for (LetterInfo info : items)
			add(info);
	}

	public void add(LetterInfo item) {

		try {
			// Existing ids are kept as they are; createIfNotExists does not update them.
			mDao.createIfNotExists(item);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void deleted() {
		
		try {
			mDao.delete(queryAll());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public List<LetterInfo> queryAll() {

		List<LetterInfo> items = null;

		try {
			items = mDao.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return items;
	}

	public LetterInfo queryLetter(String fileID) {
		
		QueryBuilder<LetterInfo, String> qb = mDao.queryBuilder();
		
		List<LetterInfo> items = null;

		try {
			qb.where().eq("id", fileID);
			items = qb.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return items.size()==0?null:items.get(0);
	}

	public void update(String letterID, String colum, Object value) {
		
		UpdateBuilder<LetterInfo, String> ub = mDao.updateBuilder();

		try {
			ub.where().eq("id", letterID);
			ub.updateColumnValue(colum, value);
			ub.update();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	

	public void close() {

		mHelper.close();
	}
	
}
