/*
 * Builds a per-year table of flight counts and airtime from the flight book files in the flights
 * directory, then adds totals, yearly averages and a timestamp. onCreate looks up the text views,
 * and onResume calls computeStatistics each time the screen returns. That call rescans the
 * directory, loads each accepted file into a FlightBook and fills those views, so onCreate has to
 * run first. The resulting text and title stay in fields for the share button, which passes them
 * to email or share intents.
 */
package com.rennevik.totalvario.application;

import common.support.util.AppUtil;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import vario.base.app.ui.BaseActivity;
import vario.base.app.ui.ShareCancelListener;
import vario.base.app.ui.ShareItemListener;
import vario.base.app.flightbook.FlightBook;
import vario.base.app.settings.Settings2;
import vario.base.app.util.DateUtil;

import de.deacbwing.totalvario.beta.R;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeMap;

public class FlightBookStatisticsActivity extends BaseActivity {
	public TextView informationText = null;
	public TextView hintText = null;
	public ImageView shareButton = null;
	public TextView helpText = null;
	public View separatorLine = null;
	public String statsText;
	/**
	 * Smallest and largest accepted year; computeStatistics starts them at 9999 and 0, so maxYear
	 * stays 0 until a file with a valid year is processed.
	 */
	public int minYear;
	public int maxYear;
	/**
	 * Files whose year was read, and files rejected by name or year; both are reset at the start
	 * of each computation.
	 */
	public int processedCount;
	public int ignoredCount;
	public String title;

	public final void computeStatistics() {
		final SimpleDateFormat dateOnly  = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

		final SimpleDateFormat timeOnly  = new SimpleDateFormat("HH:mm:ss", Locale.US);

		// Unless Settings2.relaxedNameCheck is set, names must also be exactly 16 characters long.
		final boolean smallScale = Settings2.relaxedNameCheck ? false : true;
		final long currentTime = System.currentTimeMillis();

		ignoredCount = 0;
		processedCount = 0;
		statsText = "\n Year  Count    Airtime   Avg/Flt\n\n";

		long totalFlightCount = 0;
		long totalFlightTime  = 0;

		// Regular, visible, readable files pass; a name that does not start with "flights" and end
		// in ".ftx" (case-insensitive), or fails the length rule, is counted as ignored. Folders,
		// hidden files and unreadable files are skipped without being counted.
		File[] fileList  = AppUtil.getFlightsDir().listFiles(new FileFilter() {
			public boolean accept(File child) {
				if (!child.isFile()) {
					return false;
				}

				if (child.isHidden()) {
					return false;
				}

				if (!child.canRead()) {
					return false;
				}

				final String nameLower = child.getName().toLowerCase(Locale.US);

				if (!nameLower.endsWith(".ftx") || !nameLower.startsWith("flights")) {
					ignoredCount++;
					return false;
				}

				if (smallScale) {
					if (nameLower.length() != 16) {
						ignoredCount++;
						return false;
					}
				}

				return true;
			}
		});

		TreeMap<Integer, String> tree = new TreeMap<Integer, String>();
		
		minYear = 9999;
		maxYear = 0;

		// listFiles gives null when the directory cannot be listed; an empty array then leads to
		// the "No flights found" result.
		if (fileList == null) {
			fileList = new File[0];
		}

		for (File bookFile : fileList) {
			// Each file is loaded in full before its year is checked.
			FlightBook nextBook = new FlightBook(bookFile, flightData(), settings());
			nextBook.load();

			final String shortName  = bookFile.getName();
			final int    shortLen   = shortName.length();
			// The year is the four characters before ".ftx": a 16-character name ending in
			// "2019.ftx" gives 2019. The name rules ensure at least 11 characters, so the
			// substring stays in range; for "flights.ftx" it yields "ghts" and the file is counted
			// as ignored.
			final String yearString = shortName.substring(shortLen-8, shortLen-4);

			int yearInt;

			try {
				yearInt = Integer.parseInt(yearString);

				// Years outside 1970 to 2100 are ignored and do not widen the year range.
				if ((yearInt < 1970) || (yearInt > 2100)) {
					ignoredCount++;
					continue;
				}

				if (yearInt < minYear) {
					minYear = yearInt;
				}

				if (yearInt > maxYear) {
					maxYear = yearInt;
				}

			} catch (NumberFormatException nfe) {
				ignoredCount++;
				continue;
			}

			processedCount++;

			int  flightCount   = 0;
			long flightTime    = 0L;
			long avgFlightTime = 0L;

			synchronized(FlightBook.lock) {
				flightCount = nextBook.countedFlights;
			}

			flightTime = nextBook.getTotalSeconds();

			// A book with no time or no counted flights adds zero to both totals, so a count
			// without time, or time without a count, cannot skew the averages.
			if ((flightTime <= 0) || (flightCount <= 0)) {
				flightTime   = 0;
				flightCount  = 0;
			}

			if (flightCount > 0) {
				avgFlightTime = flightTime / flightCount;
			} 

			totalFlightCount += flightCount;
			totalFlightTime  += flightTime;
			
			int  hours;
			int  minutes;
			long seconds;

			// Example: 3725 s gives 1 h, then (3725 - 3600) / 60 = 2 min and 3725 - 120 - 3600 = 5
			// s, printed as 1:02:05.
			hours    = (int)(flightTime / (60 * 60));
			minutes  = (int)((flightTime - (hours) * (60 * 60)) / 60);
			seconds  = flightTime - 60 * (long)minutes - 60 * 60 * (long)hours;
			
			String flightTimeText = String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);

			hours    = (int)(avgFlightTime / (60 * 60));
			minutes  = (int)((avgFlightTime - (hours) * (60 * 60)) / 60);
			seconds  = avgFlightTime - 60 * (long)minutes - 60 * 60 * (long)hours;
			
			String avgTimeText = String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);

