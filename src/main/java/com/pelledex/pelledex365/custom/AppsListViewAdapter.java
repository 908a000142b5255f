/*
 * List adapter that shows each ThirdPartyApp from the supplied list as one row holding only its
 * app name. The adapter keeps the caller's list reference instead of copying it, so changes the
 * caller makes to that list appear on the next refresh of the list view.
 */
package com.pelledex.pelledex365.custom;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelledex.pelledex365.R;
import com.pelledex.pelledex365.entity.ThirdPartyApp;

import java.util.ArrayList;

public class AppsListViewAdapter extends BaseAdapter {
	Activity context;
	ArrayList<ThirdPartyApp> thirdPartyApps;
	
	public AppsListViewAdapter(Activity context, ArrayList<ThirdPartyApp> thirdPartyApps){
		this.context=context;
		this.thirdPartyApps=thirdPartyApps;
	}

	@Override
	public int getCount() {
		// A null list makes this throw, while an empty list simply shows no rows.
		return thirdPartyApps.size();
	}

	@Override
	public Object getItem(int position) {
		return thirdPartyApps.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot be used to tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A fresh row is inflated on every call; the recycled view is not reused
		View rowView = context.getLayoutInflater().inflate(R.layout.app_list_item, null);
		ViewHolder holder = new ViewHolder();
		holder.appName=(TextView) rowView.findViewById(R.id.app_name);
		rowView.setTag(holder);
		
		holder.appName.setText(thirdPartyApps.get(position).getAppName());
		
		return rowView;
	}
	
	private class ViewHolder {
		TextView appName;
		
	}

}
