/*
 * Reuses the parent adapter's row views and, on contact rows only, sets a click handler that
 * stores the row's contact in the static MainActivity.mContact and then opens UserDetailActivity.
 */
package com.obtaro.iqfon.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.obtaro.iqfon.activity.MainActivity;
import com.obtaro.iqfon.activity.UserDetailActivity;

/**
 * The contacts tab's sectioned list: the picker's rows, but tapping a contact opens its details.
 */
public class ContactListAdapter extends ContactListFavAdapter {

	public ContactListAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		final Row row = getItem(position);
		if (row instanceof Item) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Set before the activity is started, so the shared field already holds this
					// row's contact when the intent goes out.
					MainActivity.mContact = ((Item) row).contact;
					v.getContext().startActivity(new Intent(v.getContext(), UserDetailActivity.class));
				}
			});
		}
		return view;
	}
}
