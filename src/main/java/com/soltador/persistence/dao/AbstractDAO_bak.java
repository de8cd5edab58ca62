package com.soltador.persistence.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.soltador.persistence.helper.CommonDbHelper;
import com.soltador.utilities.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** ************************************************************************** *
 ** Base class for all Data Access Objects                                    **
 ** ************************************************************************* **/
@Deprecated
public abstract class AbstractDAO_bak<R> {

	/** Logging **/
    private static final String TAG = AbstractDAO_bak.class.getSimpleName();
    
    /** Data access attributes **/
	protected CommonDbHelper mDbHelper;
	/**
	 * Subclasses must set mTableName, mIdColumn and mProjection before any query method runs; the
	 * constructor only sets the helper.
	 */
	protected String mTableName;
	
	protected String mIdColumn;	
	protected String [] mProjection;
		
	/**
	 * Newest rows come first, since the id column is sorted in descending order.
	 */
	private String sortOrder = "_id desc";
	
	/** ************************************************************************** *
     **   Construction / destruction                                             ** 
     ** ************************************************************************* **/
	/**
	 * Creates a new instance of this DAO class 
	 */
	public AbstractDAO_bak(CommonDbHelper dbHelper) {		
		mDbHelper = dbHelper;
	}
	
	/** ************************************************************************** *
     **  Common persistence access methods                                       ** 
     ** ************************************************************************* **/
	
	public void update(R obj, long id) {
		
		// New value for in database
		SQLiteDatabase db = getReadableDb();

		// populateContent must not put the id; the row is picked by the id argument instead.
		ContentValues values = populateContent(obj);

		// The id is bound as a parameter rather than concatenated into the SQL.
		String selection = mIdColumn + "=?";
		String [] selectionArgs = {"" + id};

		db.update( mTableName, values, selection, selectionArgs );
		
	}
	
	/**
	 * Returns the number of rows removed, which is 0 when the id is not present.
	 */
	public int delete(long id) {
		
		// Define 'where' part of query.
		String selection = mIdColumn + "=?";
		// Specify arguments in placeholder order.
		String[] selectionArgs = { String.valueOf(id) };

		// Issue SQL statement.
		return getWritableDb().delete(mTableName, selection, selectionArgs);
		
	}
	
	/**
	 * SQLiteDatabase.insert returns the new row id, or -1 on failure.
	 */
	public long insert(R newObj) {
		
		// Gets the data repository in write mode
		SQLiteDatabase db = getWritableDb();
		
		// Create a new map of values, where column names are the keys
		ContentValues values = populateContent(newObj);
		
		// Insert the new row, returning the primary key value of the new row
		return db.insert(mTableName, null, values);
		
	}
	
	/**
	 * Get all reports
     * @return A list with all reports
	 */
	public List<R> readAll() {

        SQLiteDatabase db = getReadableDb();

		List<R> result = new ArrayList<R>();

        Cursor cr = db.query(
            mTableName,       		// The table to read from
            mProjection,        	// the columns returned in the cursor
            null,               	// columns for the WHERE clause
            null,               	// values for the WHERE clause
            null,              	 	// Don't group the rows
            null,                	// Don't filter by row groups
            sortOrder               // The sort order
        );

        // On an empty result moveToFirst leaves the cursor after the last row, so the loop body
        // never runs and the list comes back empty.
        cr.moveToFirst();
		while (!cr.isAfterLast()) {
			
			R newObj = objectFromResultSet(cr);
			result.add(newObj);
			cr.moveToNext();
		}
		// The cursor is closed only on the normal path. An exception from objectFromResultSet
		// leaves it open.
		cr.close();

		return result;
	}
	
	
	/**
	 * Get any measurement or analysis based on its ID alone
	 */
	public R read(long id) {

        SQLiteDatabase db = getReadableDb();

        // Restricts the query to the single row whose id column equals the given id.
        String selection = mIdColumn + "=?";
		String [] args = { "" + id };
		
		// Issue query
		Cursor cr = db.query(
			    mTableName,       	// The table to read from
                mProjection,        // the columns returned in the cursor
                selection,          // columns for the WHERE clause
                args,               // values for the WHERE clause
                null,              	// Don't group the rows
                null,               // Don't filter by row groups
                sortOrder           // The sort order
		);

		// Do something with the result
		cr.moveToFirst();
		// When no row matches, the cursor is not positioned on a row and objectFromResultSet
		// receives it in that state.
		R newObj = objectFromResultSet(cr);			
		cr.close();
		
		return newObj;
		
	}
	

	/** **************************************************************************
     **  Utility functions for DAO sub-classes implementing persistence access  **
     ** ****************************************************************************/

	/**
	 * Populate the given content
	 * @param obj The object whose attributes should be persisted
	 * @return The populated values to be persisted (note, the ID is not supposed to be set!)
	 */
	protected abstract ContentValues populateContent(R obj);
	
	
	/**
	 * Create an object from a result set.
	 * @param cr
	 * @return The created object
	 * @throws {@link IllegalArgumentException} Thrown if the argument is messed up
	 */
    @Deprecated
	protected abstract R objectFromResultSet(Cursor cr) throws IllegalArgumentException;

    public abstract void delete(R toDelete);

    public abstract void update(R toUpdate);
	

	/**
	 * Get readable DB
	 * @return never NULL
	 */
	protected SQLiteDatabase getReadableDb() {
		// The helper decides whether a readable handle is actually writable.
		return mDbHelper.getReadableDatabase();
	}
	
	/**
	 * Get writable DB
	 * @return never NULL
	 */
	protected SQLiteDatabase getWritableDb() {
		return mDbHelper.getWritableDatabase();
	}
	
	/**
	 * Delete a file from storage
	 * @param pathToFile	file to delete (may be NULL)
	 */
	protected void deleteFile(String pathToFile) {
				
		if( pathToFile == null) 
			return;
		
		File toDelete = new File(pathToFile);
		
		if(!toDelete.delete()) {
			Log.w(TAG, "Unable to delete " + pathToFile);
		}
	}

    public abstract R fromCursor(Cursor cr);

}
