/*
 * Shows one CommonReport as a grid tile: thumbnail, name, formatted date and time, and a "new"
 * badge for unread reports. The constructors inflate grid_report_view and cache the children in
 * init. setReport then fills them from the report and gives the thumbnail's parent the report id,
 * so it must be called after construction and with a non-null report.
 */
package com.soltador.common.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.objects.CommonReport;
import com.soltador.utilities.FontLoader;

import java.text.DateFormat;

@Deprecated
public class GridReportView extends RelativeLayout {

	private ImageView mThumbnail; 
	private TextView mName;
	private TextView mDateTime;
	
	private ImageView mNewBanner;
	private ImageView mNewBannerOverlay;
	private TextView mNewBannerText;
	
	private CommonReport mReport;
	private DateFormat mDateFormat;
	private String mDefaultName;
	
	{
		// Instance initializers run before any constructor body, so the formatter exists before
		// setReport is called. It formats medium-length dates and short times in the default
		// locale.
		mDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
	}
	
	public GridReportView(Context context) {
		super(context, null);
		init(context);
	}
	
	public GridReportView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		init(context);
	}

	public GridReportView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.grid_report_view, this, true);
		// setReport shows this label when a report's name is empty or null.
		mDefaultName = context.getResources().getString(R.string.ReportKey);
		
		mThumbnail = (ImageView) findViewById(R.id.thumbnail);
		
		mName = (TextView) findViewById(R.id.name);
		mName.setTypeface(FontLoader.getTypeface(context, 0));
		
		mDateTime = (TextView) findViewById(R.id.date_and_time);
		// The date line uses FontLoader font 1, while the other labels use font 0.
		mDateTime.setTypeface(FontLoader.getTypeface(context, 1));
		
		mNewBanner = (ImageView) findViewById(R.id.new_banner);
		mNewBannerOverlay = (ImageView) findViewById(R.id.new_banner_overlay);
		mNewBannerText = (TextView) findViewById(R.id.new_banner_text);
		mNewBannerText.setTypeface(FontLoader.getTypeface(context, 0));
	}
	
	public void setReport(CommonReport report) {
		mReport = report;

		if (mReport.getThumbnail() != null) {
			mThumbnail.setImageBitmap(report.getThumbnail());
		} else {
			mThumbnail.setImageBitmap(null);
			mThumbnail.setImageResource(R.drawable.ic_default_report);
		}
		 
		mName.setText(report.getName());
		
		// TextUtils.isEmpty treats null and "" alike, so either one shows mDefaultName.
		if(TextUtils.isEmpty(report.getName())){
			mName.setText(mDefaultName);
		} else{
			mName.setText(report.getName());
		}
		
		String dateText = mDateFormat.format(report.getDate());
		mDateTime.setText(dateText);
		
		if (report.isUnread()) {
			mNewBanner.setVisibility(View.VISIBLE);
			mNewBannerOverlay.setVisibility(View.VISIBLE);
			mNewBannerText.setVisibility(View.VISIBLE);
		} else {
			mNewBanner.setVisibility(View.GONE);
			mNewBannerOverlay.setVisibility(View.GONE);
			mNewBannerText.setVisibility(View.GONE);
		}
		
		((RelativeLayout) mThumbnail.getParent()).setId((int)mReport.getId());
	}
}
