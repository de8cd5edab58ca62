/*
 * Defines the binder contract of the sensor service together with its Stub, the receiving side,
 * and its Proxy, the sending side. A Proxy call writes the interface token and then each argument
 * in declaration order, and sends a numbered transaction. Stub.onTransact checks the token, reads
 * the arguments back in that same order and calls the matching abstract method. Units and device
 * types travel behind a 1/0 presence marker, and listeners travel as strong binders that
 * asInterface turns back into callable objects. Every call is two-way: the Stub writes a
 * no-exception reply, and the Proxy reads it before both parcels are recycled.
 */
package com.soltador.common.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.soltador.common.measuringunit.MeasuringUnit;

/**
 * Binder interface of SensorService. Clients connect and disconnect measuring units, switch their
 * lasers, drive the demo units and register the listeners that receive connection state,
 * calibration, accelerometer, photo diode and battery values. Within one process asInterface returns
 * the service's own binder object, so units are passed by reference.
 */
public interface ISensorService extends IInterface
{
    /**
     * The movable unit is written first and the stationary unit second, and onTransact reads them
     * in that order. Either may be null and arrives as null.
     */
    public void connect(MeasuringUnit movable, MeasuringUnit stationary) throws RemoteException;

    public void disconnect() throws RemoteException;

    /**
     * The on flag crosses the binder as an int, 1 or 0. The receiver treats any nonzero value as
     * true.
     */
    public void controlLaser(MeasuringUnit unit, boolean on) throws RemoteException;

    /**
     * The event int is passed unchanged. Its meaning is left entirely to the implementation.
     */
    public void onDemoEvent(int event) throws RemoteException;

    public void requestCalibrationData() throws RemoteException;

    public void requestSelectedDevices() throws RemoteException;

    public void registerConnectionListener(IConnectionListener listener) throws RemoteException;

    public void unregisterConnectionListener(IConnectionListener listener) throws RemoteException;

    /**
     * The device type picks which unit's readings the listener gets. It is sent before the
     * listener binder, and a null type arrives as null.
     */
    public void registerAccelerometerListener(DeviceType deviceType, IAccelerometerListener listener) throws RemoteException;

    public void unregisterAccelerometerListener(DeviceType deviceType, IAccelerometerListener listener) throws RemoteException;

    public void registerPhotoDiodeListener(IPhotoDiodeListener listener) throws RemoteException;

    public void unregisterPhotoDiodeListener(IPhotoDiodeListener listener) throws RemoteException;

    public void registerBatteryListener(IBatteryListener listener) throws RemoteException;

    public void unregisterBatteryListener(IBatteryListener listener) throws RemoteException;

    public static abstract class Stub extends Binder implements ISensorService
    {
        /**
         * Sent as the interface token of every call and checked by enforceInterface. Both ends
         * must use the same string, or each call is rejected.
         */
        private static final String DESCRIPTOR = "com.soltador.common.service.ISensorService";

        /**
         * Codes follow method order. Stub and Proxy must use the same numbers.
         */
        static final int TRANSACTION_connect = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_disconnect = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_controlLaser = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onDemoEvent = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_requestCalibrationData = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_requestSelectedDevices = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_registerConnectionListener = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_unregisterConnectionListener = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_registerAccelerometerListener = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_unregisterAccelerometerListener = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_registerPhotoDiodeListener = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_unregisterPhotoDiodeListener = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_registerBatteryListener = IBinder.FIRST_CALL_TRANSACTION + 12;
        /**
         * The last code is also the upper bound in onTransact's range check. A new method added
         * after it needs that bound moved, or its calls fall through to Binder's default handling.
         */
        static final int TRANSACTION_unregisterBatteryListener = IBinder.FIRST_CALL_TRANSACTION + 13;

        public Stub()
        {
            // Registers this object under DESCRIPTOR, so queryLocalInterface on this binder in the
            // same process finds it again.
            attachInterface(this, DESCRIPTOR);
        }

        public static ISensorService asInterface(IBinder obj)
        {
            // A null binder, such as one from a failed bind, yields null rather than a Proxy.
            if (obj == null)
            {
                return null;
            }

            // A binder of this process is the service object itself, so calls skip parceling.
            IInterface iIntf = obj.queryLocalInterface(DESCRIPTOR);
            if (iIntf != null && (iIntf instanceof ISensorService))
            {
                return (ISensorService) iIntf;
            }

            // Any binder not found locally is wrapped, and every method then goes through
            // transact. No type check is made here.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            // The Stub is itself the binder, so passing it to a client hands over this object.
            return this;
        }

