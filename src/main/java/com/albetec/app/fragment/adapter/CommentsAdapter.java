package com.albetec.app.fragment.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.R;
import com.actionbarsherlock.internal.widget.IcsListPopupWindow;
import com.albetec.app.database.Comment;
import com.albetec.app.fragment.adapter.interfaces.OnPopupClicked;
import com.albetec.app.tools.customui.fonts.CustomTextView;
import com.albetec.app.tools.customui.treeview.AbstractTreeViewAdapter;
import com.albetec.app.tools.customui.treeview.TreeNodeInfo;
import com.albetec.app.tools.customui.treeview.TreeStateManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

/**
 * Adapter for the comment list The layout is built with a treeview.
 * 
 * 
 */
public class CommentsAdapter extends AbstractTreeViewAdapter<Comment> implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private int txtColor;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	public boolean darkTheme;
	private String currentMessage = null;
	private OnPopupClicked listener;
	private ViewHolder currentViewHolder = null;

	/**
	 * 
	 * @param context
	 *            the parenting activity of the list
	 * @param treeStateManager
	 *            the tree view manager
	 * @param numberLevels
	 *            the number of levels that can be browsed
	 * @param darkTheme
	 *            if the adapter needs to display in dark theme color
	 * @param listener
	 *            the listener to receive clicks on popup menuS
	 */
	public CommentsAdapter(Context context,
			TreeStateManager<Comment> treeStateManager, int numberLevels,
			boolean darkTheme, OnPopupClicked listener) {
		// The context must be an Activity; any other Context fails this cast.
		super((Activity) context, treeStateManager, numberLevels);
		this.darkTheme = darkTheme;
		this.listener = listener;

		// set options for image loader
		options = new DisplayImageOptions.Builder().resetViewBeforeLoading()
				.cacheOnDisc().imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(300)).build();
		// popup menu under each message
		mPopup = new IcsListPopupWindow(getActivity(), null,
				R.attr.popupMenuStyle, R.style.Widget_Sherlock_Light_PopupMenu);
		// Clicks on popup items go to onItemClick below.
		mPopup.setOnItemClickListener(this);

		// The order matters: onItemClick treats position 0 as reply and every other position as
		// links.
		Object[] objects = { "Répondre", "Liens" };
		ArrayAdapter<Object> mAdapter = new ArrayAdapter<Object>(getActivity(),
				android.R.layout.simple_list_item_1, objects);
		mPopup.setAdapter(mAdapter);

	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// A null observer is ignored rather than passed to the superclass.
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}

	@Override
	public long getItemId(int position) {
		// Ids are row positions, so an id changes whenever rows above it are expanded, collapsed
		// or removed.
		return position;
	}

	@Override
	public View getNewChildView(TreeNodeInfo<Comment> treeNodeInfo) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// The theme is read only when a row is inflated. Changing darkTheme later does not restyle
		// rows that are recycled.
		return updateView(
				inflater.inflate(
						darkTheme ? com.albetec.app.R.layout.comments_item_dark
								: com.albetec.app.R.layout.comments_item, null), treeNodeInfo);
	}

	@Override
	public Object getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public View updateView(View view, TreeNodeInfo<Comment> treeNodeInfo) {
		ViewHolder viewHolder;

		// A view tagged earlier reuses its holder. Otherwise the child views are looked up once
		// and cached in the tag.
		if (view != null && view.getTag() != null) {
			viewHolder = (ViewHolder) view.getTag();
		} else {
			viewHolder = new ViewHolder();
			viewHolder.mTop = view.findViewById(com.albetec.app.R.id.top);
			viewHolder.mAvatar = (ImageView) view
					.findViewById(com.albetec.app.R.id.authorAvatar);
			viewHolder.mAuthor = (CustomTextView) view
					.findViewById(com.albetec.app.R.id.authorName);
			viewHolder.mDate = (CustomTextView) view.findViewById(com.albetec.app.R.id.date);
			viewHolder.mMessage = (CustomTextView) view
					.findViewById(com.albetec.app.R.id.message);
			viewHolder.mAuthorOverflow = (LinearLayout) view
					.findViewById(com.albetec.app.R.id.authorInfos);
			view.setTag(viewHolder);
		}

		// Reset on every bind, so a recycled row always shows its top border.
		viewHolder.mTop.setVisibility(View.VISIBLE);

		// Display the comment
		imageLoader.displayImage(
				"http:" + treeNodeInfo.getId().avatar_url,
				viewHolder.mAvatar, options);
		viewHolder.mAuthor.setText(treeNodeInfo.getId().author);
		// The time is shown relative to now, with a minimum resolution of 1000 ms. The comment
		// date must not be null.
		viewHolder.mDate.setText(DateUtils.getRelativeTimeSpanString(
				treeNodeInfo.getId().date.getTime(),
				System.currentTimeMillis(), 1000));
		// The raw HTML is kept so that the links action receives the markup, not the rendered
		// text.
		viewHolder.message = treeNodeInfo.getId().message;
		viewHolder.mMessage
				.setText(noTrailingwhiteLines(Html.fromHtml(viewHolder.message)));
		// id of comment on disqus is stored here for later use
		viewHolder.disqus_id = treeNodeInfo.getId().rid;
		// necessary for the popup menu
		viewHolder.mAuthorOverflow.setTag(viewHolder);
		// The overflow view's tag holds this holder. onItemClick uses it to find the comment
		// behind the popup's anchor.
		viewHolder.mAuthorOverflow.setOnClickListener(this);
		return view;
	}

	/**
	 * Remove padding from Html. Failure = returns the current message.
	 * 
	 * @param text
	 *            the string to clean
	 * @return the cleaned string
	 */
	private CharSequence noTrailingwhiteLines(CharSequence text) {
		// Trailing newlines are removed one at a time, so "Hi\n\n" becomes "Hi". Empty text makes
		// charAt(-1) throw, and the caught exception returns it unchanged. Text made only of
		// newlines ends up empty.
		try {
			while (text.charAt(text.length() - 1) == '\n') {
				text = text.subSequence(0, text.length() - 1);
			}
		} catch (Exception e) {
			// if cleaning failed, don't do anything
		}
		return text;
	}

	/*
	 * Used to display popup menu with the lower ListPopup
	 */
	private IcsListPopupWindow mPopup;
	// The popup's anchor, kept here because IcsListPopupWindow does not give it back
	private View mPopupAnchor;

	/*
	 * Display the popup menu
	 */
	@Override
	public void onClick(View view) {
		// A tap on any overflow while the popup is open only closes it; it does not move the popup
		// to the new anchor.
		if (mPopup.isShowing()) {
			mPopup.dismiss();
		} else {
			mPopup.setAnchorView(mPopupAnchor = view);
			mPopup.show();
		}
	}

	public void togglePopup(View view) {
		if (mPopup != null) {
			if (mPopup.isShowing()) {
				mPopup.dismiss();
			} else {
				// The view's tag must be a ViewHolder. The popup is anchored on its overflow view
				// so that onItemClick can read the holder back.
				ViewHolder tmpViewHolder = (ViewHolder) view.getTag();
				mPopup.setAnchorView(mPopupAnchor = tmpViewHolder.mAuthorOverflow);
				mPopup.show();
			}
		}
	}

	public boolean cancelPopup() {
		boolean returnValue = false;
		// Returns true only when an open popup was dismissed, so the caller knows whether the
		// action was consumed.
		if (mPopup != null && mPopup.isShowing()) {
			mPopup.dismiss();
			returnValue = true;
		}
		return returnValue;
	}

	/*
	 * Popup menu item clicked. Give it to the listener
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (listener != null) {
			// Reply receives the whole holder; links receive only the raw HTML message. The
			// anchor's tag must be a ViewHolder.
			if (position == 0) {
				listener.onReplyClicked(((ViewHolder) mPopupAnchor
						.getTag()));
			} else {
				listener.onLinksClicked(((ViewHolder) mPopupAnchor
						.getTag()).message);
			}
		}
	}

	/**
	 * Viewholder for comments. mTop is the top border of the item.
	 * mAuthorOverflow is used to display popup under
	 */
	public class ViewHolder {
		public View mTop;
		public ImageView mAvatar;
		public CustomTextView mAuthor;
		public CustomTextView mDate;
		public CustomTextView mMessage;
		public LinearLayout mAuthorOverflow;
		public String message;
		public int disqus_id;
	}

}
