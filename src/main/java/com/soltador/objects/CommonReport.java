package com.soltador.objects;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.text.TextUtils;

import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.ValueFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Represents a report object that holds the main entry information for a report.
 * <p/>
 * The CommonReport is a generic container for holding the main entry information for a given report.
 * Machine reports specify the type of machine. When a given machine report is extended, if there is
 * functionality that a plain report shouldn't have, it should be added only to that class and not to
 * this CommonReport class.
 */

public abstract class CommonReport<T extends Machine> extends OrmObject {

	/**
	 * The report's database id.
	 */
	private long id;
	/**
	 * The report's name.
	 */
	private String name;
	/**
	 * The report's date.
	 */
	private Date date;
	/**
	 * Extra notes that are available or added during the process of the report.
	 */
	private String notes;
	/**
	 * If signed, this is where the filename containing the signature data
	 * resides.
	 */
	private String signatureFile;
	/**
	 * The date the report was signed.
	 */
	private Date signatureDate;
	/**
	 * The serial number of the stationary device.
	 */
	private String serialDeviceUnitS;
	/**
	 * The serial number of the moveable device.
	 */
	private String serialDeviceUnitM;
	/**
	 * The preferred units of measurement, English or Metric.
	 */
	private ValueFormatter.DisplayUnit displayUnit;
	/**
	 * Is the measurement taken using a gap device?
	 */
	private boolean usesGap;
	/**
	 * Has this report been viewed before or not.
	 */
	private boolean unread;
	/**
	 * Has the company branding.
	 */
	private Company company;
	/**
	 * The measurement result for the as found situation.
	 */
	private IMeasurementResult resultAsFound;
	/**
	 * The measurement result for the as corrected situation.
	 */
	private IMeasurementResult resultAsCorrected;

    /**
     * Id of the measurement result describing the As-Found situation.
     */
    private long asFoundId = -1;

    /**
     * Id of the measurement result describing the As-Corrected situation.
     */
    private long asCorrectedId = -1;

	/**
	 * Kept only in memory, filled from the thumbnail column and written back as bytes in
	 * getValues.
	 */
	private Bitmap mThumbnail;

    private ArrayList<ReportPicture> extraPhotos;



	/**
	 * Empty constructor
	 */
	public CommonReport() {
	}

	/**
	 * Default constructor.
	 */
	public CommonReport(Company company, T machine) {
		this.company = company;
		this.setMachine(machine);
	}

