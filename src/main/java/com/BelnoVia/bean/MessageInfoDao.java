/*
 * Wraps the ORMLite Dao for MessageBean rows from the shared DatabaseHelper, catching each
 * SQLException and printing its stack trace, with debug logging on the two targeted deletes.
 * Messages are read by type group: 1 and 2 together, 3 and 4 together (plus 9 and 10 when paging),
 * and any other value reads stored type 6 rows. queryTenData pages each type newest first,
 * queryFirstByType returns the oldest row of a group, and removeHeld drops local rows already
 * present in a fetched page.
 */
package com.BelnoVia.bean;

import android.content.Context;
import android.util.Log;

import com.BelnoVia.database.DatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.elmeto.ipdvhero.utils.LogUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * <p/>
 * DAO to store messages on the device via SQLite Dao.
 */
public class MessageInfoDao {

	/**
	 * Debugging tag for the application.
	 */
	private static final String TAG = "MessageInfoDao";
	public static final int MODE_UPLOAD = 1;
	public static final int MODE_DOWNLOAD = 2;

	protected Dao<MessageBean, String> mDao;
	protected DatabaseHelper mHelper;

	public MessageInfoDao(Context context) {

		getDao(context);
	}

	private void getDao(Context context) {

		mHelper = DatabaseHelper.getHelper(context);

		try {
			mDao = mHelper.getMessageInfoDao();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void add(List<MessageBean> items) {

		if (items == null || items.isEmpty())
			return;

		for (MessageBean info : items)
			add(info);
	}

	public void add(MessageBean item) {
		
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

	public void deletedByObjectID(String objectID) {
		
		DeleteBuilder<MessageBean, String> db = mDao.deleteBuilder();

		try {
			// Removes every row whose object_id equals objectID, not just the first.
			db.where().eq("object_id",objectID);
			db.delete();
			
			if(LogUtils.DEBUG)Log.e(TAG, "deletedByObjectID: ---------");
		} catch (SQLException e) {
			if(LogUtils.DEBUG)Log.e(TAG, "deletedByObjectID: error = "+e.getMessage());
			e.printStackTrace();
		}
		
	}
	
	public void deletedByMessageID(String objectID) {
		
		DeleteBuilder<MessageBean, String> db = mDao.deleteBuilder();
		
		try {
			// Despite the parameter name, this matches the message id column.
			db.where().eq("id",objectID);
			db.delete();
			if(LogUtils.DEBUG)Log.e(TAG, "deletedByMessageID: ---------");
		} catch (SQLException e) {
			if(LogUtils.DEBUG)Log.e(TAG, "deletedByMessageID: error = "+e.getMessage());
			e.printStackTrace();
		}
	}
	
	public List<MessageBean> queryAll() {

		List<MessageBean> items = null;

		try {
			items = mDao.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return items;
	}

	public List<MessageBean> queryTenData(long page, long rows,int type) {
		
		QueryBuilder<MessageBean, String> qb = mDao.queryBuilder();
		List<MessageBean> items = null;
		
		try {
			
			if(type == 1 || type == 2){
				
				// Each type runs its own query with the same offset and limit, so paging applies
				// per type: page 10, rows 10 with type 1 returns up to 10 type-1 rows followed by
				// up to 10 type-2 rows, at most 20, as two blocks rather than one newest-first
				// list.
				items = qb.orderBy("created", false).offset(page).limit(rows).where()
						.eq("type", 1).query();
				
				items.addAll(qb.orderBy("created", false).offset(page).limit(rows).where()
						.eq("type", 2).query());
			
			}else if(type == 3 || type == 4){
				
				items = qb.orderBy("created", false).offset(page).limit(rows).where()
						.eq("type", 3).query();
				
				// This group gathers types 3, 4, 9 and 10, each paged separately, so one call can
				// return up to four times rows.
				items.addAll(qb.orderBy("created", false).offset(page).limit(rows).where()
						.eq("type", 4).query());
				
				items.addAll(qb.orderBy("created", false).offset(page).limit(rows).where()
						.eq("type", 9).query());
				
				items.addAll(qb.orderBy("created", false).offset(page).limit(rows).where()
						.eq("type", 10).query());
				
			}else{
				// Any other type value, including 5 or 6, reads only stored type 6 rows.
				items = qb.orderBy("created", false).offset(page).limit(rows).where()
						.eq("type", 6).query();
			} 
			
		} catch (SQLException e) {
			e.printStackTrace();
			// If the first query failed items is still null, so an empty list is returned; a
			// failure in a later query keeps what earlier queries already added.
			if (items == null) items = new ArrayList<>();
		}
		
		return items;
	}

	/**
	 * Removes from rows each one whose id a bean of page already has, e.g. local rows that a
	 * server page holds again.
	 */
	public static void removeHeld(List<MessageBean> rows, List<MessageBean> page) {
		// Matches are collected first and removed after the loop, since removing from rows while
		// iterating it would throw ConcurrentModificationException; each row scans all of page.
		List<MessageBean> held = new ArrayList<>();
		for (MessageBean row : rows) {
			for (MessageBean bean : page) {
				if (bean.getId().equals(row.getId())) {
					held.add(row);
					break;
				}
			}
		}
		rows.removeAll(held);
	}

	public MessageBean queryFile(String fileID) {
		
		QueryBuilder<MessageBean, String> qb = mDao.queryBuilder();
		
		List<MessageBean> items = null;

		try {
			qb.where().eq("id", fileID);
			items = qb.query();
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}

		return items.size()==0?null:items.get(0);
	}
	
	public MessageBean queryFirstByType(int type) {
		
		QueryBuilder<MessageBean, String> qb = mDao.queryBuilder();
		
		List<MessageBean> items = null;

		try {
			
			if(type == 1 || type == 2){
				
				items = qb.where().eq("type", 1).query();
				
				items.addAll(qb.where().eq("type", 2).query());
			
			}else if(type == 3 || type == 4){
				
				items = qb.where().eq("type", 3).query();
				
				items.addAll(qb.where().eq("type", 4).query());
				
			}else{
				items = qb.where().eq("type", 6).query();
			} 
			
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
		
		// Sorts ascending by created, so index 0 is the oldest message of the group; ties keep
		// their query order because Collections.sort is stable.
		Collections.sort(items, new Comparator<MessageBean>() {
			
			@Override
			public int compare(MessageBean lhs, MessageBean rhs) {
				
				long lc = lhs.getCreated();
				long rc = rhs.getCreated();
				
				if(lc>rc){
					return 1;
				}else if(lc<rc){
					return -1;
				}
				return 0;
			}
		});
		
		return items.size()==0?null:items.get(0);
	}

	public void update(String fileID, String colum, Object value) {
		
		UpdateBuilder<MessageBean, String> ub = mDao.updateBuilder();

		try {
			ub.where().eq("id", fileID);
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
