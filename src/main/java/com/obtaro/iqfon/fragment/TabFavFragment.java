/*
 * Shows the user's favourites in a grid. The adapter is rebuilt from MainActivity.mFav on every
 * resume, and a no-favourites label is shown when that list is null or empty. The add button
 * clears MainActivity.SMS_INVITE and opens ContactListActivity. noFavText and adapter are static,
 * so the latest instance's values are shared across all instances.
 */
package com.obtaro.iqfon.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.obtaro.iqfon.R;
import com.obtaro.iqfon.activity.ContactListActivity;
import com.obtaro.iqfon.activity.MainActivity;
import com.obtaro.iqfon.adapter.FavAdapter;

public class TabFavFragment extends Fragment {

	private View mRootView;
	private GridView grid;
	public static TextView noFavText;
	public static FavAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	         Bundle savedInstanceState) {
	    // Inflate the layout for this fragment
	    
	    if (container == null) {
	        // No container, so there is no view to create.
	        return null;
	    }	
		
		 mRootView = inflater.inflate(R.layout.fragment_fav,container, false);
		 
		 Button addFav = (Button) mRootView.findViewById(R.id.add_fav);
		 noFavText = (TextView) mRootView.findViewById(R.id.no_fav);
		 addFav.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MainActivity.SMS_INVITE = false;
				mRootView.getContext().startActivity(new Intent(mRootView.getContext(),ContactListActivity.class));
				
			}
		});
		
		return mRootView;
	}
	 
	
	@Override
	public void onResume() {
		super.onResume();
		setupPage();
	}

	 /**
	  * Runs on each resume so the grid follows changes to MainActivity.mFav made while the tab was
	  * away. The display width in pixels is handed to FavAdapter. An empty list only shows the
	  * label and leaves any earlier adapter on the grid.
	  */
	 private void setupPage() {
		 grid = (GridView) mRootView.findViewById(R.id.gridview);
			if(MainActivity.mFav!=null){
				noFavText.setVisibility(View.GONE);
				if(MainActivity.mFav.size()!=0){
					Display display =getActivity().getWindowManager().getDefaultDisplay(); 
					int width = display.getWidth();
					adapter = new FavAdapter(mRootView.getContext(),MainActivity.mFav, width);
					grid.setAdapter(adapter);
				}else{
					noFavText.setVisibility(View.VISIBLE);
				}
			}else{
				noFavText.setVisibility(View.VISIBLE);
			}
		
	 }
	 
	

}
