package com.vivo.helpguide;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder IPC contract with two calls: show a guide notification, which returns a boolean, and
 * cancel one. Stub.asInterface returns the same-process implementation when one is registered
 * under the descriptor. Otherwise it wraps the binder in a Proxy, which writes the arguments into
 * Parcels and transacts with code 1 for show and 2 for cancel. When transact returns false and a
 * default implementation is set, the Proxy sends the call to that implementation instead. The
 * descriptor string, the codes and the order of arguments must match on the receiving side.
 */
public interface TipsHelpGuideAidl extends IInterface {
    boolean showGuideNotification(int id, String first, String second, String third, String fourth) throws RemoteException;

    void cancelGuideNotification(int id, String text) throws RemoteException;

    public abstract static class Stub extends Binder implements TipsHelpGuideAidl {

        public static TipsHelpGuideAidl asInterface(IBinder iBinder) {
            // A null binder, for example from a service that did not connect, yields null rather
            // than a Proxy.
            if (iBinder == null) {
                return null;
            } else {
                // queryLocalInterface returns non-null only when the binder object lives in this
                // process and was registered with this exact descriptor.
                IInterface iInterface = iBinder.queryLocalInterface("com.vivo.helpguide.ITipsHelpGuideAidl");
                return (TipsHelpGuideAidl)(iInterface != null && iInterface instanceof TipsHelpGuideAidl ? (TipsHelpGuideAidl)iInterface : new TipsHelpGuideAidl.Stub.Proxy(iBinder));
            }
        }

        public static TipsHelpGuideAidl getDefaultImpl() {
            // Null until something assigns Proxy.sDefaultImpl; the Proxy checks this on every
            // failed transact.
            return TipsHelpGuideAidl.Stub.Proxy.sDefaultImpl;
        }

            private static class Proxy implements TipsHelpGuideAidl {
                public static TipsHelpGuideAidl sDefaultImpl;
                private IBinder remote;

                Proxy(IBinder iBinder) {
                    this.remote = iBinder;

                }

                public IBinder asBinder() {
                    return this.remote;
                }

                public boolean showGuideNotification(int id, String first, String second, String third, String fourth) throws RemoteException {
                    // Both Parcels come from the platform pool and are recycled in the finally
                    // block, including when readException throws.
                    Parcel nativeData = Parcel.obtain();
                    Parcel nativeReply = Parcel.obtain();
                    boolean __result = false;

                    try {
                        // The token lets the receiver check that the caller is using the same
                        // interface descriptor before it reads the arguments.
                        nativeData.writeInterfaceToken("com.vivo.helpguide.ITipsHelpGuideAidl");
                        nativeData.writeInt(id);
                        nativeData.writeString(first);
                        nativeData.writeString(second);
                        nativeData.writeString(third);
                        nativeData.writeString(fourth);
                        // Flag 0 makes this a synchronous call that blocks until the remote side
                        // has filled nativeReply.
                        boolean _status = this.remote.transact(1, nativeData, nativeReply, 0);
                        if (_status || TipsHelpGuideAidl.Stub.getDefaultImpl() == null) {
                            // Rethrows any exception the remote side wrote into the reply before
                            // the result is read.
                            nativeReply.readException();
                            int _result = nativeReply.readInt();
                            // The boolean travels as an int, so any nonzero value means true.
                            __result = _result != 0;
                            return __result;
                        }

                        // Reached only when transact returned false and a default implementation
                        // exists.
                        __result = TipsHelpGuideAidl.Stub.getDefaultImpl().showGuideNotification(id, first, second, third, fourth);
                    } finally {
                        nativeReply.recycle();
                        nativeData.recycle();
                    }
                    return __result;
                }


                @Override
                public void cancelGuideNotification(int i, String s) throws RemoteException {
                Parcel nativeData = Parcel.obtain();
                Parcel nativeReply = Parcel.obtain();
                try {
                    nativeData.writeInterfaceToken("com.vivo.helpguide.ITipsHelpGuideAidl");
                    nativeData.writeInt(i);
                    nativeData.writeString(s);
                    // Code 2 selects cancel on the receiving side; the reply carries no value,
                    // only a possible exception.
                    boolean _status = this.remote.transact(2, nativeData, nativeReply, 0);
                    if (_status || TipsHelpGuideAidl.Stub.getDefaultImpl() == null) {
                        nativeReply.readException();
                        return;
                    }
                    TipsHelpGuideAidl.Stub.getDefaultImpl().cancelGuideNotification(i,s);

                } finally {
                    nativeReply.recycle();
                    nativeData.recycle();

                }
            }
        }
    }
}
