/*
 * Renders a ListView of header rows and contact rows, and fetches each contact's thumbnail through
 * Universal Image Loader. A tap calls dialogContact, which stores the contact, the dialog's
 * context and its number list in static fields and then calls setupList. setupList lists the
 * contact's device numbers at once without rates. When online, it also starts a Task thread that
 * requests rates from the server and replaces the dialog's adapter from the UI thread. setupList
 * and closeDialog are static and read these fields, so dialogContact must run before either of
 * them.
 */
package com.obtaro.iqfon.adapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obtaro.iqfon.R;
import com.obtaro.iqfon.activity.ContactListActivity;
import com.obtaro.iqfon.activity.MainActivity;
import com.obtaro.iqfon.core.Functions;
import com.obtaro.iqfon.data.Contact;
import com.obtaro.iqfon.data.DataRate;
import com.obtaro.iqfon.data.MyPhone;
import com.obtaro.iqfon.data.Rates;
import com.obtaro.iqfon.utils.Utility;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * This adapter backs a sectioned list of Section headers and Item contacts. Tapping an item opens
 * a dialog with the contact's numbers. The static fields hold the contact, list and context of the
 * most recent dialog, so setupList reads whichever dialog was opened last; a Task keeps the ones
 * of the dialog that started it.
 */
public class ContactListFavAdapter extends BaseAdapter {

	/**
	 * Null until setRows is called; getCount and getItem need it set.
	 */
	private List<Row> rows;
	/**
	 * Starts as the constructor's context and is replaced by the dialog's context in
	 * dialogContact; isOnline and setupList read it.
	 */
	static Context mContext;
	private LayoutInflater mInflater;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	/**
	 * Shows the placeholder while loading, for an empty URI and on failure, and caches images both
	 * in memory and on disk.
	 */
	DisplayImageOptions options;
	static Contact mContact;
	static ListView list;
	public static Dialog dialog;

