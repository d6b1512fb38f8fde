/*
 * Shows each phone number of one contact as a list row with a country flag and rate, and turns a
 * tap into a contact edit, a refusal message, or a dial request. getView normalizes the stored
 * number with setMyNumber and asks Utility.getFlag for a country; an empty country marks the
 * number as unusable and shows the ERROR flag. A tap on a usable number outside the user's own
 * country stores the row index in mPos and starts DailAsync. DailAsync sends the number to
 * Functions.FavSubmitDestination off the UI thread and, on a code 200 reply, records a recent call
 * and dials the number the server returned. mPhones, mContact, mPos and MainActivity.mUser are
 * read by both the row code and the task.
 */
package com.obtaro.iqfon.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.obtaro.iqfon.R;
import com.obtaro.iqfon.activity.MainActivity;
import com.obtaro.iqfon.activity.UserDetailActivity;
import com.obtaro.iqfon.core.Functions;
import com.obtaro.iqfon.data.Contact;
import com.obtaro.iqfon.data.Customer;
import com.obtaro.iqfon.data.MyPhone;
import com.obtaro.iqfon.utils.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;

/**
 * Rows come from mPhones, not from the ArrayAdapter's own item list, which the super constructor
 * leaves empty; getCount is overridden so the list still sees one row per phone.
 */
public class NumberAdapter extends ArrayAdapter<Array> {

    /**
     * Holds a row's child views so findViewById runs only when a row is inflated; a recycled row
     * gets its holder back from the view tag.
     */
    static class CartViewHolder {
        TextView tTitle;
        TextView rate;
        TextView tType;
        ImageView flag;
        ImageView imgFix;
    }

    private ArrayList<MyPhone> mPhones;
    private Context context;
    private LayoutInflater inflater;
    private Activity mActivity;
    private Contact mContact;
    private String mID;
    /**
     * Index of the tapped row. It is set in onClick right before DailAsync starts and is read
     * again in doInBackground and onPostExecute, so both steps work on that same phone.
     */
    private int mPos;
    /**
     * Request code passed to startActivityForResult when the system contact editor is opened.
     */
    private final int EDIT_CONTACT_RESULT = 1;

