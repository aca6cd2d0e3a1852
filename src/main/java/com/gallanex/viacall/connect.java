/*
 * Keeps effect presets in a SQLite table through a SQLiteOpenHelper. open must be called before
 * InsertEffect or getAllEffects, and close afterwards. Numbers are stored as text and parsed back
 * into Effects objects.
 */
package com.gallanex.viacall;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class connect {
	public static final String KEY_ROWID = "_id";
	public static final String KEY_EFFECTNAME = "name";
	public static final String KEY_PITCH = "pitch";
	public static final String KEY_RATE = "rate";
	public static final String KEY_SPEED = "speed";
	public static final String KEY_SPEFFECT = "speffect";

	private static final String DATABASE_NAME = "AudioEffectsDB";
	private static final String TABLE1_NAME = "effects";
	private static final int DATABASE_VERSION = 1;
	private SQLiteDatabase ourDatabase;

	private DbHelper ourHelper;
	private final Context ourContext;

	/**
	 * onCreate builds the table the first time the database is opened; onUpgrade leaves it
	 * unchanged. Columns come in the order id, name, pitch, speed, rate, special effect, and
	 * getAllEffects reads them by those indexes.
	 */
	private static class DbHelper extends SQLiteOpenHelper {

		public DbHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i("_________", "_____!!!____@#$___");
			db.execSQL("CREATE TABLE " +
					TABLE1_NAME + " (" + KEY_ROWID +
					" INTEGER PRIMARY KEY AUTOINCREMENT, " +
					KEY_EFFECTNAME +
					" TEXT NOT NULL, " +
					KEY_PITCH + " TEXT NOT NULL ," +
					KEY_SPEED + " TEXT NOT NULL, " +
					KEY_RATE + " TEXT NOT NULL, " +
					KEY_SPEFFECT + " TEXT NOT NULL);");
			Log.i("_________", "_____!!!____@#$___");

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
		}
	}

	public connect(Context c) {
		ourContext = c;
	}

	public connect open() {
		ourHelper = new DbHelper(ourContext);
		ourDatabase = ourHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		ourHelper.close();
	}

	/**
	 * Every number is stored as its string form; the result is the new row id, or -1 if SQLite
	 * rejects the insert.
	 */
	public long InsertEffect(String effectName, float speed, float pitch,
			float rate, int spEffect) {
		
		
		String SpeedStr = Float.toString(speed);
		String pitchStr = Float.toString(pitch);
		String rateStr = Float.toString(rate);
		String spEffectStr = Integer.toString(spEffect);
		

		ContentValues cv = new ContentValues();
		cv.put(KEY_EFFECTNAME, effectName);
		cv.put(KEY_PITCH, pitchStr);
		cv.put(KEY_RATE, rateStr);
		cv.put(KEY_SPEED, SpeedStr);
		cv.put(KEY_SPEFFECT, spEffectStr);

		return ourDatabase.insert(TABLE1_NAME, null, cv);
	}
	

	/**
	 * Returns null, not an empty list, when the table has no rows. The scratch Effects comes from
	 * the no-arg constructor, so it also creates the folder and its own preset list.
	 */
	public List<Effects> getAllEffects(){
		List<Effects> effects = new ArrayList<Effects>();
		Effects effect = new Effects();

		String q = "SELECT * FROM effects";

		Cursor cursor = ourDatabase.rawQuery(q, null);
		Log.d("Cursor", "Number of raws = "+cursor.getCount());

		if (cursor != null && cursor.getCount()>0){
			cursor.moveToFirst();
			do {
				effect.EffectName = cursor.getString(1);
				effect.pitch = Float.parseFloat(cursor.getString(2));
				effect.speed  = Float.parseFloat(cursor.getString(3));
				effect.rate = Float.parseFloat(cursor.getString(4));
				effect.spEffect = Integer.parseInt(cursor.getString(5));
				Log.d("Cursor", "name = "+ effect.EffectName);

				// Each row gets its own Effects, so the list entries do not share the reused
				// scratch object.
				effects.add(new Effects(effect.EffectName, effect.speed, effect.pitch, effect.rate, effect.spEffect));
			} while (cursor.moveToNext());
		}else {
			effects = null;
		}
		cursor.close();

		return effects;

	}

}
