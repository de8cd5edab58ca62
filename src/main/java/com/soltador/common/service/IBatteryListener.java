/*
 * Carries battery reports for a DeviceType across processes: a percentage level and a charging
 * flag, each sent as its own one-way Binder call. Stub.asInterface returns the local
 * implementation, or wraps a remote binder in Proxy. Proxy flattens each call into a Parcel, and
 * Stub.onTransact rebuilds the arguments and dispatches by transaction code. Both methods encode
 * the DeviceType the same way: an int marker of 1 followed by its parcelled fields, or a lone 0
 * for null. A null device type therefore reaches the listener as null.
 */
package com.soltador.common.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBatteryListener extends IInterface
{
    public void onBatteryLevel(DeviceType deviceType, int batteryLevel_percentage) throws RemoteException;

    public void onChargingStatus(DeviceType deviceType, boolean charging) throws RemoteException;

    public static abstract class Stub extends Binder implements IBatteryListener
    {
        private static final String DESCRIPTOR = "com.soltador.common.service.IBatteryListener";

        /**
         * These are the codes for the two methods, numbered up from FIRST_CALL_TRANSACTION in
         * declaration order. The proxy and onTransact both use these constants, so each code
         * reaches only the method it was sent for.
         */
        static final int TRANSACTION_onBatteryLevel   = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onChargingStatus = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        public static IBatteryListener asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }

            // This is non-null only when the binder is an object in this process that attached
            // this descriptor. In that case calls skip parceling entirely.
            IInterface iIntf =  obj.queryLocalInterface(DESCRIPTOR);
            if(iIntf != null && (iIntf instanceof IBatteryListener))
            {
                return (IBatteryListener) iIntf;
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
                case TRANSACTION_onBatteryLevel:
                {
                    // Rejects a parcel whose leading token is not this interface's descriptor
                    // before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    DeviceType arg0;
                    // Reads the null marker the proxy wrote. Any nonzero value means a DeviceType
                    // follows at the current position, and reading it must leave the parcel at the
                    // level int.
                    if (0 != data.readInt())
                    {
                        arg0 = DeviceType.CREATOR.createFromParcel(data);
                    }
                    else
                    {
                        arg0 = null;
                    }
                    int arg1 = data.readInt();
                    onBatteryLevel(arg0, arg1);
                    return true;
                }
                case TRANSACTION_onChargingStatus:
                {
                    data.enforceInterface(DESCRIPTOR);
                    DeviceType arg0;
                    if (0 != data.readInt())
                    {
                        arg0 = DeviceType.CREATOR.createFromParcel(data);
                    }
                    else
                    {
                        arg0 = null;
                    }
                    // The proxy sends true as 1 and false as 0, and any nonzero int is taken as
                    // true.
                    boolean arg1 = (0 != data.readInt());
                    onChargingStatus(arg0, arg1);
                    return true;
                }
            }
            // Codes not handled above, including ones Binder defines itself, go to the base class.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        private static class Proxy implements IBatteryListener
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
            public void onBatteryLevel(DeviceType deviceType, int batteryLevel_percentage) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The marker int lets the receiver tell null apart from a present device type.
                    // writeToParcel with flags 0 then writes the object's fields directly after
                    // it.
                    if (deviceType != null)
                    {
                        data.writeInt(1);
                        deviceType.writeToParcel(data, 0);
                    }
                    else
                    {
                        data.writeInt(0);
                    }
                    // The level goes after the device type. For example, a level of 75 with a null
                    // device type is sent as the token, then 0, then 75.
                    data.writeInt(batteryLevel_percentage);

                    // One-way: the caller does not wait for onBatteryLevel to run, and there is no
                    // reply parcel.
                    mRemote.transact(TRANSACTION_onBatteryLevel, data, null, FLAG_ONEWAY);
                }
                finally
                {
                    // Returns the parcel to the pool whether or not transact threw.
                    data.recycle();
                }
            }

            @Override
            public void onChargingStatus(DeviceType deviceType, boolean charging) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (deviceType != null)
                    {
                        data.writeInt(1);
                        deviceType.writeToParcel(data, 0);
                    }
                    else
                    {
                        data.writeInt(0);
                    }
                    // Booleans travel as ints because onTransact reads them back with readInt, so
                    // charging true becomes 1.
                    data.writeInt(charging ? 1: 0);

                    // Also one-way, so a slow listener does not hold up the sender.
                    mRemote.transact(TRANSACTION_onChargingStatus, data, null, FLAG_ONEWAY);
                }
                finally
                {
                    data.recycle();
                }
            }
        }
    }
}
