/*
 * Binds a list of favourite contacts to a grid in reverse order, so the last list entry appears
 * first, and loads each contact's photo from its contacts URI. A tap dials the favourite. If the
 * favourite already has a didPhone, the call is placed at once. Otherwise a DailAsync task asks
 * the server for a number, stores it on the matching entries, saves the list through addFav and
 * then dials. A long press asks for confirmation, removes the entry from MainActivity.mFav,
 * rewrites the cache file and refreshes TabFavFragment.adapter. The mfav field carries the tapped
 * entry from the click handler into DailAsync.
 */
package com.obtaro.iqfon.adapter;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obtaro.iqfon.R;
import com.obtaro.iqfon.activity.MainActivity;
import com.obtaro.iqfon.core.Functions;
import com.obtaro.iqfon.data.Customer;
import com.obtaro.iqfon.data.Fav;
import com.obtaro.iqfon.fragment.TabFavFragment;
import com.obtaro.iqfon.utils.CacheManager;
import com.obtaro.iqfon.utils.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * The Array type argument is never used for storage; all rows come from mFav, and getCount
 * overrides the adapter's own count.
 */
public class FavAdapter extends ArrayAdapter<Array> {

	Context context;
	private List<Fav> mFav;
	/**
	 * Set in the click handler just before DailAsync runs, then read by the task in both
	 * doInBackground and onPostExecute.
	 */
	private Fav mfav;
	/**
	 * Treated as pixels: each cell's height is one third of it, so 1080 gives 360.
	 */
	private int mWidth;

