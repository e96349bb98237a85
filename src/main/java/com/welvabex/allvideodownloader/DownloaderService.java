package com.welvabex.allvideodownloader;

import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.net.URL;

public class DownloaderService extends DownloaderBaseServiceLive {
    public String lastClipBoardFound = "";
    ClipboardManager.OnPrimaryClipChangedListener clipboradListenet;
    /**
     * Static handle to the running instance, set in onCreate and cleared in onDestroy. It hides
     * the base class instance field of the same name.
     */
    public static DownloaderService service;
    String TAG = "downloaderService";
    public static boolean backgroundWatching = true;
    void registerNotificationButtonClicks() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("bg");
        registerReceiver(notificationClickReiever, filter);
    }
    /**
     * Receives the "bg" broadcasts registered in registerNotificationButtonClicks and only logs
     * their action.
     */
    private BroadcastReceiver notificationClickReiever = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("MediaPlayerService", "action " + intent.getAction());
            intent.getAction();
        }
    };
    /**
     * Returns the first clipboard item as text, or null when there is no clipboard service or no
     * primary clip.
     */
    public String getPassedData() {
        ClipboardManager clipboard = (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);
        if (clipboard == null)
            return null;
        else if (clipboard.getPrimaryClip() == null)
            return null;
        else
            return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }


    public void checkClipBoard(String link) {

        Log.e("tag1", "check clipboard link : " + link);

        boolean isInsta = false, isFb = false;
        try {
            // A malformed URL throws here and ends the method, so plain text on the clipboard is
            // ignored.
            String host = new URL(link).getHost();
            // Matching is by substring, so any host containing "instagram" or "facebook"
            // qualifies.
            if (host.toLowerCase().contains("instagram")) {
                Log.e("tag1", "link is instagram link");
                isInsta = true;
            } else if (host.toLowerCase().contains("facebook")) {
                Log.e("tag1", "link is facebook link");
                isFb = true;
            }
        } catch (Exception e) {
            Log.e("tag1", "exception while getting host " + e.getMessage());
            e.printStackTrace();
            return;
        }

        if (isInsta || isFb) {
            String pass = link.replace("https://m.", "");
            pass = pass.replace("http://m.", "");
            pass = pass.replace("https://", "");
            pass = pass.replace("http://", "");
            Log.e("tag1", "final url  :" + pass);
            // The check covers the whole string, so a path that contains "www" also skips the
            // prefix.
            if (!pass.contains("www")) {
                pass = "www." + pass;
            }

            pass = "https://" + pass;


            if (isInsta) {
                // The "&__a=1" suffix is appended as it is; DownloadsActivity checks for it before
                // adding it again.
                pass += "&__a=1";
            }

            Log.e("tag1", "check clip " + pass);
            Intent resultIntent = new Intent(this, DownloadsActivity.class);
            resultIntent.putExtra("page", 0);
            resultIntent.putExtra("link", pass);
            // NEW_TASK is required to start an activity from a service context.
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            startActivity(resultIntent);

        } else {
            Log.e("tag1", "link is not instagram not facebook");
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();
        service = this;
        registerNotificationButtonClicks();


        final ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboradListenet = new ClipboardManager.OnPrimaryClipChangedListener() {
            public void onPrimaryClipChanged() {
                CharSequence link = clipboard.getText();

                if (link != null) checkClipBoard(link.toString());

            }

        };

        clipboard.addPrimaryClipChangedListener(clipboradListenet);
        // Shown here every time, after the base onCreate may already have shown it when "switch1"
        // is 1.
        showNotification();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        service = null;
        // The receiver registered in onCreate is unregistered here so the service context does not
        // keep it.
        unregisterReceiver(notificationClickReiever);
        Log.e(TAG, "onDestroy");
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.removePrimaryClipChangedListener(clipboradListenet);
    }
    boolean binded = false;
    @Override
    public IBinder onBind (Intent intent){
        Log.e(TAG, "onBind");
        binded = true;
        return binder;
    }
    @Override
    public boolean onUnbind (Intent intent){
        Log.e(TAG, "onUnbind");
        binded = false;
        // Returning false means onRebind is not called when clients bind again.
        return false;
    }
    /**
     * Binder for clients in the same process; getService hands back this service object directly.
     */
    private final IBinder binder = new DownloaderBinder();
    public class DownloaderBinder extends Binder {
        public DownloaderService getService() {
            return DownloaderService.this;
        }
    }
    /**
     * Leaves the foreground state and stops the service; onDestroy then performs the cleanup
     * above.
     */
    public void finish() {
        stopForeground();
        stopSelf();
    }
    /**
     * Sends an otherwise empty broadcast whose action is the given text.
     */
    public void sendBroadcast(String text)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(text);
        sendBroadcast(broadcastIntent);
    }
    boolean storagePermissionAllowed = false;

    

    private void parseReseult(String result) {


    }

}
