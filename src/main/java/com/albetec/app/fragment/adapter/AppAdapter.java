/*
 * Shows a list of Application records, one row each, using the layout resource given to the
 * constructor. getView inflates a row once and keeps its views in a ViewHolder stored as the row's
 * tag. On every bind it fills the text fields from the item's HTML-formatted price, title,
 * description and creator. Each row's share button passes the item's pname and title to
 * launchAppShare, which forwards them to the registered OnAppClickedListener.
 */
package com.albetec.app.fragment.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.albetec.app.R;
import com.albetec.app.database.Application;

import java.util.ArrayList;

@SuppressLint({ "ParserError", "ParserError" })
public class AppAdapter extends ArrayAdapter<Application> {

    // Layout resource id inflated for every new row; ArrayAdapter also receives the same id as its
    // text view resource.
    private int layout;
    private boolean withBackground;
    public OnAppClickedListener listener;

    public AppAdapter(Context context, int textViewResourceId,
                      ArrayList<Application> applications, boolean withBackground) {
        super(context, textViewResourceId, applications);
        layout = textViewResourceId;
        this.withBackground = withBackground;

    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolder;

        // A null convertView means no recycled row is available, so the views are looked up once
        // and stored in the tag; recycled rows reuse that holder without calling findViewById.
        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            rowView = inflater.inflate(layout, null);
            viewHolder = new ViewHolder();
            viewHolder.thumbnail = (ImageView) rowView
                    .findViewById(R.id.appIcon);
            viewHolder.price = (TextView) rowView.findViewById(R.id.appPrice);
            viewHolder.desc = (TextView) rowView.findViewById(R.id.appDesc);
            viewHolder.name = (TextView) rowView.findViewById(R.id.appTitle);
            viewHolder.creator = (TextView) rowView
                    .findViewById(R.id.appCreator);

            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }
        viewHolder.price.setText(Html.fromHtml(this.getItem(position).price));
        viewHolder.name.setText(Html.fromHtml(this.getItem(position).title));
        viewHolder.desc.setText(Html
                .fromHtml(this.getItem(position).description));
        viewHolder.creator.setText(Html
                .fromHtml(this.getItem(position).creator));
        viewHolder.pname = this.getItem(position).pname;

        // The icon is cleared on every bind so a recycled row does not keep the previous item's
        // image.
        viewHolder.thumbnail.setImageDrawable(null);
        // A new listener is set on each bind so it captures this call's position; if the layout
        // has no appShare view, the NullPointerException is swallowed and the row gets no share
        // action.
        try {
            rowView.findViewById(R.id.appShare).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            launchAppShare(AppAdapter.this.getItem(position).pname, AppAdapter.this.getItem(position).title);
                        }
                    });
        } catch (NullPointerException e) {

        }
        return rowView;
    }

    public void launchAppShare(String pname, String appName) {
        // With no listener registered, the NullPointerException is caught and the tap does
        // nothing.
        try {
            listener.share(pname, appName);
        } catch (NullPointerException e) {

        }
    }

    public void setOnAppClickedListener(OnAppClickedListener listener) {
        this.listener = listener;
    }

    public interface OnAppClickedListener {
        public void share(String packagename, String appName);
    }

    public class ViewHolder {
        public String pname;
        public ImageView thumbnail;
        TextView price;
        TextView desc;
        TextView name;
        TextView creator;
    }

}
