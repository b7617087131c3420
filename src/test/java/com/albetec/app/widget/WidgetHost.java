package com.albetec.app.widget;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;

import org.robolectric.Robolectric;

/**
 * The launcher's part for a widget's list, which Robolectric's AppWidgetManager does not play:
 * binds the list's RemoteViewsService, asks its factory for the data (onDataSetChanged, as the
 * host does on binding and on notifyAppWidgetViewDataChanged) and shows the factory's rows in the
 * list, so that a tap goes through the list's PendingIntent template and the row's fill-in.
 */
public final class WidgetHost {
	public final ListView list;
	public final RemoteViewsService.RemoteViewsFactory factory;

	@SuppressWarnings("unchecked")
	public WidgetHost(View widget, int listId) throws Exception {
		list = (ListView) widget.findViewById(listId);
		Intent intent = ((RemoteViewsAdapter) list.getAdapter()).getRemoteViewsServiceIntent();
		Class<? extends RemoteViewsService> service = (Class<? extends RemoteViewsService>) Class.forName(intent.getComponent().getClassName());
		factory = Robolectric.buildService(service, intent).create().get().onGetViewFactory(intent);
		factory.onCreate();
		factory.onDataSetChanged();
		list.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return factory.getCount();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return factory.getItemId(position);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				RemoteViews rv = factory.getViewAt(position);
				rv.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
				return rv.apply(parent.getContext(), parent);
			}
		});
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
	}

	public View row(int position) {
		return list.getChildAt(position);
	}

	public void tap(int position) {
		list.performItemClick(row(position), position, factory.getItemId(position));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
