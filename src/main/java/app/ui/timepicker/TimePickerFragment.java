package app.ui.timepicker;

import app.storage.CallActivityClickListener;

import display.TimeDisplayMode;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Calendar;
import java.util.Locale;

public class TimePickerFragment extends DialogFragment {
  /**
   * Passed into the dialog constructor, whereas onTimeSetCallback goes to configure.
   */
  public TimePickerListener onTimeSetListener;
  public TimePickerListener onTimeSetCallback;
  public TimePickerListener onDismissListener;
  public TimePickerDialog timePickerDialog;

  @Override public final Dialog L() {
    // args may be null, and every read below is guarded against that.
    Bundle args = this.p0;
    FragmentActivity context = c();

    Calendar calendar = Calendar.getInstance();
    if (args != null && args.containsKey("value")) {
      calendar.setTimeInMillis(args.getLong("value"));
    }

    // setTimeZone keeps the instant and recomputes the fields, so the hours and minutes below are
    // read in the zone taken from args.
    calendar.setTimeZone(CallActivityClickListener.getTimeZone(args));

    int hours = calendar.get(Calendar.HOUR_OF_DAY);
    int minutes = calendar.get(Calendar.MINUTE);
    boolean systemIs24Hour = DateFormat.is24HourFormat(context);
    // A missing key falls back to the system setting; systemIs24Hour is used only when args is
    // null.
    boolean is24Hour = args != null
        ? args.getBoolean("is24Hour", DateFormat.is24HourFormat(context))
        : systemIs24Hour;
    int minuteInterval = 1;
    // Only divisors of 60 from 1 to 30 are accepted. For example 15 is kept, while 7 (60 % 7 = 4),
    // 0 and 45 all fall back to 1.
    if (args != null
        && args.getInt("minuteInterval") >= 1
        && args.getInt("minuteInterval") <= 30
        && 60 % args.getInt("minuteInterval") == 0) {
      minuteInterval = args.getInt("minuteInterval");
    }

    // display mode 2 is used when no "display" argument is given
    int mode = 2;
    // Uppercasing with Locale.US makes parsing ignore the argument's casing and the device locale.
    if (args != null && args.getString("display", null) != null) {
      mode = TimeDisplayMode.parse(
          args.getString("display").toUpperCase(Locale.US));
    }

    // Mode 1 uses the eight-argument constructor with a trailing 0, and any other mode uses the
    // seven-argument one.
    TimePickerDialog timePickerDialog =
        mode == 1
            ? new TimePickerDialog(context,
            onTimeSetListener,
            hours,
            minutes,
            minuteInterval,
            is24Hour,
            mode,
            0)
            : new TimePickerDialog(context,
                onTimeSetListener,
                hours,
                minutes,
                minuteInterval,
                is24Hour,
                mode);

    if (args != null) {
      CallActivityClickListener.configure(args, timePickerDialog, onTimeSetCallback);
      // The show listener is attached only when both args and the activity are present.
      if (context != null) {
        // Repeats the same parse as mode, so clockMode is true exactly when mode is 1.
        boolean clockMode = (args.getString("display", null) != null
            ? TimeDisplayMode.parse(args.getString("display").toUpperCase(Locale.US))
            : 2) == 1;
        timePickerDialog.setOnShowListener(
            new TimePickerShowListener(timePickerDialog,
                context,
                args,
                clockMode));
      }
    }
    // Kept so the fragment can reach the dialog it created.
    this.timePickerDialog = timePickerDialog;
    return timePickerDialog;
  }

  @Override public final void onDismiss(final DialogInterface dialog) {
    // The base fragment handles the dismissal first, and only then is the optional listener
    // notified.
    super.onDismiss(dialog);
    TimePickerListener onDismissListener = this.onDismissListener;
    if (onDismissListener != null) {
      onDismissListener.onDismiss(dialog);
    }
  }
}
