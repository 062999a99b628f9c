/*
 * Keeps one static application context, set in onCreate or by setContext, so code without a
 * Context can fetch it through getContext.
 */
package com.d.core.app;

import android.app.Application;
import android.content.Context;

public abstract class ContextApplication extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	/**
	 * Returns null until onCreate has run or setContext has been called.
	 */
	public static Context getContext() {
		return context;
	}

	public static void setContext(Context context) {
		ContextApplication.context = context;
	}
}
