/*
 * Home screen of the app. It starts DownloadService, binds site buttons that open fixed URLs in
 * MainActivity, and accepts a typed URL, which goes to MainActivity, or a pasted link, which goes
 * to DownloadsActivity. A switch starts and stops DownloaderService and records the choice in the
 * "switch1" preference, which SplashScreenActivity seeds on first run. The screen also asks for
 * the external storage write permission and, on back, may show a rate-us dialog that opens the
 * store listing.
 */
package com.welvabex.allvideodownloader;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import utils.Uscreen;
import utils.prefloader;

public class WebsitesActivity extends AppCompatActivity {
    EditText websiteInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every creation of this activity. Starting a service that is already running
        // sends it another start command rather than creating a second instance.
        startService(new Intent(WebsitesActivity.this, DownloadService.class));
        setContentView(R.layout.websites_list_layout);
        // Each call binds one view id to a fixed URL that openWebsite passes to MainActivity.
        setWebsite(R.id.fb, "https://m.facebook.com");
        setWebsite(R.id.insta, "https://www.instagram.com");
        setWebsite(R.id.vimeo, "https://www.vimeo.com");
        setWebsite(R.id.dailymotion, "https://www.dailymotion.com");
        // On API levels below 23 checkPermission returns true, so no request is made there.
        if (!checkPermission()) askPermission();
        findViewById(R.id.p1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(WebsitesActivity.this, DownloadsActivity.class);
                // p1 passes page 0 and p2 passes page 1 as the "page" extra. The downloads button
                // further down passes no extra.
                intent.putExtra("page", 0);
                startActivity(intent);
            }
        });
        findViewById(R.id.p2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(WebsitesActivity.this, DownloadsActivity.class);
                intent.putExtra("page", 1);
                startActivity(intent);
            }
        });
        websiteInput = findViewById(R.id.websiteInput);
        websiteInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's Done action triggers navigation. Returning true consumes it,
                // and other actions return false so the default handling still applies.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    goClicked();
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.downloads).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(WebsitesActivity.this, DownloadsActivity.class));
            }
        });
        Switch s1 = findViewById(R.id.switch1);
        // A non-null static DownloaderService.service counts as running, so the switch only
        // reflects it. Otherwise "switch1" values -1 (first run) and 1 start the service, while 0
        // leaves the switch off. These setChecked calls happen before the listener below is
        // attached, so they neither start the service again nor save the preference.
        if (DownloaderService.service != null) {
            s1.setChecked(true);
        } else {
            if (prefloader.LoadPref("switch1") == -1 || prefloader.LoadPref("switch1") == 1) {
                startService(new Intent(WebsitesActivity.this, DownloaderService.class));
                s1.setChecked(true);
            }
        }
        findViewById(R.id.past).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getText returns null when the clipboard holds no text, and the toString call
                // then throws. The catch turns that case into the "nothing to past" toast.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                try {
                    String textToPast = clipboard.getText().toString();
                    websiteInput.setText(textToPast);
                } catch (Exception e) {
                    Toast.makeText(WebsitesActivity.this, "nothing to past", Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String link = websiteInput.getText().toString();
                if (link != null && !link.isEmpty()) {
                    if (link.contains("facebook") || link.contains("instagram")) {
                        Intent intent = new Intent(WebsitesActivity.this, DownloadsActivity.class);
                        intent.putExtra("link", link);
                        startActivity(intent);
                    } else {
                        Toast.makeText(WebsitesActivity.this, "link is not supported", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(WebsitesActivity.this, "link is not supported", Toast.LENGTH_SHORT).show();
                }
            }
        });
        s1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Turning the switch on starts the service and saves "1". Turning it off finishes
                // the service and saves "0" only when a service instance exists. If none exists,
                // the stored value is left unchanged.
                if (b) {
                    startService(new Intent(WebsitesActivity.this, DownloaderService.class));
                    prefloader.SavePref("switch1", "1");
                } else {
                    if (DownloaderService.service != null) {
                        DownloaderService.service.finish();
                        prefloader.SavePref("switch1", "0");
                    }
                }
            }
        });
    }

    /**
     * A shown dialog consumes the back press, so the activity stays open. Back only leaves
     * normally when showRateusDialog declines.
     */
    public void onBackPressed() {
        if (!showRateusDialog(true, false))
            super.onBackPressed();
    }

    /**
     * The dialog is skipped, returning false, when "rateUsNever" or "rated" is 1, unless force is
     * set. Uscreen.Init must run before Uscreen.width is read. The dialog box is then sized to 80%
     * of that width, for example 1080 becomes 864. The method returns true once the dialog is
     * shown.
     */
    boolean showRateusDialog(boolean finish, boolean force) {
        if (prefloader.LoadPref("rateUsNever") == 1 || prefloader.LoadPref("rated") == 1) {
            if (!force) {
                return false;
            }
        }
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.rate_us_layout);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
        Uscreen.Init(this);
        RatingBar ratingBar = dialog.findViewById(R.id.ratingBar);
        dialog.findViewById(R.id.bg).getLayoutParams().width = (int) (Uscreen.width * 0.8);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                Log.e("tag1", "rating " + v);
                // A rating of 4.0 passes this test, while 3.5 does not. A high rating saves
                // "rateUsNever" and opens the store. A low rating only dismisses the dialog, so it
                // appears again on the next back press.
                if (v > 3.5) {
                    prefloader.SavePref("rateUsNever", "1");
                    Toast.makeText(WebsitesActivity.this, "Thanks for your feedback.", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    rateApp();
                } else {
                    Toast.makeText(WebsitesActivity.this, "Thanks", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            }
        });
        // Close and later save nothing, so the dialog is offered again next time.
        dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.rateUs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefloader.SavePref("rateUsNever", "1");
                rateApp();
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // Runs for every way the dialog is dismissed, including the rating and rate-us paths. It
        // acts only when finish is true.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (finish)
                    showBottomSheetDialog();
            }
        });
        return true;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * First tries the market: URI handled by an installed store app. If no activity handles it, it
     * falls back to the web listing for the same package name.
     */
    private void rateApp() {
        Intent rateIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + getPackageName()));
        rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(rateIntent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }

    }


    private void showBottomSheetDialog() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result (request interrupted) also re-asks. The request code is not checked, so
        // this repeats until granted, or until the system stops showing the request.
        if ((grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            askPermission();
    }

    /**
     * Write permission is granted at runtime only from API 23 (M). Below that it is granted at
     * install, so the check returns true.
     */
    boolean checkPermission() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        }
        return true;
    }

    private void askPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    private void goClicked() {
        String url = websiteInput.getText().toString();
        if (!url.matches("(?i)https?://.*")) url = "https://" + url;
        if (Patterns.WEB_URL.matcher(url).matches()) {
            openWebsite(url);
        } else {
            Toast.makeText(this, "Invalide website!", Toast.LENGTH_LONG).show();
        }
    }

    void setWebsite(int id, final String website) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWebsite(website);
            }
        });
    }

    /**
     * MainActivity receives the URL in the "website" extra and is started with NEW_TASK.
     */
    void openWebsite(String website) {
        Intent intent = new Intent(WebsitesActivity.this, MainActivity.class);
        intent.putExtra("website", website);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
