/*
 * Certification row for Tksa71 units: it shows the expired notice when either unit's certification
 * is past its validity period. setCertificationDates reads a raw certification timestamp from each
 * unit and turns it into a calendar date. It then adds the validity period in months from a
 * resource and compares the result with the current time. It does nothing unless both units are
 * Tksa71. The notice is only ever made visible here, and never hidden again.
 */
package com.soltador.common.view.statusviews;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soltador.common.R;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.measuringunit.Tksa71;
import com.soltador.utilities.Log;

import java.util.Calendar;

public class Tksa71CertificationRow extends AbstractCertificationRow {
	
	public static final String TAG = Tksa71CertificationRow.class.getSimpleName();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.certification_row, container, false);
    }
	
	@Override
	public void setCertificationDates(MeasuringUnit muS, MeasuringUnit muM) {
		
		try {
			// Both units must be Tksa71. If either is not, or is null, the method returns without
			// touching the view.
			if(muS instanceof Tksa71 && muM instanceof Tksa71) {
				
				int TimestampS = ((Tksa71)muS).getCertificationTimestamp() ;
				int TimestampM = ((Tksa71)muM).getCertificationTimestamp() ;
				
				// The timestamp is given in seconds since January 1, 2001.
				
				Calendar certificationDateS = Calendar.getInstance(); 
				Calendar certificationDateM = Calendar.getInstance();
				Calendar today = Calendar.getInstance();
				
				boolean expiredS = false;
				boolean expiredM = false;
				
				// A timestamp of zero counts as not set, so that unit never counts as expired.
				if(TimestampS != 0) {
					// Adds the fixed offset from the reference date in the existing comment to the
					// Java epoch, then multiplies by 1000 to get milliseconds. An expiry lands on
					// the certification date plus the number of months in
					// certification_time_months.
					certificationDateS.setTimeInMillis((TimestampS + 978307200L) * 1000L);
					certificationDateS.add(Calendar.MONTH, this.getResources().getInteger(R.integer.certification_time_months));
					expiredS = (today.after(certificationDateS));
				}
				if(TimestampM != 0) {
					certificationDateM.setTimeInMillis((TimestampM + 978307200L) * 1000L);
					certificationDateM.add(Calendar.MONTH, this.getResources().getInteger(R.integer.certification_time_months));
					expiredM = (today.after(certificationDateM));
				}
				
				
				// One expired unit is enough to show the notice. When neither is expired, the
				// row's visibility is left as it was.
				if(expiredS || expiredM) {
					View certificationExpired = getView().findViewById(R.id.certification_expired_row);
					certificationExpired.setVisibility(View.VISIBLE);
				}

			}
		} catch (NullPointerException npe) {
			// Any NullPointerException in the block ends the method with only a debug log,
			// including one from getView() before a view exists.
			Log.d(TAG, "Tksa71 threw NPE. Probably calibration data hasn't been received yet...");
		}

	}
}
