/*
 * Opens the SQLite file holding form pops, publisher forms and form fields through OrmLite, and
 * creates the three tables when the file is first made. The clear methods empty one table or all
 * three through TableUtils. A SQLException there is logged and not rethrown, so callers get no
 * sign that a clear failed.
 */
package net.nordedex.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import net.nordedex.DLog;
import net.nordedex.db.model.FormField;
import net.nordedex.db.model.FormPop;
import net.nordedex.db.model.PublisherForm;

public class FormPopHelper extends OrmLiteSqliteOpenHelper {

    // name of the database file for our code
    private static final String DATABASE_NAME = "form_pops.db";
    
    /**
     * SQLiteOpenHelper compares this with the version stored in the file, and calls onUpgrade on
     * the next open when this value is higher.
     */
    private static final int DATABASE_VERSION = 8;

	public FormPopHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Creates all three tables on first open; a SQLException is logged and rethrown, so the
	 * database version is not recorded and the tables are created again on the next open.
	 */
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			Log.i(FormPopHelper.class.getName(), "onCreate");
			TableUtils.createTable(connectionSource, FormPop.class);
			TableUtils.createTable(connectionSource, PublisherForm.class);
			TableUtils.createTable(connectionSource, FormField.class);
		} catch (SQLException e) {
			DLog.e(this, "Sql exception", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * No schema change is applied when the stored version is older, so existing tables keep the
	 * columns they were created with.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
	}

	@Override
	public void close() {
		super.close();
	}
	
	/**
	 * Tables are cleared in the order FormPop, PublisherForm, FormField. An exception on one table
	 * is logged and skips the clears after it, so later tables keep their rows.
	 */
	public void clearAllInfo(){
		try {
			TableUtils.clearTable(getConnectionSource(), FormPop.class);
			TableUtils.clearTable(getConnectionSource(), PublisherForm.class);
			TableUtils.clearTable(getConnectionSource(), FormField.class);
		} catch (SQLException exp) {
			DLog.e(this, "Sql exception", exp);
		}
	}
	
	/**
	 * Empties only the FormField table and leaves the other two as they are; a failure is logged
	 * and swallowed.
	 */
	public void clearFormFieldTable(){
		try {
			TableUtils.clearTable(getConnectionSource(), FormField.class);
		} catch (SQLException exp) {
	       DLog.e(this, "Sql exception", exp);
		}
	}
       
	public void clearPublisherFormTable() {       
		try {
			TableUtils.clearTable(getConnectionSource(), PublisherForm.class);
		} catch (SQLException exp) {
			DLog.e(this, "Sql exception", exp);
		}
	}  

	public void clearFormPopTable() {
		try {
			TableUtils.clearTable(getConnectionSource(), FormPop.class);
		} catch (SQLException exp) {
			DLog.e(this, "Sql exception", exp);
		}
	}
}