    public NumberAdapter(Context context,
                         Contact contact, ArrayList<MyPhone> phones, Activity activity
    ) {

        super(context, R.layout.row_listview_detail);

        this.context = context;
        mContact = contact;
        mPhones = phones;
        mActivity = activity;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mPhones.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CartViewHolder cell;
        if (convertView == null) {
            cell = new CartViewHolder();

            // attachToRoot is false because the ListView adds the returned row to the parent
            // itself.
            convertView = inflater.inflate(R.layout.row_listview_detail, parent, false);

            cell.tTitle = (TextView) convertView.findViewById(R.id.user_phone_text);
            cell.flag = (ImageView) convertView.findViewById(R.id.user_phone_flag);
            cell.rate = (TextView) convertView.findViewById(R.id.phone_rate);
            cell.tType = (TextView) convertView.findViewById(R.id.user_phone_type);
            cell.imgFix = (ImageView) convertView.findViewById(R.id.phone_fix_img);

            convertView.setTag(cell);
        } else {
            cell = (CartViewHolder) convertView.getTag();
        }
        try {
            // The row shows the normalized number, not the stored one, e.g. "0114420" is shown as
            // "+4420".
            String phone = setMyNumber(mPhones.get(position).phone);
            cell.tTitle.setText(phone);
            cell.tType.setText(mPhones.get(position).type);

            // The flag lookup receives the number without its plus sign. A non-empty country
            // selects "Flags/<country>.PNG" and shows the rate, while an empty one shows the ERROR
            // flag, clears the rate and reveals the fix image.
            String country = Utility.getFlag(phone.replace("+", ""), context);
            if (country.length() != 0) {
                cell.flag.setImageBitmap(getBitmapFromAsset("Flags/" + country + ".PNG"));
                cell.imgFix.setVisibility(View.GONE);
                cell.rate.setText(mPhones.get(position).rate);
            } else {
                cell.flag.setImageBitmap(getBitmapFromAsset("Flags/ERROR.PNG"));
                cell.rate.setText("");
                cell.imgFix.setVisibility(View.VISIBLE);

            }
        } catch (Exception e) {
            // Any failure while filling the row, such as a null phone, falls back to the same
            // no-country display, with no number left from a recycled row.
            cell.tTitle.setText("");
            cell.tType.setText("");
            cell.flag.setImageBitmap(getBitmapFromAsset("Flags/ERROR.PNG"));
            cell.rate.setText("");
            cell.imgFix.setVisibility(View.VISIBLE);
        }

        // A new listener is set on every bind, replacing the one a recycled row carried, so the
        // captured position always matches the row now shown.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                String phone = setMyNumber(mPhones.get(position).phone);

                // Checks run in order: no country opens the contact editor so the number can be
                // corrected. A country equal to that of the user's own number (country code
                // without the plus, followed by the customer number) only shows a message. Being
                // offline also only shows a message. Otherwise the dial task starts.
                if (Utility.getFlag(phone.replace("+", ""), context).equalsIgnoreCase("")) {
                    try {
                        // mContact.contactId must parse as a contact row id. A parse failure is only
                        // logged.
                        Uri mUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(mContact.contactId));
                        Intent intent = new Intent(Intent.ACTION_EDIT);
                        intent.setDataAndType(mUri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                        intent.putExtra("finishActivityOnSaveCompleted", true);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mActivity.startActivityForResult(intent, EDIT_CONTACT_RESULT);
                    } catch (Exception e) {
                        Log.e("hi", "error : " + e);
                    }
                }
                else if(Utility.getFlag(phone.replace("+", ""), context).equalsIgnoreCase(Utility.getFlag(MainActivity.mUser.countryCode.replace("+", "")+MainActivity.mUser.customerNumber, context))){
                    Toast.makeText(context, "You can only make international calls with iQfon!", Toast.LENGTH_LONG).show();
                }
                else if (!isOnline()) {
                    Toast.makeText(context, "There is no internet connection, You can dial your last call from your Recent menu", Toast.LENGTH_LONG)
                            .show();
                } else {
                    mPos = position;
                    new DailAsync().execute();
                }
            }
        });

        return convertView;
    }

    /**
     * Rewrites a leading "011" as "+", then prefixes the user's country code to numbers starting
     * with none of "+", "00" or "0". For example, "0114412" becomes "+4412", and "5551234" with
     * code "+1" becomes "+15551234". "0201234" is returned unchanged. A null phone throws here,
     * which getView's catch turns into the error row.
     */
    private String setMyNumber(String phone) {
        if (phone.startsWith("011"))
            phone = "+" + phone.substring(3);
        if (!phone.startsWith("+") && !phone.startsWith("00") && !phone.startsWith("0"))
            phone = MainActivity.mUser.countryCode + phone;
        return phone;
    }

    /**
     * Looks up the first contact whose number matches through the PhoneLookup filter URI and
     * returns its display name. The result is null when the query gives no cursor or no row. The
     * cursor is closed before returning.
     */
    public static String getContactName(Context context, String phoneNumber) {
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        Cursor cursor = cr.query(uri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (cursor == null) {
            return null;
        }
        String contactName = null;
        if (cursor.moveToFirst()) {
            contactName = cursor.getString(cursor
                    .getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return contactName;
    }

    /**
     * Opens the named file from the app's assets and decodes it to a bitmap. A failed open is only
     * printed, and a failed close is ignored.
     */
    private Bitmap getBitmapFromAsset(String strName) {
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

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Runs one dial request: onPreExecute shows a blocking dialog, doInBackground asks the server
     * for the number to dial, and onPostExecute either dials that number or shows an error.
     */
    class DailAsync extends AsyncTask<Void, Void, Customer> {

        private ProgressDialog mDialog;
        /**
         * Set on the UI thread when offline in onPreExecute, or in the background when the request
         * or parsing throws; onPostExecute checks it before anything else.
         */
        private Boolean error = false;

        public DailAsync() {

        }

        @Override
        protected void onPreExecute() {
            // When offline, no dialog is created and mDialog stays null, which is why the error
            // branch in onPostExecute checks it. The dialog is owned by UserDetailActivity.mAct
            // rather than by the adapter's context.
            if (!isOnline()) {
                error = true;
            } else {
                mDialog = new ProgressDialog(UserDetailActivity.mAct);
                mDialog.setMessage("Please Wait");
                mDialog.setCancelable(false);
                mDialog.show();
            }
        }

        @Override
        protected Customer doInBackground(Void... params) {
            Customer res = new Customer();
            try {
                String mNumber = setMyNumber(mPhones.get(mPos).phone);
                Log.e("hi", "" + mNumber);
                // Keeps only digits and dots, then drops a leading "00". For example, "+44 20-79"
                // becomes "442079", and "004420" becomes "4420".
                mNumber = mNumber.replaceAll("[^\\d.]", "");
                if (mNumber.startsWith("00"))
                    mNumber = mNumber.substring(2);
                // Sends the customer id, the cleaned number and the favorites' numbers. Gson maps
                // the JSON reply onto Customer, and any exception on the way sets error.
                String result = Functions.FavSubmitDestination(MainActivity.mUser.customerID, mNumber, Utility.FavPhoneNumbers(MainActivity.mFav));
                Gson gson = new Gson();
                res = gson.fromJson(result, Customer.class);
            } catch (Exception e) {
                error = true;
            }
            return res;
        }

        @Override
        protected void onPostExecute(Customer res) {
            // Checks run in order: error, then a null Customer, then the server code. Only code
            // 200 leads to a call, and any other code shows the server's message.
            if (error) {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                Toast.makeText(context, R.string.internet_error, Toast.LENGTH_SHORT).show();
            } else if (res == null) {
                mDialog.dismiss();
                Toast.makeText(context, R.string.internet_error, Toast.LENGTH_SHORT).show();
            } else if (res.ServerResponse.Code == 200) {
                // The recent entry keeps the normalized number the user tapped together with the
                // number the server returned, and the call itself goes to the returned number.
                Utility.addToRecents(mContact.Name, setMyNumber(mPhones.get(mPos).phone), mContact.contactId, res.ServerResult.Data);
                try {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + res.ServerResult.Data));
                    // FLAG_ACTIVITY_NEW_TASK lets the call screen start from the adapter's context
                    // even when that context is not an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    context.startActivity(intent);
                    mDialog.dismiss();
                } catch (Exception e) {
                    mDialog.dismiss();
                    Toast.makeText(context, "Problem calling number.", Toast.LENGTH_LONG).show();
                }
            } else {
                mDialog.dismiss();
                Toast.makeText(context, res.ServerResponse.Message, Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Reports false on any exception, including the null returned by getActiveNetworkInfo when
     * there is no active network. A network that is still connecting counts as online.
     */
    private boolean isOnline() {
        boolean isonline = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            isonline = cm.getActiveNetworkInfo().isConnectedOrConnecting();
        } catch (Exception e) {

        }
        return isonline;
    }

}
