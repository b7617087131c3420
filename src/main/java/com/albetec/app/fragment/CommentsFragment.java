/*
 * Shows the comment thread of one article as an indented tree, switching one layout between
 * loading, error, empty and list states. newInstance puts the article and thread keys in static
 * fields. onActivityCreated then either rebuilds the tree from a saved comment list or calls
 * refresh, which resolves the article's remote id in the local database and starts CallDisqus.
 * That task finds the thread's Disqus id when it is missing, downloads the comments, computes each
 * comment's depth from its parent chain, sorts them and hands a tree model to CommentsAdapter.
 * Reply, link and new-comment actions open SendCommentDialog or a link chooser, and the Disqus
 * login flow ends in GetDisqusAccessToken, which writes the tokens to shared preferences.
 */
package com.albetec.app.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.albetec.app.BaseApplication;
import com.albetec.app.R;
import com.albetec.app.database.ArticleJson;
import com.albetec.app.database.Comment;
import com.albetec.app.database.Connector;
import com.albetec.app.database.DBManager;
import com.albetec.app.database.InitArticleJson;
import com.albetec.app.dialog.DisqusDialog;
import com.albetec.app.dialog.SendCommentDialog;
import com.albetec.app.fragment.adapter.CommentsAdapter;
import com.albetec.app.fragment.adapter.interfaces.OnPopupClicked;
import com.albetec.app.smartphone.CommentActivity;
import com.albetec.app.tools.HtmlLinkExtrator;
import com.albetec.app.tools.Tools;
import com.albetec.app.tools.customui.treeview.InMemoryTreeStateManager;
import com.albetec.app.tools.customui.treeview.TreeBuilder;
import com.albetec.app.tools.customui.treeview.TreeStateManager;
import com.albetec.app.tools.customui.treeview.TreeViewList;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Vector;

import org.json.JSONObject;

/**
 * <p/>
 * Comments fragment, display comments for the current article
 */