        /**
         * A zero marker stands for null; otherwise the parcelable follows.
         */
        private static MeasuringUnit readUnit(Parcel data)
        {
            // Must mirror Proxy.writeParcelable: an int marker, then the parcelable only when the
            // marker is nonzero.
            return (0 != data.readInt()) ? MeasuringUnit.CREATOR.createFromParcel(data) : null;
        }

        private static DeviceType readDeviceType(Parcel data)
        {
            // Same marker scheme as readUnit. DeviceType's CREATOR then reads the ordinal.
            return (0 != data.readInt()) ? DeviceType.CREATOR.createFromParcel(data) : null;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            // Answers the framework's descriptor query before any token check, since that
            // transaction carries no token.
            if (code == INTERFACE_TRANSACTION)
            {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes below the first call code or above the last known one go to Binder's default
            // handling.
            if (code < FIRST_CALL_TRANSACTION || code > TRANSACTION_unregisterBatteryListener)
            {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException when the caller's token differs from DESCRIPTOR, so the
            // switch never reads foreign data.
            data.enforceInterface(DESCRIPTOR);
            switch (code)
            {
                case TRANSACTION_connect:
                {
                    MeasuringUnit arg0 = readUnit(data);
                    MeasuringUnit arg1 = readUnit(data);
                    connect(arg0, arg1);
                    break;
                }
                case TRANSACTION_disconnect:
                {
                    disconnect();
                    break;
                }
                case TRANSACTION_controlLaser:
                {
                    MeasuringUnit arg0 = readUnit(data);
                    // Nonzero means on, mirroring the 1/0 written by Proxy.controlLaser.
                    boolean arg1 = (0 != data.readInt());
                    controlLaser(arg0, arg1);
                    break;
                }
                case TRANSACTION_onDemoEvent:
                {
                    int arg0 = data.readInt();
                    onDemoEvent(arg0);
                    break;
                }
                case TRANSACTION_requestCalibrationData:
                {
                    requestCalibrationData();
                    break;
                }
                case TRANSACTION_requestSelectedDevices:
                {
                    requestSelectedDevices();
                    break;
                }
                case TRANSACTION_registerConnectionListener:
                {
                    // A null binder written by the Proxy for a null listener gives a null listener
                    // here.
                    IConnectionListener arg0 = IConnectionListener.Stub.asInterface(data.readStrongBinder());
                    registerConnectionListener(arg0);
                    break;
                }
                case TRANSACTION_unregisterConnectionListener:
                {
                    IConnectionListener arg0 = IConnectionListener.Stub.asInterface(data.readStrongBinder());
                    unregisterConnectionListener(arg0);
                    break;
                }
                case TRANSACTION_registerAccelerometerListener:
                {
                    // The device type is read before the listener binder, matching the Proxy's
                    // write order.
                    DeviceType arg0 = readDeviceType(data);
                    IAccelerometerListener arg1 = IAccelerometerListener.Stub.asInterface(data.readStrongBinder());
                    registerAccelerometerListener(arg0, arg1);
                    break;
                }
                case TRANSACTION_unregisterAccelerometerListener:
                {
                    DeviceType arg0 = readDeviceType(data);
                    IAccelerometerListener arg1 = IAccelerometerListener.Stub.asInterface(data.readStrongBinder());
                    unregisterAccelerometerListener(arg0, arg1);
                    break;
                }
                case TRANSACTION_registerPhotoDiodeListener:
                {
                    IPhotoDiodeListener arg0 = IPhotoDiodeListener.Stub.asInterface(data.readStrongBinder());
                    registerPhotoDiodeListener(arg0);
                    break;
                }
                case TRANSACTION_unregisterPhotoDiodeListener:
                {
                    IPhotoDiodeListener arg0 = IPhotoDiodeListener.Stub.asInterface(data.readStrongBinder());
                    unregisterPhotoDiodeListener(arg0);
                    break;
                }
                case TRANSACTION_registerBatteryListener:
                {
                    IBatteryListener arg0 = IBatteryListener.Stub.asInterface(data.readStrongBinder());
                    registerBatteryListener(arg0);
                    break;
                }
                case TRANSACTION_unregisterBatteryListener:
                {
                    IBatteryListener arg0 = IBatteryListener.Stub.asInterface(data.readStrongBinder());
                    unregisterBatteryListener(arg0);
                    break;
                }
            }
            // Written after the dispatched method returns. The Proxy's readException consumes it.
            reply.writeNoException();
            return true;
        }

        /**
         * Client-side implementation used when the service binder comes from another process. It
         * holds only the remote binder.
         */
        private static class Proxy implements ISensorService
        {
            private IBinder mRemote;

            Proxy(IBinder iBinder)
            {
                mRemote = iBinder;
            }

            @Override
            public IBinder asBinder()
            {
                // Returns the wrapped remote binder, not this object.
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                // Not part of ISensorService. It simply returns the token the Proxy writes.
                return DESCRIPTOR;
            }

            private static void writeParcelable(Parcel data, Parcelable value)
            {
                // Writes 1 followed by the object's own parcel form, or a lone 0 for null.
                // readUnit and readDeviceType undo this.
                if (value != null)
                {
                    data.writeInt(1);
                    value.writeToParcel(data, 0);
                }
                else
                {
                    data.writeInt(0);
                }
            }

            /**
             * Two-way call: waits for the service and rethrows an exception it reported.
             */
            private void call(int code, Parcel data) throws RemoteException
            {
                // Flags 0 make the call synchronous, so transact blocks until the service's
                // onTransact returns and fills the reply.
                Parcel reply = Parcel.obtain();
                try
                {
                    mRemote.transact(code, data, reply, 0);
                    // Rethrows an exception the remote side reported in the reply. With
                    // writeNoException it just consumes the header.
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    // Recycles the caller's request parcel too, so a method must not touch data
                    // after calling call.
                    data.recycle();
                }
            }

            @Override
            public void connect(MeasuringUnit movable, MeasuringUnit stationary) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                // Every Proxy method starts with the token so that enforceInterface on the Stub
                // side passes.
                data.writeInterfaceToken(DESCRIPTOR);
                writeParcelable(data, movable);
                writeParcelable(data, stationary);
                call(TRANSACTION_connect, data);
            }

            @Override
            public void disconnect() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                call(TRANSACTION_disconnect, data);
            }

            @Override
            public void controlLaser(MeasuringUnit unit, boolean on) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                writeParcelable(data, unit);
                // Sends the flag as 1 or 0, because the Stub reads it with readInt.
                data.writeInt(on ? 1 : 0);
                call(TRANSACTION_controlLaser, data);
            }

