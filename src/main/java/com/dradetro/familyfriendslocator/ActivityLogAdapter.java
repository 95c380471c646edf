/*
 * Adapts a JSON array of activity entries to list rows, newest first. The constructor copies the
 * array in reverse order. getView turns each object's date, type and text into a row. Entries
 * whose type starts with "000" become clickable rows that open ShowLocationMap with the entry
 * text, the member name, the image path and the date.
 */
package com.dradetro.familyfriendslocator;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLogAdapter extends BaseAdapter {
	private JSONArray mActivityLog;
	private String mMemberName;
	private String mImagePath;
	/**
	 * The inflater is static, so all adapters share one; each constructor call replaces it with
	 * one taken from its own activity.
	 */
	private static LayoutInflater inflater = null;
	private ActivityLogActivity mActivityLogActivity;
	
	public ActivityLogAdapter(ActivityLogActivity activityLogActivity,
			JSONArray activityLog, String memberName, String szImagePath) {
		mActivityLogActivity = activityLogActivity;
		
		// reverse the log order
		mActivityLog = new JSONArray();
		// The copy is reversed so the last stored element shows first: a log [a, b, c] becomes [c,
		// b, a]. An element that cannot be read is skipped and the rest are still copied.
		for(int i = activityLog.length() -1; i >= 0; i--) {
			try {
				mActivityLog.put(activityLog.get(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		mMemberName = memberName;
		mImagePath = szImagePath;
		inflater = (LayoutInflater) activityLogActivity.
		getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mActivityLog.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for a position outside the array, because the JSONException is only logged.
		Object o = null;
		try {
			o = mActivityLog.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return o;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Holder holder = new Holder();
		
		// A new row is inflated on every call; convertView is not reused.
		View rowView = inflater.inflate(R.layout.activity_log_line, null);
		// The tag holds the row's position.
		rowView.setTag(position);
		
		holder.tvTitle = (TextView) rowView.findViewById(R.id.activity_title);
		holder.tvDate = (TextView) rowView.findViewById(R.id.activity_date);
		
		try {
			JSONObject jo = (JSONObject) mActivityLog.get(position);
			
			final String entryDate = jo.getString(Helper.ENTRY_DATE);
			holder.tvDate.setText(entryDate);
			
			final String entryType = jo.getString(Helper.ENTRY_TYPE);
			final String entryText = jo.getString(Helper.ENTRY_TEXT);
			
			// entries not starting with "000" only show their text
			if(entryType.startsWith("000") == false) {
				holder.tvTitle.setText(entryText);
				rowView.findViewById(R.id.more_info).setVisibility(View.INVISIBLE);
				
			} else {
				// Types "0001" and "0002" get a string resource filled with the member name. Any
				// other "000" type leaves the title empty, but the row is still clickable.
				if(entryType.equals("0001")) {
					holder.tvTitle.setText(mActivityLogActivity.getString(R.string.sms_location_recieved_msg, mMemberName));
				
				} else if(entryType.equals("0002")) {
					holder.tvTitle.setText(mActivityLogActivity.getString(R.string.location_sent, mMemberName));
				}
				
				// location entries open the map on click
				rowView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent mapIntent = new Intent(mActivityLogActivity, ShowLocationMap.class);
                		// The entry's text is passed unchanged as the location data, together with
                		// the name, the image path and the entry date.
                		ShowLocationMap.addLocationDataToIntent(mapIntent, entryText, mMemberName, mImagePath, entryDate);
                		mActivityLogActivity.startActivity(mapIntent);
					}
				});
			}
			
		} catch (Exception e) {
		}
		
		// A missing key or a non-object element stops the filling early, and the row is returned
		// with whatever had been set so far.
		return rowView;
	}

	public class Holder
	{
	    TextView tvTitle;
	    TextView tvDate;
	}

}
