/*
 * Started service that posts one notification per start unless the "notifications" preference is
 * off, then stops itself. Tapping the notification opens ButelkaMainMenu and dismisses it.
 */
package com.rennenia.butelka;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

public class NotifyService extends Service {

	private final String PREFS_NAME = "butelka_prefs";
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(checkIfShowNotification())
		{
			Log.d("Butelka","Should show notification");
			showNotification();
		}
		
		// stopSelf with the start id stops the service only when no newer start request has
		// arrived. START_NOT_STICKY keeps the system from restarting it after it is killed.
		stopSelf(startId);
		return Service.START_NOT_STICKY;
	}
	private boolean checkIfShowNotification()
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		// Notifications are on unless the preference was stored as false.
		return prefs.getBoolean("notifications", true);
	}
	private void showNotification() {
		NotificationManager notificationManager = (NotificationManager)
			      getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(this, ButelkaMainMenu.class);
		PendingIntent pIntent=PendingIntent.getActivity(this, 0, notificationIntent, 0);
		NotificationCompat.Builder notBuilder=new NotificationCompat.Builder(this)
		.setContentTitle(getResources().getString(R.string.app_name))
		.setContentText(getResources().getString(R.string.notification_text))
		.setTicker(getResources().getString(R.string.notification_text))
		.setSmallIcon(R.drawable.ikona).setContentIntent(pIntent).setAutoCancel(true);
		Notification note=notBuilder.build();
		RemoteViews contentView=new RemoteViews(getApplicationContext().getPackageName(),
				R.layout.notification_big_layout);
	
		// bigContentView is absent on older platform versions. There the expanded layout is
		// skipped, and the plain notification is still posted.
		try{
		note.bigContentView=contentView;
		}catch(NoSuchFieldError e)
		{
			e.printStackTrace();
		}
        // The fixed id 1 means each new notification replaces the previous one.
        notificationManager.notify(1, note);
	}

}
