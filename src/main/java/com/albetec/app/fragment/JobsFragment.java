/*
 * Shows job offers read from the application's database and downloads fresh offers in the
 * background. onCreateView inflates the layout. onActivityCreated wires the list, fills it from
 * the database when rows exist, and starts LoadJobs when the last update is at least 23 hours old.
 * LoadJobs downloads offers, stores each one, saves the update time and posts message 1 (rebuild
 * from the database) or 0 (failure) to the handler, which acts on it on the UI thread. The shared
 * isLoading flag keeps refresh(), whether called directly or from pull-to-refresh, from starting a
 * second download while one runs.
 */
package com.albetec.app.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.albetec.app.BaseApplication;
import com.albetec.app.R;
import com.albetec.app.database.Connector;
import com.albetec.app.database.DBManager;
import com.albetec.app.database.Job;
import com.albetec.app.fragment.adapter.JobAdapter;
import com.albetec.app.fragment.adapter.loader.JobLoader;
import com.albetec.app.smartphone.ListArticlesActivity;
import com.albetec.app.tools.Tools;
import com.albetec.app.tools.customui.ProgressWheel;
import com.handmark.pulltorefresh.library.PullToRefreshAsyncListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.lucasr.smoothie.AsyncListView;
import org.lucasr.smoothie.ItemManager;

/**
 * Affiche une liste des offres d'emplois.
 */
