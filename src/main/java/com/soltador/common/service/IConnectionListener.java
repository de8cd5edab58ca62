/*
 * Marshals four one-way notifications between processes over Binder, each made only of parcelable
 * objects. They carry a SensorState, a single MeasuringUnit, a DeviceType with a MeasuringUnit,
 * and a pair of MeasuringUnits. A client turns a binder into an IConnectionListener with
 * Stub.asInterface, which returns the object itself when it lives in this process and a Proxy
 * otherwise. Proxy writes the interface token, then for each argument an int marker and, when the
 * marker is 1, the object's parcelled form. Stub.onTransact checks the token and reads markers and
 * objects back in the same sequence before calling the matching method.
 */
package com.soltador.common.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.soltador.common.measuringunit.MeasuringUnit;

/**
 * Callback for connection state, newly found devices, calibration data and the selected stationary
 * and movable pair. Every argument is a parcelable that may arrive as null.
 */
public interface IConnectionListener extends IInterface
{
    public void onConnectionStatus(SensorState status) throws RemoteException;

    public void onNewDevice(MeasuringUnit newDevice) throws RemoteException;

    public void onCalibrationData(DeviceType deviceType, MeasuringUnit unit) throws RemoteException;

    public void onSelectedDevices(MeasuringUnit stationary, MeasuringUnit movable) throws RemoteException;

    public static abstract class Stub extends Binder implements IConnectionListener
    {
        private static final String DESCRIPTOR = "com.soltador.common.service.IConnectionListener";

        /**
         * These are consecutive codes above FIRST_CALL_TRANSACTION, one per method in declaration
         * order. The proxy sends them and onTransact switches on them, so a code is dispatched
         * only to the method it was sent for.
         */
        static final int TRANSACTION_onConnectionStatus = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onNewDevice        = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onCalibrationData  = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onSelectedDevices  = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub()
        {
            // Attaching the descriptor ties this object to IConnectionListener, so a same-process
            // lookup in asInterface returns it directly.
            attachInterface(this, DESCRIPTOR);
        }

        public static IConnectionListener asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }

            // This finds an implementation only when the binder is a local object registered under
            // this exact descriptor.
            IInterface iIntf =  obj.queryLocalInterface(DESCRIPTOR);
            if(iIntf != null && (iIntf instanceof IConnectionListener))
            {
                return (IConnectionListener) iIntf;
            }

            // Any other binder is wrapped, so callers always get an IConnectionListener, or null
            // for a null binder.
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    // Answers a descriptor query by writing DESCRIPTOR into the reply. This case
                    // does not check an interface token.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onConnectionStatus:
                {
                    // Throws if the caller's token differs from DESCRIPTOR, before any marker is
                    // read.
                    data.enforceInterface(DESCRIPTOR);
                    SensorState arg0;
                    // A 0 marker yields null without reading further, so a null status costs only
                    // the marker int.
                    if (0 != data.readInt())
                    {
                        arg0 = SensorState.CREATOR.createFromParcel(data);
                    }
                    else
                    {
                        arg0 = null;
                    }
                    onConnectionStatus(arg0);
                    return true;
                }
                case TRANSACTION_onNewDevice:
                {
                    data.enforceInterface(DESCRIPTOR);
                    MeasuringUnit arg0;
                    if (0 != data.readInt())
                    {
                        arg0 = MeasuringUnit.CREATOR.createFromParcel(data);
                    }
                    else
                    {
                        arg0 = null;
                    }
                    onNewDevice(arg0);
                    return true;
                }
                case TRANSACTION_onCalibrationData:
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
                    // The second marker is read only after the DeviceType has been fully read.
                    // DeviceType's createFromParcel must consume exactly what its writeToParcel
                    // wrote, or this marker is read from the wrong place.
                    MeasuringUnit arg1;
                    if (0 != data.readInt())
                    {
                        arg1 = MeasuringUnit.CREATOR.createFromParcel(data);
                    }
                    else
                    {
                        arg1 = null;
                    }
                    onCalibrationData(arg0, arg1);
                    return true;
                }
                case TRANSACTION_onSelectedDevices:
                {
                    data.enforceInterface(DESCRIPTOR);
                    MeasuringUnit arg0;
                    if (0 != data.readInt())
                    {
                        // The first parcelable is the stationary unit and the second the movable
                        // one, in the order the proxy writes them.
                        arg0 = MeasuringUnit.CREATOR.createFromParcel(data);
                    }
                    else
                    {
                        arg0 = null;
                    }
                    MeasuringUnit arg1;
                    if (0 != data.readInt())
                    {
                        arg1 = MeasuringUnit.CREATOR.createFromParcel(data);
                    }
                    else
                    {
                        arg1 = null;
                    }
                    onSelectedDevices(arg0, arg1);
                    return true;
                }
            }
            // Codes not handled above, such as those Binder defines itself, go to the base class.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        private static class Proxy implements IConnectionListener
        {
            /**
             * This is the binder every call is sent to. asBinder returns it, so callers get the
             * remote binder rather than the proxy.
             */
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

            /**
             * Returns the same descriptor that the Stub attaches and that the proxy writes as its
             * token.
             */
            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public void onConnectionStatus(SensorState status) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // For a null status the parcel holds only the token and a 0.
                    if (status != null)
                    {
                        data.writeInt(1);
                        status.writeToParcel(data, 0);
                    }
                    else
                    {
                        data.writeInt(0);
                    }

                    // One-way: transact returns without waiting for the listener, and no reply
                    // parcel is passed.
                    mRemote.transact(TRANSACTION_onConnectionStatus, data, null, FLAG_ONEWAY);
                }
                finally
                {
                    // Releases the parcel back to the pool even if transact throws.
                    data.recycle();
                }
            }

            @Override
            public void onNewDevice(MeasuringUnit newDevice) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (newDevice != null)
                    {
                        data.writeInt(1);
                        newDevice.writeToParcel(data, 0);
                    }
                    else
                    {
                        data.writeInt(0);
                    }

                    mRemote.transact(TRANSACTION_onNewDevice, data, null, FLAG_ONEWAY);
                }
                finally
                {
                    data.recycle();
                }
            }

            @Override
            public void onCalibrationData(DeviceType deviceType, MeasuringUnit unit) throws RemoteException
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
                    // The unit's marker follows the device type's data, matching the read order in
                    // onTransact. A call with a device type and a null unit therefore ends with a
                    // single 0.
                    if (unit != null)
                    {
                        data.writeInt(1);
                        unit.writeToParcel(data, 0);
                    }
                    else
                    {
                        data.writeInt(0);
                    }

                    mRemote.transact(TRANSACTION_onCalibrationData, data, null, FLAG_ONEWAY);
                }
                finally
                {
                    data.recycle();
                }
            }

            @Override
            public void onSelectedDevices(MeasuringUnit stationary, MeasuringUnit movable) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Stationary first, movable second. Swapping this order on only one side would
                    // hand the listener each device in the other's place.
                    if (stationary != null)
                    {
                        data.writeInt(1);
                        stationary.writeToParcel(data, 0);
                    }
                    else
                    {
                        data.writeInt(0);
                    }
                    if (movable != null)
                    {
                        data.writeInt(1);
                        movable.writeToParcel(data, 0);
                    }
                    else
                    {
                        data.writeInt(0);
                    }

                    // Sent one-way like the other three notifications.
                    mRemote.transact(TRANSACTION_onSelectedDevices, data, null, FLAG_ONEWAY);
                }
                finally
                {
                    data.recycle();
                }
            }
        }
    }
}
