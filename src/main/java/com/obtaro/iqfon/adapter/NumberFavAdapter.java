/*
 * Lists one contact's phone numbers as rows with flag and rate, and on a tap adds the tapped
 * number to either the invite list or the favorites. Rows are filled the same way as in the dial
 * list: setMyNumber normalizes the number and Utility.getFlag picks the country. A tap on a number
 * with no country opens the contact editor and sets ContactListActivity.EDITED, and a number in
 * the user's own country is refused. With MainActivity.SMS_INVITE set, the number goes into
 * InviteFriendActivity.mTextList. Otherwise it becomes a Fav: when online, addToFav gets a server
 * number first, then addFav appends the entry to MainActivity.mFav and writes that list to a cache
 * file. The fav field carries the built entry from the tap into the task.
 */
package com.obtaro.iqfon.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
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
import com.obtaro.iqfon.activity.ContactListActivity;
import com.obtaro.iqfon.activity.InviteFriendActivity;
import com.obtaro.iqfon.activity.MainActivity;
import com.obtaro.iqfon.core.Functions;
import com.obtaro.iqfon.data.Contact;
import com.obtaro.iqfon.data.Customer;
import com.obtaro.iqfon.data.Fav;
import com.obtaro.iqfon.data.MyPhone;
import com.obtaro.iqfon.utils.CacheManager;
import com.obtaro.iqfon.utils.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Rows come from mPhones; the super constructor leaves ArrayAdapter's own list empty, so getCount
 * is overridden to report the phone count.
 */
public class NumberFavAdapter extends ArrayAdapter<Array> {

    /**
     * Caches a row's child views in its tag so recycled rows skip findViewById.
     */
    static class CartViewHolder {
        TextView tTitle;
        TextView rate;
        TextView tType;
        ImageView mImage;
        ImageView flag;
        ImageView imgFix;
    }

    private ArrayList<MyPhone> mPhones;
    private Context context;
    private LayoutInflater inflater;
    private Activity mActivity;
    private Contact mContact;
    private final int EDIT_CONTACT_RESULT = 1;
    /**
     * Entry built by the latest tap. addToFav reads it in both doInBackground and onPostExecute,
     * so a later tap replaces what a running task will use.
     */
    private Fav fav;

    public NumberFavAdapter(Context context,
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

            convertView = inflater.inflate(R.layout.row_listview_detail, parent, false);

            cell.tTitle = (TextView) convertView.findViewById(R.id.user_phone_text);
            cell.flag = (ImageView) convertView.findViewById(R.id.user_phone_flag);
            cell.rate = (TextView) convertView.findViewById(R.id.phone_rate);
            cell.tType = (TextView) convertView.findViewById(R.id.user_phone_type);
            cell.mImage = (ImageView) convertView.findViewById(R.id.user_phone);
            cell.imgFix = (ImageView) convertView.findViewById(R.id.phone_fix_img);

            convertView.setTag(cell);
        } else {
            cell = (CartViewHolder) convertView.getTag();
        }
        try {
            String mNumber = setMyNumber(mPhones.get(position).phone);
            // The extra phone image is hidden in every row of this list.
            cell.mImage.setVisibility(View.GONE);
            cell.tTitle.setText(mNumber);
            cell.tType.setText(mPhones.get(position).type);

            // The country comes from the normalized number without its plus sign; an empty result
            // shows the ERROR flag and fix image and clears the rate.
            String country = Utility.getFlag(mNumber.replace("+", ""), context);
            TimeZone tz = TimeZone.getTimeZone("" + country);
            int offsetHours = (int) (tz.getRawOffset() * 2.7777777800000003e-07);
            Log.e("hi", "" + offsetHours);
            if (country.length() != 0) {
                cell.flag.setImageBitmap(getBitmapFromAsset("Flags/" + country + ".PNG"));
                cell.rate.setText(mPhones.get(position).rate);
                cell.imgFix.setVisibility(View.GONE);
            } else {
                cell.flag.setImageBitmap(getBitmapFromAsset("Flags/ERROR.PNG"));
                cell.rate.setText("");
                cell.imgFix.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            cell.tTitle.setText("");
            cell.tType.setText("");
            cell.flag.setImageBitmap(getBitmapFromAsset("Flags/ERROR.PNG"));
            cell.rate.setText("");
            cell.imgFix.setVisibility(View.VISIBLE);
        }

        // Set on every bind so a recycled row never keeps the listener of its previous position.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Any exception in the decision, such as a null phone thrown by setMyNumber, falls
                // through to the catch below, which opens the contact editor.
                try {
                    String phone = setMyNumber(mPhones.get(position).phone);

                    // Decision order: no country opens the editor, the user's own country only
                    // shows a message, the invite mode adds to the invite list, and otherwise the
                    // number goes to favorites.
                    if (Utility.getFlag(phone.replace("+", ""), context).equalsIgnoreCase("")) {
                        // The edited flag is set before the editor is launched and stays set even
                        // if the launch throws.
                        ContactListActivity.EDITED = true;
                        try {
                            Uri mUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(mContact.contactId));
                            Log.e("hi", "" + mUri);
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
                    else if (MainActivity.SMS_INVITE) {
                        // Duplicate check against the invite list uses the normalized number. A
                        // new number is wrapped as a Fav, added to the list, and then the dialog
                        // is closed and the contact list is finished.
                        Boolean available = Utility.isAvaiableInList(InviteFriendActivity.mTextList, phone);
                        if (available) {
                            Toast.makeText(context, "Phone number has been already added to your list", Toast.LENGTH_LONG).show();
                        } else {
                            fav = Utility.createFavContact(mContact, position, phone);
                            InviteFriendActivity.mTextList.add(fav);
                            ContactListFavAdapter.closeDialog();
                            ContactListActivity.finishThis();
                        }
                    } else {
                        // Duplicate check against the favorites. A new entry is sent to the server
                        // first when online, and when offline it goes straight to addFav without a
                        // server reply.
                        Boolean available = Utility.isAvaiableInList(MainActivity.mFav, phone);
                        if (available) {
                            Toast.makeText(context, "Phone number is already available in your favorite list", Toast.LENGTH_LONG).show();
                        } else {
                            fav = Utility.createFavContact(mContact, position, phone);
                            if (isOnline()) {
                                new addToFav().execute();
                            } else {
                                addFav(fav);
                            }
                        }
                    }
                } catch (Exception e) {
                    Uri mUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(mContact.contactId));
                    Intent intent = new Intent(Intent.ACTION_EDIT);
                    intent.setDataAndType(mUri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                    intent.putExtra("finishActivityOnSaveCompleted", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mActivity.startActivityForResult(intent, EDIT_CONTACT_RESULT);
                }
            }
        });

