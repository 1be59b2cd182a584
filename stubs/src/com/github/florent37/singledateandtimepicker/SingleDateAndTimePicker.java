/*
 * Stand-in for com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker (no registry
 * serves the SingleDateAndTimePicker library): wheels for the day, hour and minute (or the day of
 * month, month and year), never before the minimum date; getDate() gives the choice.
 */
package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.widget.LinearLayout;

import com.github.florent37.singledateandtimepicker.widget.WheelPicker;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SingleDateAndTimePicker extends LinearLayout {
    private final Calendar selected = Calendar.getInstance();
    private Date minDate;
    private int stepSizeMinutes = 1;

    private final Wheel daysPicker, daysOfMonthPicker, monthPicker, yearsPicker, hoursPicker, minutesPicker;
    private final Wheel[] wheels;

    public SingleDateAndTimePicker(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        daysPicker = new Wheel(context, Calendar.DAY_OF_YEAR);
        daysOfMonthPicker = new Wheel(context, Calendar.DAY_OF_MONTH);
        monthPicker = new Wheel(context, Calendar.MONTH);
        yearsPicker = new Wheel(context, Calendar.YEAR);
        // Hours always run from 0 to 23, with no AM/PM wheel, unlike the library, which offers a
        // 12-hour mode.
        hoursPicker = new Wheel(context, Calendar.HOUR_OF_DAY);
        minutesPicker = new Wheel(context, Calendar.MINUTE);
        wheels = new Wheel[]{daysPicker, daysOfMonthPicker, monthPicker, yearsPicker, hoursPicker, minutesPicker};
        for (Wheel wheel : wheels) {
            addView(wheel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f));
        }
        setDisplayDaysOfMonth(false);
        setDisplayMonths(false);
        setDisplayYears(false);
        refresh();
    }

    public Date getDate() {
        return selected.getTime();
    }

    public void setMinDate(Date date) {
        minDate = date;
        refresh();
    }

    public void setDefaultDate(Date date) {
        selected.setTime(date);
        refresh();
    }

    public void setStepSizeMinutes(int minutes) {
        stepSizeMinutes = Math.max(1, minutes);
        refresh();
    }

    public void setDisplayDays(boolean display) {
        daysPicker.setVisibility(display ? VISIBLE : GONE);
    }

    public void setDisplayDaysOfMonth(boolean display) {
        daysOfMonthPicker.setVisibility(display ? VISIBLE : GONE);
    }

    public void setDisplayMonths(boolean display) {
        monthPicker.setVisibility(display ? VISIBLE : GONE);
    }

    public void setDisplayYears(boolean display) {
        yearsPicker.setVisibility(display ? VISIBLE : GONE);
    }

    public void setDisplayHours(boolean display) {
        hoursPicker.setVisibility(display ? VISIBLE : GONE);
    }

    public void setDisplayMinutes(boolean display) {
        minutesPicker.setVisibility(display ? VISIBLE : GONE);
    }

    public void setVisibleItemCount(int count) {
        for (Wheel wheel : wheels) {
            wheel.setVisibleItemCount(count);
        }
    }

    public void setItemSpacing(int spacing) {
        for (Wheel wheel : wheels) {
            wheel.setItemSpace(spacing);
        }
    }

    /**
     * Color of the band behind the selected row.
     */
    public void setSelectorColor(int color) {
        for (Wheel wheel : wheels) {
            wheel.setCurtain(true);
            wheel.setCurtainColor(color);
        }
    }

    public void setSelectedTextColor(int color) {
        for (Wheel wheel : wheels) {
            wheel.setSelectedItemTextColor(color);
        }
    }

    public void setTextColor(int color) {
        for (Wheel wheel : wheels) {
            wheel.setItemTextColor(color);
        }
    }

    public void setTextSize(int size) {
        for (Wheel wheel : wheels) {
            wheel.setItemTextSize(size);
        }
    }

    /**
     * Keeps the choice at or after the minimum date and on a whole minute step, then turns every
     * wheel to it.
     */
    private void refresh() {
        if (minDate != null && selected.getTime().before(minDate)) {
            selected.setTime(minDate);
        }
        selected.set(Calendar.SECOND, 0);
        selected.set(Calendar.MILLISECOND, 0);
        int minute = selected.get(Calendar.MINUTE);
        if (minute % stepSizeMinutes != 0) {
            selected.add(Calendar.MINUTE, stepSizeMinutes - minute % stepSizeMinutes);
        }
        for (Wheel wheel : wheels) {
            wheel.notifyDatasetChanged();
        }
    }

    private static Calendar startOfDay(long time) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    private void select(int field, long value) {
        if (field == Calendar.DAY_OF_YEAR) {
            Calendar day = startOfDay(value);
            selected.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        } else if (field == Calendar.HOUR_OF_DAY || field == Calendar.MINUTE) {
            selected.set(field, (int) value);
        } else {
            // The day of month is kept within the month, e.g. 31 becomes 28 in February.
            int day = field == Calendar.DAY_OF_MONTH ? (int) value : selected.get(Calendar.DAY_OF_MONTH);
            selected.set(Calendar.DAY_OF_MONTH, 1);
            if (field != Calendar.DAY_OF_MONTH) {
                selected.set(field, (int) value);
            }
            selected.set(Calendar.DAY_OF_MONTH, Math.min(day, selected.getActualMaximum(Calendar.DAY_OF_MONTH)));
        }
        refresh();
    }

    /**
     * One wheel; its values ascend and set one field of the choice (DAY_OF_YEAR: the whole day).
     */
    private class Wheel extends WheelPicker<String> {
        private final int field;
        private final ArrayList<Long> values = new ArrayList<>();
        private final ArrayList<String> labels = new ArrayList<>();

        Wheel(Context context, int field) {
            super(context);
            this.field = field;
        }

        @Override
        protected void init() {
        }

        @Override
        protected List<String> generateAdapterValues(boolean showOnlyFutureDates) {
            values.clear();
            labels.clear();
            Calendar now = Calendar.getInstance();
            if (field == Calendar.DAY_OF_YEAR) {
                SimpleDateFormat format = new SimpleDateFormat("EEE d MMM", Locale.getDefault());
                Calendar day = startOfDay(minDate != null ? minDate.getTime() : now.getTimeInMillis());
                if (minDate == null) {
                    day.add(Calendar.DAY_OF_YEAR, -365);
                }
                for (int i = minDate != null ? 366 : 731; i > 0; i--, day.add(Calendar.DAY_OF_YEAR, 1)) {
                    values.add(day.getTimeInMillis());
                    labels.add(format.format(day.getTime()));
                }
            } else if (field == Calendar.MONTH) {
                String[] months = DateFormatSymbols.getInstance().getShortMonths();
                for (int month = 0; month < 12; month++) {
                    values.add((long) month);
                    labels.add(months[month]);
                }
            } else {
                int first = 0, last, step = 1;
                if (field == Calendar.YEAR) {
                    first = minDate != null ? startOfDay(minDate.getTime()).get(Calendar.YEAR) : now.get(Calendar.YEAR) - 100;
                    last = now.get(Calendar.YEAR) + 10;
                } else if (field == Calendar.DAY_OF_MONTH) {
                    first = 1;
                    last = 31;
                } else if (field == Calendar.HOUR_OF_DAY) {
                    last = 23;
                } else {
                    last = 59;
                    step = stepSizeMinutes;
                }
                for (int value = first; value <= last; value += step) {
                    values.add((long) value);
                    labels.add(field == Calendar.YEAR || field == Calendar.DAY_OF_MONTH ? String.valueOf(value) : String.format(Locale.getDefault(), "%02d", value));
                }
            }
            return new ArrayList<>(labels);
        }

        @Override
        protected String initDefault() {
            long current = field == Calendar.DAY_OF_YEAR ? startOfDay(selected.getTimeInMillis()).getTimeInMillis() : selected.get(field);
            int position = 0;
            while (position < values.size() - 1 && values.get(position) < current) {
                position++;
            }
            return labels.isEmpty() ? null : labels.get(position);
        }

        @Override
        protected void onItemSelected(int position, String item) {
            super.onItemSelected(position, item);
            select(field, values.get(position));
        }
    }
}
