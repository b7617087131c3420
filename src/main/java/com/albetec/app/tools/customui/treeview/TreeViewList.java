package com.albetec.app.tools.customui.treeview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.albetec.app.R;

/**
 * Liste d'un arbre : elle prend un AbstractTreeViewAdapter et lui donne le decalage par niveau
 * (attribut indent_width).
 */
public class TreeViewList extends ListView {

	private int indentWidth;

	public TreeViewList(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TreeViewList);
		indentWidth = a.getDimensionPixelSize(R.styleable.TreeViewList_indent_width, 0);
		a.recycle();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		((AbstractTreeViewAdapter<?>) adapter).setIndentWidth(indentWidth);
		super.setAdapter(adapter);
	}
}
