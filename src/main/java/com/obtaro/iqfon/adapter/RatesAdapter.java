/*
 * Shows the rate countries as rows of flag and label, each built from one comma-separated string,
 * and opens the per-country rates screen on a tap. The tapped row's whole string is handed over
 * through the static RatesActivity.mCode before RatesForCountryActivity starts.
 */
package com.obtaro.iqfon.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtaro.iqfon.R;
import com.obtaro.iqfon.activity.RatesActivity;
import com.obtaro.iqfon.activity.RatesForCountryActivity;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;

/**
 * ArrayAdapter's own list stays empty; rows come from mData through the overridden getCount.
 */
public class RatesAdapter extends ArrayAdapter<Array> {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<String> mData;

    public RatesAdapter(Context context,
                        ArrayList<String> log

    ) {

        super(context, R.layout.row_listview_country);
        this.context = context;
        mData = log;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public int getCount() {

        return mData.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RecordHolder holder;
        if (convertView == null) {
            holder = new RecordHolder();
            convertView = inflater.inflate(R.layout.row_listview_country, parent, false);

            holder.label = (TextView) convertView.findViewById(R.id.textView1);
            holder.flag = (ImageView) convertView.findViewById(R.id.flag);

            // Text color and size are set only when a row is inflated, because a recycled row
            // keeps them.
            holder.label.setTextColor(Color.BLACK);

            holder.label.setTextSize(18.0f);

            convertView.setTag(holder);
        } else {
            holder = (RecordHolder) convertView.getTag();
        }
        // Field 1 names the flag asset and field 2 is the label; for example, "x,AB,Name" shows
        // "Name" with "Flags/AB.PNG". With fewer than three fields the exception is swallowed
        // before either view is set.
        String[] parts = mData.get(position).split(",");
        try {

            holder.label.setText(parts[2]);
            holder.flag.setImageBitmap(getBitmapFromAsset("Flags/" + parts[1] + ".PNG"));

        } catch (Exception e) {

        }

        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The full unsplit string is stored before the screen starts, so the new activity
                // can read it when it opens.
                RatesActivity.mCode = mData.get(position);
                Intent i = new Intent(context, RatesForCountryActivity.class);
                // Needed because the start is made from the adapter's context, which need not be
                // an Activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        });

        return convertView;
    }

    static class RecordHolder {
        TextView label;
        ImageView flag;

    }

    /**
     * Loads an image from the app's assets; a failed open is only printed and a failed close is
     * ignored.
     */
    private Bitmap getBitmapFromAsset(String strName)
    {
        AssetManager assetManager = context.getAssets();

        InputStream istr = null;
        try {
            istr = assetManager.open(strName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bitmap bitmap = BitmapFactory.decodeStream(istr);
        if (istr != null) {
            try {
                istr.close();
            } catch (IOException e) {
            }
        }

        return bitmap;
    }

}