public class CommentsFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener,
        SendCommentDialog.OnSendCommentDialogAction, DisqusDialog.OnDisqusDialogEventOccurent, OnPopupClicked {

    /**
     * These keys are static, so every instance of the fragment shares them; each newInstance call
     * and each restore in onActivityCreated overwrites the values that any live instance reads.
     */
    private static String disqusId;
    private static int articleId;
    /**
     * When set and the thread id is null or the text "null", CallDisqus first loads the full
     * article to obtain the thread id.
     */
    private static boolean frawin;
    /**
     * Passed to every database and Connector lookup of the article.
     */
    private static int type;

    /**
     * error and noComment are stubs inflated on first use; errorView holds the inflated error
     * layout and is null until setError runs, and again after a theme switch replaces the stubs.
     */
    private ViewStub error;
    private LinearLayout loading;
    private ViewStub noComment;
    private View errorView;
    /**
     * The ListView to display all the comments in a treeView
     */
    private TreeViewList mListView;
    /**
     * Created on each successful load or restore; onSharedPreferenceChanged reuses it to refill
     * the new list after a theme switch and treats null as a failed load.
     */
    private CommentsAdapter mAdapter;
    private boolean darkTheme;
    /**
     * The send-comment dialog, also found through the "dialog" fragment tag; GetDisqusAccessToken
     * notifies it once login tokens are saved.
     */
    private SendCommentDialog dialog;
    /**
     * Static so that the static helpers getParent, getParents and setParent can walk it;
     * CallDisqus replaces it on every load, and it is saved and restored as a parcelable list.
     */
    private static ArrayList<Comment> comments;
    private DisqusDialog mDisqusDialog;
    /**
     * Created lazily by loginToDisqus or disqusCodeLoaded and then reused; disqusPageLoaded and
     * GetDisqusAccessToken close it.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Only the context is stored on the instance; the four keys go to the static fields, so
     * creating a second instance changes what the first one loads.
     */
    public static CommentsFragment newInstance(Context c, String disqusId, int articleId,
                                               boolean frawin, int type) {
        CommentsFragment pageFragment = new CommentsFragment();
        pageFragment.context = c;
        CommentsFragment.disqusId = disqusId;
        CommentsFragment.articleId = articleId;
        CommentsFragment.frawin = frawin;
        CommentsFragment.type = type;
        return pageFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dark flag picks between two layouts that share the same view ids, so the lookups
        // below work with either one.
        SharedPreferences mPrefs = ((BaseApplication) getActivity().getApplication()).mPrefs;
        darkTheme = mPrefs.getBoolean(getString(R.string.pref_readArticles_dark_key), false);
        View view = inflater.inflate(darkTheme ? R.layout.layout_comments_dark : R.layout.layout_comments, container, false);
        error = (ViewStub) view.findViewById(R.id.errorLoading);
        loading = (LinearLayout) view.findViewById(R.id.loadingComments);
        noComment = (ViewStub) view.findViewById(R.id.noComments);
        mListView = (TreeViewList) view.findViewById(R.id.listComments);
        mListView.setDividerHeight(0);
        View block = view.findViewById(R.id.addCommentBloc);
        // The add-comment block routes taps to onClick, which opens a new send-comment dialog or
        // reuses the existing one.
        block.setOnClickListener(this);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saving the keys and the loaded list lets onActivityCreated rebuild the view without
        // another network load.
        savedInstanceState.putParcelableArrayList("comments", comments);
        savedInstanceState.putInt("type", type);
        savedInstanceState.putBoolean("frawin", frawin);
        savedInstanceState.putString("disqusId", disqusId);
        savedInstanceState.putInt("articleId", articleId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) { // Fragment is recreated
            // A null list means nothing had loaded before recreation; the method then returns
            // without starting a load and without registering the preference listener.
            comments = savedInstanceState.getParcelableArrayList("comments");
            type = savedInstanceState.getInt("type");
            frawin = savedInstanceState.getBoolean("frawin");
            disqusId = savedInstanceState.getString("disqusId");
            articleId = savedInstanceState.getInt("articleId");

            if (comments == null) {
                return;
            }

            // Build the tree data from the arraylist already fetched
            TreeStateManager<Comment> manager = new InMemoryTreeStateManager<>();
            TreeBuilder<Comment> treeBuilder = new TreeBuilder<>(manager);
            for (int i = 0; i != comments.size(); i++) {
                treeBuilder.sequentiallyAddNextNode(comments.get(i), comments.get(i).level);
            }

            // Pass the tree data to the adapter
            mAdapter = new CommentsAdapter(getActivity(), manager, 50, darkTheme, this);

            // An empty adapter shows the no-comments panel instead of the list.
            if (mAdapter.getCount() == 0) {
                setNoComment();
            } else {
                mListView.setAdapter(mAdapter);
                mListView.setOnItemClickListener(this);
                setContent();
            }
        } else {
            // First creation, so the thread is loaded from scratch.
            refresh();
        }
        ((BaseApplication) getActivity().getApplication()).mPrefs.registerOnSharedPreferenceChangeListener(this);
    }

    private void fetchContent() {
        try {
            // The id is first looked up as a remote id, then as a local id; when only the local
            // lookup matches, articleId is replaced by that row's rid so later queries and the
            // Disqus calls use the remote id. No match in either lookup, or any exception, shows
            // the error panel.
            Cursor c = DBManager.getArticleById(articleId, null);
            if (c.getCount() == 0) {
                c.close();
                c = DBManager.getArticleByLocalId(articleId, null);
                if (c.getCount() == 0) {
                    c.close();
                    setError();
                    return;
                }
                c.moveToFirst();
                articleId = c.getInt(c.getColumnIndex("rid")); // Use the remote id
            }
            c.close();
            // Network work runs off the UI thread; CallDisqus reports back in onPostExecute.
            new CallDisqus().execute();
        } catch (Exception e) {
            setError();
        }
    }

    private void setContent() {
        // Ends the refresh indicator that setLoading started through listener.onRefresh.
        listener.onRefreshDone();
        loading.setVisibility(View.INVISIBLE);
        // ViewStub.setVisibility with VISIBLE or INVISIBLE inflates a stub that has not been
        // inflated yet, so the guard (an inflated stub has left its parent) keeps hiding from inflating it.
        if (error.getParent() == null) {
            error.setVisibility(View.INVISIBLE);
        }
        mListView.setVisibility(View.VISIBLE);
        if (noComment.getParent() == null) {
            noComment.setVisibility(View.INVISIBLE);
        }
    }

    private void setLoading() {
        // errorView is non-null only after the error stub was inflated, so only then is hiding
        // routed through the stub; noComment uses the parent check for the same purpose.
        if (errorView != null) {
            error.setVisibility(View.INVISIBLE);
        }
        if (noComment.getParent() == null) {
            noComment.setVisibility(View.INVISIBLE);
        }
        // setContent, setError and setNoComment each call onRefreshDone to end this.
        listener.onRefresh();
        loading.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.INVISIBLE);
    }

    public void setError() {

        try {
            // ViewStub.inflate throws IllegalStateException once the stub has been inflated and
            // left its parent, so on a repeated call the empty catch skips binding the buttons
            // again and the panel switch below still runs.
            errorView = error.inflate();
            errorView.findViewById(R.id.retryButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refresh();
                }
            });
            errorView.findViewById(R.id.classicalButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The classical view needs the host to be CommentActivity; with any other host
                    // the cast fails and the tap does nothing.
                    try {
                        ((CommentActivity) getActivity()).setClassicalView(articleId + "", false);
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
        }

        listener.onRefreshDone();
        loading.setVisibility(View.INVISIBLE);
        // Once inflated, setVisibility on the stub is applied to the inflated error layout.
        error.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.INVISIBLE);
        if (noComment.getParent() == null) {
            noComment.setVisibility(View.INVISIBLE);
        }
    }

    private void setNoComment() {
        try {
            // Same inflate-once pattern as setError; the button opens a new-comment dialog only if
            // no fragment tagged "dialog" is showing.
            noComment.inflate().findViewById(R.id.noCommentButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getFragmentManager().findFragmentByTag("dialog") == null) {
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        dialog = SendCommentDialog.newInstance(darkTheme, disqusId, frawin, "", -1);
                        dialog.setSendCommentDialogActionListener(CommentsFragment.this);
                        dialog.showNew(disqusId, frawin);
                        dialog.show(ft, "dialog");
                    }
                }
            });
        } catch (Exception e) {
        }

        listener.onRefreshDone();
        noComment.setVisibility(View.VISIBLE);
        loading.setVisibility(View.INVISIBLE);
        if (error.getParent() == null) {
            error.setVisibility(View.INVISIBLE);
        }
        mListView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void refresh() {
        super.refresh();
        // While isLoading is set, a second load is not started on top of the running one.
        if (!isLoading) {
            setLoading();
            fetchContent();
        }
    }

    @Override
    public void loginToDisqus() {
        // The progress dialog covers the wait until the Disqus page reports it has loaded through
        // disqusPageLoaded.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setMessage(getString(R.string.loading));
        }
        mProgressDialog.show();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // When a dialog with this tag already exists, it is reused; the listener is attached again
        // only if this fragment has lost its reference, so callbacks reach this instance.
        if (getFragmentManager().findFragmentByTag("disqus_dialog") == null) {
            mDisqusDialog = new DisqusDialog();
            mDisqusDialog.setOnDialogLoadedListener(this);
            mDisqusDialog.show(ft, "disqus_dialog");
        } else {
            if (mDisqusDialog == null) {
                mDisqusDialog = (DisqusDialog) getFragmentManager().findFragmentByTag("disqus_dialog");
                mDisqusDialog.setOnDialogLoadedListener(this);
            }
            mDisqusDialog.show(ft, "disqus_dialog");
        }
    }

    @Override
    public void disqusCodeLoaded(String code) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setMessage(getString(R.string.loading));
        }
        mProgressDialog.show();
        // The authorization code from the login page is exchanged for tokens in the background;
        // the progress dialog stays up until GetDisqusAccessToken's onPostExecute closes it.
        new GetDisqusAccessToken().execute(code);
    }

    @Override
    public void onReplyClicked(CommentsAdapter.ViewHolder v) {
        // A new dialog is made when none is tagged or this fragment lost its reference; in both
        // cases showAnswer then turns it into a reply to the tapped comment's author and Disqus
        // id.
        if (getFragmentManager().findFragmentByTag("dialog") == null || dialog == null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            dialog = SendCommentDialog.newInstance(darkTheme, disqusId, frawin, "", -1);
            dialog.setSendCommentDialogActionListener(CommentsFragment.this);
            dialog.show(ft, "dialog");
        }
        dialog.showAnswer(disqusId, v.mAuthor.getText().toString(),
                v.disqus_id);
        // Closes the comment's popup so it does not stay open behind the dialog.
        mAdapter.cancelPopup();
    }

    @Override
    public void dialogDismissed() {
        mAdapter.cancelPopup();
    }

    @Override
    public void onLinksClicked(String comment) {
        // Links are parsed from the comment's HTML; with none found an info Crouton appears,
        // otherwise a chooser lists the link texts.
        final Vector<HtmlLinkExtrator.HtmlLink> links = new HtmlLinkExtrator().grabHTMLLinks(comment);
        mAdapter.cancelPopup();
        if (links.size() == 0) {
            Crouton.makeText(getActivity(), getString(R.string.no_link), Style.INFO).show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            String[] titles = new String[links.size()];
            for (int i = 0; i != links.size(); i++) {
                titles[i] = links.get(i).linkText;
            }
            builder.setItems(titles, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    try {
                        // The captured link loses its first and last character before parsing; a
                        // 12-character value keeps characters 1 through 10. If no activity can be
                        // started for the URI, an error toast is shown, and the toast is itself
                        // guarded so a failure there is ignored.
                        getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(links.get(item).link
                                        .subSequence(1, links.get(item).link.length() - 1).toString())));
                    } catch (Exception e) {
                        try {
                            Toast.makeText(getActivity(), getString(R.string.errorLoadingURL), Toast.LENGTH_SHORT).show();
                        } catch (Exception e1) {
                        }
                    }
                    dialog.cancel();
                }
            });
            // One link gets the singular title, several get the plural.
            builder.setTitle(links.size() == 1 ? R.string.link : R.string.links);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public void disqusPageLoaded() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
        }
    }

    // --- CLICK HELPERS
    @Override
    public void onClick(View v) {
        // With no tagged dialog a fresh one is created; otherwise the kept dialog is shown again
        // and reset by showNew to a new top-level comment.
        if (getFragmentManager().findFragmentByTag("dialog") == null) { // New fresh dialog
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            dialog = SendCommentDialog.newInstance(darkTheme, disqusId, frawin, "", -1);
            dialog.setSendCommentDialogActionListener(CommentsFragment.this);
            dialog.show(ft, "dialog");
        } else { // There is an already existing fragment
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            dialog.show(ft, "dialog");
            dialog.showNew(disqusId, frawin);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Toggles the row's action popup, from which onReplyClicked and onLinksClicked are
        // reached.
        mAdapter.togglePopup(view);
    }

    /**
     * Returns the remote ids of c's ancestors, nearest first, by following parent links through
     * the static list. With A (rid 1, parent 0), B (rid 2, parent 1) and C (rid 3, parent 2),
     * getParents(C) gives [2, 1]. The climb stops at a top-level comment or when a parent lookup
     * does not match.
     */
    public static ArrayList<Integer> getParents(Comment c) {
        ArrayList<Integer> res = new ArrayList<>();
        int indic = getParent(c);
        res.add(comments.get(indic).rid);
        while (comments.get(indic).parent != 0
                && comments.get(getParent(comments.get(indic))).rid == comments.get(indic).parent) {
            indic = getParent(comments.get(indic));
            res.add(comments.get(indic).rid);
        }
        return res;
    }

    /**
     * Linear search for the comment whose rid equals c.parent; it returns 0 when nothing matches,
     * so callers compare the rid at the returned index before trusting it.
     */
    private static int getParent(Comment c) {
        for (int i = 0; i != comments.size(); i++) {
            if (comments.get(i).rid == c.parent) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Sets level to the number of ancestors found and rootParent to the topmost one's rid;
     * top-level comments get 0 for both. With the comments of getParents, C starts at B with
     * iteration 1. B's parent 1 matches A, so indic moves to A and iteration becomes 2. A has
     * parent 0, so C ends with level 2 and rootParent 1.
     */
    private static void setParent(Comment c) {
        if (c.parent == 0) {
            c.rootParent = 0;
            c.level = 0;
        } else {
            int indic = getParent(c);
            int iteration = 1;
            // The rid check stops the climb at an ancestor missing from the list, so index 0
            // returned as a fallback is not counted as a level.
            while (comments.get(indic).parent != 0
                    && comments.get(getParent(comments.get(indic))).rid == comments.get(indic).parent) {
                indic = getParent(comments.get(indic));
                iteration++;
            }
            c.level = iteration;
            c.rootParent = comments.get(indic).rid;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A preference change can arrive while the fragment is not attached, and getView and
        // getString need it attached; only the dark-theme key rebuilds the view.
        if (isAdded() && key.equals(getString(R.string.pref_readArticles_dark_key))) {
            ((ViewGroup) getView()).removeAllViews();
            darkTheme = sharedPreferences.getBoolean(getString(R.string.pref_readArticles_dark_key), false);
            // The new layout replaces every view reference; errorView is reset because the new
            // error stub has not been inflated yet.
            View view = LayoutInflater.from(getActivity()).inflate(darkTheme ? R.layout.layout_comments_dark : R.layout.layout_comments, null);
            error = (ViewStub) view.findViewById(R.id.errorLoading);
            errorView = null;
            loading = (LinearLayout) view.findViewById(R.id.loadingComments);
            noComment = (ViewStub) view.findViewById(R.id.noComments);
            mListView = (TreeViewList) view.findViewById(R.id.listComments);
            mListView.setDividerHeight(0);
            View block = view.findViewById(R.id.addCommentBloc);
            block.setOnClickListener(this);
            ((ViewGroup) getView()).addView(view);

            // No adapter means no load had succeeded, so the error panel is shown; an existing
            // adapter takes the new theme flag and refills the list without reloading.
            if (mAdapter == null) {
                setError();
            } else if (mAdapter.getCount() == 0) {
                setNoComment();
            } else {
                mAdapter.darkTheme = darkTheme;
                mListView.setAdapter(mAdapter);
                mListView.setOnItemClickListener(this);
                setContent();
            }
        }
    }

    @SuppressLint("ParserError")
    private class CallDisqus extends AsyncTask<Boolean, Void, Short> {

        /**
         * Built in doInBackground and read by onPostExecute to create the adapter.
         */
        private TreeStateManager<Comment> manager;
        private final short RES_OK = 0;
        private final short RES_NOK = 1;

        @Override
        protected Short doInBackground(Boolean... params) {
            try {
                // The text "null" is treated like a missing id; the article row is looked up by
                // id, then by local id, and null is returned if neither matches.
                if (frawin && (disqusId == null || disqusId.equals("null"))) {
                    Cursor c = DBManager.getArticleById(articleId, type);
                    if (c.getCount() == 0) {
                        c.close();
                        c = DBManager.getArticleByLocalId(articleId, type);
                    }
                    if (c.getCount() == 0) {
                        c.close();
                        return null;
                    }
                    c.moveToFirst();
                    ArticleJson article = Connector.loadArticleJsonComplet(c.getLong(c
                            .getColumnIndex("published_on_id")), true, true,
                            ((CommentActivity) context).getBaseApplication(), type);

                    long l = articleId;
                    // Comparing articleId with the row's _id tells which id was passed: if
                    // articleId 7 equals _id 7 and the row's rid is 4021, rId becomes 4021;
                    // otherwise articleId itself is the remote id.
                    if (articleId == c.getLong(c.getColumnIndex("_id"))) { // Id passed in parameters is the internal ID
                        article.rId = (int) c.getLong(c.getColumnIndex("rid"));
                    } else { // Id passed in parameters is the Rid
                        article.rId = (int) l;
                    }
                    c.close();
                    // The body is moved to contentFrawin and content cleared before saving, so the
                    // stored row keeps it in that field.
                    article.contentFrawin = article.content;
                    article.content = null;
                    ((BaseApplication) getActivity().getApplication()).mDb.addOrUpdateArticle(article, "articles", type);
                    disqusId = article.disqus_id;
                } else if (disqusId.equals("") || disqusId.equals("null")) {
                    Cursor c = DBManager.getArticleById(articleId, type);
                    if (c.getCount() == 0) {
                        c.close();
                        c = DBManager.getArticleByLocalId(articleId, type);
                        if (c.getCount() > 0) { // Id passed in parameters is the internal ID
                            c.moveToFirst();
                            if (articleId == c.getInt(c.getColumnIndex("_id"))) {
                                articleId = c.getInt(c.getColumnIndex("rid"));
                            }
                        }
                    }
                    c.close();
                    InitArticleJson article = Connector.loadArticleJsonComplet(articleId, false, false,
                            ((CommentActivity) context).getBaseApplication(), type);
                    // If the remote load returns nothing, it is retried with the rid of the local
                    // row; an empty cursor there throws on read and ends in the catch as RES_NOK.
                    if (article == null) {
                        c = DBManager.getArticleByLocalId(articleId, type);
                        c.moveToFirst();
                        // Try to get the local article
                        article = Connector.loadArticleJsonComplet(c.getInt(c.getColumnIndex("rid")),
                                false, false, ((CommentActivity) context).getBaseApplication(), type);
                        c.close();
                    }
                    disqusId = article.disqus_id;
                    // An article without a thread id has it fetched separately and saved with
                    // addOrUpdateArticleMini, so the next load finds it in the database.
                    if (disqusId == null || disqusId.length() == 0) {
                        Connector.loadDisqusId(article, "15");
                        disqusId = article.disqus_id;
                        ((BaseApplication) getActivity().getApplication()).mDb.addOrUpdateArticleMini(article, "articles", type);
                    }
                    // Views may only be touched on the UI thread, so the error panel is posted
                    // there before returning null.
                    if (disqusId == null || disqusId.equals("")) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setError();
                            }
                        });
                        return null;
                    }
                }
                // setParent reads the static list, so the result must be assigned to it before the
                // level loop runs.
                comments = Connector.loadComments(disqusId, getActivity(), frawin);

                for (int i = 0; i != comments.size(); i++) {
                    setParent(comments.get(i)); // Calculate the level of indentation
                }
                // Levels are computed first because setParent finds parents by rid regardless of
                // order; the tree builder below then adds nodes in this sorted order.
                Collections.sort(comments);

                if (comments.size() > 0 && Tools.on10InchesTablet(getActivity())) {
                    // Cache the first comments locally on 10-inch tablets
                    DBManager mDB = ((BaseApplication) getActivity().getApplication()).mDb;
                    // At most three comments are cached: five comments give 3, two give 2.
                    // removeComments clears the article's earlier cache first, so a reload
                    // replaces it instead of appending.
                    int max = comments.size() < 3 ? comments.size() : 3;
                    mDB.removeComments(articleId);
                    for (int i = 0; i < max; i++) {
                        mDB.addComment(comments.get(i));
                    }
                }

                // A single comment with articleId -2 switches to the classical view; that
                // placeholder is no comment, so it never reaches the list
                if (comments.size() == 1 && comments.get(0).articleId == -2) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((CommentActivity) getActivity()).setClassicalView(articleId + "", true);
                        }
                    });
                    return null;
                }

                // Build the tree structure for the adapter
                manager = new InMemoryTreeStateManager<>();
                TreeBuilder<Comment> treeBuilder = new TreeBuilder<>(manager);

                for (int i = 0; i != comments.size(); i++) {
                    treeBuilder.sequentiallyAddNextNode(comments.get(i), comments.get(i).level);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return RES_NOK;
            }
            return RES_OK;
        }

        @Override
        protected void onPostExecute(Short res) {
            // A null result from the early exits counts as failure.
            switch (res == null ? RES_NOK : res) {
                case RES_OK: // Set the adapter with data from the task
                    mAdapter = new CommentsAdapter(getActivity(), manager, 50, darkTheme, CommentsFragment.this);
                    // Check if the fragment is attached
                    if (isAdded()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mAdapter.getCount() == 0) {
                                    setNoComment();
                                } else {
                                    mListView.setAdapter(mAdapter);
                                    mListView.setOnItemClickListener(CommentsFragment.this);
                                    setContent();
                                }
                            }
                        });
                    }
                    break;
                default:
                    // Any failure, including a null result, shows the error panel.
                    setError();
            }
        }
    }

    /**
     * Exchanges the Disqus authorization code for tokens and stores them in the default shared
     * preferences.
     */
    private class GetDisqusAccessToken extends AsyncTask<String, Void, Short> {
        private final short RES_OK = 0;
        private final short RES_NOK = 1;

        @Override
        protected Short doInBackground(String... params) {
            JSONObject access_token;
            try {
                // params[0] is the code from disqusCodeLoaded. A missing field in the reply throws
                // before commit, so nothing is written and RES_NOK is returned.
                access_token = Connector.loadDisqusAccessToken(params[0]);
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                editor.putString("comment_name", access_token.getString("username"));
                editor.putString("disqus_access_token", access_token.getString("access_token"));
                editor.putString("disqus_refresh_token", access_token.getString("refresh_token"));
                // The save time in milliseconds is stored alongside the tokens.
                editor.putLong("disqus_access_token_date", Calendar.getInstance().getTimeInMillis());
                // commit writes synchronously, which is acceptable here because this runs on the
                // background thread.
                editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
                return RES_NOK;
            }
            return RES_OK;
        }

        @Override
        protected void onPostExecute(Short res) {
            super.onPostExecute(res);
            // Only a successful exchange with an existing dialog calls accessTokenStored; the
            // progress dialog is closed in both cases.
            if (res == RES_OK && dialog != null) {
                dialog.accessTokenStored();
            }
            mProgressDialog.cancel();
        }
    }
}