        return convertView;
    }

    /**
     * Same normalization as in the dial list: "011" becomes "+", and a number not starting with
     * "+", "00" or "0" gets the user's country code. For example, "5551234" with "+1" becomes
     * "+15551234".
     */
    private String setMyNumber(String phone) {
        if (phone.startsWith("011"))
            phone = "+" + phone.substring(3);
        if (!phone.startsWith("+") && !phone.startsWith("00") && !phone.startsWith("0"))
            phone = MainActivity.mUser.countryCode + phone;
        return phone;
    }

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

    /**
     * Appends the entry to MainActivity.mFav and then rewrites the whole list, not just the new
     * entry, to the cache file. The dialog is closed and the contact list finished even if writing
     * fails, since the IOException is only printed.
     */
    private void addFav(Fav mFav) {
        MainActivity.mFav.add(mFav);
        File root = new File(CacheManager.FILES_DIRECTORY.getAbsolutePath() + File.separator + "Android" + File.separator + "data" + File.separator + "com.obtaro.iqfon" + File.separator + "cache" + File.separator);
        if (!root.exists()) {
            root.mkdirs();
        }
        // The file path is root's path string followed by "data"; an existing file is deleted so
        // the write starts from an empty file.
        File file = new File(root + "data");
        if (file.exists()) {
            file.delete();
        }
        // Java serialization writes the list in one object. Every Fav must be Serializable,
        // otherwise the resulting IOException is only printed. The try-with-resources statement
        // closes the stream.
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(root
                    + "data"))) {
            oos.writeObject(MainActivity.mFav);
        } catch (IOException e) {
            e.printStackTrace();
        }
        ContactListFavAdapter.closeDialog();
        ContactListActivity.finishThis();
    }

    /**
     * Asks the server for a number for the new favorite before saving it, with a blocking dialog
     * shown while the request runs.
     */
    class addToFav extends AsyncTask<Void, Void, Customer> {

        private ProgressDialog mDialog;
        private Boolean error = false;

        public addToFav() {
        }

        @Override
        protected void onPreExecute() {
            // Offline: error is set and no dialog is made, so mDialog stays null for the error
            // branch below.
            if (!isOnline()) {
                error = true;
            } else {
                mDialog = new ProgressDialog(context);
                mDialog.setMessage("Please Wait");
                mDialog.setCancelable(false);
                mDialog.show();
            }
        }

        @Override
        protected Customer doInBackground(Void... params) {
            Customer res = new Customer();
            try {
                // Cleans the number the same way as for dialing: only digits and dots are kept and
                // a leading "00" is dropped, so "0044 20" becomes "4420".
                String mNumber = fav.phone.replaceAll("[^\\d.]", "");
                if (mNumber.startsWith("00"))
                    mNumber = mNumber.substring(2);
                // The favorites sent here do not yet include the new entry, since addFav runs only
                // after a code 200 reply.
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
            // Order of checks: error, then a null Customer, then code 200. Any other code shows
            // the server's message and saves nothing.
            if (error) {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                Toast.makeText(context, R.string.internet_error, Toast.LENGTH_SHORT).show();
            } else if (res == null) {
                mDialog.dismiss();
                Toast.makeText(context, R.string.internet_error, Toast.LENGTH_SHORT).show();
            } else if (res.ServerResponse.Code == 200) {
                mDialog.dismiss();
                // The number the server returned is stored on the entry before it is appended and
                // written to disk.
                fav.didPhone = res.ServerResult.Data;
                addFav(fav);
            } else {
                mDialog.dismiss();
                Toast.makeText(context, res.ServerResponse.Message, Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Returns false on any exception, including a null active network; connected or connecting
     * both count as online.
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
