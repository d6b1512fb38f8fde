/*
 * Shows contacts picked for an invitation as list rows with name, phone and contact photo, and
 * lets a long press remove a row after confirmation. The removal acts on InviteFriendActivity's
 * static mTextList and mAdapter, not on this adapter's own list, then shows the activity's empty
 * text once nothing is left. Photos go through the image loader with a placeholder and fade in
 * only on the first successful load of each URI.
 */
package com.obtaro.iqfon.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obtaro.iqfon.R;
import com.obtaro.iqfon.activity.InviteFriendActivity;
import com.obtaro.iqfon.data.Fav;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * The Array type argument is unused; rows come from mContact, and getCount overrides the adapter's
 * own count.
 */
public class InviteAdapter extends ArrayAdapter<Array> {

	private Context context;
	private ArrayList<Fav> mContact;
	private LayoutInflater mInflater;
	/**
	 * The removal dialog is inflated and built with this activity rather than the adapter's
	 * context.
	 */
	private Activity mActivity;
	DisplayImageOptions options;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	public InviteAdapter(Context context, ArrayList<Fav> item, Activity act) {
		super(context, R.layout.row_invite);
		this.context = context;
		mContact = item;
		mActivity = act;

		mInflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Options match FavAdapter's: the same placeholder while loading, for an empty URI and on
		// failure, with memory and disk caching.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_placeholder)
		.showImageForEmptyUri(R.drawable.ic_placeholder)
		.showImageOnFail(R.drawable.ic_placeholder).cacheInMemory(true)
		.cacheOnDisk(true).considerExifParams(true).build();
	}

	@Override
	public int getCount() {
		return mContact.size();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		CartViewHolder holder;

		// A new row stores its looked-up children in the tag; recycled rows read them back.
		if (convertView == null) {
			holder = new CartViewHolder();

			convertView = mInflater.inflate(R.layout.row_invite, parent, false);
			holder.tTitle = (TextView) convertView
					.findViewById(R.id.user_name);

			holder.tNumber = (TextView) convertView
					.findViewById(R.id.user_phone_text);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.imageView);

			convertView.setTag(holder);

		} else {
			holder = (CartViewHolder) convertView.getTag();
		}
		
		// Any exception while binding is swallowed; a photo that can't be looked up shows the
		// placeholder.
		try {
			holder.tTitle.setText(mContact.get(position).Name);
			holder.tNumber.setText(mContact.get(position).phone);
			
			ImageLoader.getInstance().displayImage(""+Uri
					  .withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
							  					mContact.get(position).str), holder.imageView, options, animateFirstListener);
		} catch (Exception e) {
			// Resetting the image keeps a recycled row from showing the photo of the contact it
			// showed before.
			holder.imageView.setImageResource(R.drawable.ic_placeholder);
		}

		// position is captured at bind time, so the long press removes the index this row had when
		// it was last bound.
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				dialogRemove(position);
				return true;
			}
		});

		return convertView;
	}

	static class CartViewHolder {

		TextView tTitle;
		TextView tNumber;
		ImageView imageView;

	}

	/**
	 * Removes by index from InviteFriendActivity.mTextList, not from mContact, so pos must be
	 * valid for that list.
	 */
	private void dialogRemove(final int pos) {
		LayoutInflater inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_remove, null);
		Button bYes = (Button) layout.findViewById(R.id.btn_yes);
		Button bNo = (Button) layout.findViewById(R.id.btn_no);
		Button backBtn = (Button) layout.findViewById(R.id.btn_dialog);
		final Dialog pDialog = new Dialog(mActivity,
				R.style.MyDialogTheme);
		pDialog.setContentView(layout);
		pDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x02AAAAAA));

		bYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog closes first; then the entry is removed and the activity's adapter is
				// told to redraw.
				pDialog.dismiss();
				InviteFriendActivity.mTextList.remove(pos);
				InviteFriendActivity.mAdapter.notifyDataSetChanged();
				// An empty list after removal makes the activity's empty-state text visible.
				if(InviteFriendActivity.mTextList.size()==0){
					InviteFriendActivity.mEmptyText.setVisibility(View.VISIBLE);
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
	
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * A separate static list from FavAdapter's, so a URI shown in both adapters fades in once
		 * in each.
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

}
