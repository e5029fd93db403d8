/*
 * Keeps a local SQLite store of measurements: one summary table holding date, comment, frequency,
 * unit, trigger and aggregated data, plus seven device tables with identical columns. An _id value
 * is treated as one record across the eight tables: saveDeviceData takes the _id from the caller,
 * and deleteRow removes that _id from every table. Most accessors open a connection through the
 * helper, run one statement and close it before returning. getAllRows instead returns an open
 * cursor. The field db keeps the last connection opened, so close() can shut it.
 */
package eu.pelnerix.slcmlib.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends SQLiteOpenHelper, so the framework calls onCreate on the first open of the file and
 * onUpgrade when DATABASE_VERSION is higher than the stored version.
 */
public class myDBClass extends SQLiteOpenHelper {

	//Database details
	static final String DATABASE_NAME = "MEASURES_multi.db";

	//List for device tables
	public static List<String> _tableList = new ArrayList<>();

	//Main table details
	public static final String DATABASE_TABLE = "MEASURES_multi";

	//Data tables details
	public static final String DATABASE_TABLE1 = "DEVICE1";
	public static final String DATABASE_TABLE2 = "DEVICE2";
	public static final String DATABASE_TABLE3 = "DEVICE3";
	public static final String DATABASE_TABLE4 = "DEVICE4";
	public static final String DATABASE_TABLE5 = "DEVICE5";
	public static final String DATABASE_TABLE6 = "DEVICE6";
	public static final String DATABASE_TABLE7 = "DEVICE7";

	/**
	 * Raising this number makes the next open call onUpgrade, which drops every table and its
	 * rows.
	 */
	private static final int DATABASE_VERSION = 5;

	/**
	 * trigger is wrapped in brackets because TRIGGER is an SQL keyword. Every column is TEXT NOT
	 * NULL, so inserting a null value makes insert return -1.
	 */
	private static final String TABLE_CREATE = 
			"create table MEASURES_multi (_id INTEGER PRIMARY KEY, date TEXT NOT NULL, " +
					"comment TEXT NOT NULL, freq TEXT NOT NULL, unit TEXT NOT NULL, " +
					"[trigger] TEXT NOT NULL, sum TEXT NOT NULL, data_numberSum TEXT NOT NULL, " +
					"data TEXT NOT NULL " +
					");";

	/**
	 * _id INTEGER PRIMARY KEY is the rowid; inserting an _id that already exists fails and insert
	 * returns -1.
	 */
	private static final String TABLE_CREATE1 =
			"create table DEVICE1 (_id INTEGER PRIMARY KEY, device TEXT NOT NULL, " +
					"cal_date TEXT NOT NULL, data_number TEXT NOT NULL, max TEXT NOT NULL, " +
					"natR TEXT NOT NULL, dispConv TEXT NOT NULL, " +
					"data TEXT NOT NULL, lastX TEXT NOT NULL, color TEXT NOT NULL " +
					");";

	private static final String TABLE_CREATE2 =
			"create table DEVICE2 (_id INTEGER PRIMARY KEY, device TEXT NOT NULL, " +
					"cal_date TEXT NOT NULL, data_number TEXT NOT NULL, max TEXT NOT NULL, " +
					"natR TEXT NOT NULL, dispConv TEXT NOT NULL, " +
					"data TEXT NOT NULL, lastX TEXT NOT NULL, color TEXT NOT NULL " +
					");";

	private static final String TABLE_CREATE3 =
			"create table DEVICE3 (_id INTEGER PRIMARY KEY, device TEXT NOT NULL, " +
					"cal_date TEXT NOT NULL, data_number TEXT NOT NULL, max TEXT NOT NULL, " +
					"natR TEXT NOT NULL, dispConv TEXT NOT NULL, " +
					"data TEXT NOT NULL, lastX TEXT NOT NULL, color TEXT NOT NULL " +
					");";

	/**
	 * Concatenation gives "DEVICE4(_id" with no space, which SQLite accepts; the resulting columns
	 * match the other device tables.
	 */
	private static final String TABLE_CREATE4 =
			"create table DEVICE4" + "(_id INTEGER PRIMARY KEY, device TEXT NOT NULL, " +
					"cal_date TEXT NOT NULL, data_number TEXT NOT NULL, max TEXT NOT NULL, " +
					"natR TEXT NOT NULL, dispConv TEXT NOT NULL, " +
					"data TEXT NOT NULL, lastX TEXT NOT NULL, color TEXT NOT NULL " +
					");";

