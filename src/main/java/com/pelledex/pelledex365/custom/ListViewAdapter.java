/*
 * List adapter that shows each TagProfile from the supplied list as a row with its name and its
 * library name. Rows are recycled: a new row is inflated only when no convertView is passed, and
 * its two TextViews are cached in a holder stored as the view's tag, so later calls skip the view
 * lookups.
 */
package com.pelledex.pelledex365.custom;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelledex.pelledex365.R;
import com.pelledex.pelledex365.entity.TagProfile;

import java.util.ArrayList;

public class ListViewAdapter extends BaseAdapter {
	Activity context;
	ArrayList<TagProfile> tagProfile;
	
	public ListViewAdapter(Activity context,ArrayList<TagProfile> tagProfile){
		this.context=context;	
		this.tagProfile=tagProfile;
	}
	
	@Override
	public int getCount() {
		// A null list makes this throw, while an empty list shows no rows.
		return tagProfile.size();
	}

	@Override
	public Object getItem(int position) {
		return tagProfile.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot be used to tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		  View rowView = convertView;
		  LayoutInflater mInflater = context.getLayoutInflater();
		  // A recycled row always carries a holder, because every row inflated here gets one
		  // before it is returned.
		  if (convertView == null) {
		   rowView = mInflater.inflate(R.layout.list_item, null);
		   holder = new ViewHolder();
		   holder.txtViewTagProfile = (TextView) rowView.findViewById(R.id.tagProfile_name);
		   holder.txtViewLibrary = (TextView) rowView.findViewById(R.id.library_name);
		   rowView.setTag(holder);
		  }
		  else{
			  holder = (ViewHolder) rowView.getTag();
		  }
		  // Text is set on every call, including for recycled rows, so a reused row never keeps
		  // the values of its previous position.
		  holder.txtViewTagProfile.setText(tagProfile.get(position).getName());
		  holder.txtViewLibrary.setText(tagProfile.get(position).getLibraryName());
		  return rowView;
	}
	
	private class ViewHolder {
		TextView txtViewTagProfile,txtViewLibrary;
		
	}

}
