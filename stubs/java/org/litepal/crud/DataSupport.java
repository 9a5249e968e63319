/*
 * Each call opens and closes the database and creates the class's table on demand. LitePal instead
 * builds its tables from the models listed in its litepal.xml.
 */
package org.litepal.crud;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePalApplication;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for LitePal's DataSupport, written from this app's calls (QgPushReceiver, PushTask), on
 * Android's SQLite. Each entity class gets a table in DB_NAME named after the class, with an id
 * column and one column per field of a simple type (String, int, long, boolean, float, double and
 * their wrappers). Conditions are an SQL clause with ? placeholders followed by its arguments.
 */
public abstract class DataSupport {
	public static final String DB_NAME = "litepal.db";

	/**
	 * Always inserts a new row, returns nothing and leaves the object's id unset. LitePal's save()
	 * returns a boolean, records the new id and updates a model that was saved before.
	 */
	public void save() {
		List<Field> fields = columns(getClass());
		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		Object[] values = new Object[fields.size()];
		try {
			for (int i = 0; i < fields.size(); i++) {
				if (i > 0) {
					names.append(',');
					marks.append(',');
				}
				names.append(fields.get(i).getName());
				marks.append('?');
				values[i] = fields.get(i).get(this);
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		SQLiteDatabase db = open(getClass());
		try {
			db.execSQL("INSERT INTO " + table(getClass()) + " (" + names + ") VALUES (" + marks + ")", values);
		} finally {
			db.close();
		}
	}

	public static ClusterQuery where(String... conditions) {
		return new ClusterQuery(conditions);
	}

	public static int count(Class<?> modelClass) {
		SQLiteDatabase db = open(modelClass);
		try {
			return (int) DatabaseUtils.queryNumEntries(db, table(modelClass));
		} finally {
			db.close();
		}
	}

	public static int deleteAll(Class<?> modelClass, String... conditions) {
		SQLiteDatabase db = open(modelClass);
		try {
			return db.delete(table(modelClass), clause(conditions), args(conditions));
		} finally {
			db.close();
		}
	}

	static <T> List<T> find(Class<T> modelClass, String[] conditions, String limit) {
		List<Field> fields = columns(modelClass);
		List<T> list = new ArrayList<T>();
		SQLiteDatabase db = open(modelClass);
		Cursor cursor = null;
		try {
			cursor = db.query(table(modelClass), null, clause(conditions), args(conditions), null, null, "id", limit);
			Constructor<T> constructor = modelClass.getDeclaredConstructor();
			constructor.setAccessible(true);
			while (cursor.moveToNext()) {
				T model = constructor.newInstance();
				for (Field field : fields) {
					int index = cursor.getColumnIndex(field.getName());
					if (!cursor.isNull(index)) {
						field.set(model, read(cursor, index, field.getType()));
					}
				}
				list.add(model);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.close();
		}
		return list;
	}

	private static Object read(Cursor cursor, int index, Class<?> type) {
		if (type == String.class) {
			return cursor.getString(index);
		} else if (type == int.class || type == Integer.class) {
			return cursor.getInt(index);
		} else if (type == long.class || type == Long.class) {
			return cursor.getLong(index);
		} else if (type == boolean.class || type == Boolean.class) {
			return cursor.getInt(index) != 0;
		} else if (type == float.class || type == Float.class) {
			return cursor.getFloat(index);
		}
		return cursor.getDouble(index);
	}

	private static String sqlType(Class<?> type) {
		if (type == String.class) {
			return "TEXT";
		} else if (type == int.class || type == Integer.class || type == long.class || type == Long.class
				|| type == boolean.class || type == Boolean.class) {
			return "INTEGER";
		} else if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
			return "REAL";
		}
		return null;
	}

	private static List<Field> columns(Class<?> modelClass) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = modelClass; c != DataSupport.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()
						&& sqlType(field.getType()) != null) {
					field.setAccessible(true);
					fields.add(field);
				}
			}
		}
		return fields;
	}

	private static String table(Class<?> modelClass) {
		return modelClass.getSimpleName();
	}

	private static String clause(String[] conditions) {
		return conditions.length > 0 ? conditions[0] : null;
	}

	private static String[] args(String[] conditions) {
		return conditions.length > 1 ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
	}

	/**
	 * Opens DB_NAME and makes the class's table if it is not there yet; the caller closes it.
	 */
	private static SQLiteDatabase open(Class<?> modelClass) {
		SQLiteDatabase db = LitePalApplication.getContext().openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table(modelClass)
				+ " (id INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Field field : columns(modelClass)) {
			sql.append(", ").append(field.getName()).append(' ').append(sqlType(field.getType()));
		}
		db.execSQL(sql.append(')').toString());
		return db;
	}
}
