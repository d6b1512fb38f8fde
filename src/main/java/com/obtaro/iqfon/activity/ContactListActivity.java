/*
 * Lists contacts under first-letter section headers, with a search box that filters them and a
 * side letter strip that jumps the list to a group. getContact turns contacts into rows plus the
 * alphabet and sections lookups. getContactsDetails hands the rows to the adapter, then on a later
 * UI pass binds it and draws the strip via updateList. displayListItem maps each strip touch to a
 * header row, and each search edit reruns getContact on the matching contacts.
 */
package com.obtaro.iqfon.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obtaro.iqfon.R;
import com.obtaro.iqfon.adapter.ContactListFavAdapter;
import com.obtaro.iqfon.data.Contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class ContactListActivity extends Activity {
	private ListView list;
	/**
	 * One entry per group, in order of appearance: {letter, row index of its header, row index of
	 * its last row}.
	 */
	private List<Object[]> alphabet;
	private ContactListFavAdapter adapter;
	private EditText editText;
	/**
	 * Maps a group letter to its header row; getContact fills it and displayListItem reads it.
	 */
	private HashMap<String, Integer> sections = new HashMap<String, Integer>();
	private int sideIndexHeight;
	/**
	 * Static and shared by the strip's touch listener and SideIndexGestureListener, which shifts
	 * them by each scroll step.
	 */
	private static float sideIndexX;
	private static float sideIndexY;
	private int indexListSize;
	public static boolean EDITED;
	
	public static Activity mActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);

		adapter = new ContactListFavAdapter(getApplicationContext());
		EDITED = false;
		mActivity = this;

		list = (ListView) findViewById(R.id.list_contact);
		Button back = (Button) findViewById(R.id.back_btn);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});

		getContact(MainActivity.mContacts);

		editText = (EditText) findViewById(R.id.textId);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// Searches only on the search action with a non-empty query; anything else hides
				// the keyboard and returns false so default handling continues.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						&& !editText.getText().toString()
								.equalsIgnoreCase("")) {
					search();
					handled = true;
				} else
					keyboardHide();
				return handled;
			}
		});

		// listener for textview search
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				search();

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				search();
			}
		});
		
		list.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				// Returning false lets the list still scroll and take clicks once the keyboard is
				// hidden.
				return false;
			}
			
		});

		LinearLayout layout = (LinearLayout) findViewById(R.id.dummyView);
		layout.requestFocus();

	}
	
	/**
	 * Draws the strip by halving the label count until each label gets 20 pixels, then taking
	 * every delta-th group. Example: 26 groups on a 300 pixel strip allow 15; 26 halves to 13,
	 * delta is 26 / 13 = 2, and i runs 1, 3, ..., 25. A strip under 20 pixels tall halves the
	 * count to 0, so delta falls back to 1 and every letter is drawn.
	 */
	public void updateList(){
		
		LinearLayout sideIndex = (LinearLayout) findViewById(R.id.sideIndex);
		sideIndex.removeAllViews();
		
		indexListSize = alphabet.size();
		if (indexListSize < 1)
			return;

		// max size that will fit actual sideindex height
		int indexMaxSize = (int) Math.floor(sideIndex.getHeight() / 20);
		int tmpIndexListSize = indexListSize;
		
		while (tmpIndexListSize > indexMaxSize) {
			tmpIndexListSize = tmpIndexListSize / 2;
		}
		
		double delta;
		
		if (tmpIndexListSize > 0)
			delta = indexListSize / tmpIndexListSize;
		else
			delta = 1;
		
		TextView tmpTV;
		String tmpLetter;

		for (double i = 1; i <= indexListSize; i = i + delta) {
			
			Object[] tmpIndexItem = alphabet.get((int) i - 1);
			
			tmpLetter = tmpIndexItem[0].toString();

			tmpTV = new TextView(getApplicationContext());
			tmpTV.setText(tmpLetter);
			tmpTV.setTextColor(0xFF5D5D5D);
			tmpTV.setGravity(Gravity.CENTER);
			tmpTV.setTextSize(15);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			tmpTV.setLayoutParams(params);
			sideIndex.addView(tmpTV);

		}

		sideIndexHeight = sideIndex.getHeight();

		sideIndex.setOnTouchListener(new View.OnTouchListener() {
			// when the user scrolls on the sideIndex
			public boolean onTouch(View v, MotionEvent event) {
				sideIndexX = event.getX();
				sideIndexY = event.getY();
				displayListItem();
				// Returning true keeps the gesture's following move events coming here, so
				// dragging along the strip keeps jumping.
				return true;
			}

		});
	}

	/**
	 * Splits the strip height evenly over all groups, including those without a drawn label, and
	 * selects the touched group's header row. Example: 520 pixels over 26 groups is 20 each, so y
	 * = 65 picks index 3; positions past the last group are ignored.
	 */
	public void displayListItem() {


		LinearLayout sideIndex = (LinearLayout) findViewById(R.id.sideIndex);

		// compute number of pixels for every side index item
		sideIndexHeight = sideIndex.getHeight();
		double pixelPerIndexItem = (double) sideIndexHeight / indexListSize;

		// compute the item index for given event position belongs to
		int itemPosition = (int) (sideIndexY / pixelPerIndexItem);
		if (itemPosition < alphabet.size()) {
			// get the item (we can do it since we know item index)

			Object[] indexItem = alphabet.get(itemPosition);

			int subitemPosition = sections.get(indexItem[0]);

			list.setSelection(subitemPosition);

		}


	}

	/**
	 * Groups contacts in their given order and starts a new group whenever the upper-cased first
	 * character changes, so only adjacent names share one; each Name needs at least one character.
	 * Example: Anna, Adam, Bob gives rows [A, Anna, Adam, B, Bob], alphabet {A,0,2} and {B,3,4},
	 * and sections A to 0, B to 3.
	 */
	private void getContact(List<Contact> mContacts) {
		List<ContactListFavAdapter.Row> rows = new ArrayList<ContactListFavAdapter.Row>();
		int start = 0;
		int end = 0;
		String previousLetter = null;
		Pattern numberPattern = Pattern.compile("[0-9]");

		alphabet = new ArrayList<Object[]>();
		Object[] tmpIndexItem = null;
		for (int i = 0; i < mContacts.size(); i++) {
			String firstLetter = mContacts.get(i).Name.substring(0, 1)
					.toUpperCase(Locale.UK);

			// group numeric names under #
			if (numberPattern.matcher(firstLetter).matches())
				firstLetter = "#";

			// if we are not on the same letter, close the previous group
			if (previousLetter != null && !firstLetter.equals(previousLetter)) {
				// The closing group ends at the last row added, so the next header lands at end +
				// 1.
				end = rows.size() - 1;
				tmpIndexItem = new Object[3];
				tmpIndexItem[0] = previousLetter.toUpperCase(Locale.UK);
				tmpIndexItem[1] = start;
				tmpIndexItem[2] = end;
				alphabet.add(tmpIndexItem);

				start = end + 1;
			}

			if (!firstLetter.equals(previousLetter)) {
				rows.add(new ContactListFavAdapter.Section(firstLetter));
				sections.put(firstLetter, start);
			}

			rows.add(new ContactListFavAdapter.Item(
					mContacts.get(i)));

			previousLetter = firstLetter;
		}

		if (previousLetter != null) {
			// save the last letter
			tmpIndexItem = new Object[3];
			tmpIndexItem[0] = previousLetter.toUpperCase(Locale.UK);
			tmpIndexItem[1] = start;
			tmpIndexItem[2] = rows.size() - 1;

			alphabet.add(tmpIndexItem);
		}

		getContactsDetails(rows);

	}

	private void getContactsDetails(List<ContactListFavAdapter.Row> rows) {
		adapter.setRows(rows);
		// Bind to our new adapter.
		list.post(new Runnable() {
			@Override
			public void run() {
				// Runs after getContactsDetails returns, on a later turn of the UI thread's queue,
				// so updateList reads sideIndex's height at that time.
				list.setAdapter(adapter);
				updateList();
			}
		});

	}
	
	public static void finishThis() {
		mActivity.finish();
	}
	
	/**
	 * Case-insensitive substring match on Name. An empty query matches every contact; a query with
	 * no match rebuilds from an empty list, leaving no rows and an empty strip.
	 */
	private void search() {
		String strSearch = editText.getText().toString();

		List<Contact> result = new ArrayList<Contact>();
		for (Contact element : MainActivity.mContacts) {
			if (element.Name.toUpperCase(Locale.UK).contains(
					strSearch.toUpperCase(Locale.UK))) {
				result.add(element);
			}
		}

		 if (result.size() > 0)
			 getContact(result);
		 else 
			 if (strSearch.length() == 0)
				 getContact(MainActivity.mContacts);
			 else
			 getContact(result);

	}
	
	
	/**
	 * Shifts the stored strip position by each scroll step and jumps the list while both
	 * coordinates stay non-negative.
	 */
	class SideIndexGestureListener extends
			GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {

			sideIndexX = sideIndexX - distanceX;
			sideIndexY = sideIndexY - distanceY;

			if (sideIndexX >= 0 && sideIndexY >= 0) {
				displayListItem();
			}

			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}

	public void keyboardHide() {
		try {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

			// A null current focus throws here and is swallowed.
			inputManager.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (EDITED)
			ContactListFavAdapter.setupList();
		
	}

}