            @Override
            public void onDemoEvent(int event) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                // Sent as a bare int with no marker. The Stub reads it back directly.
                data.writeInt(event);
                call(TRANSACTION_onDemoEvent, data);
            }

            @Override
            public void requestCalibrationData() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                call(TRANSACTION_requestCalibrationData, data);
            }

            @Override
            public void requestSelectedDevices() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                call(TRANSACTION_requestSelectedDevices, data);
            }

            @Override
            public void registerConnectionListener(IConnectionListener listener) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                // A null listener is sent as a null binder, and the Stub hands it on as null.
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                call(TRANSACTION_registerConnectionListener, data);
            }

            @Override
            public void unregisterConnectionListener(IConnectionListener listener) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                call(TRANSACTION_unregisterConnectionListener, data);
            }

            @Override
            public void registerAccelerometerListener(DeviceType deviceType, IAccelerometerListener listener) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                // Sent with a presence marker, then the listener binder, in the order the Stub
                // reads them.
                writeParcelable(data, deviceType);
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                call(TRANSACTION_registerAccelerometerListener, data);
            }

            @Override
            public void unregisterAccelerometerListener(DeviceType deviceType, IAccelerometerListener listener) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                // Must use the same device type as at registration to reach the same list.
                writeParcelable(data, deviceType);
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                call(TRANSACTION_unregisterAccelerometerListener, data);
            }

            @Override
            public void registerPhotoDiodeListener(IPhotoDiodeListener listener) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                call(TRANSACTION_registerPhotoDiodeListener, data);
            }

            @Override
            public void unregisterPhotoDiodeListener(IPhotoDiodeListener listener) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                call(TRANSACTION_unregisterPhotoDiodeListener, data);
            }

            @Override
            public void registerBatteryListener(IBatteryListener listener) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                call(TRANSACTION_registerBatteryListener, data);
            }

            @Override
            public void unregisterBatteryListener(IBatteryListener listener) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                call(TRANSACTION_unregisterBatteryListener, data);
            }
        }
    }
}
