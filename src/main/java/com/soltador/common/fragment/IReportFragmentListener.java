package com.soltador.common.fragment;

/**
 * Implemented by the activity that hosts a report fragment; asked to open the report editor.
 */
public interface IReportFragmentListener {

	/**
	 * @param hasSignature true when the shown report is signed, so editing must first remove the
	 *                     signature
	 */
	void onEditReport(boolean hasSignature);
}
