/*
 * Shows a searchable country list. The countries loaded by CountryCodeLoader are bound to a
 * CountryCodeAdapter. Search-box typing goes to a CountrySearchWatcher and row taps go to a
 * CountryItemClickListener, each given this activity.
 */
package com.meltario.freeway.android.ui;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import com.meltario.freeway.android.offers.CountryCodeAdapter;
import com.meltario.freeway.android.util.CountryCodeLoader;
import com.meltario.freeway.android.R;

import java.util.ArrayList;
import java.util.List;

public class CountryListActivty extends BaseActivity {

    private EditText searchText;
    ListView countryListView;
    CountryCodeAdapter countryAdapter;
    /**
     * The initial empty list is replaced in onCreate() by the loaded countries, the same list
     * object that is handed to the adapter.
     */
    List<CountryCodeLoader.Country> countries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_country_list);

        countryListView = (ListView) findViewById(R.id.country_code_list_view);
        countries = CountryCodeLoader.loadCountries(this);

        countryAdapter = new CountryCodeAdapter(this,countries);
        countryListView.setAdapter(countryAdapter);
        searchText = (EditText) findViewById(R.id.search_text);
        searchText.addTextChangedListener(new CountrySearchWatcher(this));

        countryListView.setOnItemClickListener(new CountryItemClickListener(this));

    }

}
