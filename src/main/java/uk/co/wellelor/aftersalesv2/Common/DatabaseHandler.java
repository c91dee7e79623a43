/*
 * Opens the local SQLite database that holds the media upload queue, creating the uploads table on
 * first use and handing out a table helper bound to this connection.
 */
package uk.co.wellelor.aftersalesv2.Common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHandler extends SQLiteOpenHelper {

	/**
	 * Raising this number makes Android call onUpgrade on existing installs.
	 */
	private static  final  int    DATABASE_VERSION = 10;
	private static  final  String DATABASE_NAME 	= "mediaManager";

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null,	DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(MediaUploadsTable.getCreateMediaUploadsTableScript());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion != newVersion) {
			// When the table helper reports true the existing table is kept; otherwise it is
			// dropped and rebuilt, discarding every queued row.
			if (MediaUploadsTable.exitOnUpdate(db, oldVersion, newVersion)) { return; }

			db.execSQL(MediaUploadsTable.getDropTableIfExistsScript());
			onCreate(db);
		}
	}

	public MediaUploadsTable createMediaUploadsTableHelper() {
		return new MediaUploadsTable(this);
	}
}