@SuppressLint("ParserError")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class JobsFragment extends BaseArticleFragment implements
		AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener<AsyncListView>, JobAdapter.OnJobClickedListener {

	/**
	 * Pull-to-refresh wrapper; getRefreshableView() is the inner list holding the adapter, footer
	 * and item manager, and the retry view replaces this list with a new one.
	 */
	private PullToRefreshAsyncListView listView;

	/**
	 * Adapter, contient les offres d'emplois.
	 */
	private JobAdapter mAdapter;

	/**
	 * Layout pour le chargement des données.
	 */
	private LinearLayout loadingLayout;

	/**
	 * Root view from onCreateView; the failure path clears its children to swap in the
	 * no-connection view, and the retry click swaps the job layout back.
	 */
	private RelativeLayout layout;

	/**
	 * Handler pour la mise à jour de la liste des offres d'emplois.
	 */
	Handler handler = new Handler() {
		// Every message first ends the host's refresh indicator and hides the loading layout, then
		// branches on the code: 0 when the download failed or returned nothing, 1 after rows were
		// stored, 2 to reveal the list.
		public void handleMessage(Message msg) {
			if (listener != null) listener.onRefreshDone();
			loadingLayout.setVisibility(View.GONE);
			switch (msg.what) {
			case 0: {
				try {
					Cursor c = ((BaseApplication) getActivity().getApplication()).mDb
							.getJobs(null);
					// If the database still holds jobs, the list is kept and only an alert is
					// shown: a connection error when the device is online, a no-connection message
					// otherwise.
					if (c.getCount() > 0) {
						listView.onRefreshComplete();
						try {
							// Earlier alerts are cancelled first so repeated failures do not queue
							// up.
							Crouton.cancelAllCroutons();
							if (Tools.isOnline(context))
								Crouton.makeText(
										(Activity) context,
										JobsFragment.this
												.getString(R.string.connection_error),
										Style.ALERT).show();
							else
								Crouton.makeText((Activity) context,
										JobsFragment.this.getString(R.string.no_connection), Style.ALERT).show();
						} catch (Exception e) {
						}
					} else {
						// With no stored jobs at all, the list is replaced by a centered
						// no-connection view whose click rebuilds the job layout and downloads
						// again.
						listView.setVisibility(View.GONE);
						layout.removeAllViews();
						View v = LayoutInflater.from(context).inflate(
								R.layout.no_connection, null);
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						lp.addRule(RelativeLayout.CENTER_IN_PARENT);
						v.setLayoutParams(lp);
						v.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								layout.removeAllViews();
								View view = LayoutInflater.from(context)
										.inflate(R.layout.layout_jobs, null,
												false);
								// These must point at the newly inflated layout, because LoadJobs
								// spins the wheel it finds inside loadingLayout and setupContent fills listView.
								loadingLayout = (LinearLayout) view
										.findViewById(R.id.loadingJobs);
								listView = (PullToRefreshAsyncListView) view.findViewById(R.id.jobList);
								// The new list has no listeners or footer yet, so fillListView and
								// a fresh item manager are applied to it.
								fillListView();
								listView.getRefreshableView().setItemManager(new ItemManager.Builder(new JobLoader(BaseApplication.getInstance(getActivity()).getBitmapCache())).build());
								layout.addView(view);
								// On Honeycomb and later the task goes to the thread pool instead
								// of the default serial executor, so other queued tasks cannot
								// hold up the download.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									new LoadJobs().executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											(Void[]) null);
								} else {
									new LoadJobs().execute((Void[]) null);
								}
							}
						});
						layout.addView(v);
					}

					c.close();
				} catch (Exception r) {
				}
				break;
			}
			case 1: {
				setupContent();
				break;
			}
			// If both the wrapper and its inner list are hidden they are simply shown again;
			// otherwise the adapter is rebuilt from the database.
			case 2:
				if (listView.getVisibility() != View.VISIBLE
						&& listView.getRefreshableView()
								.getVisibility() != View.VISIBLE) {
					listView.setVisibility(View.VISIBLE);
					listView.getRefreshableView()
							.setVisibility(View.VISIBLE);
					loadingLayout.setVisibility(View.GONE);
				} else {
					setupContent();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Créé une nouvelle instance de {@link JobsFragment}
	 */
	public static BaseArticleFragment newInstance(Context c) {
		// Arguments are an empty bundle.
		BaseArticleFragment pageFragment = new JobsFragment();
		Bundle bundle = new Bundle();
		pageFragment.setArguments(bundle);
		// fillListView falls back to getActivity() when context is null.
		pageFragment.context = c;
		return pageFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		layout = (RelativeLayout) inflater.inflate(R.layout.layout_jobs,
				container, false);

		listView = (PullToRefreshAsyncListView) layout
				.findViewById(R.id.jobList);

		// After recreation the host's refresh indicator is set to match the restored flag: started
		// when a download was running, ended otherwise.
		if (savedInstanceState != null) {
			isLoading = savedInstanceState.getBoolean("isLoading");
			if (isLoading) {
				listener.onRefresh();
			}
			else
				listener.onRefreshDone();
		}

		loadingLayout = (LinearLayout) layout.findViewById(R.id.loadingJobs);
		return layout;
	}

	/**
	 * Hides the pull indicator, routes the pull gesture to onRefresh and item taps to onItemClick,
	 * and appends a footer button that opens the partner site in a browser. Failures while
	 * building the footer are swallowed, so the list still works without it.
	 */
	private void fillListView() {
		listView.setShowIndicator(false);
		listView.setOnRefreshListener(this);
		listView.getRefreshableView().setOnItemClickListener(this);

		if (context == null)
			context = getActivity();
		try {
			Button footer = (Button) LayoutInflater.from(context).inflate(
					R.layout.layout_jobs_bottom, null);
			// Places the logo on the right side of the button, the third of the left, top, right,
			// bottom slots.
			footer.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.logo_mobs, 0);
			footer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					JobsFragment.this.startActivity(new Intent("android.intent.action.VIEW",
							Uri.parse("http://www.jobs-partner.example")));
				}
			});
			listView.getRefreshableView().addFooterView(footer);
		} catch (Exception e) {
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Ne garde pas l'instance de l'objet
		setRetainInstance(false);

		// Cursor used only below to test whether the database already holds jobs before filling
		// the adapter.
		this.c = ((BaseApplication) getActivity().getApplication()).mDb
				.getJobs("1");

		ItemManager.Builder builder = new ItemManager.Builder(
				new JobLoader(BaseApplication.getInstance(getActivity())
						.getBitmapCache()));
		// Images are loaded by JobLoader from the application's bitmap cache, five items ahead of
		// the visible ones, on four threads.
		builder.setPreloadItemsEnabled(true).setPreloadItemsCount(5);
		builder.setThreadPoolSize(4);

		fillListView();
		listView.getRefreshableView().setItemManager(builder.build());

		// Remplissage de l'adapter si nécessaire
		if (c.getCount() != 0) {
			setupContent();
		}
		{
			// Chargement des offres si la dernière mise à jour date d'au moins 23 heures
			if (listener != null && savedInstanceState == null) {
				Calendar c = Calendar.getInstance();
				c.add(Calendar.HOUR, -23);
				Date d = new Date(
						((BaseApplication) getActivity().getApplication()).mPrefs
								.getLong("jobs_lastUpdate",
										c.getTimeInMillis()));
				if (c.getTimeInMillis() >= d.getTime()) {
					listener.onRefresh();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						new LoadJobs().executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
					} else {
						new LoadJobs().execute((Void[]) null);
					}
				}
			}
		}
		// Tracking is skipped silently when the host is not ListArticlesActivity or has no
		// tracker.
		try {
			((ListArticlesActivity) getActivity()).mGaTracker
					.sendView(getString(R.string.albetec_url1) + "jobs/");
		} catch (Exception e) {

		}
	}

	/**
	 * Gets the title of this fragment.
	 * 
	 * @param c context associé au fragment
	 * @return une chaine de caractère, en fonction du context.
	 */
	public String getTitle(Context c) {
		return c.getString(R.string.sm_mobs);
	}

	/**
	 * RAFRAICHIT les données
	 */
	public void refresh() {
		super.refresh();
		// The isLoading guard drops refresh requests while a download runs. listener.onRefresh
		// starts the host's indicator, which the handler ends through onRefreshDone.
		if (!isLoading) {
			listener.onRefresh();
			Cursor countCursor = ((BaseApplication) getActivity().getApplication()).mDb
					.getJobs("0,1");
			if (countCursor.getCount() == 0) {
			}
			countCursor.close();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new LoadJobs().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			} else {
				new LoadJobs().execute((Void[]) null);
			}
		}
	}

	/**
	 * Charge les offres d'emplois en asynctask.
	 * 
	 */
	private class LoadJobs extends AsyncTask<Void, Void, Void> {

		private BaseApplication app;

		/**
		 * Runs on the UI thread before the worker. It sets isLoading, captures the application so
		 * the worker reaches the database and preferences through app, and starts the progress
		 * wheel inside loadingLayout.
		 */
		protected void onPreExecute() {
			isLoading = true;
			app = (BaseApplication) getActivity().getApplication();
			((ProgressWheel) loadingLayout.findViewById(R.id.pgBar1)).spin();
		};

		@Override
		protected Void doInBackground(Void... params) {
			// isLoading is set on the UI thread before the task starts and cleared on the worker
			// thread after the whole download.
			try {
				ArrayList<Job> jobs = Connector.loadJob(context);

				// Ajout ou mise à jour des offres dans la base de donnée
				DBManager mDB = app.mDb;
				if (jobs.size() > 0) {
					// Jobs are stored from last to first; with three jobs the indexes go 2, 1, 0.
					for (int i = jobs.size() - 1; i >= 0; i--)
						mDB.addOrUpdateJob(jobs.get(i));
					// Message 1 is posted after every row is stored, so setupContent sees them
					// all. The update time is saved only when at least one job arrived; an empty
					// result or an exception leaves it unchanged, so the next launch tries again.
					handler.sendEmptyMessage(1);

					app.mPrefs
							.edit()
							.putLong("jobs_lastUpdate", new Date().getTime())
							.commit();
				}
				else{
					handler.sendEmptyMessage(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(0);
			}
			isLoading = false;
			return null;
		}

		/**
		 * Runs on the UI thread after the worker and only stops the wheel; the handler's message
		 * may be handled before or after it.
		 */
		@Override
		protected void onPostExecute(Void result) {
			((ProgressWheel) loadingLayout.findViewById(R.id.pgBar1)).stopSpinning();
		}
	}

	/**
	 * Remplit l'adapter avec les jobs présents dans la base.
	 */
	private void setupContent() {
		// Builds a new adapter from the database on each call, replacing the previous one. Nothing
		// is done when the fragment is not added to an activity, since getActivity() would be
		// unavailable.
		ArrayList<Job> jobs = new ArrayList<Job>();

		// Gestion du cursor, pour remplir la listview.
		if (isAdded()) {
			Cursor c = ((BaseApplication) getActivity().getApplication()).mDb
					.getJobs("0,21");
			c.moveToFirst();
			do {
				jobs.add(new Job(c));
			} while (c.moveToNext());
			
			c.close();
			
			mAdapter = new JobAdapter(context, R.layout.layout_job_item, jobs);
			mAdapter.setOnJobClickedListener(this);

			// Remplit la liste avec l'adapter
			if (mAdapter.getCount() > 0) {
				listView.getRefreshableView().setAdapter(mAdapter);
				listView.getRefreshableView().setOnItemClickListener(this);
				listView.setVisibility(View.VISIBLE);
				if (Tools.on10InchesTablet(getActivity())) {
					listView.startAnimation(AnimationUtils.loadAnimation(
							context, R.anim.slide_in_from_bottom));
				}
				listView.getRefreshableView().setVisibility(View.VISIBLE);
				listView.onRefreshComplete();
				loadingLayout.setVisibility(View.GONE);
			} else {
				// Si le cursor contient 0, c'est que la base n'a pas été
				// remplie.
				listView.setVisibility(View.INVISIBLE);
				loadingLayout.setVisibility(View.VISIBLE);
				listView.setEmptyView(loadingLayout);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// The job address comes from the row's ViewHolder tag; it is tracked, then opened through
		// a view intent.
		JobAdapter.ViewHolder vh = (JobAdapter.ViewHolder) arg1.getTag();
		if (getActivity() != null)
			try {
				((ListArticlesActivity) getActivity())
						.mGaTracker.sendView(getString(R.string.albetec_url1)
						+ "jobs/" + "?url=" + vh.url);
			} catch (Exception e) {
			}
		startActivity(new Intent("android.intent.action.VIEW", Uri
				.parse(vh.url)));

	}

	@Override
	public void onRefresh(PullToRefreshBase<AsyncListView> refreshView) {
		// The pull gesture goes through refresh(), so the same isLoading guard applies.
		refresh();
	}

	@Override
	public void share(String title, String url) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT,
				getString(R.string.share_mobs_custom_title) + " " + title);
		// The share template receives the title first and the address second.
		String message = String.format(getString(R.string.share_mobs_custom),
				title, url);
		intent.putExtra(Intent.EXTRA_TEXT, message);

		startActivity(Intent.createChooser(intent,
				getString(R.string.share_mobs_intent)));
	}
}
