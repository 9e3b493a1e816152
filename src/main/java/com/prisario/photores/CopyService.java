/*
 * Copies asset folders of a named type out to external storage and shows one ongoing progress
 * notification per type id. An intent with the copy action starts the CopyTask for that type with
 * a new MyListener. An intent with exit=true cancels that type's task and its notification.
 * MyListener builds the notification in onStart, refreshes it in onProgress and removes it one
 * second after onResult. Both the exit path and the result path stop the service once CopyTask
 * reports no tasks left.
 */
package com.prisario.photores;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.syneno.photores.R;

public class CopyService extends Service{

	/**
	 * Set in onCreate and shared by onStartCommand and every MyListener callback.
	 */
	private NotificationManager manager;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent does nothing.
		if (intent != null) {
			String type = intent.getStringExtra("type");
			Log.e("copyservice","type"+(type==null)+type);
            
			// The exit flag is checked before the action, so an intent carrying both only cancels.
			if (intent.getBooleanExtra("exit", false)) {
				Log.e("copyservice", "exit "+type);
				CopyTask.cancel(type);
				// Notification ids come from getNotificationId, so cancelling here removes the same
				// notification that MyListener posted for this type.
				manager.cancel(getNotificationId(type));
				// One service serves every type, so it stops only when no type is still copying.
				if (!CopyTask.hasTask()) {
					stopSelf();
				}
			}else if("com.prisario.action_copy_photoeditor_res".equals(intent.getAction())){
				// CopyTask keeps the listener of a task it already holds, so starting a type that
				// is still copying drops this new listener.
				CopyTask.start(getApplicationContext(),type, new MyListener());
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Gives both the notification id and the PendingIntent request code: element 1, sketch 2,
	 * oilpainting 3, anything else (null included) 4, so unknown types share one notification.
	 */
	private int getNotificationId(String type) {
		return "element".equals(type)?1:"sketch".equals(type)?2:"oilpainting".equals(type)?3:4;
	}
	
	@SuppressWarnings("deprecation")
	class MyListener implements CopyTask.OnCopyListener {

		private Notification notif;
        private PendingIntent pendingIntent;
		@Override
		public void onStart(String type) {
			notif = new Notification();
	        notif.icon = getApplicationInfo().icon;
	        notif.when = System.currentTimeMillis();
	        // These flags keep the user from swiping the notification away, so only the cancel
	        // button or onResult removes it.
	        notif.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
	        notif.tickerText = getString(R.string.load);
	        
			notif.contentView = new RemoteViews(getPackageName(),R.layout.content_view);
			// Tapping cancel restarts this service with exit=true and the type, which
			// onStartCommand handles. The request code differs per type, so each type keeps a
			// PendingIntent of its own.
			Intent intent = new Intent(CopyService.this,CopyService.class);
            intent.putExtra("type", type);
            intent.putExtra("exit", true);
            pendingIntent = PendingIntent.getService(CopyService.this, getNotificationId(type), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notif.contentView .setOnClickPendingIntent(R.id.content_view_cancel, pendingIntent);
            manager.notify(getNotificationId(type),notif);
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onProgress(String type, int progress, int max) {
			notif.contentView.setTextViewText(R.id.content_view_text, getString(getStringIdByType(type),progress, max));
			// Scales the count to 0-100, e.g. 5 of 10 files gives (int)(5*100.0/10) = 50.
			notif.contentView.setProgressBar(R.id.content_view_progress, 100,(int)(progress*100.0f/max),false);
			notif.contentView.setOnClickPendingIntent(R.id.content_view_cancel, pendingIntent);
			manager.notify(getNotificationId(type),notif);
		}

		@Override
		public void onResult(final String type, boolean result) {
			Log.i("photo", "result");  
			// CopyTask calls onResult before removing the type from its map, so hasTask is checked
			// a second later, once this type is gone.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					manager.cancel(getNotificationId(type));
					if (!CopyTask.hasTask()) {
						stopSelf();
					}
				}
			}, 1000);
		}

		@Override
		public void onError(String errorMsg) {
			// Runs just before onResult(false), with the storage message CopyTask picked.
			Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
		}

		private int getStringIdByType(String type) {
			return "element".equals(type)?R.string.load_progress_element
					:"sketch".equals(type)?R.string.load_progress_sketch
							:"oilpainting".equals(type)?R.string.load_progress_oilpainting:R.string.load_progress_frame;
		}
	}

	@Override
	public void onDestroy() {
		Log.e("copyservice", "onDestroy ");
		super.onDestroy();
	}
}
