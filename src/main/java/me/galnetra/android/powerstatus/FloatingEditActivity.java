/*
 * Editor for the floating speed meter's look: background and text colour (as #AARRGGBB text),
 * corner radius, size, text alignment and whether the upload speed shows. Each change is stored
 * through AppPreferences and its key is sent to the service through a MessengerClient, so the
 * running meter takes it at once.
 */
package me.galnetra.android.powerstatus;

import ad.sffw.android.safafalkfj.R;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;

public class FloatingEditActivity extends BaseToolbarActivity {
    /**
     * The alignments of the three radio buttons, in their order.
     */
    private static final int[] GRAVITIES = {Gravity.LEFT, Gravity.CENTER_HORIZONTAL, Gravity.RIGHT};

    MessengerClient client;

    public static void launch(Context context) { context.startActivity(new Intent(context, FloatingEditActivity.class)); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_base);
        setupToolbar();
        getLayoutInflater().inflate(R.layout.activity_floating_edit, (ViewGroup) findViewById(R.id.container));
        client = new MessengerClient(this);
        client.bindService();

        // Each control shows the stored value before its listener is set, so nothing is sent yet.
        watchColor(R.id.floating_bg_color, AppPreferences.getFloatingBgColor(this), "KEY_FLOATING_BG_COLOR");
        watchColor(R.id.floating_text_color, AppPreferences.getFloatingTextColor(this), "KEY_FLOATING_TEXT_COLOR");
        watchSeekBar(R.id.floating_bg_radius, AppPreferences.getFloatingBgRadius(this), 0, "KEY_FLOATING_BG_RADIUS");
        // The size bar runs from 50 to 200 percent; the stored scale 1f is 100.
        watchSeekBar(R.id.floating_scale, Math.round(AppPreferences.getFloatingScale(this) * 100), 50, "KEY_FLOATING_SCALE");

        RadioGroup alignment = findViewById(R.id.floating_alignment);
        int gravity = AppPreferences.getFloatingTextAlignment(this);
        for (int i = 0; i < GRAVITIES.length; i++) {
            if (GRAVITIES[i] == gravity) {
                alignment.check(alignment.getChildAt(i).getId());
            }
        }
        alignment.setOnCheckedChangeListener((group, checkedId) -> save("KEY_FLOATING_TEXT_ALIGNMENT",
                GRAVITIES[group.indexOfChild(group.findViewById(checkedId))]));

        Switch showUp = findViewById(R.id.floating_show_up);
        showUp.setChecked(AppPreferences.getBooleanByRes(this, R.string.pref_floating_show_up_key, false));
        showUp.setOnCheckedChangeListener((button, checked) -> {
            AppPreferences.setFloatingShowUp(this, checked);
            client.sendKey(getString(R.string.pref_floating_show_up_key));
        });
    }

    /**
     * Every complete colour typed is saved; other text, such as a colour half typed, is not.
     */
    private void watchColor(int id, int color, String key) {
        EditText edit = findViewById(id);
        edit.setText(AppUtils.toHexColor(color));
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    save(key, Color.parseColor(s.toString()));
                } catch (RuntimeException e) {
                    // not a colour
                }
            }
        });
    }

    /**
     * The bar's progress is the value less min.
     */
    private void watchSeekBar(int id, int value, int min, String key) {
        SeekBar bar = findViewById(id);
        bar.setProgress(value - min);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                save(key, progress + min);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void save(String key, int value) {
        switch (key) {
            case "KEY_FLOATING_BG_COLOR":
                AppPreferences.setFloatingBgColor(this, value);
                break;
            case "KEY_FLOATING_TEXT_COLOR":
                AppPreferences.setFloatingTextColor(this, value);
                break;
            case "KEY_FLOATING_BG_RADIUS":
                AppPreferences.setFloatingBgRadius(this, value);
                break;
            case "KEY_FLOATING_SCALE":
                AppPreferences.setFloatingScale(this, value / 100f);
                break;
            default:
                AppPreferences.setFloatingTextAlignment(this, value);
        }
        client.sendKey(key);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        client.unbindService();
    }
}
