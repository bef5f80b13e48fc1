/*
 * Base operation whose g returns the given Status unchanged as its result.
 */
package app.location;

import com.google.android.gms.common.api.Status;

abstract class StatusResultAdapter extends p3.e_2.a_2
{
	public StatusResultAdapter(v2.f_2 client)
	{
		super(client);
	}
	
	@Override
	public v2.i_2 g(Status status) 
	{
		return status;
	}
}
