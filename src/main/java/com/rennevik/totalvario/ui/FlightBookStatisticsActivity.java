/*
 * Builds and shows a per-year summary of the flight book. onResume calls loadStatistics, which
 * lists the matching .ftx files in the storage's flight book directory and loads each as a
 * FlightLog. Each file's flight count and airtime are grouped by the year taken from its file
 * name. The rows, sorted by year, are followed by an overall line, per-year averages and a
 * creation timestamp, all kept in statisticsText and shown in informationView. The share button
 * reuses statisticsTitle and statisticsText from the last load and only opens its dialog after a
 * load has found flights and set firstYear and lastYear to positive years.
 */
package com.rennevik.totalvario.ui;

import common.util.share.ShareIntents;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import vario.lib.app.BaseActivity;
import vario.lib.app.config.Config;
import vario.lib.app.flightlog.FlightLog;
import vario.lib.app.dialogs.CancelDialogListener;
import vario.lib.app.dialogs.ShareOptionListener;
import vario.lib.app.util.TimeUtils;

import com.rennevik.totalvario.MainService;

import de.deacbwing.totalvario.beta.R;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeMap;

public class FlightBookStatisticsActivity extends BaseActivity
{
	public static final int ZERO = 0;
	
	//---------------------------------------------------------------------
	// Statistikdaten

	public String statisticsText;			// formatierte Statistik
	public String statisticsTitle;			// Titel der Statistik
	/**
	 * Range of years seen by the last load. Both stay ZERO until a load runs, and lastYear is set
	 * back to ZERO when no flights are found; the share click handler uses this as its guard.
	 */
	public int firstYear = ZERO;
	public int lastYear = ZERO;
	/**
	 * Counts files skipped for their name or an unusable year, and files whose counts were added;
	 * both are reset at the start of every load.
	 */
	public int ignoredFiles = ZERO;
	public int processedFiles = ZERO;

	//---------------------------------------------------------------------
	// Widgets auf der GUI
	
	public TextView		informationView	= null;
	public TextView 	hintView		= null;
	public ImageView	shareButton		= null;
	public TextView		helpView		= null;
	public View			lineView = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setTitle("Overall Statistics");
		
		setContentView(R.layout.activity_flightbookstatistics);
		setResult(RESULT_OK);
		
		//______________________________________________
		//
		// Views
		
		informationView = (TextView)findViewById(R.id.information);
		shareButton		= (ImageView)findViewById(R.id.share);
		hintView		= (TextView)findViewById(R.id.hint);
		helpView		= (TextView)findViewById(R.id.help);
		lineView		= (View)findViewById(R.id.Line2);
		
		hintView.setVisibility(View.VISIBLE);
		shareButton.setVisibility(View.VISIBLE);
		helpView.setVisibility(View.VISIBLE);
		lineView.setVisibility(View.VISIBLE);

		shareButton.setEnabled(true);
		shareButton.setClickable(true);
		shareButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Nothing to share before a load has produced flights, because lastYear is still
				// ZERO or was reset in the empty case.
				if ((firstYear <= ZERO) || (lastYear <= ZERO))
					return;
				
				final Intent sendIntent = ShareIntents.createEmailIntent(statisticsTitle, statisticsText);
				final Intent shareIntent = ShareIntents.createShareIntent(statisticsTitle, statisticsText);
				
				final CharSequence[] items = { "Send Email", "Share..." };
				
				AlertDialog dialog = new AlertDialog.Builder(FlightBookStatisticsActivity.this)
				.setTitle(statisticsTitle)
				.setItems(items, new ShareOptionListener(FlightBookStatisticsActivity.this, sendIntent, shareIntent))
				.setNegativeButton("Cancel", new CancelDialogListener(FlightBookStatisticsActivity.this))
				.create();
				
