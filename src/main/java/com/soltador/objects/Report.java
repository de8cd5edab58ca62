package com.soltador.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.soltador.utilities.ValueFormatter;

import java.util.Date;

/**
 * A report on a plain {@link Machine}, used when no app-specific report is given; the machine is
 * parcelled after the CommonReport fields.
 */
public class Report extends CommonReport<Machine>
{
	public static final Parcelable.Creator<Report> CREATOR = new Parcelable.Creator<Report>()
	{
		public Report createFromParcel(Parcel in)
		{
			return new Report(in);
		}

		public Report[] newArray(int size)
		{
			return new Report[size];
		}
	};

	private Machine machine;

	/**
	 * A new, unread report of today with an empty company and a new machine.
	 */
	public Report()
	{
		super();
		setCompany(new Company());
		setMachine(new Machine());
		setDate(new Date());
		setUnread(true);
		setDisplayUnit(ValueFormatter.DisplayUnit.SYSTEM_DEFAULT);
	}

	public Report(Parcel in)
	{
		super(in);
		machine = in.readParcelable(Machine.class.getClassLoader());
	}

	@Override
	public Machine getMachine()
	{
		return machine;
	}

	@Override
	public void setMachine(Machine machine)
	{
		this.machine = machine;
	}

	@Override
	public boolean shouldWeModifyDb()
	{
		return getResultAsFound() != null;
	}

	@Override
	public boolean shouldWeUseInsert()
	{
		return 0L == getId();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeParcelable(machine, flags);
	}
}
