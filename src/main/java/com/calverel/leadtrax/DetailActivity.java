/*
 * Shows one scanned contact, lets the user edit its notes, and uploads the record. The contact
 * arrives as JSON in an intent extra. onResume swaps it for the copy stored under the per-venue
 * key, matched by badge, so changes made on the reason-codes screen appear here. Saving writes the
 * notes back into that stored array. Uploading builds a pipe-separated record and sends it by a
 * Volley GET, with the loading overlay shown until a response or an error arrives.
 */
package com.calverel.leadtrax;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calverel.datamodels.ContactData;
import com.calverel.datamodels.ReasonCodeData;
import com.calverel.datamodels.VenueData;
import com.calverel.helperclasses.Common;
import com.calverel.helperclasses.LoadingView;
import com.calverel.helperclasses.VolleySingleton;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Stays null when no contact extra was given or its badge is no longer stored; save and upload
	 * check it before use.
	 */
	private ContactData mContactData;
	private Common commonObj;
	private LoadingView loadingView;
	private VenueData venueData;
	private RequestQueue requestQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		commonObj = new Common(this);
		loadingView = findViewById(R.id.loadingView);
		requestQueue =VolleySingleton.getInstance(this).getRequestQueue();

		if (getIntent().hasExtra(Common.KEY_SINGLE_SCANNED_CONTACT_DATA)) {
			mContactData = new Gson().fromJson(getIntent().getStringExtra(Common.KEY_SINGLE_SCANNED_CONTACT_DATA),
					ContactData.class);
		}

		// Must be set before onResume runs, because fetchSavedContactData reads venueData.id.
		venueData=new Gson().fromJson(commonObj.getStringValue(Common.KEY_VENUE_DATA), VenueData.class);

		findViewById(R.id.detail_reasonCodesButton).setOnClickListener(this);
		findViewById(R.id.detail_uploadButton).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if(mContactData!=null){
			// Reloads by badge so the stored copy replaces the one from the intent. When no match
			// is found the contact becomes null and the views keep their earlier values.
			mContactData=fetchSavedContactData(mContactData.getBadge());
			if(mContactData!=null)
				setValues(mContactData);
		}
	}

	ContactData fetchSavedContactData(String badge) {
		// Case-insensitive linear search on badge; returns the first match, or null when nothing
		// is stored for this venue or no badge matches.
		ContactData[] contactDataList = new Gson().fromJson(commonObj.getStringValue(Common.KEY_SCANNED_CONTACT_DATA+venueData.id),
				ContactData[].class);

		for(int i=0;contactDataList!=null && i<contactDataList.length;i++){
			if(contactDataList[i].getBadge().equalsIgnoreCase(badge))
				return contactDataList[i];
		}
		return null;
	}

	private void setValues(ContactData contactData) {

		((TextView) findViewById(R.id.detail_contactNameTextView))
				.setText("Name: " + contactData.getFirst() + " " + contactData.getLast());

		((TextView) findViewById(R.id.detail_contactBadgeTextView))
				.setText("Badge #: " + contactData.getBadge());

		((TextView) findViewById(R.id.detail_contactAddressTextView))
				.setText("Address: " + contactData.getAddress1() + ", " + contactData.getCity() + " "
						+ contactData.getState());
		
		// The address line shows only for a validated user.
		if (commonObj.getBooleanValue(Common.KEY_IS_USER_VALID)){
			findViewById(R.id.detail_contactAddressTextView).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.detail_contactAddressTextView).setVisibility(View.GONE);
		}
		// Null notes leave the field as it is; otherwise the caret is placed after the last
		// character.
		if(contactData.getNotes()!=null) {
			((EditText) findViewById(R.id.detail_notesEditTextView)).setText(contactData.getNotes());
			((EditText) findViewById(R.id.detail_notesEditTextView)).setSelection(contactData.getNotes().length());
		}

		((TextView) findViewById(R.id.detail_contactScanTimeTextView))
				.setText("Scan Time: " + Common.FORMAT_TO_SHOW.format(contactData.getScannedTime()));

		// Keeps the soft keyboard hidden when the screen opens, even though the notes field can be
		// edited.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.done, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;

			case R.id.menu_done:
				if (mContactData == null)
					commonObj.showAlertDialog(Common.ALERT_HEADING,
							"Could not save notes because no attendee badge displayed");
				else {
					// Notes are saved locally first. The upload is then queued, and finish runs
					// right away without waiting for the server's answer.
					saveData();
					uploadScannedData();
					finish();
				}
				break;
		}
		return false;
	}

	private void saveData() {
		// Notes are trimmed and set on the in-memory contact as well as on the stored entry.
		mContactData.setNotes(((EditText) findViewById(R.id.detail_notesEditTextView)).getText().toString().trim());

		ContactData[] contactDataList = new Gson().fromJson(commonObj.getStringValue(Common.KEY_SCANNED_CONTACT_DATA+venueData.id),
				ContactData[].class);

		// Only the first badge match is updated. The whole array is then rewritten as JSON and
		// WAS_UPDATED is raised.
		for(int i=0;i<contactDataList.length;i++){
			if(contactDataList[i].getBadge().equalsIgnoreCase(mContactData.getBadge())){
				contactDataList[i].setNotes(((EditText) findViewById(R.id.detail_notesEditTextView)).getText().toString().trim());
				break;
			}
		}

		commonObj.setStringValue(Common.KEY_SCANNED_CONTACT_DATA+venueData.id, new Gson().toJson(contactDataList));
		commonObj.setBooleanValue(Common.WAS_UPDATED, true);
	}

	@Override
	public void onClick(View view) {

		if (view.getId() == R.id.detail_reasonCodesButton) {
			Intent intent = new Intent(DetailActivity.this, ReasonCodesActivity.class);
			if (mContactData != null) {
				intent.putExtra(Common.KEY_SINGLE_SCANNED_CONTACT_DATA,new Gson().toJson(mContactData,
								ContactData.class));
			}
			startActivity(intent);
		}
		if(view.getId()==R.id.detail_uploadButton){
			uploadScannedData();
		}
	}

	/**
	 * One digit per reason code in list order, 1 when selected. For example, three codes with only
	 * the second selected give 010. With no list, twenty zeros are sent.
	 */
	private String calculateReasonCodeString(ContactData contactData) {
		if (contactData.getReasonCodesList() == null)
			return "00000000000000000000";

		StringBuilder sb = new StringBuilder();
		ReasonCodeData[] reasonCodesList = contactData.getReasonCodesList();

		for (int i = 0; i < reasonCodesList.length; i++) {
			if (reasonCodesList[i].getIsSelected()) {
				sb.append("1");
			} else
				sb.append("0");
		}
		return sb.toString();

	}

	/**
	 * Record format is badge|yyyy-MM-dd|hh:mm aa|reasons|notes; e.g. badge 123 with codes 010 and
	 * note hi gives 123|<date>|<time>|010|hi. Notes are read from the field first, so unsaved
	 * edits are uploaded.
	 */
	String getDataToUpload() {
		StringBuilder sb = new StringBuilder();
		mContactData.setNotes(((EditText) findViewById(R.id.detail_notesEditTextView)).getText().toString().trim());

		sb.append(mContactData.getBadge());
		sb.append("|");

		sb.append(Common.FORMAT_TO_UPLOAD_DATE.format(mContactData.getScannedTime()));
		sb.append("|");

		sb.append(Common.FORMAT_TO_UPLOAD_TIME.format(mContactData.getScannedTime()));
		sb.append("|");

		sb.append(calculateReasonCodeString(mContactData));
		sb.append("|");

		// Null notes add nothing, so the record still ends after the fourth separator.
		if (mContactData.getNotes() == null)
			sb.append("");
		else
			sb.append(mContactData.getNotes());

		return sb.toString();
	}
	void uploadScannedData(){

		if(mContactData==null){
			commonObj.showAlertDialog(Common.ALERT_HEADING, "Scan a badge to upload");
			return;
		}

		String data=getDataToUpload();
		Common.LOG(data);
		// The separators are appended unconditionally, so data is never empty and the upload
		// depends on KEY_IS_USER_VALID.
		if(data.length()>0 && commonObj.getBooleanValue(Common.KEY_IS_USER_VALID)){

			VenueData savedVenueData=new Gson().fromJson(commonObj.getStringValue(Common.KEY_VENUE_DATA), VenueData.class);
			String accountId="";

			try {
				// The whole record is encoded so its pipes and spaces survive inside the data
				// query parameter; UTF-8 is always supported, so the catch does not fire in
				// practice.
				data=URLEncoder.encode(data, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			try {
				accountId=URLEncoder.encode(commonObj.getStringValue(Common.KEY_ACCOUNT_ID), "utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			// The venue short description goes through Uri.encode. The machine id comes from
			// getUniqueCode, which creates and stores one if none exists.
			String apiUrl=Common.BASE_URL + "ltSaveScans?accountid=" + accountId
					+ "&venue=" + Uri.encode(savedVenueData.descshort) + "&machineid=" + commonObj.getUniqueCode()
					+ "&data=" + data;

			Common.LOG(apiUrl);

			JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.GET, apiUrl, null, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {

					// The server reports success by the text true in ltSaveScansResult, compared
					// without regard to case.
					try {
						// any result but "true" means the server did not save the record
						if (!response.getString("ltSaveScansResult").equalsIgnoreCase("true"))
							commonObj.showAlertDialog(Common.ALERT_HEADING, "There is some problem in uploading data.");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The overlay is hidden after a success, a failure reply or a malformed
					// response alike.
					loadingView.hide();
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					error.printStackTrace();
					loadingView.hide();
					commonObj.showAlertDialog(Common.ALERT_HEADING, "There is some problem in uploading data.");
				}
			});
			// 10-second timeout per attempt, with Volley's default retry count and backoff
			// multiplier.
			jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(Common.MY_SOCKET_TIMEOUT_MS,
														DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
														DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			
			// The request is queued and the overlay shown only when a network is available;
			// otherwise nothing further happens.
			if(commonObj.isNetworkAvailable()) {
				loadingView.show();
				requestQueue.add(jsonObjectRequest);
			}
		}else{
			// Since data is never empty, this branch is reached only for an unvalidated user.
			if (!commonObj.getBooleanValue(Common.KEY_IS_USER_VALID))
				commonObj.showAlertDialog(Common.ALERT_HEADING, "Please validate your account");
		}
		
	}
	
	/**
	 * Unlike Common.showAlertDialog, pressing OK also closes this screen.
	 */
	private void showAlert(String msg) {
		AlertDialog alertDialog = new AlertDialog.Builder(DetailActivity.this).create();
		alertDialog.setTitle(Common.ALERT_HEADING);
		alertDialog.setMessage(msg);
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});

		alertDialog.show();
	}

}
