/*
 * Binds countries to list rows showing each country's name and code, keeping the two text views in
 * a holder on the row's tag so recycled rows skip the lookups. setCountries only swaps the backing
 * list and does not notify observers, so the caller has to refresh the list afterwards.
 */
package com.meltario.freeway.android.offers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meltario.freeway.android.util.CountryCodeLoader;
import com.meltario.freeway.android.R;

import java.util.ArrayList;
import java.util.List;

public class CountryCodeAdapter extends BaseAdapter {

	private Context context;
	private class CountryViewHolder {

		TextView countryCode;
		TextView countryName;
		
	}
	List<CountryCodeLoader.Country> countries = new ArrayList<CountryCodeLoader.Country>();
	
	public CountryCodeAdapter(Context context, List<CountryCodeLoader.Country> countries) {
		this.context = context;
		this.countries = countries;
	}

	@Override
	public int getCount() {
		// The country list must be non-null, since its size is read with no check.
		return countries.size();
	}

	@Override
	public Object getItem(int index) {
		return countries.get(index);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		CountryViewHolder holder = null;

		if (view == null) {

			view = LayoutInflater.from(context).inflate(R.layout.country_code_single_item_appearence, parent, false);
			holder = new CountryViewHolder();

			holder.countryName = (TextView) view.findViewById(R.id.contry_name);
			holder.countryCode = (TextView) view.findViewById(R.id.country_code);

			view.setTag(holder);

		} else {
			holder = (CountryViewHolder) view.getTag();
		}

		// Both texts are written on every bind, so a recycled row never keeps the previous
		// country's name or code.
		holder.countryName.setText(countries.get(position).getName());
		holder.countryCode.setText(countries.get(position).getCode());
		
		return view;
	}
	

	public void setCountries(List<CountryCodeLoader.Country> countries) {
		this.countries = countries;
	}



}
