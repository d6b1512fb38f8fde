/*
 * Shows the recent-call log newest first and lets the user redial or remove an entry. Tapping the
 * top row dials that entry's Call value at once. Tapping any other row checks connectivity, stores
 * the row in mPos and runs DailAsync, which sends the cleaned number to the server and, on a 200
 * reply, records the call and dials the number the server returns. A long press opens a
 * confirmation dialog that removes the entry from TabRecentFragment.mCalls, rewrites the cached
 * call file and refreshes the fragment's views. mPos is the only state the click handler passes to
 * the task.
 */
package com.obtaro.iqfon.adapter;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.obtaro.iqfon.R;
import com.obtaro.iqfon.activity.MainActivity;
import com.obtaro.iqfon.core.Functions;
import com.obtaro.iqfon.data.CallLog;
import com.obtaro.iqfon.data.Customer;
import com.obtaro.iqfon.fragment.TabRecentFragment;
import com.obtaro.iqfon.utils.CacheManager;
import com.obtaro.iqfon.utils.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class RecentAdapter extends ArrayAdapter<Array> {
	private Context context;
	private List<CallLog> mLog;
	private LayoutInflater inflater;
	/**
	 * This is the row position that DailAsync turns into a log index, because the task takes no
	 * parameters.
	 */
	private int mPos;

	public RecentAdapter(Context context, List<CallLog> log) {
		super(context, R.layout.listview_recent);
		this.context = context;
		mLog = log;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public int getCount() {
		return mLog.size();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CartViewHolder mCart = null;
		if (convertView == null) {
			mCart = new CartViewHolder();
			convertView = inflater.inflate(R.layout.listview_recent, parent, false);
			mCart.tTitle = (TextView) convertView.findViewById(R.id.textView1);
			mCart.tNumber = (TextView) convertView.findViewById(R.id.textView2);
			mCart.tTime = (TextView) convertView.findViewById(R.id.textView3);
			mCart.tDate = (TextView) convertView.findViewById(R.id.textView4);
			convertView.setTag(mCart);
		} else {
			mCart = (CartViewHolder) convertView.getTag();
		}

		// the log is shown newest first
		try {
			// A row position maps to an index counted from the end: with five entries, position 0
			// reads index 4 and position 4 reads index 0.
			mCart.tTitle.setText(mLog.get(mLog.size() -position-1).Name);
			mCart.tNumber.setText(mLog.get(mLog.size() -position-1).Number);
			mCart.tTime.setText(mLog.get(mLog.size() -position-1).Time);
			// Today's date is formatted in the same pattern the stored dates are compared against.
			// A case-insensitive match shows "Today" instead of the date.
			SimpleDateFormat simpleFormat = new SimpleDateFormat("EEE, d MMM yyyy");
			String date = simpleFormat.format(Calendar.getInstance().getTime());
			if (mLog.get(mLog.size() -position-1).Date.equalsIgnoreCase(date)) {
				mCart.tDate.setText("Today");
			} else {
				mCart.tDate.setText(mLog.get(mLog.size() -position-1).Date);
			}
		} catch (Exception e) {
		}

		// Listeners are set again on every getView call, so a recycled row always acts on the
		// position it currently shows.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(position==0){
					final ProgressDialog mDialog = new ProgressDialog(MainActivity.mAct);
					mDialog.setMessage("Please Wait");
					mDialog.setCancelable(false);
					mDialog.show();
					try {
						Intent intent = new Intent(Intent.ACTION_CALL);
						// This dials the entry's Call field rather than its Number. NEW_TASK lets
						// startActivity run from a context that is not an activity.
						intent.setData(Uri.parse("tel:" + mLog.get(mLog.size()-position-1).Call));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
						mDialog.dismiss();
					} catch (Exception e) {
						mDialog.dismiss();
						Toast.makeText(context, "Problem calling number.", Toast.LENGTH_LONG).show();
					}
				}else{
					if (!isOnline()) {
						Toast.makeText(context, "There is no internet connection, You can dial your last call from your Recent menu", Toast.LENGTH_LONG).show();
					} else {
						// DailAsync reads the entry through mPos, so this assignment must come
						// before execute.
						mPos=position;
						new DailAsync().execute();
					}
				}
			}
		});
		
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// The CallLog object itself is handed on, and dialogRemove removes it from the
				// shared list with List.remove(Object).
				dialogRemove(mLog.get(mLog.size()-position-1));
				return true;
			}
		});

		return convertView;
	}

	private boolean isOnline() {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// When there is no active network, getActiveNetworkInfo gives null, and the resulting
			// exception is caught as offline.
			return cm.getActiveNetworkInfo().isConnectedOrConnecting();
		} catch (Exception e) {
			return false;
		}
	}

	static class CartViewHolder {
		TextView tTitle;
		TextView tNumber;
		TextView tTime;
		TextView tDate;
	}

	/**
	 * Runs the server lookup off the main thread. onPreExecute shows a progress dialog,
	 * doInBackground posts the request and parses the reply into a Customer, and onPostExecute
	 * either dials or shows a toast.
	 */
	class DailAsync extends AsyncTask<Void, Void, Customer> {
		
		private ProgressDialog mDialog;
		/**
		 * This flag may be set in onPreExecute or in doInBackground; once it is true,
		 * onPostExecute only dismisses and shows the internet error.
		 */
		private Boolean error=false;

		public DailAsync() {
		}

		@Override
		protected void onPreExecute() {
			if (!isOnline()) {
				// When offline, no dialog is created, so mDialog stays null; the error path in
				// onPostExecute checks for that before dismissing.
				error=true;
			} else {
				mDialog = new ProgressDialog(MainActivity.mAct);
				mDialog.setMessage("Please Wait");
				mDialog.setCancelable(false);
				mDialog.show();
			}
		}

		@Override
		protected Customer doInBackground(Void... arg0) {
			Customer res = new Customer();
			try {			
				String mNumber = mLog.get(mLog.size()-mPos-1).Number;
				// Everything but digits and dots is stripped, then a leading "00" is dropped. "+44
				// (20) 123" becomes "4420123", and "0044 20 123" becomes "004420123" and then
				// "4420123".
				mNumber=mNumber.replaceAll("[^\\d.]", "");
				if(mNumber.startsWith("00"))
					mNumber=mNumber.substring(2);
				// The user's favorite numbers are sent along with the destination, and the JSON
				// reply is parsed into a Customer.
				String result = Functions.FavSubmitDestination(MainActivity.mUser.customerID, mNumber,Utility.FavPhoneNumbers(MainActivity.mFav));
				Gson gson = new Gson();
				// When postMethod fails it returns null, and Gson turns null text into a null
				// Customer, which onPostExecute reports as an internet error.
				res = gson.fromJson(result, Customer.class);
			} catch (Exception e) {
				error = true;
			}
			return res;
		}

		@Override
		protected void onPostExecute(Customer res) {
			if (error) {
				if (mDialog != null)
					mDialog.dismiss();
				Toast.makeText(context, R.string.internet_error, Toast.LENGTH_SHORT).show();
			} else {
				if (res==null) {
					mDialog.dismiss();
					Toast.makeText(context, R.string.internet_error, Toast.LENGTH_SHORT).show();
				} else {
					// Code 200 means success. ServerResult.Data is saved to recents with the
					// entry's name, number and str field, then dialed with a "+" prefix.
					if (res.ServerResponse.Code == 200) {
						Utility.addToRecents(mLog.get(mLog.size() -mPos-1).Name, mLog.get(mLog.size() -mPos-1).Number,mLog.get(mLog.size() -mPos-1).str,res.ServerResult.Data);
						try {
							Intent intent = new Intent(Intent.ACTION_CALL);
							intent.setData(Uri.parse("tel:+" + res.ServerResult.Data));
							context.startActivity(intent);
							mDialog.dismiss();
						} catch (Exception e) {
							mDialog.dismiss();
							Toast.makeText(context, "Problem calling number.", Toast.LENGTH_LONG).show();
						}
					} else {
						mDialog.dismiss();
						// For any other code, the server's own message is shown.
						Toast.makeText(context, res.ServerResponse.Message, Toast.LENGTH_LONG).show();
					}

				}
			}
		}
	}
	
	/**
	 * Builds a custom confirmation dialog for one call. Yes removes the call from the fragment's
	 * shared list, rewrites the serialized list to the cache file and updates the fragment's list
	 * and empty views. No and the back button only dismiss the dialog.
	 */
	private void dialogRemove(final CallLog log) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_remove, null);

		Button bYes = (Button) layout.findViewById(R.id.btn_yes);
		Button bNo = (Button) layout.findViewById(R.id.btn_no);
		Button backBtn = (Button) layout.findViewById(R.id.btn_dialog);
		TextView txt = (TextView) layout.findViewById(R.id.dialog_text);
		txt.setText("Remove call?");

		final Dialog pDialog = new Dialog(inflater.getContext(), R.style.MyDialogTheme);
		pDialog.setContentView(layout);
		pDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x2AAAAAA));

		bYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				TabRecentFragment.mCalls.remove(log);

				File root = new File(CacheManager.FILES_DIRECTORY.getAbsolutePath() + File.separator + "Android" + File.separator + "data"
						+ File.separator + "com.obtaro.iqfon" + File.separator + "cache" + File.separator);

				if (!root.exists())
					root.mkdirs();

				// The same path string is used for the delete and for the write below, so the old
				// file is replaced by the current list.
				File file = new File(root + "call");
				if (file.exists())
					file.delete();

				// The whole list is serialized with ObjectOutputStream. A failed write is only
				// printed, and the removal from memory still stands.
				try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(root + "call"))) {
					oos.writeObject(TabRecentFragment.mCalls);
				} catch (IOException e) {
					e.printStackTrace();
				}
				pDialog.dismiss();
				TabRecentFragment.adapter.notifyDataSetChanged();
				// When the list is null or now empty, the no-records view replaces the list.
				if (TabRecentFragment.mCalls != null) {
					if (TabRecentFragment.mCalls.size() == 0) {
						TabRecentFragment.noRec.setVisibility(View.VISIBLE);
						TabRecentFragment.list.setVisibility(View.GONE);
					}

				} else {
					TabRecentFragment.noRec.setVisibility(View.VISIBLE);
					TabRecentFragment.list.setVisibility(View.GONE);

				}

			}
		});
		bNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				pDialog.dismiss();
			}
		});
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				pDialog.dismiss();
			}
		});

		pDialog.show();
	}

}
