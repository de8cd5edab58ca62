package com.soltador.persistence.dao;

import android.content.Context;
import android.database.Cursor;

import com.soltador.objects.Machine;

/** Base class for the machine DAO */
public abstract class AbstractMachineDAO<M extends Machine> extends AbstractDAO<M> {

	/** Logging */
	@SuppressWarnings("unused")
    private static final String TAG = AbstractMachineDAO.class.getSimpleName();

	/**
	 * Creates a new instance of this class
	 */
	public AbstractMachineDAO(Context context, String authority) {

		// Machine-specific lookups and deletes are keyed by UUID string, alongside the inherited
		// long-id methods.
		super(context, authority);

	}
	
	/**
	 * Delete on machine (ideally a machine which has no reports attached to it
	 */
	public abstract boolean delete(String machineUuid);

    /**
     * Get the machine with this ID
     * @param projection Columns in result set
     * @param machineUuid Machine UUID
     * @return The matching machine
     */
	public abstract Cursor one(String[] projection, String machineUuid);


}
