/*
 * Shows cursor rows as video tiles with a title and an image, and tapping a tile opens that video
 * by its rid column. getItem and getView both move the shared cursor to the requested position
 * before reading, so each reads the row it was asked for; getItem builds a thumbnail URL, and
 * getView binds the row and its click handler.
 */
package com.albetec.app.fragment.adapter;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.albetec.app.R;
import com.albetec.app.tools.Tools;

public class VideoAdapter extends BaseAdapter {

	private Bitmap cachedImage;
	private int width;

	/*
	 * ************ Contructeurs ****************
	 */
	public VideoAdapter(Context context, int ressource, Cursor c, int width) {
		super(context, ressource, c);
		this.width = width;
	}

	/*
	 * ************* ViewHolder *******************
	 */
	public class ViewHolder {
		public ImageView iv;
		public TextView tv;
	}

	@Override
	public String getItem(int position) {
		Cursor c = getCursor();
		c.moveToPosition(position);
		String url = c.getString(c.getColumnIndex("thumbnail"));
		// smaller screens get a resized thumbnail
		if (!Tools.on10InchesTablet(context))
			url = "http://images-cache.example/?w=" + width + "&src="
					+ url;
		return url;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Cursor c = getCursor();
		c.moveToPosition(position);

		View vi = convertView;
		ViewHolder holder;
		if (convertView == null) {
			vi = LayoutInflater.from(context).inflate(
					R.layout.layout_videos_item, null);
			holder = new ViewHolder();
			holder.iv = (ImageView) vi.findViewById(R.id.videoThumb1);
			holder.tv = (TextView) vi.findViewById(R.id.videoTitle1);
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}
		try {
			holder.tv.setText(c.getString(c.getColumnIndex("title")));
			// Cleared on each bind so a recycled row does not keep the previous video's picture.
			holder.iv.setImageBitmap(null);
			try {
				vi.setOnClickListener(new View.OnClickListener() {
					// Read when the listener is built, while the cursor is still on this row; a
					// read at click time would use whatever row the cursor was moved to since.
					String rid = c.getString(c.getColumnIndex("rid"));
					@Override
					public void onClick(View v) {
						try {

							Toast.makeText(context, R.string.openVideo,
									Toast.LENGTH_SHORT).show();
							// The vnd.youtube scheme needs an app that handles it; without one,
							// ActivityNotFoundException falls back to the web watch page.
							context.startActivity(new Intent(
									Intent.ACTION_VIEW, Uri.parse("vnd.youtube:"
											+ rid)));
						} catch (ActivityNotFoundException ex) {
							// no YouTube app, open in the browser
							context.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://www.youtube.com/watch?v="
											+ rid)));
						}
					}
				});

			} catch (NullPointerException npe) {
			}
		} catch (CursorIndexOutOfBoundsException e) {
			// no more video to display
		}
		return vi;
	}
}