	/**
	 * Creates the report from the values of a database cursor.
	 *
	 * @param cursor
	 *            - The database cursor for this entity/object.
	 */
	public CommonReport(Cursor cursor) {
		super(cursor);

        int idx = cursor.getColumnIndex("_id");
        // A column that is missing leaves the field untouched, and a stored id of 0 is treated as
        // no id.
        if(idx > -1 && cursor.getLong(idx) != 0) {
            this.setId(cursor.getLong(idx));
        }

		idx = cursor.getColumnIndex("name");
        if (idx > -1) {
            this.setName(cursor.getString(idx));
		}

		idx = cursor.getColumnIndex("date");
        if (idx > -1) {
            if (!cursor.isNull(idx)) {
                this.setDate(new Date(cursor.getLong(idx)));
            } else {
                this.setDate(null);
            }
        }

		idx = cursor.getColumnIndex("notes");
        if (idx > -1) {
            this.setNotes(cursor.getString(idx));
        }

		idx = cursor.getColumnIndex("signaturedata");
        if (idx > -1) {
            if (!cursor.isNull(idx)) {
                this.setSignatureFile(cursor.getString(idx));
            } else {
                this.setSignatureFile(null);
            }
        }

		idx = cursor.getColumnIndex("signaturedate");
        if (idx > -1) {
            if (!cursor.isNull(idx)) {
                this.setSignatureDate(new Date(cursor.getLong(idx)));
            } else {
                this.setSignatureDate(null);
            }
        }

        idx = cursor.getColumnIndex("serialstationaryunit");
        if (idx > -1) {
            this.setSerialDeviceUnitS(cursor.getString(idx));
        }

        idx = cursor.getColumnIndex("serialmovableunit");
        if (idx > -1) {
            this.setSerialDeviceUnitM(cursor.getString(idx));
        }

        idx = cursor.getColumnIndex("thumbnail");
        if (idx > -1) {
            // Passes the stored thumbnail blob with a factor of 4 to
            // ImageHelper.getSubSampledImage.
            this.setThumbnail(ImageHelper.getSubSampledImage(cursor.getBlob(idx), 4));
        }

        idx = cursor.getColumnIndex("usegap");
        if (idx > -1) {
            // Any nonzero value means the gap device was used, but unread below is true only for
            // exactly 1.
            this.setUsesGap(cursor.getInt(idx) != 0);
        }

        idx = cursor.getColumnIndex("unread");
        if (idx > -1) {
            this.setUnread(cursor.getInt(idx) == 1);
        }

        // The Company is created by whichever of the company, logofilename and operator columns is
        // read first, and the later columns fill in the rest of it.
        idx = cursor.getColumnIndex("company");
        if (idx > -1) {
            if (this.getCompany() == null) {
                this.setCompany(new Company(cursor.getString(idx), null));
            } else {
                this.getCompany().setCompany(cursor.getString(idx));
            }
        }

        idx = cursor.getColumnIndex("logofilename");
        if (idx > -1) {
            if (this.getCompany() == null) {
                this.setCompany(new Company(null, null, cursor.getString(idx)));
            } else {
                this.getCompany().setLogoFilename(cursor.getString(idx));
            }
        }

        idx = cursor.getColumnIndex("operator");
        if (idx > -1) {
            if (this.getCompany() == null) {
                this.setCompany(new Company(null, cursor.getString(idx)));
            } else {
                this.getCompany().setOperator(cursor.getString(idx));
            }
        }


        // A NULL result column leaves the id at -1, the marker for no result.
        idx = cursor.getColumnIndex("resultasfound");
        if (idx > -1) {
            if (!cursor.isNull(idx)) {
                this.setAsFoundId(cursor.getLong(idx));
            }
        }

        idx = cursor.getColumnIndex("resultascorrected");
        if (idx > -1) {
            if (!cursor.isNull(idx)) {
                this.setAsCorrectedId(cursor.getLong(idx));
            }

        }

        idx = cursor.getColumnIndex("displayunit");
        if (idx > -1) {
            // Stored by name in getValues, so the value round-trips; a name not in the enum makes
            // valueOf throw.
            if (!cursor.isNull(idx)) {
                this.setDisplayUnit(ValueFormatter.DisplayUnit.valueOf(cursor.getString(idx)));
            }
        }
	}

	/**
	 * Creates the report from a parcel.
	 *
	 * @param parcel
	 *            - A parcel of data that will be used when constructing this
	 *            object.
	 */
	public CommonReport(Parcel parcel) {
        // Reads must follow exactly the order of writeToParcel, starting with the superclass data.
        super(parcel);
		this.name = parcel.readString();
		long reportDate = parcel.readLong();
		// 0 marks a missing date, so a real date at epoch 0 also comes back as null.
		if (0 != reportDate) {
			this.date = new Date(reportDate);
		}
		this.notes = parcel.readString();
		this.signatureFile = parcel.readString();
		long sigDate = parcel.readLong();
        if (0 != sigDate) {
            this.signatureDate = new Date(sigDate);
        }
		this.serialDeviceUnitS = parcel.readString();
		this.serialDeviceUnitM = parcel.readString();
		this.usesGap = parcel.readInt() == 1 ? true : false;
		this.unread = parcel.readInt() == 1 ? true : false;
		this.company = parcel.readParcelable(Company.class.getClassLoader());
		this.resultAsFound = parcel.readParcelable(MeasurementResult.class.getClassLoader());
		this.resultAsCorrected = parcel.readParcelable(MeasurementResult.class.getClassLoader());
		this.id = parcel.readLong();
        this.asFoundId = parcel.readLong();
        this.asCorrectedId = parcel.readLong();
		// Stored by ordinal, so reordering DisplayUnit changes how parcelled reports are read.
		int unitOrdinal = parcel.readInt();
		this.displayUnit = unitOrdinal >= 0 ? ValueFormatter.DisplayUnit.values()[unitOrdinal] : null;
        this.extraPhotos = parcel.readArrayList(ReportPicture.class.getClassLoader());
	}

	/**
	 * Gets the unique identifier for the report entry.
	 *
	 * @return A long containing the report's report identifier.
	 */
	public long getId() {
		return id;
	}

	/**
	 * Sets the unique identifier for the report entry.
	 *
	 * @param reportId
	 *            - The id to set for the report entry.
	 */
	public void setId(long reportId) {
		this.id = reportId;
	}

