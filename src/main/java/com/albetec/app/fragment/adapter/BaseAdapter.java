/*
 * A minimal CursorAdapter base that keeps a context and layout id for subclasses. It does not
 * requery automatically, binds nothing, and its newView returns null, so subclasses must override
 * both methods to show rows.
 */
package com.albetec.app.fragment.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

public class BaseAdapter extends CursorAdapter {

	protected Context context;
	protected int layout;

	public BaseAdapter(Context context, int layout, Cursor cursor) {
		super(context, cursor, false);
		this.context = context;
		this.layout = layout;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		return null;
	}
}
