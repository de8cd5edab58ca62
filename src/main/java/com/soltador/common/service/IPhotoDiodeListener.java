/*
 * Carries photo diode readings across processes as a single one-way Binder call made of an
 * optional DeviceType and three doubles. Stub.asInterface returns the implementation directly when
 * the binder is in this process and wraps it in Proxy otherwise. Proxy writes the interface token,
 * a null marker, the DeviceType's parcelled form when present, and the three doubles.
 * Stub.onTransact checks the token and reads the same sequence back before calling
 * onPhotoDiodeValue. The descriptor and the transaction code tie the two sides together.
 */
package com.soltador.common.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * It provides the communication between the sensor service and the photo diode listener
 */
public interface IPhotoDiodeListener extends IInterface
{
    /**
     * Delivers the detector values y1, y2 and the amplification for a device type. The device type
     * may be null, but the three doubles are always present.
     */
    public void onPhotoDiodeValue(DeviceType deviceType, double y1, double y2, double amplification) throws RemoteException;

    public static abstract class Stub extends Binder implements IPhotoDiodeListener
    {
        private static final String DESCRIPTOR = "com.soltador.common.service.IPhotoDiodeListener";

        /**
         * This is the only method code. Proxy sends it and onTransact matches on it.
         */
        static final int TRANSACTION_onPhotoDiodeValue = IBinder.FIRST_CALL_TRANSACTION;

        public Stub()
        {
            // Registering the descriptor lets asInterface hand this object back unwrapped to
            // callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IPhotoDiodeListener asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }

            // This is non-null only for a local object that attached this descriptor. Everything
            // else gets a Proxy.
            IInterface iIntf =  obj.queryLocalInterface(DESCRIPTOR);
            if(iIntf != null && (iIntf instanceof IPhotoDiodeListener))
            {
                return (IPhotoDiodeListener) iIntf;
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
                case TRANSACTION_onPhotoDiodeValue:
                {
                    // Throws if the caller's token does not match DESCRIPTOR, so a foreign parcel
                    // is not read as a device type and three doubles.
                    data.enforceInterface(DESCRIPTOR);
                    DeviceType arg0;
                    // A nonzero marker means a DeviceType's fields follow. A 0 means null, and the
                    // doubles start right after the marker.
                    if (0 != data.readInt())
                    {
                        arg0 = DeviceType.CREATOR.createFromParcel(data);
                    }
                    else
                    {
                        arg0 = null;
                    }
                    // The doubles come after the DeviceType data and are read in the same order
                    // the proxy writes them: y1, y2, amplification.
                    double arg1 = data.readDouble();
                    double arg2 = data.readDouble();
                    double arg3 = data.readDouble();
                    onPhotoDiodeValue(arg0, arg1, arg2, arg3);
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

        private static class Proxy implements IPhotoDiodeListener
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
            public void onPhotoDiodeValue(DeviceType deviceType, double y1, double y2, double amplification) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // For a null device type only a 0 marker is written, so the doubles start
                    // right after it. A non-null device type writes 1 and its fields first.
                    if (deviceType != null)
                    {
                        data.writeInt(1);
                        deviceType.writeToParcel(data, 0);
                    }
                    else
                    {
                        data.writeInt(0);
                    }
                    data.writeDouble(y1);
                    data.writeDouble(y2);
                    data.writeDouble(amplification);

                    // One-way: transact does not wait for the listener to run, and no reply parcel
                    // is passed.
                    mRemote.transact(TRANSACTION_onPhotoDiodeValue, data, null, FLAG_ONEWAY);
                }
                finally
                {
                    // Releases the parcel back to the pool even if transact throws.
                    data.recycle();
                }
            }
        }
    }
}
