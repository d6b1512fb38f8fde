/*
 * Shows MainActivity.mContacts as a list split into first-letter sections, with a side strip of
 * letters for jumping and a label showing the user's own number in international form. getContact
 * walks the contacts once to build header and item rows, the alphabet table and the sections map.
 * getContactsDetails then hands the rows to the adapter and posts the adapter hookup and
 * updateList to the list's UI queue. Search-field edits filter by name and rebuild through the
 * same path, and side-strip touches turn a y position into an alphabet entry and scroll there via
 * sections. myStatus picks between attaching the adapter (0) and only notifying it.
 */
package com.obtaro.iqfon.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.obtaro.iqfon.R;
import com.obtaro.iqfon.activity.MainActivity;
import com.obtaro.iqfon.adapter.ContactListAdapter;
import com.obtaro.iqfon.adapter.ContactListFavAdapter;
import com.obtaro.iqfon.data.Contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class TabContactListFragment extends Fragment {

	/**
	 * Maps each letter to the row index of that letter's header; getContact fills it and
	 * displayListItem reads it for setSelection. Entries are overwritten per letter but never
	 * removed between rebuilds.
	 */
	private HashMap<String, Integer> sections = new HashMap<String, Integer>();
	private EditText editText;
	/** The search field's watcher, added at each resume and removed at each pause. */
	private TextWatcher watcher;
	private ContactListAdapter adapter;
	private ListView list;
	/**
	 * Holds one entry per section in list order, as {letter, header row index, last row index};
	 * each getContact run replaces it, and its size drives the side strip.
	 */
	private List<Object[]> alphabet;
	private int sideIndexHeight;
	/**
	 * Static, so every instance shares it; the side strip's touch listener sets it and
	 * SideIndexGestureListener shifts it by scroll distances.
	 */
	private static float sideIndexX;
	private static float sideIndexY;
	private int indexListSize;
	/**
	 * Passed to getContact as first: 0 attaches the adapter to the list and any other value only
	 * notifies it. onPause resets it to 0, and a value of 1 at resume skips looking up the number
	 * label and list view again.
	 */
	public static int myStatus;
	/**
	 * Cleared in onCreateView; if it is true when the fragment pauses,
	 * ContactListFavAdapter.setupList() runs.
	 */
	public static boolean EDITED;
	private View mRootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// With no parent container there is nowhere to attach a view, so nothing is inflated.
		if (container == null) {
			return null;
		}

		mRootView = inflater.inflate(R.layout.fragment_contact_list, container, false);

		EDITED = false;

		// This is the single adapter for the view; later rebuilds only swap its rows through
		// setRows, so the list keeps the same adapter object.
		adapter = new ContactListAdapter(mRootView.getContext());

		return mRootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		myStatus = 0;
		editText.removeTextChangedListener(watcher);
		if (EDITED) {
			ContactListFavAdapter.setupList();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Status 1 rebuilds by notifying only and reuses the list field found by an earlier
		// resume.
		if (myStatus == 1) {
			getContact(MainActivity.mContacts, 1);
		} else {
			TextView mNumber = (TextView) mRootView.findViewById(R.id.my_number);
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			// The country code and number are joined as text; parse reads the result as a US
			// number unless the string is itself in international form, and on failure the label
			// is hidden.
			String phoneNumber = MainActivity.mUser.countryCode + MainActivity.mUser.customerNumber;
			try {
				Phonenumber.PhoneNumber phNumberProto = phoneUtil.parse(phoneNumber, "US");
				String internationalFormat = phoneUtil.format(phNumberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
				mNumber.setText("My Number: " + internationalFormat);
			} catch (NumberParseException e) {
				e.printStackTrace();
				mNumber.setVisibility(View.GONE);

			}

			// This must be set before getContact, because getContactsDetails posts its work to
			// this view.
			list = (ListView) mRootView.findViewById(R.id.list_contact);
			getContact(MainActivity.mContacts, 0);
		}

		// EditText
		editText = (EditText) mRootView.findViewById(R.id.textId);

		// The field is cleared before this resume's watcher is added, so the reset starts no
		// search; onPause already removed the previous watcher.
		editText.setText("");

		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the search action with non-empty text is consumed; anything else hides the
				// keyboard and returns false, so the default editor handling still runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (!editText.getText().toString().equalsIgnoreCase("")) {
						search();
						handled = true;
					}
				}
				if (!handled)
					keyboardHide();

				return handled;
			}

		});
		editText.addTextChangedListener(watcher = new TextWatcher() {

			public void afterTextChanged(Editable s) {
				search();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				search();
			}

		});

		// Touching the list hides the keyboard; returning false lets the ListView still scroll and
		// take clicks.
		list.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				return false;
			}
		});

		mRootView.findViewById(R.id.dummyView).requestFocus();
	}

	/**
	 * Redraws the side strip from alphabet, showing every letter when all of them fit at 20 px
	 * each and otherwise every delta-th letter. displayListItem still maps touch positions onto
	 * the full alphabet.
	 */
	public void updateList() {
		LinearLayout sideIndex = (LinearLayout) mRootView.findViewById(R.id.sideIndex);
		sideIndex.removeAllViews();
		indexListSize = alphabet.size();

		if (indexListSize < 1) {
			return;
		}

		// This is integer division, so a 400 px strip fits 20 labels; a strip not yet measured has
		// height 0 and gives 0.
		int indexMaxSize = (int) Math.floor(sideIndex.getHeight() / 20);
		int tmpIndexListSize = indexListSize;
		// Halves until the count fits: 26 letters and 20 slots give 13, so delta = 26 / 13 = 2 and
		// the loop shows letters 1, 3, ..., 25. With 0 slots the count halves to 0 and delta falls
		// back to 1, so all letters are shown. The division is done on ints, so 27 / 13 gives 2.
		while (tmpIndexListSize > indexMaxSize) {
			tmpIndexListSize = tmpIndexListSize / 2;
		}
		double delta;
		if (tmpIndexListSize > 0) {
			delta = indexListSize / tmpIndexListSize;
		} else {
			delta = 1;
		}

		TextView tmpTV;
		for (double i = 1; i <= indexListSize; i += delta) {
			Object[] tmpIndexItem = alphabet.get((int) i - 1);
			String tmpLetter = tmpIndexItem[0].toString();
			tmpTV = new TextView(mRootView.getContext());
			tmpTV.setText(tmpLetter);
			tmpTV.setTextColor(Color.rgb(93, 93, 93));
			tmpTV.setGravity(Gravity.CENTER);
			tmpTV.setTextSize(15);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			tmpTV.setLayoutParams(params);
			sideIndex.addView(tmpTV);
		}

		sideIndexHeight = sideIndex.getHeight();

		sideIndex.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				sideIndexX = event.getX();
				sideIndexY = event.getY();
				displayListItem();
				// The event is consumed, so the later moves of a drag arrive here too.
				return true;
			}
		});
	}

	/**
	 * Divides the strip height by the full alphabet size rather than by the labels drawn, so each
	 * letter owns an equal band. For example, a 520 px strip with 26 letters gives 20 px per
	 * letter, and y = 130 selects position 6, the seventh letter, whose header row comes from
	 * sections.
	 */
	public void displayListItem() {
		LinearLayout sideIndex = (LinearLayout) mRootView.findViewById(R.id.sideIndex);
		sideIndexHeight = sideIndex.getHeight();
		double pixelPerIndexItem = (double) sideIndexHeight / indexListSize;
		int itemPosition = (int) (sideIndexY / pixelPerIndexItem);

		// A touch below the last band gives a position past the end and is ignored.
		if (itemPosition < alphabet.size()) {
			Object[] indexItem = alphabet.get(itemPosition);
			// getContact puts every alphabet letter into sections, so this lookup finds it.
			int subitemPosition = sections.get(indexItem[0]);
			list.setSelection(subitemPosition);
		}
	}

	/**
	 * Android re-creates fragments through a public no-argument constructor.
	 */
	public TabContactListFragment() {
	}

	@SuppressWarnings("unused")
	private void getContactsDetails(int first) {
		adapter = new ContactListAdapter(mRootView.getContext());

		List<ContactListAdapter.Row> rows = new ArrayList<ContactListAdapter.Row>();
		int start = 0;
		int end = 0;
		String previousLetter = null;
		Pattern numberPattern = Pattern.compile("[0-9]");

		alphabet = new ArrayList<Object[]>();

		if (MainActivity.mContacts != null) {
			if (MainActivity.mContacts.size() != 0) {

				for (int i = 0; i < MainActivity.mContacts.size(); i++) {
					String firstLetter = MainActivity.mContacts.get(i).Name.substring(0, 1).toUpperCase(Locale.UK);

					// Group numbers together in the scroller
					if (numberPattern.matcher(firstLetter).matches()) {
						firstLetter = "#";
					}

					// If we've changed to a new letter, add the previous
					// letter to the alphabet scroller
					if (previousLetter != null) {
						if (!firstLetter.toUpperCase(Locale.UK).equals(previousLetter.toUpperCase(Locale.UK))) {
							end = rows.size() - 1;
							Object[] tmpIndexItem = new Object[3];
							tmpIndexItem[0] = previousLetter.toUpperCase(Locale.UK);
							tmpIndexItem[1] = start;
							tmpIndexItem[2] = end;
							alphabet.add(tmpIndexItem);

							start = end + 1;
						}
					}

					// Check if we need to add a header row
					if (!firstLetter.equals(previousLetter)) {
						rows.add(new ContactListAdapter.Section(firstLetter));
						sections.put(firstLetter, start);
					}

					// Add the contact to the list
					rows.add(new ContactListAdapter.Item(MainActivity.mContacts.get(i)));
					previousLetter = firstLetter;

				}
				if (previousLetter != null) {
					// Save the last letter
					Object[] tmpIndexItem = new Object[3];
					tmpIndexItem[0] = previousLetter.toUpperCase(Locale.UK);
					tmpIndexItem[1] = start;
					tmpIndexItem[2] = rows.size() - 1;
					alphabet.add(tmpIndexItem);
				}

				adapter.setRows(rows);

				if (first == 0) {
					list.post(new Runnable() {
						public void run() {
							list.setAdapter(adapter);
							updateList();
						}
					});
				} else {
					list.post(new Runnable() {
						public void run() {
							adapter.notifyDataSetChanged();
							updateList();
						}
					});
				}
			} else {
				Log.e("hi", "prob 2");
			}
		} else {
			Log.e("hi", "prob 1");
		}
	}

	/**
	 * Walks the contacts in order and starts a new section whenever the first-letter key changes,
	 * so equal keys must be adjacent; a key that appears again later gets a second section, and
	 * sections keeps its latest start. Each Name must be non-null and non-empty. For example, Ann,
	 * Bob, Bill give rows [A, Ann, B, Bob, Bill], alphabet {A,0,1} and {B,2,4}, and sections A→0,
	 * B→2. An empty list yields no rows and an empty alphabet.
	 */
	private void getContact(List<Contact> mContacts, int first) {

		List<ContactListAdapter.Row> rows = new ArrayList<ContactListAdapter.Row>();
		int start = 0;
		int end = 0;
		String previousLetter = null;
		Pattern numberPattern = Pattern.compile("[0-9]");

		alphabet = new ArrayList<Object[]>();

		for (int i = 0; i < mContacts.size(); i++) {
			// UK-locale upper-casing gives 'a' and 'A' one key whatever the device locale.
			String firstLetter = mContacts.get(i).Name.substring(0, 1).toUpperCase(Locale.UK);

			// Group numbers together in the scroller
			if (numberPattern.matcher(firstLetter).matches()) {
				// Only a single ASCII digit becomes '#'; other symbols keep keys of their own.
				firstLetter = "#";
			}

			// If we've changed to a new letter, add the previous
			// letter to the alphabet scroller
			if (previousLetter != null && !firstLetter.equals(previousLetter)) {
				// end is the last row so far, which is the previous section's last item; the new
				// header goes at end + 1.
				end = rows.size() - 1;
				Object[] tmpIndexItem = new Object[3];
				tmpIndexItem[0] = previousLetter.toUpperCase(Locale.UK);
				tmpIndexItem[1] = start;
				tmpIndexItem[2] = end;
				alphabet.add(tmpIndexItem);

				start = end + 1;
			}

			// Check if we need to add a header row
			if (!firstLetter.equals(previousLetter)) {
				rows.add(new ContactListAdapter.Section(firstLetter));
				sections.put(firstLetter, start);
			}

			// Add the contact to the list
			rows.add(new ContactListAdapter.Item(mContacts.get(i)));
			previousLetter = firstLetter;

		}
		if (previousLetter != null) {
			// Save the last letter
			Object[] tmpIndexItem = new Object[3];
			tmpIndexItem[0] = previousLetter.toUpperCase(Locale.UK);
			tmpIndexItem[1] = start;
			tmpIndexItem[2] = rows.size() - 1;
			alphabet.add(tmpIndexItem);
		}
		getContactsDetails(rows, first);
	}

	/**
	 * setRows runs at once, but attaching or notifying and the updateList call are posted, so they
	 * run later on the UI thread, after the current callback returns. The notify path (first != 0)
	 * relies on an earlier first == 0 build having attached the adapter.
	 */
	private void getContactsDetails(List<ContactListAdapter.Row> rows, int first) {
		adapter.setRows(rows);

		if (first == 0) {
			list.post(new Runnable() {
				public void run() {
					list.setAdapter(adapter);
					updateList();
				}
			});
		} else {
			list.post(new Runnable() {
				public void run() {
					adapter.notifyDataSetChanged();
					updateList();
				}
			});
		}
	}

	/**
	 * Keeps contacts whose Name contains the field text, ignoring case in the UK locale, so 'an'
	 * keeps Ann and Diana. An empty field matches every name, since contains("") is true, which
	 * means clearing the search restores the full list. The rebuild passes myStatus, so at 0 the
	 * adapter is attached again.
	 */
	private void search() {
		String strSearch = editText.getText().toString();

		List<Contact> result = new ArrayList<Contact>();
		for (Contact element : MainActivity.mContacts) {
			if (element.Name.toUpperCase(Locale.UK).contains(strSearch.toUpperCase(Locale.UK)))
				result.add(element);
		}
		if (result.size() > 0) {
			getContact(result, myStatus);
		} else {
			if (strSearch.length() == 0) {
				getContact(MainActivity.mContacts, myStatus);
			} else {
				getContact(result, myStatus);
			}
		}
	}

	/**
	 * Method hiding keyboard
	 */
	public void keyboardHide() {
		// Any failure, such as a null getCurrentFocus when no view has focus, is swallowed, and
		// the keyboard is left as it is.
		try {
			InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

			inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
		}
	}

	/**
	 * Moves the stored touch point by each scroll step. distanceX and distanceY are the previous
	 * position minus the current one, so subtracting them follows the finger. The list jumps only
	 * while both coordinates stay non-negative.
	 */
	class SideIndexGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			sideIndexX = sideIndexX - distanceX;
			sideIndexY = sideIndexY - distanceY;

			if (sideIndexX >= 0 && sideIndexY >= 0) {
				displayListItem();
			}

			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}
}
