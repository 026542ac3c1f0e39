/*
 * Edits what the status notification shows. Two DragTargetLayout rows hold DraggableText items,
 * and each item is tagged with a key such as "ip" or "speed". onViewCreated finds and tags the
 * views, fills the rows from the title and info patterns stored in AppPreferences, and wires up
 * the icon-style checkbox, the month-start spinner and the month-data dialog. saveSettings writes
 * the rows back as space-separated patterns, together with the other choices. It reports each key
 * through a MessengerClient that init binds and release unbinds.
 */
package me.galnetra.android.powerstatus;

import ad.sffw.android.safafalkfj.R;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.raizlabs.android.dbflow.sql.language.ConditionGroup;

import java.util.Calendar;
import java.util.Iterator;

import me.galnetra.android.powerstatus.data.DailyTrafficRecord;
import me.galnetra.android.powerstatus.data.DailyUsage2Properties;

public class NotificationEditView extends PageView {

  /**
   * Every field is matched to a stored pattern key by findTextByTag, using the tag set in
   * onViewCreated.
   */
  private DraggableText netSpeedText;
  private DraggableText dayTrafficText;
  private DraggableText dayTrafficDataText;
  private DraggableText dayWifiTrafficText;
  private DraggableText upDownSpeedText;
  private DraggableText netNameText;
  private DraggableText ipText;
  private DraggableText monthDataText;
  private DraggableText freeDataText;

  private DragTargetLayout line1Layout, line2Layout;
  private Button buyButton;

  private android.widget.CheckBox upDownCheckBox;
  private android.widget.ImageView iconPreview;
  private android.widget.Button setMonthDataButton;
  private android.widget.Spinner dayOfMonthSpinner;

  /**
   * Created and bound in init and unbound in release. saveSettings and the month-data dialog send
   * keys through it, so init must run before either is used.
   */
  MessengerClient client;

  public NotificationEditView(NotificationEditFragment fragment, LayoutInflater inflater,
      ViewGroup parent) {
    super(fragment, inflater, parent);
  }

  public void init() {
    client = new MessengerClient(getActivity());
    client.bindService();
  }

