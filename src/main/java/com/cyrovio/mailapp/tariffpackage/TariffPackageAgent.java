/*
 * Construction only looks up the tariff error string and keeps neither it nor the context.
 */
package com.cyrovio.mailapp.tariffpackage;

import android.content.Context;

import com.cyrovio.mailapp.R;

public final class TariffPackageAgent {

	public TariffPackageAgent(Context context){
		context.getString(R.string.tariff_string_error);
	}
	
}