	private static final String TABLE_CREATE5 =
			"create table DEVICE5 (_id INTEGER PRIMARY KEY, device TEXT NOT NULL, " +
					"cal_date TEXT NOT NULL, data_number TEXT NOT NULL, max TEXT NOT NULL, " +
					"natR TEXT NOT NULL, dispConv TEXT NOT NULL, " +
					"data TEXT NOT NULL, lastX TEXT NOT NULL, color TEXT NOT NULL " +
					");";

	private static final String TABLE_CREATE6 =
			"create table DEVICE6 (_id INTEGER PRIMARY KEY, device TEXT NOT NULL, " +
					"cal_date TEXT NOT NULL, data_number TEXT NOT NULL, max TEXT NOT NULL, " +
					"natR TEXT NOT NULL, dispConv TEXT NOT NULL, " +
					"data TEXT NOT NULL, lastX TEXT NOT NULL, color TEXT NOT NULL " +
					");";

	private static final String TABLE_CREATE7 =
			"create table DEVICE7 (_id INTEGER PRIMARY KEY, device TEXT NOT NULL, " +
					"cal_date TEXT NOT NULL, data_number TEXT NOT NULL, max TEXT NOT NULL, " +
					"natR TEXT NOT NULL, dispConv TEXT NOT NULL, " +
					"data TEXT NOT NULL, lastX TEXT NOT NULL, color TEXT NOT NULL " +
					");";

	/**
	 * IF EXISTS lets onUpgrade run even when a table was never created.
	 */
	private static final String TABLE_DROP_IF_EXISTS = "DROP TABLE IF EXISTS MEASURES_multi";

	private static final String TABLE1_DROP_IF_EXISTS = "DROP TABLE IF EXISTS DEVICE1";
	private static final String TABLE2_DROP_IF_EXISTS = "DROP TABLE IF EXISTS DEVICE2";
	private static final String TABLE3_DROP_IF_EXISTS = "DROP TABLE IF EXISTS DEVICE3";
	private static final String TABLE4_DROP_IF_EXISTS = "DROP TABLE IF EXISTS DEVICE4";
	private static final String TABLE5_DROP_IF_EXISTS = "DROP TABLE IF EXISTS DEVICE5";
	private static final String TABLE6_DROP_IF_EXISTS = "DROP TABLE IF EXISTS DEVICE6";
	private static final String TABLE7_DROP_IF_EXISTS = "DROP TABLE IF EXISTS DEVICE7";

	/**
	 * Overwritten by every accessor, so close() only reaches the most recent connection.
	 */
	private SQLiteDatabase db;

	public myDBClass(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);