    /**
     * Gets the unique identifier within the database for the object describing the As-Found situation.
     *
     * @return A long containing the identifier of the As-Found result.
     */
    public long getAsFoundId() {
        return asFoundId;
    }

    /**
     * Sets the unique identifier within the database for the object describing the As-Found situation.
     *
     * @param resultId
     *            - The id of the As-Found result.
     */
    public void setAsFoundId(long resultId) {
        this.asFoundId = resultId;
    }

    /**
     * Gets the unique identifier within the database for the object describing the As-Corrected situation
     *
     * @return A long containing the identifier of the As-Corrected result.
     */
    public long getAsCorrectedId() {
        return asCorrectedId;
    }

    /**
     * Sets the unique identifier in the database for the object describing the As-Corrected situation.
     *
     * @param resultId
     *            - The id of the As-Corrected result.
     */
    public void setAsCorrectedId(long resultId) {
        this.asCorrectedId = resultId;
    }

    /**
	 * Gets the name of the report entry.
	 *
	 * @return A String representing the report's name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name for the report entry.
	 *
	 * @param reportName
	 *            - The name to set for the report entry.
	 */
	public void setName(String reportName) {
		this.name = reportName;
	}

	/**
	 * Gets the date of the report entry.
	 *
	 * @return A Date object representing the report entry's date.
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * Sets the date of the report entry.
	 *
	 * @param reportDate
	 *            - The date to set for the report entry.
	 */
	public void setDate(Date reportDate) {
		this.date = reportDate;
	}

	/**
	 * Gets the notes associated with the report entry.
	 *
	 * @return A String containing any notes associated with the report entry.
	 */
	public String getNotes() {
		return notes;
	}

	/**
	 * Sets the notes for the report entry.
	 *
	 * @param reportNotes
	 *            - The notes to set for the report entry.
	 */
	public void setNotes(String reportNotes) {
		this.notes = reportNotes;
	}

	/**
	 * Gets the file path to the report signature image file.
	 *
	 * @return A String containing the file path of the signature image
	 *         file.
	 */
	public String getSignatureFile() {
		return signatureFile;
	}

	/**
	 * Sets the file path of the signature image file.
	 *
	 * @param absoluteFilePath
	 *            a String containing the file path to the signature
	 *            image file.
	 */
	public void setSignatureFile(String absoluteFilePath) {
		this.signatureFile = absoluteFilePath;
	}

	/**
	 * Gets the date that the report was signed.
	 *
	 * @return A Date object representing the date when the report was signed.
	 */
	public Date getSignatureDate() {
		return signatureDate;
	}

	/**
	 * Sets the date when the report was signed.
	 *
	 * @param signatureDate
	 *            - The date when the report was signed.
	 */
	public void setSignatureDate(Date signatureDate) {
		this.signatureDate = signatureDate;
	}

	/**
	 * Gets the serial number of the stationary device used to create this
	 * report object.
	 *
	 * @return A String representing the serial number of the stationary device.
	 */
	public String getSerialDeviceUnitS() {
		return serialDeviceUnitS;
	}

	/**
	 * Sets the serial number of the stationary device used to create this
	 * report object.
	 *
	 * @param serialNumber
	 *            - The serial number of the stationary device to set for
	 *            associated report object.
	 */
	public void setSerialDeviceUnitS(String serialNumber) {
		this.serialDeviceUnitS = serialNumber;
	}

	/**
	 * Gets the serial number of the movable device used to create this
	 * report object.
	 *
	 * @return A String representing the serial number of the movable device.
	 */
	public String getSerialDeviceUnitM() {
		return serialDeviceUnitM;
	}

	/**
	 * Sets the serial number of the movable device used to create this
	 * report object.
	 *
	 * @param serialNumber
	 *            - The serial number of the movable device to set for
	 *            associated report object.
	 */
	public void setSerialDeviceUnitM(String serialNumber) {
		this.serialDeviceUnitM = serialNumber;
	}

	/**
	 * Gets the preferred units of measurement, English or Metric.
	 * @return the preferred display units of measurement.
	 */
	public ValueFormatter.DisplayUnit getDisplayUnit() {
		return displayUnit;
	}

	/**
	 * Sets the preferred units of measurement, English or Metric.
	 * @param displayUnit - the preferred display units of measurement
	 */
	public void setDisplayUnit(ValueFormatter.DisplayUnit displayUnit) {
		this.displayUnit = displayUnit;
	}
	/**
	 * Gets a value indicating whether the measurement was taken with or without
	 * the gap device.
	 *
	 * @return A boolean value indicating whether the measurement was taken with
	 *         or without the gap device.
	 */
	public boolean isUsesGap() {
		return usesGap;
	}

