package com.soltador.common.helper;

import com.soltador.objects.CommonReport;
import com.soltador.persistence.dao.AbstractDetailsDAO;

/**
 * Stores reports of one kind through their details DAO.
 *
 * @param <T> the report class.
 */
public interface ReportDBHelperInterface<T extends CommonReport>
{
	void updateThumbnail(T report);

	AbstractDetailsDAO getDAO();

	/**
	 * Replaces the DAO that the other calls store through.
	 */
	void setDAO(AbstractDetailsDAO dao);

	/**
	 * @return the id of the new report row.
	 */
	long insert(T report);

	void delete(long id);

	void update(T report);

	void markReportRead(long id);
}
