/*
 * Acts as the configuration screen the launcher opens when a widget is placed. It accepts the
 * widget id it was given, draws the widget once through WidgetProvider.updateAppWidget and closes
 * without showing any UI.
 */
package com.albetec.app.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.albetec.app.R;

public class WidgetConfigurationActivity extends Activity {

    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is set first so that any early finish, including the version check and missing-id
        // paths below, reports the placement as cancelled and the launcher drops the widget.
        setResult(RESULT_CANCELED);

        // Check android version
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { // < 3.0 (11)
            // Error GUI
            Toast.makeText(this, R.string.widget_error_android_version, Toast.LENGTH_LONG).show();
            finish();
        } else {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                mAppWidgetId = extras.getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
            }

            // Without a valid id there is nothing to set up, so the activity closes with the
            // cancelled result already in place.
            if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish();
                return;
            }

            // Return the activity configuration
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);

            // The layout is built here because the host does not send onUpdate for a widget added
            // through a configuration activity.
            configureWidget(getApplicationContext());

            finish();
        }
    }

    public void configureWidget(Context context) {
        // First time that the widget is added
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        WidgetProvider.updateAppWidget(context, appWidgetManager, mAppWidgetId);
    }

}
