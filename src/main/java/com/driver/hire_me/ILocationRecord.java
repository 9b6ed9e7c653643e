/*
 * Defines a Binder IPC contract with four calls: basicTypes, getPid, coverDistance and
 * getCurrentLocation. The service side extends Stub and implements these methods, and
 * Stub.onTransact unpacks each incoming Parcel and calls them. Clients get an ILocationRecord from
 * asInterface, which gives back the Stub itself when it is in the same process and a Proxy
 * otherwise. Proxy writes the arguments into a Parcel and sends them under a numeric transaction
 * code. It falls back to a process-wide default implementation when the remote side does not
 * handle that code.
 */
package com.driver.hire_me;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface ILocationRecord extends IInterface {
    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat,
                    double aDouble, String aString) throws RemoteException;
    int getPid() throws RemoteException;
    double coverDistance() throws RemoteException;
    Location getCurrentLocation() throws RemoteException;

    /**
     * Base class for the service side: a subclass supplies the four interface methods, and the
     * constructor attaches this object under DESCRIPTOR so that a local queryLocalInterface call
     * finds it.
     */
    abstract class Stub extends Binder implements ILocationRecord {
        /**
         * The proxy writes this token into every request and onTransact checks it with
         * enforceInterface, so both ends must use the same string or the call is rejected.
         */
        private static final String DESCRIPTOR = "com.driver.hire_me.ILocationRecord";
        /**
         * The codes are numbered upward from FIRST_CALL_TRANSACTION, and this numbering is the
         * wire contract; if proxy and stub disagree on a number, a call reaches the wrong method.
         */
        static final int TRANSACTION_basicTypes = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getPid = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_coverDistance = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getCurrentLocation = (IBinder.FIRST_CALL_TRANSACTION + 3);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * When the binder belongs to this process, queryLocalInterface returns the Stub, so calls
         * run directly without parceling; otherwise the binder is wrapped in a Proxy, and a null
         * binder yields null.
         */
        public static ILocationRecord asInterface(IBinder iBinder) {
            if(iBinder == null) return null;
            IInterface anInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if((anInterface != null) && (anInterface instanceof ILocationRecord)) {
                return (ILocationRecord) anInterface;
            }
            return new Proxy(iBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements ILocationRecord {
            private IBinder mRemote;
            /**
             * Fallback shared by every Proxy; it is set at most once through setDefaultImpl and
             * used only when transact reports that the remote did not handle the code.
             */
            public static ILocationRecord sDefaultImpl;

            Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }


            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat,
                                   double aDouble, String aString) throws RemoteException {
                // Both parcels come from the pool and are recycled in the finally block, even when
                // transact throws; neither may be used after recycle.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(anInt);
                    data.writeLong(aLong);
                    // The boolean travels as int 1 or 0, and onTransact reads it back with != 0;
                    // the write order here must match the read order there exactly, because a
                    // Parcel is read by position.
                    data.writeInt(aBoolean ? 1 : 0);
                    data.writeFloat(aFloat);
                    data.writeDouble(aDouble);
                    data.writeString(aString);
                    boolean hasTransact = mRemote.transact(TRANSACTION_basicTypes, data, reply, 0);
                    // transact returns false when the remote does not handle the code; only then
                    // is the call delegated to the default implementation. Otherwise readException
                    // rethrows any exception that the stub recorded.
                    if(!hasTransact && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().basicTypes(anInt, aLong, aBoolean, aFloat, aDouble, aString);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getPid() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean hasTransact = mRemote.transact(TRANSACTION_getPid, data, reply, 0);
                    if(!hasTransact && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getPid();
                    } else {
                        reply.readException();
                        return reply.readInt();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public double coverDistance() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean hasTransact = mRemote.transact(TRANSACTION_coverDistance, data, reply, 0);
                    if(!hasTransact && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().coverDistance();
                    } else {
                        reply.readException();
                        return reply.readDouble();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Location getCurrentLocation() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean hasTransact = mRemote.transact(TRANSACTION_getCurrentLocation, data, reply, 0);
                    if(!hasTransact && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getCurrentLocation();
                    } else {
                        reply.readException();
                        // A leading int marks whether a Location follows: 0 gives null, while 1 is
                        // followed by the Location's fields, which CREATOR reads.
                        return (0 != reply.readInt())? Location.CREATOR.createFromParcel(reply) : null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flag) throws RemoteException {
            switch(code) {
                // Answers the standard descriptor query, so a client can learn which interface
                // this binder implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_basicTypes:
                    data.enforceInterface(DESCRIPTOR);
                    int anInt = data.readInt();
                    long aLong = data.readLong();
                    boolean aBoolean = data.readInt() != 0;
                    float aFloat = data.readFloat();
                    double aDouble = data.readDouble();
                    String aString = data.readString();
                    this.basicTypes(anInt, aLong, aBoolean, aFloat, aDouble, aString);
                    // The no-exception header is written before any result, because the proxy's
                    // readException consumes it before reading the payload.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getPid:
                    data.enforceInterface(DESCRIPTOR);
                    int inPid = this.getPid();
                    reply.writeNoException();
                    reply.writeInt(inPid);
                    return true;
                case TRANSACTION_coverDistance:
                    data.enforceInterface(DESCRIPTOR);
                    double coverDistance = this.coverDistance();
                    reply.writeNoException();
                    reply.writeDouble(coverDistance);
                    return true;
                case TRANSACTION_getCurrentLocation:
                    data.enforceInterface(DESCRIPTOR);
                    Location currentLocation = this.getCurrentLocation();
                    reply.writeNoException();
                    // Mirrors the proxy's null marker: 1 and then the Location, or a lone 0 for
                    // null.
                    if(currentLocation != null) {
                        reply.writeInt(1);
                        currentLocation.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                default:
                    // Unknown codes go to Binder, which handles the system codes and otherwise
                    // returns false, and that false triggers the proxy's fallback.
                    return super.onTransact(code, data, reply, flag);
            }
        }

        /**
         * Only the first non-null implementation is accepted; any later call returns false and
         * leaves the existing fallback in place.
         */
        public static boolean setDefaultImpl(ILocationRecord impl) {
            if(Stub.Proxy.sDefaultImpl == null && impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static ILocationRecord getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }

    /**
     * No-op implementation that returns 0, 0.0 and null, with no binder, so it cannot be sent
     * across processes; it suits use as the argument to setDefaultImpl.
     */
    class Default implements ILocationRecord {

        @Override
        public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble,
                               String aString) throws RemoteException {

        }

        @Override
        public int getPid() throws RemoteException {
            return 0;
        }

        @Override
        public double coverDistance() throws RemoteException {
            return 0;
        }

        @Override
        public Location getCurrentLocation() throws RemoteException {
            return null;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