		// Fills the static list shared by all instances with the seven device table names, once.
		if (_tableList.isEmpty()) {
			_tableList.add(DATABASE_TABLE1);
			_tableList.add(DATABASE_TABLE2);
			_tableList.add(DATABASE_TABLE3);
			_tableList.add(DATABASE_TABLE4);
			_tableList.add(DATABASE_TABLE5);
			_tableList.add(DATABASE_TABLE6);
			_tableList.add(DATABASE_TABLE7);
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The statements run in order; if one throws, the tables after it are not created and the
		// exception is only printed.
		try{
			db.execSQL(TABLE_CREATE);
			db.execSQL(TABLE_CREATE1);
			db.execSQL(TABLE_CREATE2);
			db.execSQL(TABLE_CREATE3);
			db.execSQL(TABLE_CREATE4);
			db.execSQL(TABLE_CREATE5);
			db.execSQL(TABLE_CREATE6);
			db.execSQL(TABLE_CREATE7);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops all eight tables whatever oldVersion and newVersion are, so every stored row is
		// lost before onCreate rebuilds the empty schema.
		db.execSQL(TABLE_DROP_IF_EXISTS);
		db.execSQL(TABLE1_DROP_IF_EXISTS);
		db.execSQL(TABLE2_DROP_IF_EXISTS);
		db.execSQL(TABLE3_DROP_IF_EXISTS);
		db.execSQL(TABLE4_DROP_IF_EXISTS);
		db.execSQL(TABLE5_DROP_IF_EXISTS);
		db.execSQL(TABLE6_DROP_IF_EXISTS);
		db.execSQL(TABLE7_DROP_IF_EXISTS);
		onCreate(db);
	}

	@Override
	public void close() {
		if (db != null)
			db.close();
	}

	/**
	 * No _id is supplied, so SQLite assigns one; without AUTOINCREMENT this is normally the
	 * largest existing _id plus one (largest 7 gives 8). Returns the new _id, -1 if the insert
	 * fails, or 0 when no database is available.
	 */
	public long createRow(String date, String comment, String freq, String unit,
						  String trigger, String sum, String data_numberSum, String sumData) {
		db = this.getWritableDatabase();
		if (db != null)
		{
			ContentValues initialValues = new ContentValues();

			initialValues.put("date", date);
			initialValues.put("comment", comment);
			initialValues.put("freq", freq);
			initialValues.put("unit", unit);
			initialValues.put("trigger", trigger);
			initialValues.put("sum", sum);
			initialValues.put("data_numberSum", data_numberSum);
			initialValues.put("data", sumData);

			long result = db.insert(DATABASE_TABLE, null, initialValues);
			db.close();
			return result;
		}
		else{
			return 0;
		}
	}


	/**
	 * table should be one of the _tableList names. A null _id lets SQLite choose the id as in
	 * createRow. The return values follow createRow: new rowid, -1 on failure, 0 without a
	 * database.
	 */
	public long saveDeviceData(String table, Long _id, String device, String cal_date, String data_number, String max,
							   String natR, String dispConv, String data, String lastX, String color) {
		db = this.getWritableDatabase();
		if (db != null)
		{
			ContentValues initialValues = new ContentValues();
			initialValues.put("_id", _id);
			initialValues.put("device", device);
			initialValues.put("cal_date", cal_date);
			initialValues.put("data_number", data_number);
			initialValues.put("max", max);
			initialValues.put("natR", natR);
			initialValues.put("dispConv", dispConv);
			initialValues.put("data", data);
			initialValues.put("lastX", lastX);
			initialValues.put("color", color);

			long result = db.insert(table, null, initialValues);
			db.close();
			return result;
		}
		else{
			return 0;
		}
	}

	//Obtener fila con un id determinado
	public ContentValues getRow(long rowId)
	{
		db = this.getReadableDatabase();
		if (db != null)
		{
			ContentValues row = new ContentValues();
			String selectQuery = "SELECT * FROM " + DATABASE_TABLE + " WHERE _id = ?";
			Cursor cursor = db.rawQuery(selectQuery, new String[] {String.valueOf(rowId)});
			// When no row has this id, the returned ContentValues is empty rather than null; null
			// comes back only when no database is available.
			if(cursor.moveToNext())
			{
				row.put("_id", cursor.getString(0));
				row.put("date", cursor.getString(1));
				row.put("comment", cursor.getString(2));
				row.put("freq", cursor.getString(3));
				row.put("unit", cursor.getString(4));
				row.put("trigger", cursor.getString(5));
				row.put("sum", cursor.getString(6));
				row.put("data_numberSum", cursor.getString(7));
				row.put("data", cursor.getString(8));
			}
			cursor.close();
			db.close();
			return row;
		}
		else{
			return null;
		}
	}

	//Obtener fila con un id determinado
	public ContentValues getDeviceData(String tablename, long rowId)
	{
		db = this.getReadableDatabase();
		if (db != null)
		{
			ContentValues row = new ContentValues();
			// A table name cannot be a bound parameter, so it is concatenated into the query; only
			// the id is bound.
			String selectQuery = "SELECT * FROM " + tablename + " WHERE _id = ?";
			Cursor cursor = db.rawQuery(selectQuery, new String[] {String.valueOf(rowId)});
			if(cursor.moveToNext())
			{
				// Indexes 0 to 9 follow the device table column order.
				row.put("_id", cursor.getString(0));
				row.put("device", cursor.getString(1));
				row.put("cal_date", cursor.getString(2));
				row.put("data_number", cursor.getString(3));
				row.put("max", cursor.getString(4));
				row.put("natR", cursor.getString(5));
				row.put("dispConv", cursor.getString(6));
				row.put("data", cursor.getString(7));
				row.put("lastX", cursor.getString(8));
				row.put("color", cursor.getString(9));
			}
			cursor.close();
			db.close();
			return row;
		}
		else{
			return null;
		}
	}

	//Borrar fila con un id especifico de todas las tablas
	public long deleteRow(long row)
	{
		// Returns the id it was given, not a count: deleteRow(5) removes _id 5 from the summary
		// table and all seven device tables and returns 5 even if no row matched.
		db = this.getWritableDatabase();
		if (db != null)
		{
			String[] whereArgs = {String.valueOf(row)};

			db.delete(DATABASE_TABLE, "_id=?", whereArgs);
			db.delete(DATABASE_TABLE1, "_id=?", whereArgs);
			db.delete(DATABASE_TABLE2, "_id=?", whereArgs);
			db.delete(DATABASE_TABLE3, "_id=?", whereArgs);
			db.delete(DATABASE_TABLE4, "_id=?", whereArgs);
			db.delete(DATABASE_TABLE5, "_id=?", whereArgs);
			db.delete(DATABASE_TABLE6, "_id=?", whereArgs);
			db.delete(DATABASE_TABLE7, "_id=?", whereArgs);

			return row;
		}
		else{
			return 0;
		}
	}

	//---Borrar todos las filas de todas las tablas---
	public void deleteAll()
	{
		db = this.getWritableDatabase();
		if (db != null)
		{
			// Empties every table. Because no table uses AUTOINCREMENT, the next createRow
			// afterwards normally gets _id 1.
			db.execSQL("delete from "+ DATABASE_TABLE);
			db.execSQL("delete from "+ DATABASE_TABLE1);
			db.execSQL("delete from "+ DATABASE_TABLE2);
			db.execSQL("delete from "+ DATABASE_TABLE3);
			db.execSQL("delete from "+ DATABASE_TABLE4);
			db.execSQL("delete from "+ DATABASE_TABLE5);
			db.execSQL("delete from "+ DATABASE_TABLE6);
			db.execSQL("delete from "+ DATABASE_TABLE7);

			// VACUUM rebuilds the file to give back the space of the deleted rows; it cannot run
			// inside a transaction.
			db.execSQL("vacuum");
			db.close();
		}

	}

	//Verificar si existe un campo con un id
	public boolean rowisExists(long rowId)
	{
		db = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + DATABASE_TABLE + " WHERE _id = ?";
		Cursor cursor = db.rawQuery(selectQuery, new String[] {String.valueOf(rowId)});
		// _id is the primary key, so the count is 0 or 1.
		if(cursor.getCount() <= 0)
		{
			db.close();
			cursor.close();
			return false;
		}
		db.close();
		cursor.close();
		return true;
	}

	//comprobar si la tabla está vacia o no
	public boolean isTableEmpty(String tablename){
		db = this.getReadableDatabase();
		// count(*) always yields exactly one row, even on an empty table, so moveToFirst finds a
		// row to read.
		String count = "SELECT count(*) FROM " + tablename;
		Cursor mcursor = db.rawQuery(count, null);
		mcursor.moveToFirst();
		if(mcursor.getInt(0)>0)
		{
			db.close();
			mcursor.close();
			return false;
		}
		db.close();
		mcursor.close();
		return true;
	}

	//---retorna el id de la ultima fila de la tabla---
	public int getLastId()
	{
		int idlast = 0;
		db = this.getReadableDatabase();
		if (db != null)
		{
			// MAX over an empty table still yields one row holding NULL, so getCount is 1 even
			// then. idlast starts at 0 and keeps that value if reading the column throws.
			String selectQuery = "SELECT MAX(_id) AS _id FROM " + DATABASE_TABLE;
			Cursor cursor = db.rawQuery(selectQuery, null);
			try{
				if(cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					idlast =  cursor.getInt(0);
				}
			}
			catch(Exception ex){
				System.out.println(ex.getMessage());
			}
			cursor.close();
			db.close();
			return idlast;
		}
		else{
			return 0;
		}
	}

	//---retorna el id de la primera fila de la tabla con minimo valor de id---
	public int getFirstId()
	{
		int idfirst = 0;
		db = this.getReadableDatabase();
		if (db != null)
		{
			// With ids 3, 4 and 9, this returns 3 and getLastId returns 9. Ids in between may be
			// missing after deleteRow, so a caller walking the range can check each id with
			// rowisExists.
			String selectQuery = "SELECT MIN(_id) AS _id FROM " + DATABASE_TABLE;
			Cursor cursor = db.rawQuery(selectQuery, null);
			try{
				if(cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					idfirst =  cursor.getInt(0);
				}
			}
			catch(Exception ex){
				System.out.println(ex.getMessage());
			}
			cursor.close();
			db.close();
			return idfirst;
		}
		else{
			return 0;
		}
	}

	/**
	 * Package-private. The returned cursor stays open and so does its connection in db; the caller
	 * closes the cursor, and close() shuts the connection.
	 */
	Cursor getAllRows(String tableName)
	{
		db = this.getReadableDatabase();
		try {
			// The empty argument array matches a query with no placeholders.
			return db.rawQuery("SELECT * FROM " + tableName, new String[]{});
		}
		catch (SQLException e){
			// An SQLException, for example from a table name that does not exist, is logged and
			// turned into a null return, so callers must check for null.
			Log.e("Exception on query", e.toString());
			return null;
		}
	}

}