			String lineToAdd = String.format(Locale.US, " %4d  %5d  %9s  %8s\n", 
					yearInt, (long)flightCount, flightTimeText, avgTimeText);

			// The TreeMap emits rows in ascending year order. A second file with the same year
			// adds a further row for that year, matching the totals.
			tree.put(yearInt, tree.containsKey(yearInt) ? tree.get(yearInt) + lineToAdd : lineToAdd);
		}

		// Walking the TreeMap keys in order appends each year's rows, oldest first.
		Iterator<Integer> itrKey = tree.keySet().iterator();
		StringBuilder statsBuilder = new StringBuilder();
		
		while(itrKey.hasNext()) {
			Integer currentKey = itrKey.next();
			String currentValue = tree.get(currentKey);
			statsBuilder.append(currentValue);
		}
		
		statsText += statsBuilder.toString();
		
		// With no airtime or no flights at all, the table is replaced by a short message, and the
		// title and summary keep their previous text.
		if ((totalFlightTime <= 0) || (totalFlightCount <= 0)) {
			statsText = "\nNo flights found";
			informationText.setText(statsText);
			return;
		}

		int  hours;
		int  minutes;
		long seconds;

		hours    = (int)(totalFlightTime / (60 * 60));
		minutes  = (int)((totalFlightTime - (hours) * (60 * 60)) / 60);
		seconds  = totalFlightTime - 60 * (long)minutes - 60 * 60 * (long)hours;

		String flightTimeText = String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);

		long avgAirtimePerFlight = totalFlightTime / totalFlightCount;

		long avgHours    = (int)(avgAirtimePerFlight / (60 * 60));
		long avgMinutes  = (int)((avgAirtimePerFlight - (avgHours) * (60 * 60)) / 60);
		long avgSeconds  = avgAirtimePerFlight - 60 * (long)avgMinutes - 60 * 60 * (long)avgHours;

		String textLine = String.format(Locale.US, 
				"  All %6d  %9s  %8s\n", totalFlightCount, flightTimeText, 
				String.format(Locale.US, "%d:%02d:%02d", avgHours, avgMinutes, avgSeconds));

		statsText += "\n";
		statsText += textLine;

		// The span counts calendar years inclusively, including years without a file: books for
		// 2018 and 2020 give 3.
		int timeSpan = maxYear - minYear + 1;

		long avgAirtimePerYear = totalFlightTime / timeSpan;

		avgHours    = (int)(avgAirtimePerYear / (60 * 60));
		avgMinutes  = (int)((avgAirtimePerYear - (avgHours) * (60 * 60)) / 60);
		avgSeconds  = avgAirtimePerYear - 60 * (long)avgMinutes - 60 * 60 * (long)avgHours;

		String airtimePerYearText = String.format(Locale.US, 
				"%d:%02d:%02d", avgHours, avgMinutes, avgSeconds);

		statsText += "\n";
		statsText += String.format(Locale.US, 
				" Airtime / year:  %s\n", airtimePerYearText);

		double flightCountDouble = totalFlightCount;
		double timeSpanDouble    = timeSpan;

		// Floating point keeps the fraction, so 25 flights over 3 years prints 8.3.
		double avgFlightsPerYear = flightCountDouble / timeSpanDouble;

		statsText += String.format(Locale.US, 
				" Flights / year:  %.1f\n", avgFlightsPerYear);

		statsText += "\n";
		// Stamps the text with the local date, time and zone offset at the moment it was computed.
		statsText += " (" + dateOnly.format(currentTime) + " " + timeOnly.format(currentTime) + " " + DateUtil.formatOffset(currentTime) + ")";

		informationText.setText(statsText);

		// A single year gives "Statistics of 2019"; a range gives "Statistics 2018 - 2020".
		if (minYear == maxYear) {
			title = "Statistics of " + minYear;
		} else {
			title = "Statistics " + minYear + " - " + maxYear;
		}

		hintText.setText(title);

		String summary;

		if (processedCount == 1) {
			summary = "1 file processed";
		} else {
			summary = processedCount + " files processed";
		}

		// The ignored count covers both name rejections from the file filter and bad or
		// out-of-range years.
		if (ignoredCount != 0) {
			summary += " (ignored " + ignoredCount + " not matching the name scheme)";
		}

		helpText.setText(summary);
	}

	//on Create

	@Override
	public void onCreate(Bundle savedInstanceState) {

		//  Initialize the activity

		super.onCreate(savedInstanceState);
		setTitle("Overall Statistics");
		setContentView(R.layout.activity_flightbookstatistics);
		setResult(RESULT_OK);	

		//  Get the UI stuff

		informationText = (TextView)findViewById(R.id.information);
		shareButton     = (ImageView)findViewById(R.id.share);
		hintText        = (TextView)findViewById(R.id.hint);
		helpText        = (TextView)findViewById(R.id.help);
		separatorLine   = (View)findViewById(R.id.Line2);

		hintText        .setVisibility(View.VISIBLE);
		shareButton     .setVisibility(View.VISIBLE);
		helpText        .setVisibility(View.VISIBLE);
		separatorLine   .setVisibility(View.VISIBLE);

		shareButton.setEnabled(true);
		shareButton.setClickable(true);

		//  Setup the share button

		shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Nothing is shared until a computation has accepted at least one year.
				if ((minYear <= 0) || (maxYear <= 0)) {
					return;
				}

				String subject = title;
				String information = statsText;

				// Both intents are built up front and handed to ShareItemListener together with
				// the list of choices.
				Intent shareEmailIntent = AppUtil.buildEmailIntent(subject, information);
				Intent shareIntent      = AppUtil.buildShareIntent(subject, information);

				String[] items = {
						"Send Email",
				"Share..."};

				AlertDialog.Builder builder = new AlertDialog.Builder(FlightBookStatisticsActivity.this);

				AlertDialog alert = builder.setTitle(FlightBookStatisticsActivity.this.title)
						.setItems(items, new ShareItemListener(FlightBookStatisticsActivity.this, shareEmailIntent, shareIntent))
						.setNegativeButton("Cancel", new ShareCancelListener(FlightBookStatisticsActivity.this)).create();

				configureDialog(alert);

				alert.show();
				finishDialog(alert);
			}
		});

	    //  Register with the flight data and sensor providers
		
       flightData().register(this);
       sensors().register(this);

	}

	// on Destroy

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	// on Resume

	@Override
	public void onResume() {
		super.onResume();
		try {
			// Statistics are rebuilt on every resume, so new or changed book files are picked up;
			// any exception is only printed.
			computeStatistics();
		} catch (Exception ex) {
			ex.printStackTrace();
		} 
	}

	// Main Service

	@Override
	public void onServiceConnected(MainService mainService) {
		
	}


	// on Back Pressed

	@Override
	public void onBackPressed() {

		//  Terminate the activity on back key

		finish();
	}
}
