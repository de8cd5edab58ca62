/*
 * Declares only a TAG constant set to the class's simple name.
 */
package com.soltador.common.fragment;

public class MachineLibraryReportsFragment 
{
	public static final String TAG = MachineLibraryReportsFragment.class.getSimpleName();
}
