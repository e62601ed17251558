package com.peltavan.naruto;

import android.content.Context;

public class MResource {
	/**
	 * The app's resource id for a type ("layout", "id", ...) and name; 0 when there is none.
	 */
	public static int getIdByName(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
