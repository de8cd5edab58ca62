/*
 * Holds a report's company name, operator and logo file name, and carries them through a Parcel as
 * three strings in a fixed order.
 */
package com.soltador.objects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The company branding of a report: company name, operator and the file name of the company logo
 * (a bare name inside the app's files folder).
 */
public class Company implements Parcelable
{
	public static final Parcelable.Creator<Company> CREATOR = new Parcelable.Creator<Company>()
	{
		public Company createFromParcel(Parcel in)
		{
			return new Company(in);
		}

		public Company[] newArray(int size)
		{
			return new Company[size];
		}
	};

	private String company;
	private String operator;
	private String logoFilename;

	/**
	 * All three fields stay null until the setters fill them.
	 */
	public Company()
	{
	}

	public Company(String company, String operator)
	{
		// The logo file name is left null.
		this(company, operator, null);
	}

	public Company(String company, String operator, String logoFilename)
	{
		this.company = company;
		this.operator = operator;
		this.logoFilename = logoFilename;
	}

	/**
	 * Reads the strings in the same order writeToParcel writes them; changing one order without
	 * the other swaps the fields.
	 */
	protected Company(Parcel in)
	{
		company = in.readString();
		operator = in.readString();
		logoFilename = in.readString();
	}

	public String getCompany()
	{
		return company;
	}

	public void setCompany(String company)
	{
		this.company = company;
	}

	public String getOperator()
	{
		return operator;
	}

	public void setOperator(String operator)
	{
		this.operator = operator;
	}

	public String getLogoFilename()
	{
		return logoFilename;
	}

	public void setLogoFilename(String logoFilename)
	{
		this.logoFilename = logoFilename;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Any of the three may be null, and writeString carries null through the parcel.
		dest.writeString(company);
		dest.writeString(operator);
		dest.writeString(logoFilename);
	}
}
