/*
 * Gets the Firebase messaging token and registers it with the server. requestToken runs
 * asynchronously. On success it saves the token and the app version code in shared preferences,
 * then sends the token to the server on a background task. The server's answer sets the static
 * registrationAccepted flag.
 */
package app.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.widget.Toast;

import app.license.ResultCode;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.AppMainScreen;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import util.ServiceRegistry;

public class PushRegistrar
{
	/**
	 * Starts true and turns false only when the server answers UnrecognizedMessage to a
	 * registration.
	 */
	public static boolean registrationAccepted = true;

	String senderId="YOUR_FCM_SENDER_ID";
	String registrationId=null;
	Context context;

	public PushRegistrar(Context in_context)
	{
		this.context= in_context;
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context)
	{
		try
		{
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private SharedPreferences getPreferences(Context context)
	{
		// The preferences file is named after AppMainScreen's simple name and is private to this
		// app.
		return context.getSharedPreferences(AppMainScreen.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	public void requestToken()
	{
		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>()
		{
			@Override
			public void onComplete(Task<InstanceIdResult> task)
			{
			if(!task.isSuccessful()){
			Toast.makeText(context, "Failed to retreive Firebase Messaging Token", Toast.LENGTH_SHORT).show();
			ServiceRegistry.logger.logError(1, "Failed to retreive Firebase Messaging Token", task.getException());
			return;
			}

			// registrationId must be set before verifyRegistration, which reads the field from its
			// background thread.
			registrationId=task.getResult().getToken();
			storeRegistration();
			verifyRegistration();

			}
		});
	}

	public void verifyRegistration()
	{
		new AsyncTask()
		{
			@Override
			protected Object doInBackground(Object[] params)
			{
				// The network call runs off the main thread; any result other than
				// UnrecognizedMessage counts as accepted.
				ResultCode resultCode=AppMain.controller.commClient.registerForNotifications(registrationId);

				if(resultCode==ResultCode.UnrecognizedMessage)
					registrationAccepted=false;
				else
					registrationAccepted=true;
				return null;
			}
		}.execute();
	}

	public void storeRegistration()
	{
		final SharedPreferences prefs = getPreferences(context);
		int appVersion = getAppVersion(context);
		ServiceRegistry.logger.logError(3, "Saving regId on app version " + appVersion, null);

		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("registration_id",this.registrationId);
		editor.putInt("appVersion",appVersion);
		// commit writes synchronously, so the token is on disk before the server call starts.
		editor.commit();
	}
}
