/*
 * Backs a spinner of operators for the top-up screen, inflating one row per operator that shows
 * its name and code.
 */
package com.meltario.freeway.android.offers;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meltario.freeway.android.R;
import com.meltario.freeway.android.ui.TopUpActivity;

import java.util.List;

public class OperatorSpinnerAdapter extends BaseAdapter {

    private List<OperatorItem> operators;
    private Activity  activity;
    private LayoutInflater inflater;

    public OperatorSpinnerAdapter(TopUpActivity activity, List<OperatorItem> operators) {
        this.activity = activity;
        this.operators = operators;
        // The inflater is fetched once from the activity and reused for every row.
        this.inflater = (LayoutInflater) this.activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return operators.size();
    }

    @Override
    public Object getItem(int position) {
        return operators.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only the main row view is overridden; BaseAdapter's drop-down view falls back to
        // getView, so the open spinner list uses the same rows.
        return createOperatorView( position, convertView, parent);
    }
    
    public View createOperatorView( int position, View view, ViewGroup parent) {
        // Each call inflates a new row and does not reuse the passed-in view, so no holder or tag
        // is needed.
        View listItem = (View) inflater.inflate(R.layout.operator_custom_spinner_rows, parent, false);
        TextView OperatorName = (TextView) listItem.findViewById(R.id.operator_name);
        TextView OperatorId = (TextView) listItem.findViewById(R.id.operator_id);
        OperatorName.setText(operators.get(position).getName());
        OperatorId.setText(operators.get(position).getCode());
        return listItem;    	
    }   
}
