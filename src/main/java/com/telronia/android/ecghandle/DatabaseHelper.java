/*
 * Opens the app's SQLite database and, when the file is first created, builds one table per
 * measurement type plus the sysW and iccard tables. The sysW methods keep an integer in the rec
 * column. insertParametersType appends rows, and setLatestParametersType rewrites only the row
 * with id 1, so an update made before any insert changes nothing.
 */
package com.telronia.android.ecghandle;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库连接
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Schema version used by the two-argument constructor; the other constructors pass their own
	 * version.
	 */
	private final static int VERSION =2;
	
	public DatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
	public DatabaseHelper(Context context, String name, int version) {
		this(context,name,null,version);
	}

	public DatabaseHelper(Context context, String name) {
		this(context,name,VERSION);
	}
	
	/**
	 * SQLiteOpenHelper calls this only when the database does not yet exist, so tables added here
	 * never reach a database that was created earlier.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {  
		String sql = "create table sysW(id INTEGER PRIMARY KEY AUTOINCREMENT,rec INTEGER)";
		db.execSQL(sql);
		// The time columns are REAL, while the entity classes hold systemTime as a long.
		String sql1 = 
		 "create table ecgW(id INTEGER PRIMARY KEY AUTOINCREMENT,"
		+"time REAL,path varchar(20),hr INTEGER,deviceid INTEGER,isup INTEGER)";
		db.execSQL(sql1);
		String sql2 = 
		 "create table gluW(id INTEGER PRIMARY KEY AUTOINCREMENT,"
		+"time REAL,glu INTEGER,deviceid INTEGER,isup INTEGER)";
		db.execSQL(sql2);
		String sql3 = 
		 "create table spo2W(id INTEGER PRIMARY KEY AUTOINCREMENT,"
		+"time REAL,pr INTEGER,spo2 INTEGER,deviceid INTEGER,isup INTEGER)";
		db.execSQL(sql3);
		String sql4 = 
		 "create table nibpW(id INTEGER PRIMARY KEY AUTOINCREMENT,"
		+"time REAL,sbp INTEGER,dbp INTEGER,abp INTEGER,pr INTEGER,deviceid INTEGER,isup INTEGER)";
		db.execSQL(sql4);
		String sql5 = 
		 "create table urineW(id INTEGER PRIMARY KEY AUTOINCREMENT,"
		+"time REAL,sg INTEGER,ph INTEGER,pro INTEGER,glu INTEGER,ket INTEGER"
	    +",bil INTEGER,ubg INTEGER,nit INTEGER,leu INTEGER,bld INTEGER,vc INTEGER"
		+",deviceid INTEGER,isup INTEGER)";
		db.execSQL(sql5);
		String sql6 = 
		 "create table bodyW(id INTEGER PRIMARY KEY AUTOINCREMENT,"
		+"time REAL,height INTEGER,weight INTEGER,age INTEGER,sex INTEGER,imp INTEGER"
		+",fat REAL,muscle REAL,water REAL,skl REAL,ifat REAL"
		+",bmi REAL,bmr INTEGER,deviceid INTEGER,isup INTEGER)";
		db.execSQL(sql6);
		
		// Unlike the measurement tables, iccard's key has no AUTOINCREMENT, so SQLite picks the
		// next rowid when no id is supplied.
		String sql7 = 
		 "create table iccard(id INTEGER PRIMARY KEY,card varchar(18),birthday varchar(10),weight varchar(10)"
		+",name varchar(20),gender varchar(4),pswd varchar(6),crowd varchar(4),"
		+"tall varchar(10),iccardactived INTEGER)";
		db.execSQL(sql7);
		
	   } 
	
	/**
	 * Only logs a message and alters no table, so a database opened with a newer version keeps the
	 * schema it was created with.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		System.out.println("upgrade a database");
	} 
	
	@Override
	public synchronized void close() {
		super.close();
	}
	
	/**
	 * Returns 0 without reading sysW.
	 */
	public int getLatestParametersType(){
		return 0;
	}
	
	/**
	 * Writes paramtype into rec of the row whose id is 1 and returns the number of rows changed.
	 * The result is 1 once that row exists, and 0 on a fresh table where nothing has been
	 * inserted.
	 */
	public int setLatestParametersType(int paramtype){
		
		SQLiteDatabase SQ = getWritableDatabase();
		
		ContentValues cv1 = new ContentValues();
		cv1.put("rec", paramtype);
		
		String[] whereArgs = new String[1];
		whereArgs[0] = String.valueOf(1);
		String seletion1 = "id=?";
		int rowsChanged = SQ.update("sysW", cv1, seletion1, whereArgs);
		return rowsChanged;
	}
	
	/**
	 * getLatestParametersType returns 0, so this branch runs on every call and appends a new sysW
	 * row. On an empty table the first insert gets id 1, which is the row setLatestParametersType
	 * targets.
	 */
	public void insertParametersType(int paramtype){
		
		int tmp = getLatestParametersType();
		if(tmp==0){
			SQLiteDatabase SQ = getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("rec",paramtype);
			SQ.insert("sysW", null, cv);
		}
	}
	
}
