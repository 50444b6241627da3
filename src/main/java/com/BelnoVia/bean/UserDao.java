/*
 * Wraps the ORMLite Dao for User rows from the shared DatabaseHelper, printing and swallowing each
 * SQLException. It inserts users without replacing existing ids, deletes every row, and reads,
 * looks up or updates single users by their id column.
 */
package com.BelnoVia.bean;

import android.content.Context;

import com.BelnoVia.database.DatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.List;

public class UserDao {

	protected Dao<User, String> mDao;
	protected DatabaseHelper mHelper;

	public UserDao(Context context) {

		getDao(context);
	}

	private void getDao(Context context) {

		mHelper = DatabaseHelper.getHelper(context);

		try {
			mDao = mHelper.getUserDao();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void add(List<User> items) {

		if (items == null || items.isEmpty())
			return;

		for (User info : items)
			add(info);
	}

	public void add(User item) {

		try {
			mDao.createIfNotExists(item);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void deleted() {
		
		try {
			// Loads every row, then deletes that list.
			mDao.delete(queryAll());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public List<User> queryAll() {

		List<User> items = null;

		try {
			items = mDao.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return items;
	}

	public User queryUser(String fileID) {
		
		QueryBuilder<User, String> qb = mDao.queryBuilder();
		
		List<User> items = null;

		try {
			qb.where().eq("id", fileID);
			items = qb.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// Returns null both when no row matches and when the query threw, since items then stays
		// null.
		return (items == null || items.size()==0)?null:items.get(0);
	}

	public void update(String fileID, String colum, Object value) {
		
		UpdateBuilder<User, String> ub = mDao.updateBuilder();

		try {
			ub.where().eq("id", fileID);
			// Only the named column changes; value must suit that column's type, and a missing id
			// updates nothing.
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
