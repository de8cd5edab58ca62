/*
 * Adapts a SoftFootDetailsDAO to the shared report helper interface for SoftFootReport. Each
 * insert, update, delete, read-mark and thumbnail call goes straight to the one stored DAO, with
 * no logic added.
 */
package com.soltador.softfoot.persistence.helper;

import com.soltador.common.helper.ReportDBHelperInterface;
import com.soltador.persistence.dao.AbstractDetailsDAO;
import com.soltador.softfoot.objects.SoftFootReport;
import com.soltador.softfoot.persistence.dao.SoftFootDetailsDAO;

public class ReportDBHelper implements ReportDBHelperInterface<SoftFootReport>
{
	private SoftFootDetailsDAO mDAO;

	public ReportDBHelper(SoftFootDetailsDAO dao)
	{
		mDAO = dao;
	}

	@Override
	public void updateThumbnail(SoftFootReport report)
	{
		mDAO.updateThumbnail(report);
	}

	@Override
	public AbstractDetailsDAO getDAO()
	{
		return mDAO;
	}

	@Override
	public void setDAO(AbstractDetailsDAO dao)
	{
		// The cast throws ClassCastException for any AbstractDetailsDAO that is not a
		// SoftFootDetailsDAO, and the stored DAO is left unchanged.
		mDAO = (SoftFootDetailsDAO) dao;
	}

	@Override
	public long insert(SoftFootReport report)
	{
		return mDAO.insert(report);
	}

	@Override
	public void delete(long id)
	{
		mDAO.delete(id);
	}

	@Override
	public void update(SoftFootReport report)
	{
		mDAO.update(report);
	}

	@Override
	public void markReportRead(long id)
	{
		mDAO.markReportRead(id);
	}
}
