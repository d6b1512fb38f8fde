/*
 * Shows a searchable list of country entries for rates, each a comma-separated string from the
 * countryCodes array resource. onCreate loads the full array once into mResult and shows it; after
 * that, every edit to the search field calls search(), which rebuilds the filtered list from
 * mGroup and swaps in a new RatesAdapter. A search key press with text in the field also runs
 * search(), and any other editor action hides the soft keyboard.
 */
package com.obtaro.iqfon.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obtaro.iqfon.R;
import com.obtaro.iqfon.adapter.RatesAdapter;

import java.util.ArrayList;
import java.util.List;

public class RatesActivity extends Activity {
	
	/**
	 * Public static so RatesForCountryActivity can read it; that activity splits it on commas and
	 * uses the second field as a flag name and query key, and the third as the display name.
	 */
	public static String mCode;
	private String mGroup[];
	private ArrayList<String> mResult;
	private EditText mEdit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rates);
		Button mBack_btn = (Button) findViewById(R.id.back_btn);
		mBack_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mGroup = getResources().getStringArray(R.array.countryCodes);
		// mResult keeps the unfiltered entries so search() can put the full list back when the
		// query is empty.
		mResult = new ArrayList<String>();
        for (int i=0;i<mGroup.length;i++ ) {
        	mResult.add(mGroup[i]);
        }
		ListView list = (ListView) findViewById(R.id.list_rates);
		list.setAdapter(new RatesAdapter(getApplicationContext(), mResult));
		mEdit = (EditText) findViewById(R.id.textId);
		mEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Consumes only a search action with non-empty text; for anything else it hides
				// the keyboard and returns false so the default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH && !mEdit.getText().toString().equalsIgnoreCase("")) {
					search();
					return true;
				} else {
					keyboardHide();
					return false;
				}
			}
		});
		List<String> filterArray = new ArrayList<String>();
		for (String mCountry : mGroup) {
			String mData[] = mCountry.split(",");
			filterArray.add(mData[2]);
		}
		mEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// search() runs from both onTextChanged and afterTextChanged, so each edit filters
				// twice; the result is the same both times because search() always starts again
				// from mGroup.
				search();
			}

			@Override
			public void afterTextChanged(Editable s) {
				search();
			}

		});
		LinearLayout dummyView=(LinearLayout) findViewById(R.id.dummyView);
		// Gives focus to this layout rather than the search field when the screen opens, as long
		// as the layout is focusable.
		dummyView.requestFocus();
	}
	

	private void search() {
		String strSearch = mEdit.getText().toString();
		ArrayList<String> mNewResult = new ArrayList<String>();
		for (String mCountry : mGroup) {
			String mData[] = mCountry.split(",");
			// Each entry needs at least three comma fields or this index throws. The third field
			// is matched case-sensitively against the upper-cased query, so typing "an" looks for
			// "AN". An empty query matches every entry, because every string contains "".
			if(mData[2].contains(strSearch.toUpperCase())){
				mNewResult.add(mCountry);
			}
		}
		if(mNewResult.size() > 0){
			ListView list = (ListView) findViewById(R.id.list_rates);
			list.setAdapter(new RatesAdapter(getApplicationContext(), mNewResult));
		}else{
			// Reached only with zero matches: an empty query then shows the full list, and any
			// other query shows an empty list.
			if (strSearch.length() == 0) {
				ListView list = (ListView) findViewById(R.id.list_rates);
				list.setAdapter(new RatesAdapter(getApplicationContext(), mResult));
			} else {
				ListView list = (ListView) findViewById(R.id.list_rates);
				list.setAdapter(new RatesAdapter(getApplicationContext(), mNewResult));
			}
		}
		
	}

	public void keyboardHide() {
		try {
			InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			// getCurrentFocus() can return null when no view has focus; the catch then swallows
			// the exception and the keyboard is left as it is.
			inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
		}
	}
	
}
