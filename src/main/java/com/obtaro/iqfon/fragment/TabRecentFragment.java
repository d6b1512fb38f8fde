/*
 * Lists the stored call history. The list is reloaded from Utility.getCalls on each resume and
 * replaced by a no-recent label when the result is null or empty. The list, adapter, label and
 * call list are static fields, so every instance shares whichever values were set last.
 */
package com.obtaro.iqfon.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obtaro.iqfon.R;
import com.obtaro.iqfon.adapter.RecentAdapter;
import com.obtaro.iqfon.data.CallLog;
import com.obtaro.iqfon.utils.Utility;

import java.util.List;

public class TabRecentFragment extends Fragment {

	private View mRootView;
	public static ListView list;
	public static RecentAdapter adapter;
	public static TextView noRec;
	public static List<CallLog> mCalls;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	         Bundle savedInstanceState) {
	    // Inflate the layout for this fragment
	    
	    if (container == null) {
	        // No container, so there is no view to create.
	        return null;
	    }	
		
		 mRootView = inflater.inflate(R.layout.fragment_recent,container, false);
		 
		 list = (ListView) mRootView.findViewById(R.id.list_recent);
		 noRec = (TextView) mRootView.findViewById(R.id.text_no_recent);
		
		
		return mRootView;
	}
	
	@Override
	public void onResume() {
		 // A new RecentAdapter is built on each resume, so the list shows the calls as stored at
		 // that moment. The list view and the empty label are toggled opposite each other, so
		 // exactly one of them is visible.
		 mCalls =  Utility.getCalls();
		if(mCalls!=null){
			if(mCalls.size()!=0){
				noRec.setVisibility(View.GONE);
				list.setVisibility(View.VISIBLE);
				   adapter = new RecentAdapter(mRootView.getContext(), mCalls);
					list.setAdapter(adapter);
			}else{
				noRec.setVisibility(View.VISIBLE);
				list.setVisibility(View.GONE);
			}
		}else{
			noRec.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
		}
		
		super.onResume();
	}

}