				prepareDialog(dialog);
				dialog.show();
				adjustDialog(dialog);
			}
		});

		getPreferences().attach(this);
		getStorage().attach(this);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		try
		{
			// Runs on every resume, so files added while the activity was paused show up. Any
			// exception is only printed, and the views are not reset.
			loadStatistics();
		}

		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public void onBackPressed()
	{
		finish();
	}

	@Override
	public void onServiceConnected(MainService service)
	{
	}
	
	//---------------------------------------------------------------------
	// Flugstatistiken des Flugbuches laden und anzeigen

	/**
	 * Flugstatistiken des Flugbuches laden und anzeigen
	 */
	private void loadStatistics()
	{
		// Datums-/Zeitformatierer für die Zusammenfassung
		
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss", Locale.US);

		// Bei strikter Namensprüfung müssen die Dateinamen genau 16 Zeichen lang sein,
		// ansonsten werden die Dateien ignoriert
		
		final boolean strictFlightbookNames = !Config.relaxedFlightBookNames;
		// Taken once, so the date, time and zone in the footer all describe the same instant.
		long tNow = System.currentTimeMillis();

		// Needed because onResume can run this load many times on the same instance.
		ignoredFiles = 0;
		processedFiles = 0;
		
		statisticsText =	"\n" +
			" Year  Count    Airtime   Avg/Flt\n" +
			"\n";

		//______________________________________________
		// Das Flugbuchverzeichnis durchsuchen

		File dir = getStorage().getFlightBookDir();
		// Directories, hidden files and unreadable files are dropped without counting. Only name
		// mismatches raise ignoredFiles. Names are lowercased first, so "Flights-2019.FTX" passes,
		// and in strict mode it must be exactly 16 characters long like "flights-2019.ftx".
		File[] files = dir.listFiles(new FileFilter()
		{
			public boolean accept(File getLog)
			{
				if (!getLog.isFile())
					return false;

				if (getLog.isHidden())
					return false;

				if (!getLog.canRead())
					return false;

				String fileName = getLog.getName().toLowerCase(Locale.US);
				
				if (!fileName.endsWith(".ftx") || !fileName.startsWith("flights"))
				{
					ignoredFiles++;
					return false;
				}
				else if (strictFlightbookNames && (fileName.length() != 16))
				{
					ignoredFiles++;
					return false;
				}

				return true;
			}
		});

		int year;
		String yearStr;
		long launches;
		long airtime;
		long numLaunches;
		long numAirtime;
		long tSeconds;
		long tMinutes;
		long tHours;
		FlightLog flightlog;
		TreeMap<Integer, String> resulttable = new TreeMap<Integer, String>();
		TreeMap<Integer, long[]> yeartotals = new TreeMap<Integer, long[]>();

		// Sentinels, so the first valid year replaces both bounds.
		firstYear = 9999;		// "beliebig großer Wert"
		lastYear = 0;			// "beliebig kleiner Wert"
		
		numLaunches = 0;
		numAirtime = 0;
		
		//______________________________________________
		// gefundene Flugbuchdateien auswerten

		if (files == null)
			files = new File[ZERO];
		
		for (File f : files)
		{
			flightlog = new FlightLog(f, getPreferences(), getUnits());
			flightlog.load();
			
			//______________________________________________
			// Anhand des Dateinamens die Jahreszahl ermitteln

			String filename = f.getName();
			// The year is the four characters before the four-character extension. For
			// "flights-2019.ftx", ndx is 8 and substring(8, 12) gives "2019". The filter
			// guarantees at least 11 characters, so non-digit text such as "hts." from
			// "flights.ftx" ends in NumberFormatException and the file is counted as ignored.
			int ndx = filename.length() - 8;		// Jahr direkt vor ".ftx"

			yearStr = filename.substring(ndx, ndx + 4);
			try
			{
				year = Integer.parseInt(yearStr);
				
				if (year < 1970 || year > 2100)
				{
					ignoredFiles++;
					continue;
				}
				
				// The range widens as soon as the year parses, even if the file later turns out to
				// have no flights.
				if (year < firstYear)
					firstYear = year;
				
				if (year > lastYear)
					lastYear = year;
			}
			catch (NumberFormatException ex)
			{
				ignoredFiles++;
				continue;
			}

			//______________________________________________
			// Startzahlen von Jahr sammeln

			processedFiles++;
			
			synchronized (FlightLog.LOCK)
			{
				// flightCount is read while holding the class-wide FlightLog.LOCK.
				launches = (long)flightlog.flightCount;
			}
			
			airtime = (long)flightlog.getAirtime();
			
			// A file whose count or airtime is not positive contributes zero to both totals, so
			// neither value is added without the other.
			if (launches <= 0 || airtime <= 0)
			{
				launches  = 0;
				airtime   = 0;
			}

			//______________________________________________
			// Startzahlen zu allen Jahren aufaddieren

			numLaunches += launches;
			numAirtime += airtime;

			// Werte weiterer Dateien desselben Jahres zur Jahreszeile addieren
			long[] prevYear = yeartotals.get(year);
			// After this merge, launches and airtime hold the whole year's totals. For example, if
			// 2019 already had 3 flights and 4000 s, a second 2019 file with 2 flights and 2000 s
			// gives 5 flights, 6000 s and an average of 1200 s.
			if (prevYear != null)
			{
				launches += prevYear[0];
				airtime += prevYear[1];
			}
			yeartotals.put(year, new long[] { launches, airtime });

			//______________________________________________
			// Mittlere Flugzeit

			long avgTimeOfFlight = (launches > 0) ? (airtime / launches) : 0;

			// Flugzeit (Std:Min:Sek)

			tSeconds = airtime;
			// Airtime is treated as seconds. 5025 s gives 1 h, leaving 1425 s, which gives 23 min
			// and 45 s, formatted as "1:23:45".
			tHours = tSeconds / 3600;
			tSeconds -= tHours * 3600;
			tMinutes = tSeconds / 60;
			tSeconds -= tMinutes * 60;

			String airtimeStr = String.format(Locale.US,
				"%d:%02d:%02d", tHours, tMinutes, tSeconds);

			// mittlere Flugzeit (Std:Min:Sek)

			tSeconds = avgTimeOfFlight;
			// Integer division truncates the per-flight average to whole seconds.
			tHours   = tSeconds / 3600;
			tSeconds -= tHours * 3600;
			tMinutes = tSeconds / 60;
			tSeconds -= tMinutes * 60;

			String avgTofStr = String.format(Locale.US, "%d:%02d:%02d",
				tHours, tMinutes, tSeconds);

			// The TreeMap keeps rows sorted by ascending year. A second file with the same year
			// replaces the earlier row with the combined counts of that year.
			resulttable.put(year, String.format(Locale.US,
			" %4d  %5d  %9s  %8s\n",
				year, launches, airtimeStr, avgTofStr));
		}

		//______________________________________________
		// Resultattabelle der Startzahlen erzeugen

		Iterator<Integer> keySetIterator = resulttable.keySet().iterator();
		// TreeMap keys iterate in ascending order, so rows come out oldest year first.
		StringBuilder sb = new StringBuilder();
		while (keySetIterator.hasNext())
			sb.append(resulttable.get(keySetIterator.next()));
		
		statisticsText = statisticsText + sb.toString();

		//______________________________________________
		// Zusammenfassung

		if (numAirtime > 0 && numLaunches > 0)
		{
			// Flugzeit (Std:Min:Sek)

			tSeconds = numAirtime;
			tHours   = tSeconds / 3600;
			tSeconds -= tHours * 3600;
			tMinutes = tSeconds / 60;
			tSeconds -= tMinutes * 60;

			String airtimeStr = String.format(Locale.US,
				"%d:%02d:%02d", tHours, tMinutes, tSeconds);

			// mittlere Flugzeit (Std:Min:Sek)

			tSeconds = numAirtime / numLaunches;
			// The overall average per flight is taken over every counted flight, not as an average
			// of the yearly averages.
			tHours   = tSeconds / 3600;
			tSeconds -= tHours * 3600;
			tMinutes = tSeconds / 60;
			tSeconds -= tMinutes * 60;

			String avgTofStr = String.format(Locale.US,
				"%d:%02d:%02d", tHours, tMinutes, tSeconds);

			// Zusammenfassung (alle Flugzeiten)

			statisticsText = statisticsText + "\n";
			statisticsText = statisticsText + String.format(Locale.US, "  All %6d  %9s  %8s\n", numLaunches, airtimeStr, avgTofStr);

			// Mittel: Flugzeit / Jahr

			int numYears = lastYear - firstYear + 1;
			
			// Divides by the span of years, which also counts years in between that have no file.
			// With 2017 and 2019, numYears is 3, so 10800 s gives 3600 s, shown as "1:00:00". The
			// span is at least 1, because a valid year was seen in this branch.
			tSeconds = numAirtime / numYears;
			tHours   = tSeconds / 3600;
			tSeconds -= tHours * 3600;
			tMinutes = tSeconds / 60;
			tSeconds -= tMinutes * 60;

			String avgTofyearStr = String.format(Locale.US,
				"%d:%02d:%02d", tHours, tMinutes, tSeconds);

			statisticsText = statisticsText + "\n";
			statisticsText = statisticsText + String.format(Locale.US, " Airtime / year:  %s\n", avgTofyearStr);

			// Mittel: Flüge / Jahr

			statisticsText = statisticsText + String.format(Locale.US, " Flights / year:  %.1f\n",
				((double)numLaunches / (double)numYears));

			// Zeit der Generierung

			String create = " ("
				+ dateFormatter.format(tNow) + " " + timeFormatter.format(tNow)
				+ " " + TimeUtils.formatZone(tNow)
				+ ")";

			statisticsText = statisticsText + "\n";
			statisticsText = statisticsText + create;
			
			informationView.setText(statisticsText);
			
			// A single year gives "Statistics of 2019"; otherwise the title shows the range, for
			// example "Statistics 2017 - 2019".
			statisticsTitle = (firstYear == lastYear)
				? "Statistics of " + firstYear
				: "Statistics " + firstYear + " - " + lastYear;
			
			hintView.setText(statisticsTitle);
			
			// The count of ignored files is appended only when it is nonzero.
			String info = (processedFiles == 1)
				? "1 file processed"
				: processedFiles + " files processed";
			
			if (ignoredFiles == 0)
				helpView.setText(info);
			
			else
				helpView.setText(info + " (ignored " + ignoredFiles + " not matching the name scheme)");
			
		}
		else
		{
			// Also reached when files exist but none has a positive flight count and airtime.
			statisticsText = "\nNo flights found";
			informationView.setText(statisticsText);
			hintView.setText("");
			helpView.setText("");
			// Resetting lastYear makes the share click return early until a later load finds
			// flights.
			lastYear = ZERO;
		}
	}
}
