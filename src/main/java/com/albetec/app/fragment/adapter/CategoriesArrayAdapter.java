/*
 * Shows category names using the standard ArrayAdapter row, then clears that row's compound
 * drawables and applies the categories item background. The cast requires the given resource's
 * root view to be a TextView.
 */
package com.albetec.app.fragment.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.albetec.app.R;

public class CategoriesArrayAdapter extends ArrayAdapter<String> {
	public CategoriesArrayAdapter(Context context, int resource, String[] objects) {
		super(context, resource, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = (TextView) super.getView(position, convertView, parent);
		tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		tv.setBackgroundResource(R.drawable.background_categories_item);
		return tv;
	}
}
