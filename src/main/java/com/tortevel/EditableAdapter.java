package com.tortevel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.misc.objc.NSDictionary;
import com.misc.objc.NSNotificationCenter;

import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter whose rows' edit and delete views, when clicked, post "click button" with the
 * row's map as object and the clicked view's id under "button id".
 */
public class EditableAdapter extends SimpleAdapter {
	public EditableAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NSDictionary params = new NSDictionary();
				params.put("button id", v.getId());
				NSNotificationCenter.defaultCenter().postNotification("click button", getItem(position), params);
			}
		};
		row.findViewById(R.id.edit).setOnClickListener(listener);
		row.findViewById(R.id.delete).setOnClickListener(listener);
		return row;
	}
}
