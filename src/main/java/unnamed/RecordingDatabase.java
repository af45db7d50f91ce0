/*
 * Keeps recording metadata in a SQLite table named recordings, inside the SoundRecorder database
 * at schema version 2. insertRecord and updateRecord write every column from a RecordingInfo.
 * findById and findByFilename read one row back into a new RecordingInfo, or return null when none
 * matches. NNEW and LOCK are read back as integers, and any value above zero counts as true.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 
 * 
 *         Database management for recordings table
 */
public final class RecordingDatabase extends SQLiteOpenHelper {

	public RecordingDatabase(Context context) {

		// Version 2 is the schema with the LOCK column. Raising this number makes the helper call
		// onUpgrade on existing databases.
		super(context, "SoundRecorder", null, 2);
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		// A fresh database gets LOCK here directly, so onUpgrade only has to cover databases
		// created at version 1.
		db.execSQL("CREATE TABLE recordings("
				+ "ID INTEGER PRIMARY KEY,COMMENT TEXT, DATE TEXT, DURATION TEXT, FILENAME TEXT, NNEW INTEGER DEFAULT 0, SIZE TEXT, BITRATE TEXT, SAMPLERATE TEXT, STEREO TEXT,LOCK INTEGER DEFAULT 0"
				+ ")");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the step from version 1 is handled. Going from 1 to 2 adds LOCK with default 0, so
		// existing rows read back as unlocked.
		if (oldVersion == 1 && newVersion >= 2) {
			db.execSQL("ALTER TABLE recordings ADD COLUMN LOCK INTEGER DEFAULT 0;");
		}
	}

	final long insertRecord(final RecordingInfo i) {

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("COMMENT", i.comment); // COMMENT
		values.put("DATE", i.date); // DATE
		values.put("DURATION", i.duration); // DURATION
		values.put("FILENAME", i.fileName); // FILENAME
		values.put("NNEW", i.isNew); // NNEW
		values.put("SIZE", i.size); // SIZE
		values.put("BITRATE", i.bitrate); // BITRATE
		values.put("SAMPLERATE", i.sampleRate); // SAMPLERATE
		values.put("STEREO", i.stereo); // STEREO
		values.put("LOCK", i.locked);

		// Returns the new row's ID, or -1 if the insert failed.
		long id = db.insert("recordings", null, values);

		try {

			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return id;
	}

	public final RecordingInfo findById(final String id) {

		SQLiteDatabase db = this.getReadableDatabase();

		// The cursor indexes used below follow this projection order, from COMMENT at 0 to LOCK at
		// 10, so both must change together. ID is matched through a string argument.
		Cursor cursor = db.query("recordings", new String[] { "COMMENT",
				"DATE", "DURATION", "FILENAME", "ID", "NNEW", "SIZE", "BITRATE", "SAMPLERATE", "STEREO", "LOCK" }, "ID=?",
				new String[] { id }, null, null, null, null);

		RecordingInfo row = null;

		// Only the first matching row is used; no match leaves row null.
		if (cursor != null && cursor.moveToFirst()) {

			String comment, date, duration, fileName, rowId, size, bitrate, samplerate, stereo;
			boolean isNew, lock;

			comment = cursor.getString(0);
			date = cursor.getString(1);
			duration = cursor.getString(2);
			fileName = cursor.getString(3);
			rowId = cursor.getString(4);
			isNew = cursor.getInt(5) > 0 ? true : false;
			size = cursor.getString(6);
			bitrate = cursor.getString(7);
			samplerate = cursor.getString(8);
			stereo = cursor.getString(9);
			lock = cursor.getInt(10) > 0 ? true : false;

			row = new RecordingInfo(comment, date, duration, fileName, rowId, isNew, size, bitrate,
					samplerate, stereo, lock);

		}

		cursor.close();

		try {

			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return row;

	}

	public final RecordingInfo findByFilename(final String filename) {

		SQLiteDatabase db = this.getReadableDatabase();

		// build query

		Cursor cursor = db.query("recordings", new String[] { "COMMENT",
				"DATE", "DURATION", "FILENAME", "ID", "NNEW", "SIZE","BITRATE", "SAMPLERATE", "STEREO", "LOCK" }, "FILENAME=?",
				new String[] { filename }, null, null, null, null);

		RecordingInfo row = null;

		if (cursor != null && cursor.moveToFirst()) {

			String comment, date, duration, fileName, rowId, size, bitrate, samplerate, stereo;
			boolean isNew, lock;

			comment = cursor.getString(0);
			
			date = cursor.getString(1);
			duration = cursor.getString(2);
			fileName = cursor.getString(3);
			rowId = cursor.getString(4);
			isNew = cursor.getInt(5) > 0 ? true : false;
			size = cursor.getString(6);
			bitrate = cursor.getString(7);
			samplerate = cursor.getString(8);
			stereo = cursor.getString(9);
			lock = cursor.getInt(10) > 0 ? true : false;
			row = new RecordingInfo(comment, date, duration, fileName, rowId, isNew, size, bitrate, samplerate, stereo, lock);
		}

		cursor.close();

		try {

			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return row;
	}

	/**
	 * Rewrites every column of the row whose ID equals i.id and returns the number of rows
	 * changed, which is 0 when no row has that ID.
	 */
	public final int updateRecord(RecordingInfo i) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("COMMENT", i.comment); // COMMENT
		values.put("DATE", i.date); // DATE
		values.put("DURATION", i.duration); // DURATION
		values.put("FILENAME", i.fileName); // FILENAME
		values.put("NNEW", i.isNew); // NNEW
		values.put("SIZE", i.size); // SIZE

		values.put("SAMPLERATE", i.sampleRate); // SAMPLERATE
		values.put("BITRATE", i.bitrate); // BITRATE
		values.put("STEREO", i.stereo); // STEREO
		values.put("LOCK", i.locked);

		// updating row
		int i2 = db.update("recordings", // table
				values, // column/value
				"ID = ?", // selections
				new String[] { String.valueOf(i.id) }); // selection args

		return i2;

	}

}
