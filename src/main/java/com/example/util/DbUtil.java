/*
 * Wraps insert, update, delete and a value-presence check on the local database. Each call opens
 * its own DBManager and closes it in a finally block, so a thrown exception still closes the
 * database.
 */
package com.example.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.example.database.DBManager;

/**
 * 本地数据库的增删改查，每次操作打开并关闭一次数据库
 */
public class DbUtil {

	// 插入一行，返回行号，失败为-1
	public static long Insert(Context context, String table, ContentValues values) {
		DBManager dbm = new DBManager(context);
		dbm.openDatabase();
		SQLiteDatabase db = dbm.getDatabase();
		try {
			// SQLiteDatabase.insert returns -1 instead of throwing when the insert fails; the
			// finally block still runs.
			return db.insert(table, null, values);
		} finally {
			dbm.closeDatabase();
		}
	}

	// 更新符合条件的行，返回行数
	public static int update(Context context, String table, ContentValues values,
			String whereClause, String[] whereArgs) {
		DBManager dbm = new DBManager(context);
		dbm.openDatabase();
		SQLiteDatabase db = dbm.getDatabase();
		try {
			return db.update(table, values, whereClause, whereArgs);
		} finally {
			dbm.closeDatabase();
		}
	}

	// 删除符合条件的行，返回行数
	public static int delete(Context context, String table, String whereClause,
			String[] whereArgs) {
		DBManager dbm = new DBManager(context);
		dbm.openDatabase();
		SQLiteDatabase db = dbm.getDatabase();
		try {
			return db.delete(table, whereClause, whereArgs);
		} finally {
			dbm.closeDatabase();
		}
	}

	/**
	 * 查询sql的结果中第column列是否没有value
	 *
	 * @return 没有任何一行的该列等于value时为true
	 */
	public static boolean ischeck(Context context, String sql, int column, String value) {
		// none starts true: an empty result reports that the value is absent.
		boolean none = true;
		DBManager dbm = new DBManager(context);
		dbm.openDatabase();
		SQLiteDatabase db = dbm.getDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				// column is a zero-based index into the result, and value must not be null,
				// because equals is called on it. The scan stops at the first match.
				if (value.equals(cursor.getString(column))) {
					none = false;
					break;
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dbm.closeDatabase();
		}
		return none;
	}
}
