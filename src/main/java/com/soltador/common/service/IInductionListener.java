/*
 * Sends one induction reading across processes as a one-way Binder call. The reading is a raw
 * value, a flag saying whether it is available, a filtered value and a flag for that.
 * Stub.asInterface gives a Proxy for a remote binder and the object itself for a local one. Proxy
 * packs the four values into a Parcel, and Stub.onTransact unpacks them in the same order and
 * calls onInductionValue.
 */
package com.soltador.common.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInductionListener extends IInterface
{
    public void onInductionValue(double inductionValueRaw, boolean inductionAvailable, double inductionValueFiltered, boolean inductionValueFilteredAvailable) throws RemoteException;

    public static abstract class Stub extends Binder implements IInductionListener
    {
        private static final String DESCRIPTOR = "com.soltador.common.service.IInductionListener";

        /**
         * This is the only method code, shared by the proxy and onTransact.
         */
        static final int TRANSACTION_onInductionValue = IBinder.FIRST_CALL_TRANSACTION;

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInductionListener asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }

            IInterface iIntf =  obj.queryLocalInterface(DESCRIPTOR);
            if(iIntf != null && (iIntf instanceof IInductionListener))
            {
                return (IInductionListener) iIntf;
            }

            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onInductionValue:
                {
                    // Rejects a parcel whose token is not this interface's descriptor before any
                    // value is read.
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the reads come back double, int,
                    // double, int, as the proxy wrote them. A flag written as 1 gives 0 != 1,
                    // which is true, and any nonzero int counts as true.
                    onInductionValue(data.readDouble(), (0 != data.readInt()), data.readDouble(), (0 != data.readInt()));
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        private static class Proxy implements IInductionListener
        {
            private IBinder mRemote;

            Proxy(IBinder iBinder)
            {
                mRemote = iBinder;
            }

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public void onInductionValue(double inductionValueRaw, boolean inductionAvailable, double inductionValueFiltered, boolean inductionValueFilteredAvailable) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeDouble(inductionValueRaw);
                    // Each flag sits directly after its value, so the parcel holds raw, raw flag,
                    // filtered, filtered flag. Reordering here without the matching change in
                    // onTransact would misread every field after the change.
                    data.writeInt(inductionAvailable ? 1 : 0);
                    data.writeDouble(inductionValueFiltered);
                    data.writeInt(inductionValueFilteredAvailable ? 1 : 0);

                    // One-way: the caller does not wait for the listener, and nothing is returned.
                    mRemote.transact(TRANSACTION_onInductionValue, data, null, FLAG_ONEWAY);
                }
                finally
                {
                    // Returns the parcel to the pool whether or not transact threw.
                    data.recycle();
                }
            }
        }
    }
}
