/*
 * Defines a Binder IPC contract for chat-room operations and both of its ends: a Stub that a
 * service subclasses to receive calls, and a Proxy that a client uses to send them. A client gets
 * an IChatRoomManager from Stub.asInterface. In the same process this returns the Stub object
 * itself; otherwise it wraps the remote binder in a Proxy. Each Proxy method writes the interface
 * token and its arguments into a pooled Parcel, makes a blocking transact with a fixed code, and
 * then reads an exception header and any result from the reply. Stub.onTransact reverses those
 * steps, so both sides must agree on codes, argument order and encodings, because nothing in a
 * parcel names its fields.
 */
package com.renlelia.qixin.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.renlelia.qixin.service.ChatRoom;

import java.util.List;

/**
 * Every method declares RemoteException because a call through a Proxy can fail in transport, for
 * example when the process hosting the Stub has died. A caller holding the local Stub calls the
 * implementation directly, with no parceling.
 */
public interface IChatRoomManager extends IInterface
{

    //interface
    public abstract ChatRoom getChatRoom( String jid ) throws RemoteException;

    /**
     * The listener crosses the process boundary as a binder, so the service receives a wrapper
     * around the client's listener rather than the client's object.
     */
    public abstract void addChatRoomListener( IChatRoomListener listener ) throws RemoteException;

    /**
     * The wrapper built for a removal is not guaranteed to be the same Java object as the one
     * built for the earlier add, so matching a removal to an add is reliable only by comparing
     * asBinder() values.
     */
    public abstract void removeChatRoomListener( IChatRoomListener listener ) throws RemoteException;

    /**
     * The reply to this call and the other void calls carries only an exception header, so the
     * caller learns nothing except whether the call threw.
     */
    public abstract void getChatRoomByIds( List<String> ids ) throws RemoteException;

    public abstract void getChatRoomByJid( String roomJid ) throws RemoteException;

    /**
     * Takes no arguments, so its transaction carries nothing but the interface token.
     */
    public abstract void getChatRoomById() throws RemoteException;

    /**
     * Both timestamps travel as plain strings. Nothing on either side parses or checks them, and
     * either one may be null.
     */
    public abstract void getChatRooms( String lastLocalTimestamp, String maxExpandedTimestamp ) throws RemoteException;

    /**
     * The room may be null, and a presence flag on the wire carries that. The type is passed
     * through as a raw int with no range check here.
     */
    public abstract void fireChatRoomChangedListeners( ChatRoom chatRoom, int type )  throws RemoteException;

    /**
     * The flag travels as an int, 1 for true and 0 for false, after the two strings.
     */
    public abstract void fireChatRoomRemovedListeners( String roomJid, String operatorJid, boolean isNeedFinish)  throws RemoteException;
    
    public abstract void fireChatRoomDeletedListeners( String roomJid)  throws RemoteException;
    
    /***create ChatRoom interface begin***/
    public abstract boolean createChatRoom( String name, List<String> memberJids ) throws RemoteException;

    /**
     * This and the following room-administration calls return a boolean that travels in the reply
     * as an int after the exception header.
     */
    public abstract boolean deleteChatRoom( String roomJid ) throws RemoteException;

    public abstract boolean exitChatRoom( String roomJid ) throws RemoteException;

    public abstract boolean deleteMember( String roomJid, String memberJid ) throws RemoteException;

    public abstract boolean addMember( String roomJid, List<String> memberJids ) throws RemoteException;

    public abstract boolean giveUpAdmin( String roomJid ) throws RemoteException;

    public abstract boolean applyAdmin( String roomJid ) throws RemoteException;

    /**
     * Parameter names are not part of the wire format. Only position matters, so the
     * implementation receives as its second argument whatever string the caller passed second.
     */
    public abstract boolean transferAdmin( String roomJid, String oldJid ) throws RemoteException;
    
