/*
 * Trampoline screen with no layout of its own: on creation it initializes ads, starts the
 * background ServiceCore, opens MainActivity and finishes itself, so it does not stay in the back
 * stack.
 */
package me.galnetra.android.powerstatus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class LaunchAppActivity extends AppCompatActivity {
  public static void start(Context context) {
    Intent starter = new Intent(context, LaunchAppActivity.class);
    // NEW_TASK lets callers holding a non-Activity context launch this screen, which Android
    // otherwise rejects.
    starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(starter);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AdHelper.initialize(this);
    ServiceCore.start(getApplicationContext());
    MainActivity.start(getApplicationContext());
    finish();
  }
}
