/*
 * Base Binder that registers itself under a descriptor and routes incoming transactions. Codes
 * above 0xffffff go to Binder's own handling first. Other codes must carry the matching interface
 * token. Anything still unhandled reaches dispatchTransact, whose base version throws, so
 * receiving subclasses override it.
 */
package app.location;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderStub extends Binder implements IInterface
{
	protected BinderStub(String interfaceDescriptor)
	{
		attachInterface(this, interfaceDescriptor);
	}

	@Override
	public IBinder asBinder()
	{
		return this;
	}

	protected boolean dispatchTransact(int code, Parcel data, Parcel reply, int flags)
	{
		throw new NullPointerException();
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
		throws RemoteException
	{
		boolean result = false;
		if (code > 0xffffff)
		{
			result = super.onTransact(code, data, reply, flags);
		}
		else
		{
			data.enforceInterface(getInterfaceDescriptor());
		}

		if (result) return true;

		return dispatchTransact(code, data, reply, flags);
	}
}
