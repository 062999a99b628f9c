/*
 * Ends the country picker with a result. The clicked row's Country is read from the activity's
 * list view, and its name, code and ISO name are returned as the extras country_name, country_code
 * and country_iso with RESULT_OK. setResult is called before finish so that the result is
 * delivered.
 */
package com.meltario.freeway.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.meltario.freeway.android.util.CountryCodeLoader;

class CountryItemClickListener implements AdapterView.OnItemClickListener {
	final CountryListActivty activity;

	CountryItemClickListener(CountryListActivty activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {
		final CountryCodeLoader.Country country = (CountryCodeLoader.Country) activity.countryListView
				.getItemAtPosition(position);
		final String countryName = country.getName();
		final String countryCode = country.getCode();
		final String countryIsoName = country.getIsoName();
		final Intent data = new Intent();
		data.putExtra("country_name", countryName);
		data.putExtra("country_code", countryCode);
		data.putExtra("country_iso", countryIsoName);
		activity.setResult(Activity.RESULT_OK, data);
		activity.finish();
	}
}
