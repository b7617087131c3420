/*
 * Callbacks for comment popup actions: links get an id string, and reply gets the comment row's
 * view holder.
 */
package com.albetec.app.fragment.adapter.interfaces;

import com.albetec.app.fragment.adapter.CommentsAdapter;

public interface OnPopupClicked {
    public void onLinksClicked(String id);

    public void onReplyClicked(CommentsAdapter.ViewHolder holder);
}
