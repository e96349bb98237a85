/*
 * Shows a consent screen with links to the privacy policy and the terms of use, each opened in an
 * external viewer. Tapping continue stores "p" as "1" through prefloader and moves on to
 * WebsitesActivity. SplashScreenActivity reads the same "p" value to decide whether this screen
 * appears at all, so once consent is stored it is skipped on later launches.
 */
package com.welvabex.allvideodownloader;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import utils.Uscreen;
import utils.prefloader;

public class PrivacyActivity extends AppCompatActivity {
    public static int REQUEST_HOME_PAGE = 1;
    String loginValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen hides the status bar for this screen only; the flag is set on this activity's
        // own window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_privacy);
        findViewById(R.id.privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPrivacy();
            }
        });
        findViewById(R.id.terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTermsOfUse();
            }
        });
        findViewById(R.id.continueWithFb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The consent flag is written before navigating, so SplashScreenActivity's nextAc
                // sees a non-zero "p" on the next launch and goes straight to WebsitesActivity.
                prefloader.SavePref("p", "1");
                Intent intent = new Intent(PrivacyActivity.this, WebsitesActivity.class);
                startActivity(intent);
                // Finishing removes the consent screen from the back stack, so pressing back in
                // WebsitesActivity cannot return here.
                finish();
            }
        });
    }

    private void openPrivacyDialog() {
        final Dialog dialog = new Dialog(this);
        Uscreen.Init(this);
        dialog.setContentView(R.layout.privacy_dialog);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
        dialog.findViewById(R.id.bg).getLayoutParams().width = (int) (Uscreen.width * 0.8);
        dialog.findViewById(R.id.privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPrivacy();
            }
        });
        dialog.findViewById(R.id.terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTermsOfUse();
            }
        });
        dialog.findViewById(R.id.deny).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.findViewById(R.id.proceed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                prefloader.SavePref("p", "1");
                Intent intent = new Intent(PrivacyActivity.this, WebsitesActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }


    /**
     * The URL comes from the privacyLink string resource. ACTION_VIEW lets whichever installed app
     * handles that URL open it, and NEW_TASK starts it in its own task rather than this one.
     */
    private void openPrivacy() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacyLink)));
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(browserIntent);
    }

    /**
     * Works like openPrivacy but reads the temrOfUse string resource.
     */
    private void openTermsOfUse() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.temrOfUse)));
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(browserIntent);
    }
}
