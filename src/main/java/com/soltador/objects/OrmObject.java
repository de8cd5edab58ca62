package com.soltador.objects;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the objects that are stored through the content providers. It holds no state of its own:
 * subclasses read their columns from a cursor, add them to {@link #getValues()} and write their
 * fields to a parcel after calling the super methods, which add nothing.
 */
public abstract class OrmObject implements Parcelable
{
	public OrmObject()
	{
	}

	/**
	 * @param cursor a row positioned by the caller; nothing is read here.
	 */
	public OrmObject(Cursor cursor)
	{
	}

	/**
	 * @param parcel a parcel written by {@link #writeToParcel(Parcel, int)}; nothing is read here.
	 */
	public OrmObject(Parcel parcel)
	{
	}

	/**
	 * Returns the values to store in the database; subclasses add their columns to this object.
	 *
	 * @return an empty set of values.
	 */
	public ContentValues getValues()
	{
		return new ContentValues();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
	}
}
