/*
 * Connection client for the location manager service. Its overrides supply the service descriptor,
 * the start action, a constant, an extra bundle carrying client_name and the conversion from a
 * bound IBinder to a LocationManagerService. It also creates the ServiceHolder that subclasses use
 * to reach the service.
 */
package app.location;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

public class LocationServiceClient extends com.google.android.gms.common.internal.c_2
{	
	protected final ServiceHolder<LocationManagerService> connectionHolder;
	private final String clientName;

	public LocationServiceClient(Context context, Looper looper, v2.f_2.b_2 connectionCallbacks, 
			v2.f_2.c_2 failedListener, String clientName, x2.b_2 clientSettings)
	{
		super(context, looper, 23, clientSettings, connectionCallbacks, failedListener);
		this.connectionHolder = new ServiceHolderImpl(this);
		this.clientName = clientName;
	}

	@Override
	protected String C()
	{
		return "com.google.android.gms.location.internal.IGoogleLocationManagerService";
	}

	@Override
	protected String D()
	{
		return "com.google.android.location.internal.GoogleLocationManagerService.START";
	}

	@Override
	public int k()
	{
		return 11925000;
	}

	@Override
	protected IInterface t(IBinder binder)
	{
		// A null binder gives null. An in-process implementation is used directly; otherwise calls
		// go through a LocationManagerServiceProxy.
		if (binder == null) return null;

		IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.location.internal.IGoogleLocationManagerService");
		if ((localInterface instanceof LocationManagerService))
		{
			return (LocationManagerService) localInterface;
		}
		return new LocationManagerServiceProxy(binder);
	}

	@Override
	protected Bundle y()
	{
		Bundle bundle = new Bundle();
		bundle.putString("client_name", this.clientName);
		return bundle;
	}
}
