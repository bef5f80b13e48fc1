/*
 * Base for Binder proxies. createRequestParcel starts a request with the interface token. transact
 * or transactForReply then sends it synchronously (flags 0) and rethrows any exception the remote
 * side wrote into the reply.
 */
package app.location;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class ServiceProxy implements IInterface
{
	private final IBinder binder;

	private final String interfaceDescriptor;

	protected ServiceProxy(IBinder binder, String interfaceDescriptor)
	{
		this.binder = binder;
		this.interfaceDescriptor = interfaceDescriptor;
	}

	@Override
	public IBinder asBinder()
	{
		return binder;
	}

	protected final Parcel createRequestParcel()
	{
		Parcel data = Parcel.obtain();
		data.writeInterfaceToken(interfaceDescriptor);
		return data;
	}

	/**
	 * The request parcel is always recycled here. The returned reply belongs to the caller, who
	 * must recycle it.
	 */
	protected final Parcel transactForReply(int code, Parcel data)
		throws RemoteException
	{
		Parcel reply = Parcel.obtain();
		try
		{
			binder.transact(code, data, reply, 0);
			reply.readException();
		}
		catch (RuntimeException ex)
		{
			reply.recycle();
			throw ex;
		}
		finally
		{
			data.recycle();
		}

		return reply;
	}

	protected final void transact(int code, Parcel data)
		throws RemoteException
	{
		Parcel reply = Parcel.obtain();
		try
		{
			binder.transact(code, data, reply, 0);
			reply.readException();
		}
		finally
		{
			data.recycle();
			reply.recycle();
		}
	}
}
