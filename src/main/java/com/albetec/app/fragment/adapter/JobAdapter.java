/*
 * Binds a list of Job records to rows inflated from layout_job_item, keeping each row's looked-up
 * child views in a ViewHolder stored as the view's tag. getView fills the text fields, picks a
 * thumbnail and wires the share icon to launchJobShare, which passes the title and permalink to
 * the listener set through setOnJobClickedListener.
 */
package com.albetec.app.fragment.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.albetec.app.R;
import com.albetec.app.database.Job;

import java.util.ArrayList;

public class JobAdapter extends ArrayAdapter<Job> {

	public JobAdapter(Context context, int ressource, ArrayList<Job> jobs) {
		super(context, ressource, jobs);
	}

	public class ViewHolder {
		public ImageView thumbnail;
		ImageView share;
		TextView company, excerpt, type, title;
		public String url;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder;
		// A null convertView means a fresh row: inflate it and look up its children once, so
		// recycled rows reuse the tagged holder instead of calling findViewById again.
		if (convertView == null) {
			vi = LayoutInflater.from(getContext()).inflate(
					R.layout.layout_job_item, null);
			holder = new ViewHolder();
			holder.thumbnail = (ImageView) vi.findViewById(R.id.jobIcon);
			holder.share = (ImageView) vi.findViewById(R.id.jobShare);
			holder.company = (TextView) vi.findViewById(R.id.jobCompany);
			holder.excerpt = (TextView) vi.findViewById(R.id.jobExcerpt);
			holder.type = (TextView) vi.findViewById(R.id.jobType);
			holder.title = (TextView) vi.findViewById(R.id.jobTitle);
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}
		// Company and city are joined with " - " and parsed as HTML, so entities or tags in either
		// field render as formatted text.
		holder.company.setText(Html.fromHtml(getItem(position).company + " - "
				+ getItem(position).city));
		holder.excerpt.setText(getItem(position).excerpt);
		holder.type.setText(getItem(position).type);
		holder.title.setText(getItem(position).title);
		// A job without a logo gets the bundled default drawable; otherwise the image is cleared,
		// so a recycled row shows no earlier picture.
		if (getItem(position).logo == null)
			holder.thumbnail.setImageResource(R.drawable.logo_mobs);
		else
			holder.thumbnail.setImageDrawable(null);
		holder.url = getItem(position).permalink;
		holder.share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				launchJobShare(getItem(position).title,
						getItem(position).permalink);
			}
		});

		return vi;
	}

	public void launchJobShare(String title, String url) {
		// If no listener has been set, this throws NullPointerException, which is caught so the
		// tap does nothing.
		try {
			listener.share(title, url);
		} catch (NullPointerException e) {
			// no listener
		}
	}

	public interface OnJobClickedListener {
		public void share(String title, String url);
	}

	public OnJobClickedListener listener;

	public void setOnJobClickedListener(OnJobClickedListener listener) {
		this.listener = listener;
	}

}