  @Override
  public int getLayoutResId() {
    return R.layout.activity_notification_edit;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    line1Layout = (DragTargetLayout) view.findViewById(R.id.line1);
    line2Layout = (DragTargetLayout) view.findViewById(R.id.line2);
    buyButton = (Button) view.findViewById(R.id.edit_buy);
    // The literals differ, so the preview notice keeps the visibility set in the layout.
    if ("coolapk".equals("google")) {
      view.findViewById(R.id.edit_preview_notice).setVisibility(View.VISIBLE);
    }
    iconPreview = (ImageView) view.findViewById(R.id.icon);

    netSpeedText = (DraggableText) view.findViewById(R.id.noti_info_netspeed);
    dayTrafficText = (DraggableText) view.findViewById(R.id.noti_info_traffic_day);
    dayTrafficDataText = (DraggableText) view.findViewById(R.id.noti_info_traffic_day_data);
    dayWifiTrafficText = (DraggableText) view.findViewById(R.id.noti_info_traffic_day_wifi);
    upDownSpeedText = (DraggableText) view.findViewById(R.id.noti_info_up_down_speed);
    netNameText = (DraggableText) view.findViewById(R.id.noti_info_netname);
    ipText = (DraggableText) view.findViewById(R.id.noti_info_ip);
    monthDataText = (DraggableText) view.findViewById(R.id.noti_info_month_data);
    freeDataText = (DraggableText) view.findViewById(R.id.noti_info_data_free);
    upDownCheckBox = (CheckBox) view.findViewById(R.id.iconStyle);
    setMonthDataButton = (Button) view.findViewById(R.id.setMonthData);
    dayOfMonthSpinner = (Spinner) view.findViewById(R.id.daySpinner);

    // On API 27 (O_MR1) and newer, a tip about the permission needed for the network name is
    // shown.
    if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.O_MR1)) {
      view.findViewById(R.id.netname_permission_tip).setVisibility(View.VISIBLE);
    }

    // findTextByTag matches these strings, and saveSettings joins them back into the
    // patterns.
    ipText.setTag("ip");
    netSpeedText.setTag("speed");
    netNameText.setTag("netname");
    dayTrafficText.setTag("traffic");
    dayTrafficDataText.setTag("traffic_data");
    dayWifiTrafficText.setTag("traffic_wifi");
    upDownSpeedText.setTag("updown");
    monthDataText.setTag("month");
    freeDataText.setTag("free");

    // Both branches render the preview with the same fixed sample values, 88000 and 200000, and
    // pass the checked state; only the label differs.
    upDownCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
      if (isChecked) {
        upDownCheckBox.setText(R.string.up_and_down);
        StatusIconRenderer statusIconRenderer = new StatusIconRenderer(getActivity());
        iconPreview
            .setImageBitmap(statusIconRenderer.renderIcon(88 * 1000, 200 * 1000, isChecked));

      } else {
        upDownCheckBox.setText(R.string.total);
        StatusIconRenderer statusIconRenderer = new StatusIconRenderer(getActivity());
        iconPreview
            .setImageBitmap(statusIconRenderer.renderIcon(88 * 1000, 200 * 1000, isChecked));
      }

    });


    // This runs after the listener is attached, so a stored true draws the preview. A stored false
    // leaves the box unchanged, no change event fires, and no preview is drawn here.
    upDownCheckBox.setChecked(AppPreferences
        .getBooleanByRes(view.getContext(), R.string.pref_noti_up_down_key, false));


    // The checkbox row is shown only on API 23 (M) and newer. It is also hidden on API 23 itself
    // when the device check in AppUtils matches.
    ViewGroup parentCenterVertical = (ViewGroup) upDownCheckBox.getParent();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M && AppUtils.isSamsungDevice()) {
        parentCenterVertical.setVisibility(View.GONE);
      } else {
        parentCenterVertical.setVisibility(View.VISIBLE);
      }
    } else {
      parentCenterVertical.setVisibility(View.GONE);
    }

    buyButton.setOnClickListener(v -> {
      openProPage();
    });

    setMonthDataButton.setOnClickListener(v -> {
      showMonthDataDialog();
    });

    // The instance initializer adds the days 1 to 31, so position p holds day p+1.
    dayOfMonthSpinner.setAdapter(new ArrayAdapter<Integer>(getActivity(),
        android.R.layout.simple_list_item_1) {
      {
        for (int i = 0; i < 31; i++) {
          add(i + 1);
        }
      }
    });
    // The stored start day maps to position day-1; for example, day 15 selects position 14. A
    // value outside 1 to 31 gives a position out of range.
    dayOfMonthSpinner.setSelection(AppPreferences.getMonthStartDay(getActivity()) - 1);

    loadLine1();
    loadLine2();
  }

  /**
   * Lets the user enter this month's actual usage and stores its difference from the recorded
   * traffic as an offset.
   */
  private void showMonthDataDialog() {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());

    View view = View.inflate(getActivity(), R.layout.dialog_edit_month, null);
    EditText editText = (EditText) view.findViewById(R.id.edit_month_data);

    builder.setView(view);
    builder.setPositiveButton(R.string.action_save, (dialog, which) -> {
      String input = editText.getText().toString();
      try {
        float inputNumber = Float.parseFloat(input);
        // A negative entry only shows the input_error toast, and nothing is saved.
        if (inputNumber < 0) {
          Toast.makeText(getActivity().getApplicationContext(), R.string.input_error,
              Toast.LENGTH_SHORT).show();
        } else {
          // The input is read as mebibytes, so 1.5 becomes 1.5*1024*1024 = 1572864 bytes; the cast
          // truncates any fraction of a byte.
          long bytesWant = (long) (inputNumber * 1024 * 1024);
          // Records are filtered on DailyUsage2Properties.date against the first value of the
          // range from ServiceCore.getMonthRange for the stored start day. The mobile traffic of
          // the matching records is then summed.
          Pair<Long, Long> range = ServiceCore
              .getMonthRange(AppPreferences.getMonthStartDay(getActivity()));
          Iterator<DailyTrafficRecord> iterator = com.raizlabs.android.dbflow.structure.provider.ContentUtils.queryList(
              DailyTrafficRecord.TABLE, DailyTrafficRecord.class,
              ConditionGroup.clause(DailyUsage2Properties.date.greaterThanOrEq(range.first)), null).iterator();
          long trafficMonth = 0;
          while (iterator.hasNext()) {
            trafficMonth += iterator.next().getMobileBytes();
          }

          Calendar calendar = Calendar.getInstance();
          int year = calendar.get(Calendar.YEAR);
          int month = calendar.get(Calendar.MONTH);
          // Stores wanted minus recorded, which can be negative. For example, 1572864 wanted and
          // 1000000 recorded gives 572864. The offset is keyed by the current year and zero-based
          // month.
          AppPreferences
              .setMonthDataOffset(getActivity(), year, month, bytesWant - trafficMonth);
          client
              .sendKey("KEY_MONTH_DATA_OFFSET" + year + month);
          Toast.makeText(getActivity().getApplicationContext(), R.string.saved,
              Toast.LENGTH_SHORT).show();
          dialog.dismiss();
        }
      } catch (Exception e) {
        Toast.makeText(getActivity().getApplicationContext(), R.string.input_error,
            Toast.LENGTH_SHORT).show();
      }

    });

    builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
    });

    builder.setTitle(R.string.adjust_month_data);
    builder.show();
  }

  public void openProPage() {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse("market://details?id=com.example.powerstatus.pro"));
    getActivity().startActivity(intent);
  }

  /**
   * Joins each row's children, in order, by their tags, with single spaces
   * between them; children tagged ip and speed give "ip speed". loadLine1 and loadLine2 read these
   * patterns back.
   */
  public void saveSettings() {
    String titlePattern = "";
    for (int i = 0; i < line1Layout.getChildCount(); i++) {
      titlePattern = titlePattern + line1Layout.getChildAt(i).getTag();
      if (i != line1Layout.getChildCount() - 1) {
        titlePattern += " ";
      }
    }
    String infoPattern = "";
    for (int i = 0; i < line2Layout.getChildCount(); i++) {
      infoPattern = infoPattern + line2Layout.getChildAt(i).getTag();
      if (i != line2Layout.getChildCount() - 1) {
        infoPattern += " ";
      }
    }

    AppPreferences.setNotiTitlePattern(getActivity(), titlePattern);
    AppPreferences.setNotiInfoPattern(getActivity(), infoPattern);
    AppPreferences.setNotiUpDown(getActivity(), upDownCheckBox.isChecked());
    // The spinner holds Integer items from 1 to 31, so the cast unboxes the chosen day directly.
    int newStartDay = (int) dayOfMonthSpinner.getSelectedItem();
    AppPreferences.setMonthStartDay(getActivity(), newStartDay);

    // Keys are sent only after every value has been written to AppPreferences.
    client.sendKey("KEY_NOTI_TITLE_PATTERN");
    client.sendKey("KEY_NOTI_INFO_PATTERN");
    client.sendKey(getString(R.string.pref_noti_up_down_key));
    client.sendKey("KEY_MONTH_START_DAY");

  }

  private void loadLine1() {
    // Items are appended in pattern order, so the stored order becomes the row order. An unmatched
    // key gives null from findTextByTag, and that null is passed on as is.
    for (String tag : AppPreferences.getNotiTitlePattern(getActivity())) {
      DraggableText text = findTextByTag(tag);
      line1Layout.appendTextView(text);
    }
    // Runs once, after all items are appended.
    line1Layout.resetChildStyles();
  }

  private void loadLine2() {
    for (String tag : AppPreferences.getNotiInfoPattern(getActivity())) {
      DraggableText text = findTextByTag(tag);
      line2Layout.appendTextView(text);
    }
    line2Layout.resetChildStyles();
  }

  /**
   * There is no default case, so any tag not listed returns null.
   */
  private DraggableText findTextByTag(String tag) {
    DraggableText result = null;
    switch (tag) {
      case "ip":
        result = ipText;
        break;
      case "speed":
        result = netSpeedText;
        break;
      case "netname":
        result = netNameText;
        break;
      case "traffic":
        result = dayTrafficText;
        break;
      case "updown":
        result = upDownSpeedText;
        break;
      case "month":
        result = monthDataText;
        break;
      case "free":
        result = freeDataText;
        break;
      case "traffic_data":
        result = dayTrafficDataText;
        break;
      case "traffic_wifi":
        result = dayWifiTrafficText;
        break;

    }
    return result;
  }

  /**
   * Pairs with bindService in init, so init must have run before this.
   */
  public void release() {
    client.unbindService();
  }
}
