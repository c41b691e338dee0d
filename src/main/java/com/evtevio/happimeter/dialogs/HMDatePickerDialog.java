/*
 * Shows a month grid for choosing a date range, with arrows to page through months and apply and
 * cancel buttons. The calendar field holds the displayed month; the arrows shift it and push the
 * result through setDate to the labels and the picker. show snapshots the current selection so
 * that the cancel button and a back press can put it back, while apply hands the picker's start
 * and end to listener and closes.
 */
package com.evtevio.happimeter.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.evtevio.happimeter.R;
import com.evtevio.happimeter.customViews.CalendarDateRangePicker;

import java.util.Calendar;

public class HMDatePickerDialog extends Dialog implements View.OnClickListener, DialogInterface.OnCancelListener {

    public interface HMDatePickerDialogListener {
        void didApplyForDateRange(Calendar start, Calendar end);
    }

    /**
     * Public and optional; when it is null, apply just closes the dialog.
     */
    public HMDatePickerDialogListener listener;

    private TextView monthView, yearView;
    private CalendarDateRangePicker calendarDateRangePicker;
    private Calendar calendar;

    private Calendar lastSelectedDayStart, lastSelectedDayEnd;

    public HMDatePickerDialog(Context context) {
        super(context);

        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.dialog_date_picker, null);
        monthView = layout.findViewById( R.id.month );
        yearView = layout.findViewById( R.id.year );
        calendarDateRangePicker = layout.findViewById( R.id.calendar_picker );

        layout.findViewById( R.id.left_arrow ).setOnClickListener( this );
        layout.findViewById( R.id.right_arrow ).setOnClickListener( this );
        layout.findViewById( R.id.apply_button).setOnClickListener( this );
        layout.findViewById( R.id.cancel_button).setOnClickListener( this );

        setContentView( layout );
        setOnCancelListener( this );

        calendar = Calendar.getInstance();
        setDate( calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) );
    }

    /**
     * Updates only the labels and the picker; it does not move calendar, so the arrows keep paging
     * from the last month they reached.
     */
    public void setDate( int year, int month ) {
        yearView.setText( String.valueOf( year ) );
        monthView.setText( calendarDateRangePicker.getMonthName( month ) );
        calendarDateRangePicker.setDate( year, month);
    }

    @Override
    public void onClick(View view) {
        if ( view.getId() == R.id.left_arrow ) {
            // Calendar.add carries across years: from January, -1 gives December of the previous
            // year, and the YEAR read below reflects that.
            calendar.add(Calendar.MONTH, -1);
            setDate( calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
        } else if ( view.getId() == R.id.right_arrow ) {
            calendar.add(Calendar.MONTH, 1);
            setDate( calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
        } else if ( view.getId() == R.id.apply_button ) {
            if ( listener != null )
                listener.didApplyForDateRange( calendarDateRangePicker.getStartDate(), calendarDateRangePicker.getEndDate() );
            dismiss();
        } else if ( view.getId() == R.id.cancel_button ) {
            // The cancel button calls dismiss rather than cancel, so onCancel does not run and the
            // saved selection is restored here instead.
            calendarDateRangePicker.setSelection( lastSelectedDayStart, lastSelectedDayEnd );
            dismiss();
        }
    }

    @Override
    public void show() {
        // Save the last selected calendar data
        lastSelectedDayStart = calendarDateRangePicker.getStartDate();
        lastSelectedDayEnd = calendarDateRangePicker.getEndDate();

        super.show();
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Runs on a back press or other cancel, restoring the selection saved by show.
        calendarDateRangePicker.setSelection( lastSelectedDayStart, lastSelectedDayEnd );
    }
}
