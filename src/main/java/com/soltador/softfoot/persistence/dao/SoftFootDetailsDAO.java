/*
 * Reads and writes reports through the content resolver, using the reports provider's report,
 * measurement and photo URIs. Queries return cursors, and lists are sorted by created_at. Insert,
 * update and delete each build an ordered list of ContentProviderOperation and pass it to the
 * inherited performOperations. Each operation's result is then read from the returned array at the
 * same index, which is how later operations and the code after the call find the ids of earlier
 * inserts. Ids of newly inserted measurements are written back into the report object so later
 * updates target those rows. Batch exceptions are caught, and the methods then return -1, 0 or
 * false.
 */
package com.soltador.softfoot.persistence.dao;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.soltador.objects.ReportPicture;
import com.soltador.persistence.dao.AbstractDetailsDAO;
import com.soltador.softfoot.objects.SoftFootReport;
import com.soltador.softfoot.persistence.providers.reports.ReportsProvider;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.Log;

import java.util.ArrayList;

public class SoftFootDetailsDAO extends AbstractDetailsDAO<SoftFootReport>
{
	private static final String TAG = SoftFootDetailsDAO.class.getSimpleName();
	
	public SoftFootDetailsDAO(Context context)
	{
		super(context, ReportsProvider.AUTHORITY);
	}
	
