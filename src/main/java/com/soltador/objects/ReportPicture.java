package com.soltador.objects;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.soltador.utilities.ImageHelper;

/**
 * Represents a picture taken from one of the report forms. Contains the actual data on the
 * mobile as well as metadata.
 * 
 */
public class ReportPicture extends OrmObject implements Parcelable {

	/**
	 * Stays null until a row id is known; the Parcel code writes a presence byte so null survives
	 * the round trip.
	 */
	private Long id;

	/**
	 * Thumbnail (small sized bitmap)
	 */
	private Bitmap thumbnail;

	/**
	 * Photo file path;
	 */
	private String photoData;
	
	private int photoIndex;
	
	/**
	 * Constructor
	 * 
	 * @param thumbnail
	 * @param photoData
	 * @param photoIndex
	 */
	public ReportPicture(Bitmap thumbnail, String photoData, int photoIndex) {
		this.thumbnail = thumbnail;
		this.photoData = photoData;
		this.photoIndex = photoIndex;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param id
	 * @param thumbnail
	 * @param photoData
	 * @param photoIndex
	 */
	public ReportPicture(long id, Bitmap thumbnail, String photoData, int photoIndex) {
		this.id = id;
		this.thumbnail = thumbnail;
		this.photoData = photoData;
		this.photoIndex = photoIndex;
	}
	
	/**
	 * Each column is read only when the cursor has it, so a partial projection leaves the missing
	 * fields at their defaults.
	 */
	public ReportPicture(Cursor cursor) {
		int index = cursor.getColumnIndex("_id");
		if (index > -1)
			setId(cursor.getLong(index));
		
		// The thumbnail is not loaded from the cursor
		index = cursor.getColumnIndex("thumbnail");
		
		// The thumbnail column index is looked up and then overwritten here, so the thumbnail
		// stays null after a cursor load.
		index = cursor.getColumnIndex("photoData");
		if (index > -1) {		
			setPhotoData(cursor.getString(index));
		}
		
		index = cursor.getColumnIndex("photoIndex");
		if (index > -1) {		
			setPhotoIndex(cursor.getInt(index));
		}
	}

	protected ReportPicture(Parcel in) {
        // The leading byte must match writeToParcel: 0 means no id, 1 means a long follows.
        if (in.readByte() == 0) {
            id = null;
        } else {
            id = in.readLong();
        }
        thumbnail = (Bitmap) in.readValue(Bitmap.class.getClassLoader());
        photoData = in.readString();
        photoIndex = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly: flag byte, optional id,
        // thumbnail, path, index.
        if (id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(id);
        }
        dest.writeValue(thumbnail);
        dest.writeString(photoData);
        dest.writeInt(photoIndex);
    }

    public static final Creator<ReportPicture> CREATOR = new Creator<ReportPicture>() {
        @Override
        public ReportPicture createFromParcel(Parcel in) {
            return new ReportPicture(in);
        }

        @Override
        public ReportPicture[] newArray(int size) {
            return new ReportPicture[size];
        }
    };

    /**
	 * @return the id
	 */
	public Long getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * @return the thumbnail
	 */
	public Bitmap getThumbnail() {
		return thumbnail;
	}

	/**
	 * @param thumbnail the thumbnail to set
	 */
	public void setThumbnail(Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}

	/**
	 * @return the photoData
	 */
	public String getPhotoData() {
		return photoData;
	}

	/**
	 * @param photoData the photoData to set
	 */
	public void setPhotoData(String photoData) {
		this.photoData = photoData;
	}

	/**
	 * @return the photoIndex
	 */
	public int getPhotoIndex() {
		return photoIndex;
	}

	/**
	 * @param photoIndex the photoIndex to set
	 */
	public void setPhotoIndex(int photoIndex) {
		this.photoIndex = photoIndex;
	}

	/*
	 * (non-Javadoc)
	 * @see com.soltador.objects.OrmObject#getValues()
	 */
	@Override
	public ContentValues getValues() {
		// The id is never put in the values, so inserting and updating both leave it out.
		ContentValues values = new ContentValues();
		values.put("thumbnail", ImageHelper.getBytes(getThumbnail()));
		values.put("photoData", getPhotoData());
		values.put("photoIndex", getPhotoIndex());
		return values;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}

		// Two pictures are equal when their photo paths are equal; id, thumbnail and index are
		// ignored, and a null path on the picture passed in throws.
		if (o instanceof ReportPicture) {
			ReportPicture picture = (ReportPicture) o;
			return picture.getPhotoData().equals(getPhotoData());
		}
		else 
			return false;
	}

    @Override
	public String toString() {
    	String string = "";
    	String content = "{" + id + ", " +  thumbnail + ", " + photoData + ", " + photoIndex + "}";
    	string += content;
    	return string;
	}

}