    /**
     * The three flags are sent as three consecutive ints after the room id. Swapping any two on
     * one side only would silently swap the privileges.
     */
    public abstract boolean setPrivileges(String roomJid, boolean isAllowMemberInvite, boolean isAllowMemberExit, boolean isAllowMultiConf) throws RemoteException;
    
    public abstract boolean modifyChatRoomInfo( String roomJid, String subject, String description ) throws RemoteException;


    /**
     * Base class for the service side: a subclass implements the interface methods, and the Binder
     * runtime delivers each incoming transaction to onTransact. Calls from other processes run on
     * the binder thread pool, so implementations can run concurrently and off the main thread.
     */
    public static abstract class Stub extends Binder
        implements IChatRoomManager
    {

        /**
         * The descriptor text. Every token written, enforced or queried in this file uses this
         * same text as a literal, so changing it means changing every occurrence on both sides.
         */
        private static final String DESCRIPTOR = "com.renlelia.qixin.service.aidl.IChatRoomManager";
        /**
         * Transaction codes are part of the wire format. They start at 1, which is
         * IBinder.FIRST_CALL_TRANSACTION, and must stay unique and unchanged.
         */
        static final int TRANSACTION_getChatRoom = 1;
        /**
         * Codes 2 through 10 are void calls whose replies hold only the exception header. Code 1
         * returns a nullable ChatRoom.
         */
        static final int TRANSACTION_addChatRoomListener = 2;
        static final int TRANSACTION_removeChatRoomListener = 3;
        static final int TRANSACTION_getChatRoomByIds = 4;
        static final int TRANSACTION_getChatRoomByJid = 5;
        static final int TRANSACTION_getChatRoomById = 6;
        static final int TRANSACTION_getChatRooms = 7;
        static final int TRANSACTION_fireChatRoomChangedListeners = 8;
        static final int TRANSACTION_fireChatRoomRemovedListeners = 9;
        static final int TRANSACTION_fireChatRoomDeletedListeners = 10;
        /**
         * Codes 11 through 20 all return a boolean, encoded as a trailing int in the reply.
         */
        static final int TRANSACTION_createChatRoom = 11;
        static final int TRANSACTION_deleteChatRoom = 12;
        static final int TRANSACTION_exitChatRoom = 13;
        static final int TRANSACTION_deleteMember = 14;
        static final int TRANSACTION_addMember = 15;
        static final int TRANSACTION_giveUpAdmin = 16;
        static final int TRANSACTION_applyAdmin = 17;
        static final int TRANSACTION_transferAdmin = 18;
        static final int TRANSACTION_setPrivileges = 19;
        static final int TRANSACTION_modifyChatRoomInfo = 20;

        /**
         * Returning this makes the Stub itself the binder that a service hands out, for example
         * from onBind, and that clients later wrap.
         */
        public IBinder asBinder()
        {
            return this;
        }

        /**
         * The data parcel is read strictly in the order the matching Proxy method wrote it. A true
         * return tells the Binder runtime that the code was handled and that the reply is
         * complete.
         */
        public boolean onTransact( int code, Parcel data, Parcel reply, int flags )
            throws RemoteException
        {
            // Each case follows the same sequence: verify the token, read the arguments, call the
            // implementation, write the exception header, then write any result.
            switch( code )
            {

            // The platform's request for the interface descriptor. It carries no interface
            // token, so it is answered before any enforceInterface check.
            case INTERFACE_TRANSACTION:
                reply.writeString( "com.renlelia.qixin.service.aidl.IChatRoomManager" );
                return true;

            case TRANSACTION_getChatRoom:
            {
                // enforceInterface consumes the token that the Proxy wrote first and throws a
                // SecurityException if it differs, so it must come before any argument read.
                data.enforceInterface( "com.renlelia.qixin.service.aidl.IChatRoomManager" );
                String jid = data.readString();
                ChatRoom res = getChatRoom( jid );
                // The header must precede the result, because the Proxy calls readException before
                // reading anything else from the reply.
                reply.writeNoException();
                // A nullable return is encoded as a marker int followed by the object. A found
                // room gives 1 followed by its fields, and a missing room gives just 0, which the
                // Proxy turns back into null.
                if( res != null )
                {
                    reply.writeInt( 1 );
                    // The return-value flag is passed to the ChatRoom's own writeToParcel. How
                    // ChatRoom reacts to it is decided in that class.
                    res.writeToParcel( reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE );
                } else
                {
                    reply.writeInt( 0 );
                }
                return true;
            }

            case TRANSACTION_addChatRoomListener:
            {
                data.enforceInterface( "com.renlelia.qixin.service.aidl.IChatRoomManager" );
                // The strong binder is the listener object the client wrote. asInterface turns it
                // into an IChatRoomListener that the implementation can call back.
                IChatRoomListener listener = IChatRoomListener.Stub.asInterface( data.readStrongBinder() );
                addChatRoomListener( listener );
                reply.writeNoException();

                return true;
            }

            case TRANSACTION_removeChatRoomListener:
            {
                data.enforceInterface( "com.renlelia.qixin.service.aidl.IChatRoomManager" );
                // This case builds a fresh wrapper for the binder, exactly as the add case does,
                // so the removal cannot rely on object identity with the wrapper from the add.
                IChatRoomListener listener = IChatRoomListener.Stub.asInterface( data.readStrongBinder() );
                removeChatRoomListener( listener );
                reply.writeNoException();

                return true;
            }

            case TRANSACTION_getChatRoomByIds:
            {
                data.enforceInterface( "com.renlelia.qixin.service.aidl.IChatRoomManager" );
                // createStringArrayList mirrors writeStringList: a null list sent by the caller
                // arrives as null, and an empty list arrives as an empty list, so implementations
                // must handle both.
                List<String> ids = data.createStringArrayList();
                getChatRoomByIds( ids );
                reply.writeNoException();
                return true;
            }

            case TRANSACTION_getChatRoomByJid:
            {
                data.enforceInterface( "com.renlelia.qixin.service.aidl.IChatRoomManager" );
                String roomJid = data.readString();
                getChatRoomByJid( roomJid );
                reply.writeNoException();
                return true;
            }

            case TRANSACTION_getChatRoomById:
            {
                data.enforceInterface( "com.renlelia.qixin.service.aidl.IChatRoomManager" );
                // The parcel holds only the token, which enforceInterface has already consumed, so
                // there is nothing left to read.
                getChatRoomById();
                reply.writeNoException();
                return true;
            }

            case TRANSACTION_getChatRooms:
            {
                data.enforceInterface( "com.renlelia.qixin.service.aidl.IChatRoomManager" );
                // The two strings are read in the same order the Proxy wrote them. Swapping these
                // lines would swap the two timestamps without any error.
                String lastLocalTimestamp = data.readString();
                String maxExpandedTimestamp = data.readString();
                getChatRooms( lastLocalTimestamp, maxExpandedTimestamp );
                reply.writeNoException();
                return true;
            }

            case TRANSACTION_fireChatRoomChangedListeners:
            {
                data.enforceInterface( "com.renlelia.qixin.service.aidl.IChatRoomManager" );
                ChatRoom chatRoom;
                // The marker int decides whether a room follows. For example, a Proxy call with a
                // null room and type 3 writes 0 then 3, so this reads 0, leaves chatRoom null, and
                // reads 3 as the type.
                if( data.readInt() != 0 )
                    chatRoom = ChatRoom.CREATOR.createFromParcel( data );
                else
                    chatRoom = null;
                int type = data.readInt();
                fireChatRoomChangedListeners( chatRoom, type );
                reply.writeNoException();
                return true;
            }

            case TRANSACTION_fireChatRoomRemovedListeners:
            {
                data.enforceInterface( "com.renlelia.qixin.service.aidl.IChatRoomManager" );
                String roomJid = data.readString();
                String operJid = data.readString();
                // Any nonzero int counts as true. The Proxy writes 1 or 0.
                boolean isNeedFinish = data.readInt() != 0;
                fireChatRoomRemovedListeners( roomJid, operJid ,isNeedFinish);
                reply.writeNoException();
                return true;
            }

            case TRANSACTION_fireChatRoomDeletedListeners:
            {
                data.enforceInterface( "com.renlelia.qixin.service.aidl.IChatRoomManager" );
                String roomJid = data.readString();
                fireChatRoomDeletedListeners( roomJid);
                reply.writeNoException();
                return true;
            }

            case TRANSACTION_createChatRoom:
            {
                data.enforceInterface( "com.renlelia.qixin.service.aidl.IChatRoomManager" );
                String name = data.readString();
                // The member list follows the name and keeps the same null-versus-empty
                // distinction as the other list-reading cases.
                List<String> memberJids = data.createStringArrayList();
                boolean res = createChatRoom( name, memberJids );
                reply.writeNoException();
                // The boolean result is written after the exception header as 1 or 0, and the
                // Proxy reads it back as nonzero-means-true.
                reply.writeInt( res ? 1 : 0 );
                return true;
            }

            case TRANSACTION_deleteChatRoom:
            {
                data.enforceInterface( "com.renlelia.qixin.service.aidl.IChatRoomManager" );
                String roomJid = data.readString();
                boolean res = deleteChatRoom( roomJid );
                reply.writeNoException();
                reply.writeInt( res ? 1 : 0 );
                return true;
            }

            case TRANSACTION_exitChatRoom:
            {
                data.enforceInterface( "com.renlelia.qixin.service.aidl.IChatRoomManager" );
                String roomJid = data.readString();
                boolean res = exitChatRoom( roomJid );
                reply.writeNoException();
                reply.writeInt( res ? 1 : 0 );
                return true;
            }

            case TRANSACTION_deleteMember:
            {
                data.enforceInterface( "com.renlelia.qixin.service.aidl.IChatRoomManager" );
                String roomJid = data.readString();
                String memberJid = data.readString();
                boolean res = deleteMember( roomJid, memberJid );
                reply.writeNoException();
                reply.writeInt( res ? 1 : 0 );
                return true;
            }

            case TRANSACTION_addMember:
            {
                data.enforceInterface( "com.renlelia.qixin.service.aidl.IChatRoomManager" );
                String roomJid = data.readString();
                List<String> memberJids = data.createStringArrayList();
                boolean res = addMember( roomJid, memberJids );
                reply.writeNoException();
                reply.writeInt( res ? 1 : 0 );
                return true;
            }

            case TRANSACTION_giveUpAdmin:
            {
                data.enforceInterface( "com.renlelia.qixin.service.aidl.IChatRoomManager" );
                String roomJid = data.readString();
                boolean res = giveUpAdmin( roomJid );
                reply.writeNoException();
                reply.writeInt( res ? 1 : 0 );
                return true;
            }
            case TRANSACTION_applyAdmin:
            {
                data.enforceInterface( "com.renlelia.qixin.service.aidl.IChatRoomManager" );
                String roomJid = data.readString();
                boolean re = applyAdmin( roomJid );
                reply.writeNoException();
                reply.writeInt( re ? 1 : 0 );
                return true;
            }
            case TRANSACTION_transferAdmin:
            {
                data.enforceInterface( "com.renlelia.qixin.service.aidl.IChatRoomManager" );
                String roomJid = data.readString();
                String oldJid = data.readString();
                boolean re = transferAdmin( roomJid, oldJid );
                reply.writeNoException();
                reply.writeInt( re ? 1 : 0 );
                return true;
            }
            case TRANSACTION_setPrivileges:
            {
                data.enforceInterface( "com.renlelia.qixin.service.aidl.IChatRoomManager" );
                String roomJid = data.readString();
                // The three reads follow the Proxy's write order. For example, a caller passing
                // true, false, true writes 1, 0, 1, which decode here to invite true, exit false,
                // multi-conf true.
                boolean isAllowMemberInvite = data.readInt() != 0;
                boolean isAllowMemberExit = data.readInt() != 0;
                boolean isAllowMultiConf = data.readInt() != 0;
                boolean re = setPrivileges( roomJid, isAllowMemberInvite, isAllowMemberExit, isAllowMultiConf );
                reply.writeNoException();
                reply.writeInt( re ? 1 : 0 );
                return true;
            }
            case TRANSACTION_modifyChatRoomInfo:
            {
                data.enforceInterface( "com.renlelia.qixin.service.aidl.IChatRoomManager" );
                String roomJid = data.readString();
                String subject = data.readString();
                String description = data.readString();
                boolean re = modifyChatRoomInfo( roomJid, subject, description );
                reply.writeNoException();
                reply.writeInt( re ? 1 : 0 );
                return true;
            }

            }

            // Codes not handled above go to Binder's default handling, which services a few
            // platform codes and returns false for others.
            return super.onTransact( code, data, reply, flags );
        }

        /**
         * Returns null for a null binder, the local Stub when the binder lives in this process,
         * and otherwise a new Proxy that forwards every call across the process boundary.
         */
        public static IChatRoomManager asInterface( IBinder obj )
        {

            if( obj == null )
                return null;
            // queryLocalInterface finds an object only when a Stub in this process attached itself
            // under this descriptor in its constructor. The instanceof check guards the cast in
            // case something else was attached under the same text.
            IInterface iin = obj.queryLocalInterface( "com.renlelia.qixin.service.aidl.IChatRoomManager" );
            if( iin != null && ( iin instanceof IChatRoomManager ) )
                return (IChatRoomManager)iin;
            else
                return new Proxy( obj );
        }

        /**
         * Attaching under the descriptor is what lets asInterface in the same process return this
         * object directly instead of a Proxy.
         */
        public Stub()
        {
            attachInterface( this, "com.renlelia.qixin.service.aidl.IChatRoomManager" );
        }

        /**
         * Client-side implementation: it holds only the remote binder and turns each interface
         * call into one synchronous transaction carrying that method's code.
         */
        private static class Proxy
            implements IChatRoomManager
        {

            /**
             * Returns the wrapped remote binder rather than the proxy, so passing the proxy on, or
             * writing it into a parcel, sends the original service binder.
             */
            public IBinder asBinder()
            {
                return mRemote;
            }

            /**
             * Gives the same descriptor that the Stub enforces.
             */
            public String getInterfaceDescriptor()
            {
                return "com.renlelia.qixin.service.aidl.IChatRoomManager";
            }

            //get operations
            public ChatRoom getChatRoom( String jid )
                throws RemoteException
            {
                Parcel data;
                Parcel reply;
                // Both parcels come from the platform's pool and are returned in the finally
                // block, so each call allocates no long-lived objects.
                data = Parcel.obtain();
                reply = Parcel.obtain();
                ChatRoom res = null;
                try
                {
                    // The token must be written first, because the Stub's enforceInterface reads
                    // it before any argument.
                    data.writeInterfaceToken( "com.renlelia.qixin.service.aidl.IChatRoomManager" );
                    data.writeString( jid );
                    // Flag 0 makes the transaction synchronous, so this thread blocks until the
                    // service's onTransact has finished and filled the reply.
                    mRemote.transact( Stub.TRANSACTION_getChatRoom, data, reply, 0 );
                    // readException consumes the header written by writeNoException. If the
                    // service side wrote an exception there instead, it is rethrown here and no
                    // result is read.
                    reply.readException();
                    if( reply.readInt() != 0 )
                    {
                        // The room is built from the reply before the finally block recycles the
                        // parcel, so the returned object does not depend on the recycled parcel.
                        res = com.renlelia.qixin.service.ChatRoom.CREATOR.createFromParcel( reply );
                    }
                }
                finally
                {
                    // Recycling in finally returns both parcels to the pool even when transact
                    // throws RemoteException or readException throws.
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            //listener operations
            public void addChatRoomListener( IChatRoomListener listener )
                throws RemoteException
            {
                Parcel data;
                Parcel reply;
                data = Parcel.obtain();
                reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken( "com.renlelia.qixin.service.aidl.IChatRoomManager" );
                    // A null listener is sent as a null binder, so no NullPointerException is
                    // thrown here.
                    data.writeStrongBinder( listener == null ? null : listener.asBinder() );
                    mRemote.transact( Stub.TRANSACTION_addChatRoomListener, data, reply, 0 );
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void removeChatRoomListener( IChatRoomListener listener )
                throws RemoteException
            {
                Parcel data;
                Parcel reply;
                data = Parcel.obtain();
                reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken( "com.renlelia.qixin.service.aidl.IChatRoomManager" );
                    data.writeStrongBinder( listener == null ? null : listener.asBinder() );
                    mRemote.transact( Stub.TRANSACTION_removeChatRoomListener, data, reply, 0 );
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void getChatRoomByIds( List<String> ids )
                throws RemoteException
            {
                Parcel data;
                Parcel reply;
                data = Parcel.obtain();
                reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken( "com.renlelia.qixin.service.aidl.IChatRoomManager" );
                    // writeStringList accepts null and writes a length marker that the Stub's
                    // createStringArrayList turns back into null.
                    data.writeStringList( ids );
                    mRemote.transact( Stub.TRANSACTION_getChatRoomByIds, data, reply, 0 );
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void getChatRoomByJid( String roomJid )
                throws RemoteException
            {
                Parcel data;
                Parcel reply;
                data = Parcel.obtain();
                reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken( "com.renlelia.qixin.service.aidl.IChatRoomManager" );
                    data.writeString( roomJid );
                    mRemote.transact( Stub.TRANSACTION_getChatRoomByJid, data, reply, 0 );
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void getChatRoomById()
                throws RemoteException
            {
                Parcel data;
                Parcel reply;
                data = Parcel.obtain();
                reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken( "com.renlelia.qixin.service.aidl.IChatRoomManager" );
                    // Only the token is sent. The call still blocks for the reply so that
                    // service-side exceptions reach the caller.
                    mRemote.transact( Stub.TRANSACTION_getChatRoomById, data, reply, 0 );
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void getChatRooms( String lastLocalTimestamp, String maxExpandedTimestamp )
                throws RemoteException
            {
                Parcel data;
                Parcel reply;
                data = Parcel.obtain();
                reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken( "com.renlelia.qixin.service.aidl.IChatRoomManager" );
                    data.writeString( lastLocalTimestamp );
                    // Written after the first timestamp, matching the Stub's read order.
                    data.writeString( maxExpandedTimestamp );
                    mRemote.transact( Stub.TRANSACTION_getChatRooms, data, reply, 0 );
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void fireChatRoomChangedListeners( ChatRoom chatRoom, int type )
                throws RemoteException
            {
                Parcel data;
                Parcel reply;
                data = Parcel.obtain();
                reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken( "com.renlelia.qixin.service.aidl.IChatRoomManager" );
                    // The presence marker must be written even for a null room, because the Stub
                    // always reads an int before deciding whether to read a room.
                    if( chatRoom != null )
                    {
                        data.writeInt( 1 );
                        // Flag 0 is used here because the room is an argument; the Stub passes the
                        // return-value flag only when writing a result.
                        chatRoom.writeToParcel( data, 0 );
                    } else
                    {
                        data.writeInt( 0 );
                    }
                    // The type goes after the room's fields, so it is read only after ChatRoom's
                    // CREATOR has consumed exactly those fields.
                    data.writeInt( type );
                    mRemote.transact( Stub.TRANSACTION_fireChatRoomChangedListeners, data, reply, 0 );
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void fireChatRoomRemovedListeners( String roomJid, String operatorJid , boolean isNeedFinish)
                throws RemoteException
            {
                Parcel data;
                Parcel reply;
                data = Parcel.obtain();
                reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken( "com.renlelia.qixin.service.aidl.IChatRoomManager" );
                    data.writeString( roomJid );
                    data.writeString( operatorJid );
                    // Encoded as 1 or 0 to match the Stub's nonzero test.
                    data.writeInt(isNeedFinish? 1 : 0);
                    mRemote.transact( Stub.TRANSACTION_fireChatRoomRemovedListeners, data, reply, 0 );
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            public void fireChatRoomDeletedListeners( String roomJid) throws RemoteException
            {
                Parcel data;
                Parcel reply;
                data = Parcel.obtain();
                reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken( "com.renlelia.qixin.service.aidl.IChatRoomManager" );
                    data.writeString( roomJid );
                    mRemote.transact( Stub.TRANSACTION_fireChatRoomDeletedListeners, data, reply, 0 );
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            /***create chat room interface begin***/
            public boolean createChatRoom( String name, List<String> memberjids )
                throws RemoteException
            {
                Parcel data;
                Parcel reply;
                data = Parcel.obtain();
                reply = Parcel.obtain();
                // res is left unassigned. It is set only inside try, and every exception path
                // leaves the method before the return.
                boolean res;
                try
                {
                    data.writeInterfaceToken( "com.renlelia.qixin.service.aidl.IChatRoomManager" );
                    data.writeString( name );
                    data.writeStringList( memberjids );
                    mRemote.transact( Stub.TRANSACTION_createChatRoom, data, reply, 0 );
                    reply.readException();
                    // The boolean is read only after readException returns normally, so a failed
                    // call throws instead of returning false.
                    res = reply.readInt() != 0;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                // Returns after the finally block, by which time both parcels have already been
                // recycled but the result is held in a local.
                return res;
            }

            //IChatRoomManager operations
            @Override
            public boolean deleteChatRoom( String roomJid )
                throws RemoteException
            {
                Parcel data;
                Parcel reply;
                data = Parcel.obtain();
                reply = Parcel.obtain();
                boolean res;
                try
                {
                    data.writeInterfaceToken( "com.renlelia.qixin.service.aidl.IChatRoomManager" );
                    data.writeString( roomJid );
                    mRemote.transact( Stub.TRANSACTION_deleteChatRoom, data, reply, 0 );
                    reply.readException();
                    res = reply.readInt() != 0;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            @Override
            public boolean exitChatRoom( String roomJid )
                throws RemoteException
            {
                Parcel data;
                Parcel reply;
                data = Parcel.obtain();
                reply = Parcel.obtain();
                boolean res;
                try
                {
                    data.writeInterfaceToken( "com.renlelia.qixin.service.aidl.IChatRoomManager" );
                    data.writeString( roomJid );
                    mRemote.transact( Stub.TRANSACTION_exitChatRoom, data, reply, 0 );
                    reply.readException();
                    res = reply.readInt() != 0;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            @Override
            public boolean deleteMember( String roomJid, String memberJid )
                throws RemoteException
            {
                Parcel data;
                Parcel reply;
                data = Parcel.obtain();
                reply = Parcel.obtain();
                boolean res;
                try
                {
                    data.writeInterfaceToken( "com.renlelia.qixin.service.aidl.IChatRoomManager" );
                    data.writeString( roomJid );
                    data.writeString( memberJid );
                    mRemote.transact( Stub.TRANSACTION_deleteMember, data, reply, 0 );
                    reply.readException();
                    res = reply.readInt() != 0;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            @Override
            public boolean addMember( String roomJid, List<String> memberJids )
                throws RemoteException
            {
                Parcel data;
                Parcel reply;
                data = Parcel.obtain();
                reply = Parcel.obtain();
                boolean res;
                try
                {
                    data.writeInterfaceToken( "com.renlelia.qixin.service.aidl.IChatRoomManager" );
                    data.writeString( roomJid );
                    // The member list follows the room id, matching the Stub's read order.
                    data.writeStringList( memberJids );
                    mRemote.transact( Stub.TRANSACTION_addMember, data, reply, 0 );
                    reply.readException();
                    res = reply.readInt() != 0;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            @Override
            public boolean giveUpAdmin( String roomJid )
                throws RemoteException
            {
                Parcel data;
                Parcel reply;
                data = Parcel.obtain();
                reply = Parcel.obtain();
                boolean res;
                try
                {
                    data.writeInterfaceToken( "com.renlelia.qixin.service.aidl.IChatRoomManager" );
                    data.writeString( roomJid );
                    mRemote.transact( Stub.TRANSACTION_giveUpAdmin, data, reply, 0 );
                    reply.readException();
                    res = reply.readInt() != 0;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            @Override
            public boolean applyAdmin( String roomJid )
                throws RemoteException
            {
                Parcel data;
                Parcel reply;
                data = Parcel.obtain();
                reply = Parcel.obtain();
                boolean res;

                try
                {
                    data.writeInterfaceToken( "com.renlelia.qixin.service.aidl.IChatRoomManager" );
                    data.writeString( roomJid );
                    mRemote.transact( Stub.TRANSACTION_applyAdmin, data, reply, 0 );
                    reply.readException();
                    res = reply.readInt() != 0;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            @Override
            public boolean transferAdmin( String roomJid, String newJid )
                throws RemoteException
            {
                Parcel data;
                Parcel reply;
                data = Parcel.obtain();
                reply = Parcel.obtain();
                boolean res;
                try
                {
                    data.writeInterfaceToken( "com.renlelia.qixin.service.aidl.IChatRoomManager" );
                    data.writeString( roomJid );
                    // The second string is written after the room id, matching the order in which
                    // its case in onTransact reads its two strings.
                    data.writeString( newJid );
                    mRemote.transact( Stub.TRANSACTION_transferAdmin, data, reply, 0 );
                    reply.readException();
                    res = reply.readInt() != 0;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return res;

            }

            @Override
            public boolean setPrivileges( String roomJid, boolean isAllowMemberInvite, boolean isMemberExit, boolean isAllowMultiConf )
                throws RemoteException
            {
                Parcel data;
                Parcel reply;
                data = Parcel.obtain();
                reply = Parcel.obtain();
                boolean res;
                try
                {
                    data.writeInterfaceToken( "com.renlelia.qixin.service.aidl.IChatRoomManager" );
                    data.writeString( roomJid );
                    // The order here must stay invite, exit, multi-conf to match the three reads
                    // in its case in onTransact.
                    data.writeInt( isAllowMemberInvite ? 1 : 0 );
                    data.writeInt( isMemberExit ? 1 : 0 );
                    data.writeInt( isAllowMultiConf ? 1 : 0 );
                    mRemote.transact( Stub.TRANSACTION_setPrivileges, data, reply, 0 );
                    reply.readException();
                    res = reply.readInt() != 0;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            @Override
            public boolean modifyChatRoomInfo( String roomJid, String subject, String description )
                throws RemoteException
            {
                Parcel data;
                Parcel reply;
                data = Parcel.obtain();
                reply = Parcel.obtain();
                boolean res;
                try
                {
                    data.writeInterfaceToken( "com.renlelia.qixin.service.aidl.IChatRoomManager" );
                    data.writeString( roomJid );
                    data.writeString( subject );
                    data.writeString( description );
                    mRemote.transact( Stub.TRANSACTION_modifyChatRoomInfo, data, reply, 0 );
                    reply.readException();
                    res = reply.readInt() != 0;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            
            /**
             * The binder obtained from the service, through which every transaction of this proxy
             * is sent. It is set once by the constructor.
             */
            private IBinder mRemote;

            /**
             * Only Stub.asInterface creates proxies, and it does so after it has checked that the
             * binder is not null and not local.
             */
            Proxy( IBinder remote )
            {
                mRemote = remote;
            }

        }

    }

}
