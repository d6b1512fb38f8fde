/*
 * Adapts an array of comma-separated country entries for a spinner, inflating the given layout
 * only when no recycled view is offered and filling two text views from the entry's fields. The
 * open drop-down list uses the same view as the closed spinner.
 */
package com.obtaro.iqfon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obtaro.iqfon.R;

/**
 * Shows "calling code,ISO,NAME" entries as the country's name and its "+code".
 */
public class SpinnerAdapter extends ArrayAdapter<String> {

	private int layout;
	private LayoutInflater inflater;

	public SpinnerAdapter(Context context, int layout, String[] entries) {
		super(context, layout, entries);
		this.layout = layout;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(layout, parent, false);
		}
		// The entry "44,GB,UNITED KINGDOM" splits into three parts and shows "UNITED KINGDOM" and
		// "+44". An entry with fewer than three fields throws ArrayIndexOutOfBoundsException.
		String[] parts = getItem(position).split(",");
		((TextView) convertView.findViewById(R.id.textView1)).setText(parts[2]);
		((TextView) convertView.findViewById(R.id.textView2)).setText("+" + parts[0]);
		return convertView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent);
	}
}
