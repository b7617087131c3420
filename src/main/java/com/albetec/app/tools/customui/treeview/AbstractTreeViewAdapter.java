package com.albetec.app.tools.customui.treeview;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.albetec.app.R;

/**
 * Adaptateur d'une TreeViewList : chaque ligne est la vue de l'enfant (getNewChildView /
 * updateView) dans un conteneur decale selon le niveau du noeud. Le tag de la ligne est celui de
 * la vue de l'enfant, pour que les clics sur la ligne retrouvent ses donnees.
 */
public abstract class AbstractTreeViewAdapter<T> extends BaseAdapter {

	private final Activity activity;
	private final TreeStateManager<T> treeStateManager;
	private final int numberOfLevels;
	private int indentWidth = 0;

	public AbstractTreeViewAdapter(Activity activity, TreeStateManager<T> treeStateManager, int numberOfLevels) {
		this.activity = activity;
		this.treeStateManager = treeStateManager;
		this.numberOfLevels = numberOfLevels;
	}

	public Activity getActivity() {
		return activity;
	}

	/** La vue d'un noeud pour une ligne nouvelle. */
	public abstract View getNewChildView(TreeNodeInfo<T> treeNodeInfo);

	/** Remplit une vue d'enfant deja creee avec le noeud donne et la renvoie. */
	public abstract View updateView(View view, TreeNodeInfo<T> treeNodeInfo);

	void setIndentWidth(int indentWidth) {
		this.indentWidth = indentWidth;
	}

	@Override
	public int getCount() {
		return treeStateManager.getVisibleCount();
	}

	@Override
	public Object getItem(int position) {
		return treeStateManager.getVisibleList().get(position);
	}

	@Override
	public int getViewTypeCount() {
		return numberOfLevels;
	}

	@Override
	public int getItemViewType(int position) {
		return treeStateManager.getNodeInfo(treeStateManager.getVisibleList().get(position)).getLevel();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TreeNodeInfo<T> nodeInfo = treeStateManager.getNodeInfo(treeStateManager.getVisibleList().get(position));
		LinearLayout row;
		View child;
		if (convertView == null) {
			row = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.tree_list_item_wrapper, null);
			child = getNewChildView(nodeInfo);
			((FrameLayout) row.findViewById(R.id.treeview_list_item_frame)).addView(child, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		} else {
			row = (LinearLayout) convertView;
			child = updateView(((FrameLayout) row.findViewById(R.id.treeview_list_item_frame)).getChildAt(0), nodeInfo);
		}
		View indent = row.findViewById(R.id.treeview_list_item_image_layout);
		indent.getLayoutParams().width = indentWidth * nodeInfo.getLevel();
		indent.requestLayout();
		row.setTag(child.getTag());
		return row;
	}
}
