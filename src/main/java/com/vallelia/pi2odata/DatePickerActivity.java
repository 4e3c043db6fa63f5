/*
 * Shows a date picker preset to a date passed in or to today, and returns the chosen date to the
 * caller as a zero-padded year-month-day string. Any day after today is refused. onCreate records
 * today's year, month and day, and confirmDate compares the picked date against them. The result
 * goes back under the DATE extra with RESULT_OK, while the back key opens Home instead and passes
 * the Sitechanged value on.
 */
package com.vallelia.pi2odata;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Toast;

import com.vallelia.pi2odata.home.Home;

import java.util.Calendar;
import java.util.TimeZone;

import unnamed.BaseActivity;

public class DatePickerActivity extends BaseActivity {
	// Variables
	public DatePicker datePicker;
	public String date;
	/**
	 * These are captured once in onCreate. currentMonth is zero-based, like Calendar.MONTH and
	 * DatePicker.getMonth.
	 */
	public int currentDay;
	public int currentMonth;
	public int currentYear;
     public String siteChanged = "";
   
     @Override
     public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          requestWindowFeature(Window.FEATURE_NO_TITLE);
          setContentView(R.layout.datepicker);
	      // UI and onclick listeners
          siteChanged = getIntent().getStringExtra("Sitechanged");
          datePicker = (DatePicker) findViewById(R.id.timePicker);
      
          Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
          currentDay = calendar.get(Calendar.DAY_OF_MONTH);
          currentMonth = calendar.get(Calendar.MONTH);
          currentYear = calendar.get(Calendar.YEAR);
         
          Bundle extras = getIntent().getExtras();
		  if (extras != null) {
              date = extras.getString("Date");
		  }
		
	      if (extras != null && !date.equals("")) {
	    	  // The Date extra is read as year, month and day separated by hyphens. The month is
	    	  // lowered by one because updateDate expects a zero-based month, so year-04-09 sets
	    	  // month index 3 and day 9.
	    	  String[] pieces = date.split("-");
	    	  String day = pieces[2];
	    	  String month = pieces[1];
			  String year = pieces[0];

			  datePicker.updateDate(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day));

		  } else {
	    	  // An empty Date extra presets the picker to today.
	    	  Calendar c = Calendar.getInstance();
			  int day = c.get(Calendar.DAY_OF_MONTH);
		      int month = c.get(Calendar.MONTH);
			  int year = c.get(Calendar.YEAR);
				
			  datePicker.updateDate(year,month,day);
	      }
	
		  final Button btnset= (Button) findViewById(R.id.btnset);
		   btnset.setOnClickListener(view -> confirmDate(view));
	
     }
	
	/* Confirm clicked date */
	private void confirmDate(View view) {
		  
		// Clearing focus commits any value still being typed into the picker before it is read.
		datePicker.clearFocus();

		// Date has been selected
		int month = datePicker.getMonth();
		int day = datePicker.getDayOfMonth();
		int year = datePicker.getYear();
		// Reject future dates
		if (year > currentYear) {
			// Compares year first, then the month within the same year, then the day within the
			// same month. For example, with today at month index 5 day 10, a pick of month 5 day
			// 11 is refused and month 4 day 30 is accepted.
			Toast.makeText(getApplicationContext(),
					"You can not set future date", Toast.LENGTH_LONG)
					.show();
		} else if (month > currentMonth && year == currentYear) {
			Toast.makeText(getApplicationContext(),
					"You can not set future date", Toast.LENGTH_LONG)
					.show();
		} else if (day > currentDay && year == currentYear
				&& month == currentMonth) {
			Toast.makeText(getApplicationContext(),
					"You can not set future date", Toast.LENGTH_LONG)
					.show();
		} else {
			String selectedDate;
			// Month and day are zero-padded. For example, month index 2 and day 7 give year-03-07.
			if (month + 1 < 10) {
				selectedDate = datePicker.getYear() + "-" + "0" + (month + 1)
						+ "-" + (day < 10 ? "0" : "") + day;
			} else {
				selectedDate = datePicker.getYear() + "-" + (month + 1) + "-"
						+ (day < 10 ? "0" : "") + day;
			}
			try {
				Intent intent = new Intent();
				// The caller reads the chosen date from the DATE extra.
				intent.putExtra("DATE", selectedDate);
				setResult(Activity.RESULT_OK, intent);
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

    @Override
    public void onStart() {
          super.onStart();
    }

    @Override
    public void onStop() {
          super.onStop();
    }
	
	@Override
    public void onBackPressed() {
          // Back does not return a result to the caller; it opens Home directly.
          Intent intent = new Intent(this, Home.class);
          intent.putExtra("Sitechanged",siteChanged);
          startActivity(intent);
          finish();
    }
}
