/*
 * Builds a Job from a feed JSON object and renders its row through JobAdapter, checking that each
 * field lands in its view. It runs with the plain Application class, so only the adapter and its
 * layout take part, not the app's own startup.
 */
package com.albetec.app.fragment.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.albetec.app.R;
import com.albetec.app.database.Job;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JobAdapterTest {

	@Test
	public void aJobFromTheFeedIsShownInItsRow() throws Exception {
		// The company carries the HTML entity "&amp;", which the row must show decoded and joined
		// to the city with " - ".
		Job job = new Job(new JSONObject("{\"id\":12,\"title\":\"Développeur Android\","
				+ "\"company\":\"Acme &amp; Co\",\"city\":\"Lyon\",\"excerpt\":\"CDI\","
				+ "\"job_type\":{\"name\":\"Temps plein\"},\"permalink\":\"http://jobs.example/12\"}"));
		ArrayList<Job> jobs = new ArrayList<Job>();
		jobs.add(job);
		JobAdapter adapter = new JobAdapter(RuntimeEnvironment.getApplication(), R.layout.layout_job_item, jobs);

		// A real parent lets the inflated row get layout params; a null convertView forces a fresh
		// inflation.
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		android.view.View row = adapter.getView(0, null, parent);

		assertEquals(12, job.rid);
		assertEquals("Développeur Android", ((TextView) row.findViewById(R.id.jobTitle)).getText().toString());
		assertEquals("Acme & Co - Lyon", ((TextView) row.findViewById(R.id.jobCompany)).getText().toString());
		assertEquals("Temps plein", ((TextView) row.findViewById(R.id.jobType)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.jobIcon)).getDrawable());
		// The permalink is not shown but kept in the row's ViewHolder tag.
		assertEquals("http://jobs.example/12", ((JobAdapter.ViewHolder) row.getTag()).url);
	}
}