	@Override
	public Cursor one(String[] projection, long id)
	{
		// Appending the id to the reports URI selects a single report, so no selection or sort
		// order is passed.
		return getResolver().query(ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, id), projection, null, null, null);
	}
	
	@Override
	public Cursor some(String[] projection, String selection, String[] selectionArgs)
	{
		// Rows come back oldest first by created_at.
		return getResolver().query(ReportsProvider.REPORTS_URI, projection, selection, selectionArgs, "created_at ASC");
	}

	@Override
	public Cursor all(String[] projection)
	{
		return getResolver().query(ReportsProvider.REPORTS_URI, projection, null, null, "created_at ASC");
	}
	
	@Override
	public long insert(SoftFootReport element)
	{
		//Note: operation order is important here (backreferences use index of an item in the list)
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		// -1 means no measurement insert was queued; otherwise the value is that insert's position
		// in the list, used both for the report's back-reference and to read its result.
		int iAsFound = -1, iAsCorrected = -1;
		if (element.getResultAsFound() != null)
		{
			operations.add(ContentProviderOperation.newInsert(ReportsProvider.MEASUREMENTS_URI)
					.withValues(element.getResultAsFound().getValues())
					.build());
			// For example, with both results present, as-found is index 0, as-corrected index 1
			// and the report index 2; with only as-corrected, it is index 0 and the report index
			// 1.
			iAsFound = operations.size() - 1;
		}
		if (element.getResultAsCorrected() != null)
		{
			operations.add(ContentProviderOperation.newInsert(ReportsProvider.MEASUREMENTS_URI)
					.withValues(element.getResultAsCorrected().getValues())
					.build());
			iAsCorrected = operations.size() - 1;
		}
		//Add pieces for report content
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ReportsProvider.REPORTS_URI)
				.withValues(element.getValues());
		// withValueBackReference fills the column from the id of the result at that index; writing
		// null when there is no result leaves the report without a link.
		if (iAsFound > -1) { builder.withValueBackReference("resultasfound", iAsFound); } else { builder.withValue("resultasfound", null); }
		if (iAsCorrected > -1) { builder.withValueBackReference("resultascorrected", iAsCorrected); } else { builder.withValue("resultascorrected", null); }
		operations.add(builder.build());
		// Photo inserts back-reference this index, so they can only be queued after the report
		// insert.
		int iReport = operations.size() - 1;
		//Add extra report photos
		for (int i = 0; i < element.getExtraPhotos().size(); ++i)
		{
			// Null entries in the photo list are skipped and queue no operation.
			if (element.getExtraPhotos().get(i) != null)
			{
				ReportPicture photo = element.getExtraPhotos().get(i);
				operations.add(ContentProviderOperation.newInsert(ReportsProvider.PHOTOS_URI)
						.withValues(photo.getValues())
						.withValueBackReference("reportId", iReport)
						.build());
			}
		}
		// Stays -1 if the batch throws.
		long id = -1;
		try
		{
			ContentProviderResult[] results = performOperations(operations);
			// The report id is parsed from the uri returned by its insert.
			Uri reportUri = results[iReport].uri;
			id = ContentUris.parseId(reportUri);
			if (iAsFound > -1)
			{
				// Ids are copied into both the result object and the report's link field so that a
				// later update sees them as stored.
				long resultId = ContentUris.parseId(results[iAsFound].uri);
				element.getResultAsFound().setId(resultId);
				element.setAsFoundId(resultId);
			}
			if (iAsCorrected > -1)
			{
				long resultId = ContentUris.parseId(results[iAsCorrected].uri);
				element.getResultAsCorrected().setId(resultId);
				element.setAsCorrectedId(resultId);
			}
		}
		catch (RemoteException e) { Log.e(TAG, "Failed to insert new report (1)", e); }
		catch (OperationApplicationException e) { Log.e(TAG, "Failed to insert new report (2)", e); }
		return id;
	}
	
	@Override
	public int update(SoftFootReport element)
	{
		//Note: operation order is important here (backreferences use index of an item in the list)
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		//Update the results
		int iAsFound = -1, iAsCorrected = -1;
		if (element.getResultAsFound() != null)
		{
			// An id of zero or less marks a measurement that was never stored, so it is inserted
			// and its index kept for the back-reference; otherwise its existing row is updated by
			// id.
			if (element.getResultAsFound().getId() <= 0)
			{
				operations.add(ContentProviderOperation.newInsert(ReportsProvider.MEASUREMENTS_URI)
						.withValues(element.getResultAsFound().getValues())
						.build());
				iAsFound = operations.size() - 1;
			}
			else
			{
				operations.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ReportsProvider.MEASUREMENTS_URI,
								element.getResultAsFound().getId()))
						.withValues(element.getResultAsFound().getValues())
						.build());
			}
		}
		if (element.getResultAsCorrected() != null)
		{
			if (element.getResultAsCorrected().getId() <= 0)
			{
				operations.add(ContentProviderOperation.newInsert(ReportsProvider.MEASUREMENTS_URI)
						.withValues(element.getResultAsCorrected().getValues())
						.build());
				iAsCorrected = operations.size() - 1;
			}
			else
			{
				operations.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ReportsProvider.MEASUREMENTS_URI,
								element.getResultAsCorrected().getId()))
						.withValues(element.getResultAsCorrected().getValues())
						.build());
			}
		}
		//Add pieces for report content
		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(
					ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, element.getId()))
				.withValues(element.getValues());
		// Unlike insert, no null is written when nothing new was inserted, so the link columns are
		// left to whatever element.getValues() holds.
		if (iAsFound > -1) { builder.withValueBackReference("resultasfound", iAsFound); }
		if (iAsCorrected > -1) { builder.withValueBackReference("resultascorrected", iAsCorrected); }
		operations.add(builder.build());
		int iReport = operations.size() - 1;
		//Add new extra report photos
		for (int i = 0; i < element.getExtraPhotos().size(); ++i)
		{
			ReportPicture photo = element.getExtraPhotos().get(i);
			// A null id marks an unsaved photo; the report already exists, so its id is written
			// directly instead of by back-reference.
			if (photo != null && photo.getId() == null)
			{
				//Photo not stored yet
				operations.add(ContentProviderOperation.newInsert(ReportsProvider.PHOTOS_URI)
						.withValues(photo.getValues())
						.withValue("reportId", element.getId())
						.build());
			}
		}
		try
		{
			ContentProviderResult[] results = performOperations(operations);
			//Get required ids
			if (iAsFound > -1)
			{
				long resultId = ContentUris.parseId(results[iAsFound].uri);
				element.getResultAsFound().setId(resultId);
				//Set result id in report too
				element.setAsFoundId(resultId);
			}
			if (iAsCorrected > -1)
			{
				long resultId = ContentUris.parseId(results[iAsCorrected].uri);
				element.getResultAsCorrected().setId(resultId);
				//Set result id in report too
				element.setAsCorrectedId(resultId);
			}
			// Number of report rows the update changed; 0 is returned when the batch throws.
			return results[iReport].count;
		}
		catch (RemoteException e) { e.printStackTrace(); }
		catch (OperationApplicationException e) { e.printStackTrace(); }
		return 0;
	}
	
	@Override
	public boolean delete(SoftFootReport element)
	{
		return false;
	}
	
	@Override
	public boolean delete(long id)
	{
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		//Get full report with as-found and as-corrected results
		Cursor cursor = getResolver().query(ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, id),
				null, null, null, null);
		// -1 marks a null link column, and no measurement delete is queued for it.
		long asFoundId = -1, asCorrectedId = -1;
		// The cursor is moved onto the report row before its link columns are read.
		cursor.moveToFirst();
		if (!cursor.isNull(cursor.getColumnIndex("resultasfound")))
		{
			asFoundId = cursor.getLong(cursor.getColumnIndex("resultasfound"));
		}
		if (!cursor.isNull(cursor.getColumnIndex("resultascorrected")))
		{
			asCorrectedId = cursor.getLong(cursor.getColumnIndex("resultascorrected"));
		}
		cursor.close();
		//We have what we need, delete associated things
		operations.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, id))
				.build());
		// The report delete is queued first, so its result is always at index 0.
		int iReport = operations.size() - 1;
		if (asFoundId > -1)
		{
			operations.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(ReportsProvider.MEASUREMENTS_URI, asFoundId))
					.build());
		}
		if (asCorrectedId > -1)
		{
			operations.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(ReportsProvider.MEASUREMENTS_URI, asCorrectedId))
					.build());
		}
		try
		{
			// Success depends only on the report delete's row count; the counts of the measurement
			// deletes are not checked.
			int count = performOperations(operations)[iReport].count;
			return (count > 0);
		}
		catch (RemoteException e) { e.printStackTrace(); }
		catch (OperationApplicationException e) { e.printStackTrace(); }
		return false;
	}
	
	@Override
	public void markReportRead(long id)
	{
		ContentValues values = new ContentValues();
		// Only the unread column is changed on that one report.
		values.put("unread", 0);
		getResolver().update(ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, id), values, null, null);
	}
	
	@Override
	public void updateThumbnail(SoftFootReport element)
	{
		ContentValues values = new ContentValues();
		// The thumbnail is stored as bytes produced by ImageHelper.getBytes.
		values.put("thumbnail", ImageHelper.getBytes(element.getThumbnail()));
		getResolver().update(ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, element.getId()), values, null, null);
	}
}
