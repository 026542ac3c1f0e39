/*
 * Shows an about screen with the installed version name and a feedback link that opens an email
 * chooser. onCreate sets the layout and title before setupViews runs, so the findViewById calls
 * there depend on the content view already being set. The feedback handler builds a plain-text
 * body of app and device details and passes it to whichever mail app the user picks.
 */
package me.galnetra.android.powerstatus;

import ad.sffw.android.safafalkfj.R;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class AboutActivity extends BaseToolbarActivity {
    /**
     * Static launcher that adds no task flags, unlike CurrentUsageActivity.start, so it is meant
     * to be called with an activity context.
     */
    public static void start(Context context) { context.startActivity(new Intent(context, AboutActivity.class)); }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setTitle(R.string.pref_about);
        setupViews();

    }

    private void setupViews() {
        setupToolbar();
        PackageManager manager = getPackageManager();
        try {
            // Looks up this package's own info with no flags and shows versionName as it is. If
            // the lookup fails, the stack trace is printed and the version text keeps its layout
            // default.
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            TextView tvVersion = ((TextView) findViewById(R.id.about_version));
            tvVersion.setText(info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

       ((TextView)findViewById(R.id.send_feedback)).setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               sendFeedbackEmail();
           }
       });

        TextView aboutHero = (TextView)findViewById(R.id.about_hero);
    }

    private void sendFeedbackEmail() {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle email.
        intent.setType("message/rfc822");

        // Set Email address
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});

        // The subject is the feedback subject string, a space, then the app name.
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject)
                + " " + getString(R.string.app_name));

        StringBuilder builder = new StringBuilder();
        builder.append(getString(R.string.feedback_app_info)).append("\n");
        builder.append(getString(R.string.version))
                .append(" ").append("1.3.4.262")
                .append(" ").append(getString(R.string.version_code))
                .append(" ").append(262).append("\n");
        // The device line holds the SDK level, manufacturer and model. The build display string
        // follows on its own line, then a blank line that leaves room for the user's message.
        builder.append("Android SDK")
                .append(" ")
                .append(Build.VERSION.SDK_INT)
                .append(" ")
                .append(getString(R.string.phone_model))
                .append(" ")
                .append(Build.MANUFACTURER)
                .append(" ")
                .append(Build.MODEL)
                .append("\n")
                .append(Build.DISPLAY)
                .append("\n")
                .append("\n");


        intent.putExtra(Intent.EXTRA_TEXT, builder.toString());

        // If no app can take the chooser intent, the ActivityNotFoundException is caught and a
        // short toast is shown instead.
        try {
            startActivity(Intent.createChooser(intent,
                    getString(R.string.feedback_action)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this,
                    R.string.no_email_client,
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }
}
