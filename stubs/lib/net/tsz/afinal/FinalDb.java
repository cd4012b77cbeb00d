/* Stand-in for the afinal library's FinalDb (not served by any registry): only the members this app calls. */
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * One table per entity class (named after the class), one column per declared non-static field,
 * plus "id" INTEGER PRIMARY KEY AUTOINCREMENT chosen by the database. Each call opens the
 * database, creates the table when missing, and closes it again.
 */
public class FinalDb {

	private final Context context;
	private final String dbName;

	private FinalDb(Context context, String dbName) {
		this.context = context;
		this.dbName = dbName;
	}

	/**
	 * isDebug is ignored here, whereas afinal's FinalDb uses it to turn on logging of the SQL it
	 * runs.
	 */
	public static FinalDb create(Context context, String dbName, boolean isDebug) {
		return new FinalDb(context, dbName);
	}

	/** Inserts a new row; the entity's id is neither written nor set. */
	public void save(Object entity) {
		Class<?> clazz = entity.getClass();
		ContentValues values = new ContentValues();
		try {
			for (Field f : fields(clazz)) {
				if (f.getName().equals("id")) {
					continue;
				}
				Object v = f.get(entity);
				String col = f.getName();
				if (v == null) {
					values.putNull(col);
				} else if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
					values.put(col, ((Number) v).longValue());
				} else if (v instanceof Float || v instanceof Double) {
					values.put(col, ((Number) v).doubleValue());
				} else if (v instanceof Boolean) {
					values.put(col, ((Boolean) v) ? 1 : 0);
				} else {
					values.put(col, v.toString());
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		SQLiteDatabase db = open(clazz);
		try {
			db.insert(quote(table(clazz)), null, values);
		} finally {
			db.close();
		}
	}

	/** Rows matching where (with ? placeholders bound to whereArgs), sorted by orderBy (may be null). */
	public <T> List<T> findAllByWhere(Class<T> clazz, String where, String orderBy, String... whereArgs) {
		List<T> list = new ArrayList<T>();
		SQLiteDatabase db = open(clazz);
		try {
			Cursor c = db.query(quote(table(clazz)), null, where, whereArgs, null, null, orderBy);
			try {
				List<Field> fields = fields(clazz);
				while (c.moveToNext()) {
					T obj = clazz.getDeclaredConstructor().newInstance();
					for (Field f : fields) {
						int i = c.getColumnIndex(f.getName());
						if (i >= 0 && !c.isNull(i)) {
							f.set(obj, read(c, i, f.getType()));
						}
					}
					list.add(obj);
				}
			} finally {
				c.close();
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		} finally {
			db.close();
		}
		return list;
	}

	public void deleteById(Class<?> clazz, Object id) {
		deleteByWhere(clazz, "id=?", String.valueOf(id));
	}

	public void deleteByWhere(Class<?> clazz, String where, String... whereArgs) {
		SQLiteDatabase db = open(clazz);
		try {
			db.delete(quote(table(clazz)), where, whereArgs);
		} finally {
			db.close();
		}
	}

	/**
	 * Every table gets an "id" column here even if the class declares no id field, while afinal's
	 * FinalDb throws for an entity that has no id field.
	 */
	private SQLiteDatabase open(Class<?> clazz) {
		SQLiteDatabase db = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(table(clazz)))
				.append(" (\"id\" INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Field f : fields(clazz)) {
			if (!f.getName().equals("id")) {
				sql.append(", ").append(quote(f.getName())).append(' ').append(sqlType(f.getType()));
			}
		}
		db.execSQL(sql.append(')').toString());
		return db;
	}

	private static List<Field> fields(Class<?> clazz) {
		List<Field> list = new ArrayList<Field>();
		for (Field f : clazz.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
				f.setAccessible(true);
				list.add(f);
			}
		}
		return list;
	}

	private static String table(Class<?> clazz) {
		return clazz.getName().replaceAll("[^A-Za-z0-9_]", "_");
	}

	private static String quote(String name) {
		return "\"" + name + "\"";
	}

	private static String sqlType(Class<?> t) {
		if (t == int.class || t == long.class || t == short.class || t == byte.class || t == boolean.class
				|| t == Integer.class || t == Long.class || t == Short.class || t == Byte.class || t == Boolean.class) {
			return "INTEGER";
		}
		if (t == float.class || t == double.class || t == Float.class || t == Double.class) {
			return "REAL";
		}
		return "TEXT";
	}

	private static Object read(Cursor c, int i, Class<?> t) {
		if (t == int.class || t == Integer.class) {
			return c.getInt(i);
		} else if (t == long.class || t == Long.class) {
			return c.getLong(i);
		} else if (t == short.class || t == Short.class) {
			return c.getShort(i);
		} else if (t == byte.class || t == Byte.class) {
			return (byte) c.getInt(i);
		} else if (t == boolean.class || t == Boolean.class) {
			return c.getInt(i) != 0;
		} else if (t == float.class || t == Float.class) {
			return c.getFloat(i);
		} else if (t == double.class || t == Double.class) {
			return c.getDouble(i);
		}
		return c.getString(i);
	}
}
