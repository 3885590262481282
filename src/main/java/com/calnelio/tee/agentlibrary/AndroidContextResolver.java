/*
 * Holds one process-wide Context and always stores the application context in place of any
 * narrower Context passed in.
 */
package com.calnelio.tee.agentlibrary;

import android.app.Application;
import android.content.Context;

public final class AndroidContextResolver {

    public static Context appContext;
    
    public static Context getContext() {
        return appContext;
    }
	
	public static void setContext(Context context) {
	    if (context instanceof Application) appContext = context;
        else appContext = context.getApplicationContext();
	}
}