	/**
	 * Sets a value indicating whether the measurement was taken with or without
	 * the gap device.
	 *
	 * @param usesGap
	 *            - A boolean value indicating whether the measurement was taken
	 *            with or without the gap device.
	 */
	public void setUsesGap(boolean usesGap) {
		this.usesGap = usesGap;
	}

	/**
	 * Gets a value indicating whether the report has been viewed before.
	 *
	 * @return A boolean value indicating whether the report has been viewed
	 *         before.
	 */
	public boolean isUnread() {
		return unread;
	}

	/**
	 * Sets a value indicating whether the report has been viewed before.
	 *
	 * @param unRead
	 *            - Indicating whether the report has been viewed before.
	 */
	public void setUnread(boolean unRead) {
		this.unread = unRead;
	}

	/**
	 * Gets the company for the report.
	 *
	 * @return A Company object.
	 */
	public Company getCompany() {
		return company;
	}

	/**
	 * Sets the company for the report.
	 *
	 * @param company
	 *            - The Company object for the report.
	 */
	public void setCompany(Company company) {
		this.company = company;
	}

	/**
	 * Gets the parent object associated with the report object itself.
	 *
	 * @return the specific type parent object.
	 */
	public abstract T getMachine();

	/**
	 * Sets the parent object the report object will be associated with.
	 *
	 * @param machine
	 *            - parent object that will be associated with the report
	 *            object.
	 */
	public abstract void setMachine(T machine);

	/**
	 * Used to determine whether or not the database should be modified, such as
	 * with an Insert, Update or Delete.
	 *
	 * @return A value indicating whether or not to perform a database statement.
	 */
	public abstract boolean shouldWeModifyDb();

	/**
	 * Used to determine whether the entity being modified already exists in the
	 * database.
	 *
	 * @return A value indicating whether or not to insert or update.
	 */
	public abstract boolean shouldWeUseInsert();

	/**
	 * Gets the measurement result for the As Found situation.
	 *
	 * @return The measurement result for the As Found situation.
	 */
	public IMeasurementResult getResultAsFound() {
		return resultAsFound;
	}

	/**
	 * Sets the measurement result for the As Found situation.
	 *
	 * @param results
	 *            - The measurement result for the As Found situation.
	 */
	public void setResultAsFound(IMeasurementResult results) {
		this.resultAsFound = results;
	}

	/**
	 * Gets the measurement result for the As Corrected situation.
	 *
	 * @return The measurement result for the As Corrected situation.
	 */
	public IMeasurementResult getResultAsCorrected() {
		return resultAsCorrected;
	}

	/**
	 * Sets the measurement result for the As Corrected situation.
	 *
	 * @param results
	 *            - The measurement result for the As Corrected situation.
	 */
	public void setResultAsCorrected(IMeasurementResult results) {
		this.resultAsCorrected = results;
	}


	public Bitmap getThumbnail() {
		return mThumbnail;
	}

	public void setThumbnail(Bitmap mThumbnail) {
		this.mThumbnail = mThumbnail;
	}

	/**
	 * Describes the kind of special objects contained in this parcelable.
	 *
	 * @return Always <i>0</i>.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes object data to the parcel to be used to create a new object. The
	 * order of parcels must be written in the same order as the parcel
	 * constructor reads data.
	 *
	 * @param parcel
	 *            - The parcel that data should be written into.
	 * @param flags
	 *            - The flags that should be passed into the writeToParcel
	 *            method of any object called from here.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
        // Field order here must mirror the Parcel constructor exactly; adding a field means
        // changing both.
        super.writeToParcel(parcel, flags);

		parcel.writeString(name);
		if (null != date) {
			parcel.writeLong(date.getTime());
		} else {
			parcel.writeLong(0);
		}
		parcel.writeString(notes);
		parcel.writeString(signatureFile);
		if (null != signatureDate) {
			parcel.writeLong(signatureDate.getTime());
		} else {
			parcel.writeLong(0);
		}
		parcel.writeString(serialDeviceUnitS);
		parcel.writeString(serialDeviceUnitM);
		parcel.writeInt((usesGap == true) ? 1 : 0);
		parcel.writeInt((unread == true) ? 1 : 0);
		parcel.writeParcelable(company, flags);
		parcel.writeParcelable(resultAsFound, flags);
		parcel.writeParcelable(resultAsCorrected, flags);
		parcel.writeLong(id);
        parcel.writeLong(asFoundId);
        parcel.writeLong(asCorrectedId);
		// Written by ordinal, with -1 for an unset displayUnit.
		parcel.writeInt(displayUnit != null ? displayUnit.ordinal() : -1);
        parcel.writeList(extraPhotos);
	}

	/**
	 * Returns a short formatted string representing this report object.
	 * <p>
	 * This string contains information such as, Machine ID and date.
	 *
	 * @return A String containing the short description.
	 */
	public String toShortString() {
		// Missing machine or date print as null, for example "{null, null}".
		return "{"
				+ (this.getMachine() != null ? this.getMachine().getMachineId() : null)
				+ ", "
				+ (this.getDate() != null ? this.getDate().toGMTString() : null)
				+ '}';
	}