	private LayoutInflater mInflater;
	DisplayImageOptions options;
	/**
	 * One listener serves every row; its static list makes each image fade in only on the first
	 * completed load of its URI.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	public FavAdapter(Context context, List<Fav> fav, int width) {
		super(context, R.layout.grid_fav);
		this.context = context;
		mFav = fav;
		mWidth = width;

		mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The same placeholder shows while loading, for an empty URI and on failure; results are
		// cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_placeholder)
				.showImageForEmptyUri(R.drawable.ic_placeholder)
				.showImageOnFail(R.drawable.ic_placeholder).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).build();

	}

	@Override
	public int getCount() {
		return mFav.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		RecordHolder holder;
		// Recycled rows reuse the holder stored in the tag, so the children are looked up only
		// once per inflated view.
		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.grid_fav, parent, false);

			holder = new RecordHolder();
			holder.layout = (RelativeLayout) convertView.findViewById(R.id.layout_grid);
			ViewGroup.LayoutParams params  = holder.layout.getLayoutParams();
			// The params object is changed in place, so the cell keeps this height, and recycled
			// views keep it too.
			params.height = mWidth/3;
			holder.txtTitle = (TextView) convertView.findViewById(R.id.offer_text);
			holder.imageItem = (ImageView) convertView.findViewById(R.id.offer_image);
			holder.txtPhone = (TextView) convertView.findViewById(R.id.offer_number);
			convertView.setTag(holder);

		} else {
			holder = (RecordHolder) convertView.getTag();
		}

		// favourites are shown newest first
		holder.txtTitle.setText(mFav.get(mFav.size() - position - 1).Name);
		// The index runs backwards: with 5 entries, position 0 reads index 4 and position 4 reads
		// index 0. Every handler below uses the same mapping so that each action hits the entry
		// that is shown.
		holder.txtPhone.setText(mFav.get(mFav.size() - position - 1).phone);
		
		// The photo URI is the contacts content URI with the entry's str appended, turned into a
		// string for the loader.
		ImageLoader.getInstance().displayImage(""+Uri
				  .withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
						  					mFav.get(mFav.size() - position - 1).str), holder.imageItem, options, animateFirstListener);
				 
	

		// Listeners are set again on every bind, so a recycled view acts on the entry now at its
		// position.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View mainView) {
				mfav = mFav.get(mFav.size() - position - 1);
				// Without a stored didPhone, a number must be fetched from the server, which needs
				// a network; with one, the call needs no connection.
				if (mfav.didPhone == null) {
					if(!isOnline()){
						Toast.makeText(context,
								"There is no internet connection, You can dial your last call from your Recent menu",
								Toast.LENGTH_LONG).show();
					}else{
						// The task checks connectivity again itself in onPreExecute.
						new DailAsync().execute();
					}
				} else {
					final ProgressDialog mDialog = new ProgressDialog(context);
					mDialog.setMessage("Please Wait");
					mDialog.setCancelable(false);
					mDialog.show();
					try {
						// The recents entry is written before the intent starts, so it is recorded
						// even if starting the call throws.
						Utility.addToRecents(mfav.Name, mfav.phone, mfav.str,
								mfav.didPhone);
						// ACTION_CALL dials directly and needs the call-phone permission; a
						// SecurityException lands in the catch below. NEW_TASK lets a non-activity
						// context start it.
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent.setData(Uri.parse("tel:" + mfav.didPhone));
						callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(callIntent);
						mDialog.dismiss();
					} catch (Exception ex) {
						mDialog.dismiss();
						Toast.makeText(context, "Problem calling number.",
								Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning true consumes the long press, so the click listener does not fire as
				// well.
				dialogRemove(mFav.get(mFav.size() - position - 1));
				return true;
			}
		});

		return convertView;
	}

	/**
	 * Returns true only if an active network exists and is connected or connecting; a null network
	 * info throws inside the try and leaves false.
	 */
	private boolean isOnline() {
		boolean retValue = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			retValue = cm.getActiveNetworkInfo().isConnectedOrConnecting();
		} catch (Exception e) {
		}
		return retValue;
	}

	/**
	 * Publishes this adapter's list as MainActivity.mFav, replaces the serialized copy on disk
	 * with the whole list, and refreshes the grid. DailAsync calls it after storing a didPhone.
	 */
	private void addFav() {
		MainActivity.mFav = mFav;
		// save favourites to the cache file
		File cacheDir = new File(CacheManager.FILES_DIRECTORY
				.getAbsolutePath()
				+ File.separator
				+ "Android"
				+ File.separator
				+ "data"
				+ File.separator
				+ "com.obtaro.iqfon" + File.separator + "cache" + File.separator);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		File file = new File(cacheDir + "data");
		if (file.exists()) {
			file.delete();
		}
		// Try-with-resources closes the stream; a failed write is only printed, so after the
		// delete above the file may be missing or partial.
		try (ObjectOutputStream oos = new ObjectOutputStream(
				new FileOutputStream(cacheDir + "data"))) {
			// The whole list is written as one object, so the list and each Fav must be
			// Serializable; otherwise NotSerializableException is thrown and caught above.
			oos.writeObject(mFav);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The refresh goes through the fragment's static adapter, not through this instance.
		TabFavFragment.adapter.notifyDataSetChanged();
	}

	/**
	 * Shows a yes/no dialog for one favourite. Yes removes the matching entry from
	 * MainActivity.mFav, saves the list as addFav does, and shows the empty text once nothing is
	 * left.
	 */
	private void dialogRemove(final Fav favorite) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_remove, null);
		Button bYes = (Button) layout.findViewById(R.id.btn_yes);
		Button bNo = (Button) layout.findViewById(R.id.btn_no);
		Button backBtn = (Button) layout.findViewById(R.id.btn_dialog);
		final Dialog pDialog = new Dialog(inflater.getContext(),
				R.style.MyDialogTheme);
		pDialog.setContentView(layout);
		pDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x02AAAAAA));

		bYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int position = 0;
				// The loop compares Name, str and phone ignoring case and keeps the last index
				// where all three match.
				for (int i = 0; i < MainActivity.mFav.size(); i++) {
					if (favorite.Name
							.equalsIgnoreCase(MainActivity.mFav.get(i).Name)
							&& favorite.str
									.equalsIgnoreCase(MainActivity.mFav.get(i).str)
							&& favorite.phone
									.equalsIgnoreCase(MainActivity.mFav.get(i).phone)) {
						position = i;
					}
				}
				MainActivity.mFav.remove(position);
				// save favourites to the cache file
				File cacheDir = new File(CacheManager.FILES_DIRECTORY.getAbsolutePath()
						+ File.separator
						+ "Android"
						+ File.separator
						+ "data"
						+ File.separator
						+ "com.obtaro.iqfon"
						+ File.separator + "cache" + File.separator);
				if (!cacheDir.exists()) {
					cacheDir.mkdirs();
				}
				File file = new File(cacheDir + "data");
				if (file.exists()) {
					file.delete();
				}
				try (ObjectOutputStream oos = new ObjectOutputStream(
						new FileOutputStream(cacheDir + "data"))) {
					
					Log.e("hi",""+MainActivity.mFav.size());
					oos.writeObject(MainActivity.mFav);
				} catch (IOException e) {
					e.printStackTrace();
				}
				pDialog.dismiss();
				TabFavFragment.adapter.notifyDataSetChanged();
				// Once the last favourite is removed, the fragment's empty-list message becomes
				// visible.
				if (MainActivity.mFav.size() == 0) {
					TabFavFragment.noFavText.setVisibility(View.VISIBLE);
				}
			}
		});

		bNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pDialog.dismiss();
			}
		});

		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pDialog.dismiss();
			}
		});

		pDialog.show();
	}

	/**
	 * Holds a row's child views in its tag, so rebinding a recycled row skips findViewById.
	 */
	static class RecordHolder {
		TextView txtTitle,txtPhone;
		ImageView imageItem;
		RelativeLayout layout;
	}

	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static and synchronized, so every adapter instance and the loader threads share it for
		 * the life of the process; contains scans it linearly.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					// Fades the bitmap in over 500 milliseconds, and only for a URI not yet in the
					// list.
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
	
	/**
	 * Fetches a dial number for mfav in the background, then stores it, saves the list and calls
	 * it. The error flag carries failures from onPreExecute and doInBackground to onPostExecute.
	 */
	class DailAsync extends AsyncTask<Void, Void, Customer> {
		private ProgressDialog mDialog;
		private Boolean error = false;

		public DailAsync() {
		}

		@Override
		protected void onPreExecute() {
			// When offline, no dialog is shown but doInBackground still runs; the flag alone makes
			// onPostExecute show the internet error.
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
			// res starts as an empty Customer. If Gson gets null or empty input, it returns null,
			// and onPostExecute handles that as an error.
			Customer res = new Customer();
			String result;
			try {
				String mNumber = mfav.phone;
				// Keeps only digits and dots, then drops a leading 00. For example, "0044 20"
				// becomes "004420" and then "4420", and "+44 20" becomes "4420".
				mNumber = mNumber.replaceAll("[^\\d.]", "");
				if(mNumber.startsWith("00")){
					mNumber = mNumber.substring(2);
				}
				// The request carries the customer ID, the cleaned number and a value built from
				// the whole favourites list.
				result = Functions.FavSubmitDestination(
						MainActivity.mUser.customerID, mNumber, Utility.FavPhoneNumbers(mFav));
				Gson gson = new Gson();
				res = gson.fromJson(result, Customer.class);
			} catch (Exception e) {
				error = true;
			}
			return res;
		}

		@Override
		protected void onPostExecute(Customer res) {
			if (error) {
				if (mDialog != null) {
					mDialog.dismiss();
				}
				Toast.makeText(context, R.string.internet_error,
						Toast.LENGTH_SHORT).show();
			} else {
				if (res == null) {
					if (mDialog != null) {
						mDialog.dismiss();
					}
					Toast.makeText(context, R.string.internet_error,
							Toast.LENGTH_SHORT).show();
				} else {
					// Only code 200 counts as success; any other code shows the server's own
					// message.
					if (res.ServerResponse.Code == 200) {
						mDialog.dismiss();
						Utility.addToRecents(mfav.Name,mfav.phone,mfav.str,res.ServerResult.Data);
						// With the number stored on the entry, later taps dial it directly without
						// a server call.
						mfav.didPhone = res.ServerResult.Data;
						// Walks backwards and replaces each entry whose str matches the tapped
						// one, ignoring case, with the tapped entry. Removing and then inserting
						// at the same index leaves size and order unchanged.
						for(int i = mFav.size() ; i > 0 ; i--){
							if(mFav.get(i-1).str.equalsIgnoreCase(mfav.str)){
								mFav.remove(i - 1);
								mFav.add(i-1, mfav);
							}
						}
						// The list is saved before dialing, so the new number is kept even if the
						// call fails to start.
						addFav();
						try {
							Intent callIntent = new Intent(Intent.ACTION_CALL);
							callIntent.setData(Uri.parse("tel:" + res.ServerResult.Data));
							callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(callIntent);
							mDialog.dismiss();
						} catch (Exception ex) {
							mDialog.dismiss();
							Toast.makeText(context, "Problem calling number.",
									Toast.LENGTH_LONG).show();
						}
					} else {
						mDialog.dismiss();
						Toast.makeText(context, res.ServerResponse.Message,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}

	}

}
