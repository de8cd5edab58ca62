package com.soltador.persistence.dao;

import android.content.Context;

import com.soltador.objects.CommonReport;
import com.soltador.utilities.ValueFormatter;

/** Base class for all details DAOs */ 
public abstract class AbstractDetailsDAO<R extends CommonReport> extends AbstractDAO<R> {

    /** Logging */
    private static final String TAG = AbstractDetailsDAO.class.getSimpleName();
    
    /** User preferences */
    protected ValueFormatter mValueFormatter;
    
    /**
     * Creates a new DAO instance
     */
    public AbstractDetailsDAO(Context context, String authority) {
    	super(context, authority);
    	// Formatter is fetched once per DAO from the given context and kept for subclasses.
    	mValueFormatter = ValueFormatter.getInstance(context);
    }

    /**
	 * Update (or insert) a reports thumbnail
	 * @param newReport	Updated values should be reflected in this instance
	 */
	public abstract void updateThumbnail(R newReport);


	/**
	 * Implementations are expected to set the report's unread flag to the read state.
	 */
	public abstract void markReportRead(long reportId);
}
