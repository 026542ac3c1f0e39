/*
 * Builds a dialog with two NumberPickers, one for the month and one for the year, and hands the
 * chosen values to a caller-supplied listener. Callers set the listener, and optionally a year and
 * a zero-based month, before onCreateDialog builds the view, because it reads those fields only then. The month
 * picker shows 1 to 12, and the value is converted back to zero-based when reported, matching
 * Calendar.MONTH.
 */
package me.galnetra.android.powerstatus;

import ad.sffw.android.safafalkfj.R;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import java.util.Calendar;

public class MonthYearPickerDialog extends DialogFragment {

  /**
   * -1 means not set, and onCreateDialog then preselects the current year.
   */
  private int year = -1;
  /**
   * Zero-based like Calendar.MONTH; -1 means onCreateDialog preselects the current month.
   */
  private int month = -1;
  private boolean monthVisible = true;
  private com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener listener;

  public void setOnDateSetListener(com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener listener) {
    this.listener = listener;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    View dialog;

    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
    // Get the layout inflater
    LayoutInflater inflater = getActivity().getLayoutInflater();
    Calendar cal = Calendar.getInstance();

    // Inflate and set the layout for the dialog
    // Pass null as the parent view because its going in the dialog layout
    dialog = inflater.inflate(R.layout.dialog_month_year_picker, null);

    final NumberPicker monthPicker = (NumberPicker) dialog.findViewById(R.id.picker_month);
    final NumberPicker yearPicker = (NumberPicker) dialog.findViewById(R.id.picker_year);

    //SET MONTH
    monthPicker.setMinValue(1);
    monthPicker.setMaxValue(12);
    if (month == -1) {
      // Calendar.MONTH is zero-based, so a current month of 2 is shown as 3.
      monthPicker.setValue(cal.get(Calendar.MONTH) + 1);
    } else {
      monthPicker.setValue(month + 1);
    }

    if (!monthVisible) {
      monthPicker.setVisibility(View.GONE);
    }

    //SET YEAR
    int currentYear = cal.get(Calendar.YEAR);
    // Only the current year Y and the ten years before it can be picked, giving the range Y-10 to
    // Y.
    yearPicker.setMinValue(currentYear - 10);
    yearPicker.setMaxValue(currentYear);
    if (year == -1) {
      yearPicker.setValue(currentYear);
    } else {
      yearPicker.setValue(year);
    }

    builder.setView(dialog)
        // Add action buttons
        .setPositiveButton(2131230859, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            // A picker value of 3 is reported as month 2, back to zero-based; the first argument
            // is null and the last is 0. The listener must be set before this click.
            listener.onDateSet(null, yearPicker.getValue(), monthPicker.getValue() - 1, 0);
          }
        }).setNegativeButton(2131230791, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            MonthYearPickerDialog.this.getDialog().cancel();
          }
        });
    return builder.create();
  }

  public void setYear(int year) {
    this.year = year;
  }

  /**
   * Expects a zero-based month, as onCreateDialog adds 1 before showing it.
   */
  public void setMonth(int month) {
    this.month = month;
  }

  /**
   * With true, onCreateDialog hides the month picker with View.GONE, so only the year is chosen.
   */
  public void hideMonth(boolean hide) {
    monthVisible = !hide;
  }
}
