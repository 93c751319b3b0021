/*
 * Binder interface for a remote public-account service, with a Stub that decodes calls inside the
 * service and a Proxy that encodes them in the client. A client call on the Proxy writes the
 * interface token and its arguments into a Parcel and sends them with a fixed transaction code.
 * Stub.onTransact checks the token, reads the arguments back in the same order, calls the real
 * implementation, then writes an exception header followed by any result. The Proxy reads that
 * header before the result. Every field must be written and read in the same order on both sides,
 * or the data is misread.
 */
package com.renlelia.qixin.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.renlelia.qixin.service.PublicAccount;
import com.renlelia.qixin.service.PublicSubscriber;

import java.util.List;

/**
 * 公众账号Manager
 */
public interface IPublicAccountManager extends IInterface{
    
    /**
     * Returns nothing to the caller: the list and the flag are only carried across to the service.
     */
    public void getPublicAccounts(List<String> jids, int sourceFlag) throws RemoteException;
    
    public void getPublicAccountPresences(List<String> jids) throws RemoteException;
    
    /**
     * A null list survives the round trip, because writeTypedList writes a length of -1 for null
     * and createTypedArrayList turns -1 back into null.
     */
    public List<PublicSubscriber> getSubscribers(String accountJid) throws RemoteException;
    
    /**
     * May return null; a leading presence int on the wire tells the two sides apart.
     */
    public PublicAccount getPublicAccount(String jid) throws RemoteException;
    
    public void addMessageListener(IPushMessageListener listener) throws RemoteException;
    
    public void removeMessageListener(IPushMessageListener listener) throws RemoteException;
    
    public static abstract class Stub extends Binder implements IPublicAccountManager {
        /**
         * The interface token that enforceInterface checks; the same literal is repeated
         * throughout Stub and Proxy, and every copy must stay identical or every call fails the
         * token check.
         */
        private static final String DESCRIPTOR = "com.renlelia.qixin.service.aidl.IPublicAccountManager";
        /**
         * Codes shared by Proxy and Stub; renumbering them makes clients built against the old
         * numbers invoke the wrong method.
         */
        static final int TRANSACTION_getPublicAccounts = 1;
        static final int TRANSACTION_getPublicAccountPresences = 2;
        static final int TRANSACTION_getSubscribers = 3;
        static final int TRANSACTION_getPublicAccount = 4;
        static final int TRANSACTION_addMessageListener = 5;
        static final int TRANSACTION_removeMessageListener = 6;
        
        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface find it, which
            // is how asInterface recognises a caller in the same process.
            this.attachInterface(this, "com.renlelia.qixin.service.aidl.IPublicAccountManager");
        }
        
        /**
         * Null gives null; an object in the same process is returned as is, so calls run directly
         * without parcels; any other binder is wrapped in a new Proxy.
         */
        public static IPublicAccountManager asInterface(IBinder obj) {
            if(obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("com.renlelia.qixin.service.aidl.IPublicAccountManager");
                return (iin != null && iin instanceof IPublicAccountManager?(IPublicAccountManager)iin:new IPublicAccountManager.Stub.Proxy(obj));
            }
        }
        
        public IBinder asBinder() {
            return this;
        }
        
