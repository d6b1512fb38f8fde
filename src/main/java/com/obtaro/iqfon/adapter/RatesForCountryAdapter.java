/*
 * Shows an array of MyData records as list rows, each row holding a destination name and a rate
 * amount. The adapter uses its own array rather than the base adapter's list, so getCount and
 * getView both read mData. Each row is inflated once, and its two text views are cached in a
 * holder kept on the view's tag so recycled rows skip the lookups.
 */
package com.obtaro.iqfon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obtaro.iqfon.R;
import com.obtaro.iqfon.data.MyData;

import java.lang.reflect.Array;

public class RatesForCountryAdapter extends ArrayAdapter<Array> {
	private MyData[] mData;
	private Context context;
	private LayoutInflater inflater;

	public RatesForCountryAdapter(Context context, MyData[] data) {
		super(context, R.layout.row_listview_rates);
		this.context = context;
		mData = data;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public int getCount() {
		// The count comes from the array passed to the constructor, because the base adapter's own
		// list is never filled.
		return mData.length;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CartViewHolder mCart = null;
		if (convertView == null) {
			mCart = new CartViewHolder();
			convertView = inflater.inflate(R.layout.row_listview_rates, parent, false);
			mCart.tTitle = (TextView) convertView.findViewById(R.id.destination_name);
			mCart.tRate = (TextView) convertView.findViewById(R.id.rate_amount);
			convertView.setTag(mCart);
		} else {
			// A recycled row already carries its holder, which getView stored in the tag when the
			// row was first inflated.
			mCart = (CartViewHolder) convertView.getTag();
		}

		// If setting either text throws, the exception is dropped and the row keeps whatever text
		// its views already had.
		try {
			mCart.tTitle.setText(mData[position].DestinationName);
			mCart.tRate.setText(mData[position].RateAmount);
		} catch (Exception e) {
		}

		return convertView;
	}

	static class CartViewHolder {
		TextView tTitle;
		TextView tRate;
	}
}
