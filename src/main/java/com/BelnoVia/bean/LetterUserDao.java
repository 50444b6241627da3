/*
 * Wraps the ORMLite Dao for LetterUserBean rows from the shared DatabaseHelper, printing and
 * swallowing each SQLException. It inserts beans without replacing rows whose id already exists,
 * reads all rows or one page, fetches or updates a single row by its id column, and deletes every
 * row.
 */
package com.BelnoVia.bean;

import android.content.Context;

import com.BelnoVia.database.DatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.List;

public class LetterUserDao {

	public static final int MODE_UPLOAD = 1;
	public static final int MODE_DOWNLOAD = 2;

	protected Dao<LetterUserBean, String> mDao;
	protected DatabaseHelper mHelper;

	public LetterUserDao(Context context) {

		getDao(context);
	}

	private void getDao(Context context) {

		mHelper = DatabaseHelper.getHelper(context);

		try {
			mDao = mHelper.getLetterUserDao();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void add(List<LetterUserBean> items) {

		if (items == null || items.isEmpty())
			return;

		for (LetterUserBean info : items)
			add(info);
	}

	public void add(LetterUserBean item) {

		try {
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

	public List<LetterUserBean> queryAll() {

		List<LetterUserBean> items = null;

		try {
			items = mDao.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return items;
	}

	public List<LetterUserBean> queryTenData(long offset,long rows) {

		QueryBuilder<LetterUserBean, String> qb = mDao.queryBuilder();

		List<LetterUserBean> items = null;
		try {
			// Pages over the whole table with no filter or ordering: offset rows are skipped and
			// at most rows rows come back, e.g. offset 20 with rows 10 returns the third block of
			// ten.
			qb.offset(offset).limit(rows);
			items = qb.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return items;
	}
	
	public LetterUserBean queryFile(String fileID) {
		
		QueryBuilder<LetterUserBean, String> qb = mDao.queryBuilder();
		
		List<LetterUserBean> items = null;

		try {
			// Matches the id column; the parameter name fileID does not restrict it to files.
			qb.where().eq("id", fileID);
			items = qb.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return items.size()==0?null:items.get(0);
	}

	public void update(String fileID, String colum, Object value) {
		
		UpdateBuilder<LetterUserBean, String> ub = mDao.updateBuilder();

		try {
			ub.where().eq("id", fileID);
			// Sets only the named column on the matching row; no row changes if the id is absent.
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