        /**
         * Each case enforces the token first, then reads arguments in exactly the order the
         * matching Proxy method wrote them. writeNoException always precedes the result so the
         * Proxy's readException sees the header first.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean result = true;
            switch(code) {
            case TRANSACTION_getPublicAccounts:
                data.enforceInterface("com.renlelia.qixin.service.aidl.IPublicAccountManager");
                // createStringArrayList is the read side of the Proxy's writeStringList; the int
                // flag comes after the list because it was written after it.
                List<String> _arg0 = data.createStringArrayList();
                int sourceFlag = data.readInt();
                this.getPublicAccounts(_arg0, sourceFlag);
                reply.writeNoException();
                break;
            case TRANSACTION_getPublicAccountPresences:
                data.enforceInterface("com.renlelia.qixin.service.aidl.IPublicAccountManager");
                List<String> jids = data.createStringArrayList();
                this.getPublicAccountPresences(jids);
                reply.writeNoException();
                break;
            case TRANSACTION_getSubscribers:
                data.enforceInterface("com.renlelia.qixin.service.aidl.IPublicAccountManager");
                String accountJid = data.readString();
                List<PublicSubscriber> subscribers = this.getSubscribers(accountJid);
                reply.writeNoException();
                reply.writeTypedList(subscribers);
                break;
            case TRANSACTION_getPublicAccount:
                data.enforceInterface("com.renlelia.qixin.service.aidl.IPublicAccountManager");
                String accountJid1 = data.readString();
                PublicAccount publicAccount = this.getPublicAccount(accountJid1);
                reply.writeNoException();
                // Presence flag: 1 followed by the object's fields, or 0 alone for null;
                // Proxy.getPublicAccount reads this same int before deciding whether to unparcel.
                if(publicAccount != null) {
                    reply.writeInt(1);
                    // PARCELABLE_WRITE_RETURN_VALUE marks the object as a return value rather than
                    // an argument.
                    publicAccount.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                break;
            case TRANSACTION_addMessageListener:
                data.enforceInterface("com.renlelia.qixin.service.aidl.IPublicAccountManager");
                // A listener arrives as a raw binder and is wrapped by
                // IPushMessageListener.Stub.asInterface; a null binder yields a null listener.
                IPushMessageListener callback = com.renlelia.qixin.service.aidl.IPushMessageListener.Stub.asInterface(data.readStrongBinder());
                this.addMessageListener(callback);
                reply.writeNoException();
                break;
            case TRANSACTION_removeMessageListener:
                data.enforceInterface("com.renlelia.qixin.service.aidl.IPublicAccountManager");
                IPushMessageListener callback2 = com.renlelia.qixin.service.aidl.IPushMessageListener.Stub.asInterface(data.readStrongBinder());
                this.removeMessageListener(callback2);
                reply.writeNoException();
                break;
            // Answers descriptor queries made on this binder from another process.
            case INTERFACE_TRANSACTION:
                reply.writeString("com.renlelia.qixin.service.aidl.IPublicAccountManager");
                break;
            default:
                // Codes not listed above go to Binder's default handling, whose return value is
                // passed back unchanged.
                result = super.onTransact(code, data, reply, flags);
            }
            return result;
        }

        /**
         * Client side: each method obtains a request and a reply Parcel, writes the token and
         * arguments, transacts, rethrows any service exception through readException, and recycles
         * both parcels in finally even when the call throws.
         */
        private static class Proxy implements IPublicAccountManager {
            private IBinder mRemote;
            
            Proxy(IBinder remote) {
                this.mRemote = remote;
            }
            
            public IBinder asBinder() {
                return this.mRemote;
            }
            
            public String getInterfaceDescriptor() {
                return "com.renlelia.qixin.service.aidl.IPublicAccountManager";
            }
            
            public void getPublicAccounts(List<String> jids, int sourceFlag) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.renlelia.qixin.service.aidl.IPublicAccountManager");
                    _data.writeStringList(jids);
                    _data.writeInt(sourceFlag);
                    // Flags of 0 make this a blocking call that waits for the reply, not a one-way
                    // call.
                    this.mRemote.transact(TRANSACTION_getPublicAccounts, _data, _reply, 0);
                    // Rethrows any exception the service wrote instead of calling
                    // writeNoException.
                    _reply.readException();
                } finally {
                    // Both parcels return to the system pool here, so nothing may read them after
                    // this block.
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
            public void getPublicAccountPresences(List<String> jids) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.renlelia.qixin.service.aidl.IPublicAccountManager");
                    _data.writeStringList(jids);
                    this.mRemote.transact(TRANSACTION_getPublicAccountPresences, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
            public List<PublicSubscriber> getSubscribers(String accountJid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                
                try {
                    _data.writeInterfaceToken("com.renlelia.qixin.service.aidl.IPublicAccountManager");
                    _data.writeString(accountJid);
                    mRemote.transact(Stub.TRANSACTION_getSubscribers, _data, _reply, 0);
                    _reply.readException();
                    // The list has to be built before finally recycles _reply.
                    List<PublicSubscriber> _result = _reply.createTypedArrayList(PublicSubscriber.CREATOR);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
            public PublicAccount getPublicAccount(String jid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                
                PublicAccount _result;
                try {
                    _data.writeInterfaceToken("com.renlelia.qixin.service.aidl.IPublicAccountManager");
                    _data.writeString(jid);
                    mRemote.transact(Stub.TRANSACTION_getPublicAccount, _data, _reply, 0);
                    _reply.readException();
                    // Mirrors the presence flag written in onTransact: 0 means the service
                    // returned null.
                    if(0 != _reply.readInt()) {
                        _result = PublicAccount.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                
                return _result;
            }
            
            public void addMessageListener(IPushMessageListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                
                try {
                    _data.writeInterfaceToken("com.renlelia.qixin.service.aidl.IPublicAccountManager");
                    // A null listener is sent as a null binder, which the Stub turns back into
                    // null.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.mRemote.transact(Stub.TRANSACTION_addMessageListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                
            }
            
            public void removeMessageListener(IPushMessageListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
               
                try {
                    _data.writeInterfaceToken("com.renlelia.qixin.service.aidl.IPublicAccountManager");
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.mRemote.transact(Stub.TRANSACTION_removeMessageListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