    /**
     * A place to store Photos extra to the original one when creating the report.
     * @return List with extra pictures for the report
     */
    public List<ReportPicture> getExtraPhotos() {
        // Created on first access so callers always get a list they can add to.
        if(extraPhotos == null) {
            extraPhotos = new ArrayList<>();
        }
        return extraPhotos;
    }

	/**
	 * Returns an object containing all values that this object wants to share with the database.
	 *
	 * @return All values to be saved in the database.
	 */
	@Override
	public ContentValues getValues() {
		// Starts from the superclass values and adds this report's columns.
		ContentValues values = super.getValues();
        values.put("unread", isUnread() ? 1 : 0);

		if(getDate() != null) {
			values.put("date", getDate().getTime());
		} else {
			values.putNull("date");
		}

		if(!TextUtils.isEmpty(getName())) {
			values.put("name", getName());
		} else {
			values.putNull("name");
		}

		if(getDisplayUnit() != null) {
			values.put("displayunit", getDisplayUnit().name());
		} else {
			values.putNull("displayunit");
		}

		values.put("usegap", isUsesGap() ? 1 : 0);

		// The measurement column is always written as an empty string.
		values.put("measurement", "");

        // -1 means no linked result and is stored as NULL.
        if(getAsFoundId() != -1) {
            values.put("resultasfound", getAsFoundId());
        } else {
            values.putNull("resultasfound");
        }
        if(getAsCorrectedId() != -1) {
            values.put("resultascorrected", getAsCorrectedId());
        } else {
            values.putNull("resultascorrected");
        }

		if(getSignatureDate() != null) {
			values.put("signaturedate", getSignatureDate().getTime());
		} else {
			values.putNull("signaturedate");
		}

		if(getSerialDeviceUnitS() != null) {
			values.put("serialstationaryunit", getSerialDeviceUnitS());
		} else {
            values.putNull("serialstationaryunit");
        }

		if(getSerialDeviceUnitM() != null) {
			values.put("serialmovableunit", getSerialDeviceUnitM());
		} else {
            values.putNull("serialmovableunit");
        }

        // With no thumbnail the column is left out entirely, so an update does not overwrite a
        // stored image.
        if (getThumbnail() != null) {
            final byte[] thumbnailArray = ImageHelper.getBytes(getThumbnail());
            values.put("thumbnail", thumbnailArray);
        }

		Company company = getCompany();
        if(company != null) {
            values.put("company", company.getCompany());
            values.put("logofilename", company.getLogoFilename());
            values.put("operator", company.getOperator());
        } else {
            values.putNull("company");
            values.putNull("logofilename");
            values.putNull("operator");
        }

		// Notes and signature path are written as they are, including null.
		values.put("notes", this.getNotes());
		values.put("signaturedata", this.getSignatureFile());

        // Without a machine the machine columns are left out rather than set to NULL.
        if (getMachine() != null) {
            if (!TextUtils.isEmpty(getMachine().getMachineId())) {
				values.put("machineid", getMachine().getMachineId());
			} else {
				values.putNull("machineid");
			}

            // Empty strings are stored as NULL, the same as missing values.
            if(!TextUtils.isEmpty(getMachine().getMachineUuid())) {
                values.put("machineUuid", getMachine().getMachineUuid());
            } else {
                values.putNull("machineUuid");
            }

			if(!TextUtils.isEmpty(getMachine().getPhotoData())) {
				values.put("photodata", getMachine().getPhotoData());
			} else {
				values.putNull("photodata");
			}
		}

		return values;
	}

}
