/*
 * Wraps a Context that must be an AppMainScreen, keeping the cast reference; any other Context
 * makes the constructor throw.
 */
package app.lifecycle;

import android.content.Context;

import com.brinetia.mobileclient.appmain.AppMainScreen;

public class AppMainScreenUtil {

    AppMainScreen appMainScreen=null;

    public AppMainScreenUtil(Context context){
        if(context instanceof AppMainScreen)
            appMainScreen= (AppMainScreen)context;
        else
            throw new RuntimeException("AppMainScreenUtil can only be used with AppMainScreen");
    }

}
