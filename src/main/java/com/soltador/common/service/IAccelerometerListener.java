/*
 * Defines a one-method Binder callback that carries three double readings, x, y and z, from one
 * process to a listener in another. A caller gets an instance through Stub.asInterface. That
 * returns the local object when the binder lives in the same process, and otherwise wraps the
 * binder in Proxy. Proxy writes the interface token and the three doubles into a Parcel and sends
 * it one-way. Stub.onTransact checks the token, reads the doubles back in the same order and calls
 * the implementation. Both sides share the descriptor string and the transaction code, and these
 * must match for a call to be dispatched.
 */
package com.soltador.common.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAccelerometerListener extends IInterface
{
    public void onAccelerometerValue(double x, double y, double z) throws RemoteException;

    public static abstract class Stub extends Binder implements IAccelerometerListener
    {
        private static final String DESCRIPTOR = "com.soltador.common.service.IAccelerometerListener";

        /**
         * This is the only method code. Proxy sends it and onTransact switches on it, so both must
         * see the same value.
         */
        static final int TRANSACTION_onAccelerometerValue  = IBinder.FIRST_CALL_TRANSACTION;

        public Stub()
        {
            // Registering the descriptor here is what lets queryLocalInterface in asInterface find
            // this object for callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IAccelerometerListener asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }

            IInterface iIntf =  obj.queryLocalInterface(DESCRIPTOR);
            if(iIntf != null && (iIntf instanceof IAccelerometerListener))
            {
                return (IAccelerometerListener) iIntf;
            }

            // A remote binder, or a local one registered under a different descriptor, is wrapped
            // in a Proxy, so every call on it goes through a Parcel.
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
                case TRANSACTION_onAccelerometerValue:
                {
                    // Throws if the token the caller wrote does not match DESCRIPTOR, so a parcel
                    // built for another interface is not read as three doubles.
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the three reads return x, y
                    // and z in the order the proxy wrote them.
                    onAccelerometerValue(data.readDouble(), data.readDouble(), data.readDouble());
                    return true;
                }
            }
            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        private static class Proxy implements IAccelerometerListener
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
            public void onAccelerometerValue(double x, double y, double z) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeDouble(x);
                    data.writeDouble(y);
                    data.writeDouble(z);

                    // FLAG_ONEWAY makes transact return without waiting for the listener, so no
                    // reply parcel is passed and nothing comes back from the call.
                    mRemote.transact(TRANSACTION_onAccelerometerValue, data, null, FLAG_ONEWAY);
                }
                finally
                {
                    // Returns the parcel to the pool even when transact throws.
                    data.recycle();
                }
            }
        }
    }
}
