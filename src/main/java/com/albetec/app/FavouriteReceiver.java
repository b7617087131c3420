/*
 * Marks the article given in the articleId extra as a favourite through the application's database
 * manager, showing a success toast, or an error toast if anything throws.
 */
package com.albetec.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.albetec.app.database.DBManager;

public class FavouriteReceiver extends BroadcastReceiver{

@Override
public void onReceive(Context context, Intent intent) {
	try{
		/**Ajout en favoris de l'article*/
		BaseApplication mApplication =BaseApplication.getInstance(context);
		DBManager mDb =mApplication.mDb;
		mDb.updateFavoriteStatus(intent.getLongExtra("articleId", 0), 0,1);
		Toast.makeText(context,R.string.starOK,Toast.LENGTH_SHORT).show();
		}
	catch(Exception e)
	{
		Toast.makeText(context,R.string.error_add_to_favourites,Toast.LENGTH_SHORT).show();
		e.printStackTrace();
	}
}

}