	public ContactListFavAdapter(Context context) {
		mContext = context;
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_placeholder)
				.showImageForEmptyUri(R.drawable.ic_placeholder).showImageOnFail(R.drawable.ic_placeholder)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();

		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setRows(List<Row> rows) {
		this.rows = rows;
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Row getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// two view types: Item and Section
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Must stay within 0..1 to match getViewTypeCount, because the ListView recycles views
		// separately for each type.
		return (getItem(position) instanceof Section) ? 1 : 0;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		if (getItemViewType(position) == 0) {

			// Recycled views only come from rows of the same type, so the tag cast to
			// RecordHolderItem holds.
			RecordHolderItem holder = null;
			if (convertView == null) {
				holder = new RecordHolderItem();
				convertView = mInflater.inflate(R.layout.row_item, parent, false);
				holder.txtTitle = (TextView) convertView.findViewById(R.id.textView1);
				holder.imageItem = (ImageView) convertView.findViewById(R.id.imageView);

				convertView.setTag(holder);
			} else {
				holder = (RecordHolderItem) convertView.getTag();
			}
			final Item item = (Item) getItem(position);
			holder.txtTitle.setText(item.contact.Name);

			// The contact's content URI is passed to the loader as a string, together with the
			// placeholder options and the fade-in listener.
			ImageLoader.getInstance().displayImage("" + Uri.withAppendedPath(Contacts.CONTENT_URI, item.contact.contactId),
					holder.imageItem, options, animateFirstListener);
			// The listener is set on every bind, so a recycled row opens the contact it now shows
			// rather than an earlier one.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogContact(parent.getContext(), item.contact);
				}
			});
		} else {
			// Section rows keep no holder and look up their TextView on each bind.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_section, parent, false);
			}
			final Section section = (Section) getItem(position);
			TextView textView = (TextView) convertView.findViewById(R.id.textView1);
			textView.setText(section.text);
		}

		return convertView;
	}

	static class RecordHolderItem {
		TextView txtTitle;
		ImageView imageItem;
	}

	private void dialogContact(Context context, Contact contact) {

		// Stored statically because setupList and isOnline read it instead of taking parameters.
		mContact = contact;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(R.layout.dialog_contact, null);
		// From here on, the static context is the one the inflater came from.
		mContext = layout.getContext();

		dialog = new Dialog(inflater.getContext(), R.style.MyDialogTheme);
		dialog.setContentView(layout);
		// The dialog is shown first; its views are sized and filled afterwards.
		dialog.show();
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x02AAAAAA));

		ImageView UserImage = (ImageView) layout.findViewById(R.id.user_image);
		RelativeLayout mLayout = (RelativeLayout) layout.findViewById(R.id.layout_dialog);
		TextView mUser = (TextView) layout.findViewById(R.id.user_name);
		list = (ListView) layout.findViewById(R.id.list);

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int mWidth = display.getWidth();
		int mHeight = display.getHeight();

		ViewGroup.LayoutParams params_layout = mLayout.getLayoutParams();
		// On a 1080x1920 display the dialog layout is 810 px wide and 1440 px high, and the photo
		// height below is 1080*9/17 = 571 px.
		params_layout.height = (mHeight * 3) / 4;
		params_layout.width = (mWidth * 3) / 4;
		mLayout.setLayoutParams(params_layout);

		ViewGroup.LayoutParams params = UserImage.getLayoutParams();
		params.height = (mWidth * 9) / 17;
		UserImage.setLayoutParams(params);

		// Relies on list being assigned just above, with mContact and mContext already set.
		setupList();

		mUser.setText(mContact.Name);

		Uri contact_Uri = Uri.withAppendedPath(Contacts.CONTENT_URI, mContact.contactId);
		InputStream photo_stream = Contacts.openContactPhotoInputStream(mContext.getContentResolver(), contact_Uri,
				true);

		if (photo_stream != null) {
			BufferedInputStream buf = new BufferedInputStream(photo_stream, 8192);
			UserImage.setImageBitmap(BitmapFactory.decodeStream(buf));
			try {
				photo_stream.close();
			} catch (IOException e) {
			}
		} else {
			UserImage.setImageResource(R.drawable.ic_placeholder_large);
		}
	}

	/**
	 * Any exception, such as a null network info when no network is active, yields false.
	 */
	private static boolean isOnline() {
		boolean connected = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			connected = cm.getActiveNetworkInfo().isConnectedOrConnecting();
		} catch (Exception e) {
		}

		return connected;
	}

	/**
	 * This dismisses the most recently shown dialog. dialog is null until dialogContact has run.
	 */
	public static void closeDialog() {
		dialog.dismiss();
	}
	
	public static void setupList() {

		// Cleared each time the number list is rebuilt.
		ContactListActivity.EDITED = false;
		
		ArrayList<String> mPhone = Utility.getPhoneNumbers(mContact.contactId, mContext);

		// When the contact has no phone list, the dialog's list stays empty and no rate request is
		// made.
		if (mContact.phone != null) {
			ArrayList<MyPhone> mPhones = Utility.setPhone(mContact, null, mPhone);
			NumberFavAdapter adapter = new NumberFavAdapter(mContext, mContact, mPhones, ContactListActivity.mActivity);
			list.setAdapter(adapter);

			if (isOnline()) {
				new Thread(new Task()).start();
			}
		}
	}

	public static class Task implements Runnable {
		Rates rate;
		// the dialog that asks: a dialog opened later keeps its own contact's rates
		final Contact contact = mContact;
		final Context context = mContext;
		final ListView numbers = list;

		@Override
		public void run() {
			try {
				String DestinationNumbers = "";

				// Numbers here come from contact.phone, while the UI-thread step re-reads them
				// from the device. For example, "+1 (555) 123" and "44 77" are sent as "1555123,
				// 4477".
				for (int i = 0; i < contact.phone.size(); i++) {
					String number = contact.phone.get(i).replaceAll(" ", "").replaceAll("\\W", "");
					if (i == 0) {
						DestinationNumbers = number;
					} else {
						DestinationNumbers += ", " + number;
					}
				}

				// Any exception here or during parsing ends the task quietly and leaves the
				// rate-less adapter in place.
				String result = Functions.GetRate(MainActivity.mUser.customerID, DestinationNumbers);

				Gson gson = new Gson();
				rate = gson.fromJson(result, Rates.class);

				numbers.post(new Runnable() {

					@Override
					public void run() {
						// Only code 200 replaces the adapter. Data is a JSON string decoded as a
						// DataRate array and matched against the freshly read numbers.
						if (rate != null && rate.ServerResponse.Code == 200) {
							Gson gson = new Gson();
							DataRate[] mRate = gson.fromJson(rate.ServerResult.Data, DataRate[].class);
							ArrayList<String> mPhone = Utility.getPhoneNumbers(contact.contactId, context);
							ArrayList<MyPhone> mPhones = Utility.setPhone(contact, mRate, mPhone);
							NumberFavAdapter adapter = new NumberFavAdapter(context, contact, mPhones,
									ContactListActivity.mActivity);
							numbers.setAdapter(adapter);
						}
					}
				});
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Fades a thumbnail in over 500 ms only the first time its URI finishes loading; later binds
	 * of the same URI show it without animation.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static, so it is shared by every adapter instance. Entries are never removed, so it
		 * grows by one for each distinct URI.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	// View Types
	public abstract static class Row {
	}

	/**
	 * Header row drawn with row_section, showing its text.
	 */
	public static final class Section extends Row {
		public final String text;

		public Section(String text) {
			this.text = text;
		}
	}

	/**
	 * Contact row drawn with row_item; tapping it opens the number dialog for its contact.
	 */
	public static final class Item extends Row {
		public final Contact contact;

		public Item(Contact contact) {
			this.contact = contact;
		}
	}
}
