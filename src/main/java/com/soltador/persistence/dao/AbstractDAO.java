package com.soltador.persistence.dao;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.soltador.utilities.Log;

import java.io.File;
import java.util.ArrayList;

/**
 * Base for ContentProvider-backed DAOs. All writes go through the resolver under mAuthority rather
 * than a direct database handle.
 */
public abstract class AbstractDAO<RESOURCE> {

    private static final String TAG = AbstractDAO.class.getSimpleName();

    private Context mContext;
    private String mAuthority;

    public AbstractDAO(Context context, String authority) {
        this.mContext = context;
        this.mAuthority = authority;
    }


    protected ContentResolver getResolver() {
        return mContext.getContentResolver();
    }

    protected ContentProviderResult[] performOperations(ArrayList<ContentProviderOperation> operations) throws RemoteException,
            OperationApplicationException {

        // applyBatch sends all operations to the provider for mAuthority together. A failing
        // operation surfaces as OperationApplicationException.
        ContentProviderResult[] aResult = mContext.getContentResolver().applyBatch(mAuthority, operations);

        // One result is logged per operation, at error level, for every batch.
        for (int i = 0; i < aResult.length; i++) {
            Log.e(TAG, "results: " + aResult[i].toString());
        }
        return aResult;
    }

    /**
     * Returns one object of the given id
     */
    public abstract Cursor one(String[] projection, long id);

    /**
     * Returns all objects (of the given where clause)
     */
    public abstract Cursor some(String[] projection, String where, String[] args);

    /**
     * Returns all objects
     */
    public abstract Cursor all(String[] projection);

    /**
     * insert a new object
     */
    public abstract long insert(RESOURCE toInsert);

    /**
     * update an object
     */
    public abstract int update(RESOURCE toUpdate);

    /**
     * delete an object
     */
    public abstract boolean delete(long id);

    /**
     * delete an object
     */
    public abstract boolean delete(RESOURCE id);


    /**
     * Delete a file from storage
     *
     * @param pathToFile file to delete (may be NULL)
     */
    protected void deleteFile(String pathToFile) {

        // A null path is accepted and ignored, so callers can pass optional file fields directly.
        if (pathToFile == null) {
            return;
        }

        File toDelete = new File(pathToFile);

        // A failed delete, including a missing file, is only logged and never thrown.
        if (!toDelete.delete()) {
            Log.w(TAG, "Unable to delete " + pathToFile);
        }
    }

}
