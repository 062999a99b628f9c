/*
 * Filters the activity's country list whenever the search text changes, hands the result to its
 * adapter and refreshes the adapter. Empty text passes the full list itself, not a copy. Otherwise
 * a country matches when its lowercased name starts with the lowercased text, so "ger" finds
 * Germany but not Niger. Only onTextChanged does any work.
 */
package com.meltario.freeway.android.ui;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import com.meltario.freeway.android.util.CountryCodeLoader;

import java.util.ArrayList;
import java.util.List;

class CountrySearchWatcher implements TextWatcher {
	final CountryListActivty activity;

	CountrySearchWatcher(CountryListActivty activity) {
		this.activity = activity;
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int before, int count) {
		List<CountryCodeLoader.Country> countriesMatchingSearchString = new ArrayList<CountryCodeLoader.Country>();
		if (TextUtils.isEmpty(text.toString())) {
			countriesMatchingSearchString = activity.countries;
		} else {
			for (CountryCodeLoader.Country countryName : activity.countries) {
				String completeCountryNameInLowercase = countryName.getName().toLowerCase();
				if (completeCountryNameInLowercase.startsWith(text.toString().toLowerCase())) {
					countriesMatchingSearchString.add(countryName);
				}
			}
		}

		activity.countryAdapter.setCountries(countriesMatchingSearchString);
		activity.countryAdapter.notifyDataSetChanged();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

}
