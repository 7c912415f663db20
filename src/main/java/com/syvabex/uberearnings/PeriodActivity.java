/*
 * Shows one work period of trips as summary tiles (earnings, distance, time, trip count, and
 * earnings per distance, per hour and per trip) above a newest-first trip list, plus a dialog for
 * fuel consumption, fuel price and the fee percent. When the launching intent carries no period
 * URI, it asks for those values, inserts a new period row and starts TripActivity, then loads the
 * period once that activity returns OK. Three cursor loaders share periodUri: loader 2 sets the
 * title, loader 1 fills the tiles and list, and loader 3 recomputes each trip's and the period's
 * earnings and then restarts loader 1. The "last_values" preferences hold the last confirmed fee
 * values, which loader 3 reads, and the index of the highlighted tile.
 */
package com.syvabex.uberearnings;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.syvabex.uberearnings.data.TripContract;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PeriodActivity extends AppCompatActivity
		implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * The "last_values" preferences file, opened in onCreate; changeValueToView writes the
	 * highlighted tile index to it.
	 */
	private SharedPreferences prefs;
	/**
	 * Index 0 is earnings per distance, 1 is earnings per hour and 2 is earnings per trip. Loader
	 * 1 fills them and they are shown in the last three tiles; they stay 0 until a period whose
	 * latest trip has a non-zero final odometer loads.
	 */
	public float[] averages = {0, 0, 0};
	/**
	 * Per-trip maximum over the same three measures, except that index 2 holds trip earnings;
	 * filled by loader 1.
	 */
	public float[] maxValues = {0, 0, 0};
	/**
	 * Per-trip minimum, indexed like maxValues.
	 */
	public float[] minValues = {0, 0, 0};
	/**
	 * Distance unit from the settings, read in onCreate and appended to the distance tile.
	 */
	public String distanceUnit;
	/**
	 * Index into tilesLayouts of the highlighted tile, restored from and saved to the
	 * "value_to_view" key.
	 */
	public int value_to_view;
	/**
	 * Row of the period shown here. It stays null until the intent supplies one or TripActivity
	 * returns a new one, and every loader and the edit branch of the dialog depend on it.
	 */
	private Uri periodUri;
	private TripListAdapter tripSummaryAdapter;
	/**
	 * The order here gives the meaning of the stored value_to_view index, so reordering it changes
	 * which tile a saved index selects.
	 */
	private final int[] tilesLayouts = {
			R.id.top_info_earnings,
			R.id.top_info_distance,
			R.id.top_info_duration,
			R.id.top_info_trips,
			R.id.top_info_earnings_per_dist,
			R.id.top_info_earnings_per_hour,
			R.id.top_info_earnings_per_trip};

	/**
	 * Turns a duration in minutes into text such as "2h 15min": 135.4 gives 2 hours and 15.4
	 * minutes, and the minutes are printed with no fraction digits.
	 */
	private String formatHours(float minutes) {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(0);

		String str = "";
		int hours;
		// The cast applies to minutes before the division, so this is integer division giving
		// whole hours.
		hours = (int) minutes / 60;
		if (hours > 0) {
			str = nf.format(hours) + "h";
		}
		float decim_min = minutes - hours * 60;
		// The minutes part is printed when it is non-zero or when there are no hours, so 120 gives
		// "2h" and 0 gives "0min".
		if (decim_min != 0 || hours == 0) {
			if (hours != 0) {
				str += " ";
			}
			str += nf.format(decim_min) + "min";
		}
		return str;
	}

	/**
	 * Reads a number typed in the fuel dialog. Text that is not a number, such as a lone point,
	 * counts as an empty field.
	 */
	private static float parseOrZero(String text) {
		try {
			return Float.parseFloat(text);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Update the totals in database for this period.
	 */
	private void savePeriodTotals(float earnings, float earnings_per_hour) {
		ContentValues cv = new ContentValues();
		cv.put("period_earnings", earnings);
		cv.put("period_earning_per_hour", earnings_per_hour);

		// No selection is passed, so only the row addressed by periodUri is changed.
		getContentResolver().update(periodUri, cv, null, null);
	}

	/**
	 * Update the totals in database for the given trip.
	 */
	private void saveTripTotals(float earnings, float earnings_per_hour, long trip_id) {
		ContentValues cv = new ContentValues();
		cv.put("basic_trip_info_earnings", earnings);
		cv.put("basic_trip_info_earning_per_hour", earnings_per_hour);

		// Changes every basic-info row whose trip_id matches; the earnings here come from loader
		// 3's recalculation.
		getContentResolver().update(TripContract.BasicTripInfoContract.contentUri, cv,
				"trip_id=?",
				new String[]{String.valueOf(trip_id)});
	}

	/**
	 * Displays a dialog asking for the fuel consumption, the fuel price and the Uber fee.
	 * <p/>
	 * When a new period is being started the last used values are shown and, on
	 * confirmation, the period is created and the TripActivity is started.
	 * Otherwise the values of the current period are edited and its earnings
	 * are recalculated.
	 *
	 * @param isNewPeriod - true if a new period is being started
	 */
	private void showInitialInfoDialog(final boolean isNewPeriod) {
		// Inflate the dialog layout
		View customLayout = getLayoutInflater().inflate(R.layout.dialog_initial_info, null);

		// Reference the dialog's views
		final EditText fuelRateEditText = (EditText) customLayout.findViewById(R.id.fuel_consumption_edittext);
		final TextView fuelRateLabel = (TextView) customLayout.findViewById(R.id.fuel_consumption_textview);
		final EditText fuelPriceEditText = (EditText) customLayout.findViewById(R.id.fuel_price_edittext);
		final TextView fuelPriceLabel = (TextView) customLayout.findViewById(R.id.fuel_price_textview);
		final EditText uberPercentEditText = (EditText) customLayout.findViewById(R.id.uber_fee_edittext);
		final TextView costAverageTextView = (TextView) customLayout.findViewById(R.id.cost_average_textview);

		// Defaults used when nothing is stored or queried; the fee falls back to 25 percent.
		float fuelPrice = 0;
		float fuelRate = 0;
		int uberTax = 25;
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		final String distanceUnit = sharedPrefs.getString(
				getString(R.string.settings_distance_unit_key),
				getString(R.string.settings_distance_unit_default));
		final String volumeUnit = sharedPrefs.getString(
				getString(R.string.settings_volume_unit_key),
				getString(R.string.settings_volume_unit_default));
		// Symbol of the default locale's currency, shown in the price label.
		String currencySymbol = NumberFormat.getCurrencyInstance().getCurrency().getSymbol();

		fuelRateLabel.setText(getString(R.string.dialog_text_fuel_consumption, distanceUnit, volumeUnit));
		fuelPriceLabel.setText(getString(R.string.dialog_text_fuel_price, currencySymbol, volumeUnit));

		if (isNewPeriod) {
			// A new period starts from the values last confirmed in this dialog.
			SharedPreferences values = getSharedPreferences("last_values", Context.MODE_PRIVATE);

			fuelRate = values.getFloat("last_fuel_consumption", 0);
			fuelPrice = values.getFloat("last_fuel_price", 0);
			uberTax = values.getInt("last_uber_fee", 25);
		} else {
			// Editing the current period shows the values stored in its own row, not the last
			// confirmed ones.
			if (periodUri != null) {
				String[] projection = {
						"period_fuel_consumption",
						"period_fuel_cost",
						"period_uber_fee"};
				Cursor cursor = getContentResolver().query(periodUri, projection, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					try {
						fuelRate = cursor.getFloat(0);
						fuelPrice = cursor.getFloat(1);
						uberTax = cursor.getInt(2);
					} finally {
						cursor.close();
					}
				}
			}

		}

		// A zero value leaves the field empty instead of showing "0.0".
		if (fuelRate != 0) {
			fuelRateEditText.setText(String.valueOf(fuelRate));
		}
		if (fuelPrice != 0) {
			fuelPriceEditText.setText(String.valueOf(fuelPrice));
		}
		uberPercentEditText.setText(String.valueOf(uberTax));

		// Cost per distance unit is price divided by consumption, e.g. price 1.5 and consumption
		// 12 give 0.125. It is hidden when either is zero, which also avoids dividing by zero.
		if (fuelRate == 0 || fuelPrice == 0) {
			costAverageTextView.setVisibility(View.INVISIBLE);
		} else {
			String costAverageMessage = getString(R.string.dialog_text_fuel_cost,
					NumberFormat.getCurrencyInstance().format(fuelPrice / fuelRate), distanceUnit);
			costAverageTextView.setText(costAverageMessage);
			costAverageTextView.setVisibility(View.VISIBLE);
		}

		// Update the cost per km average when typing
		TextWatcher textWatcher = new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// The same watcher is attached to both fields, so each edit re-reads both and
			// recomputes the cost line.
			public void afterTextChanged(Editable s) {
				String fuelRateString = fuelRateEditText.getText().toString();
				String fuelPriceString = fuelPriceEditText.getText().toString();
				float fuelRate = 0;
				float fuelPrice = 0;
				// Empty or unparsable text counts as 0, which hides the cost line.
				if (!fuelRateString.isEmpty()) {
					fuelRate = parseOrZero(fuelRateString);
				}

				if (!fuelPriceString.isEmpty()) {
					fuelPrice = parseOrZero(fuelPriceString);
				}

				if (fuelRate == 0 || fuelPrice == 0) {
					costAverageTextView.setVisibility(View.INVISIBLE);
				} else {
					String costAverageMessage = getString(R.string.dialog_text_fuel_cost,
							NumberFormat.getCurrencyInstance().format(fuelPrice / fuelRate), distanceUnit);
					costAverageTextView.setText(costAverageMessage);
					costAverageTextView.setVisibility(View.VISIBLE);
				}
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		};

		fuelRateEditText.addTextChangedListener(textWatcher);
		fuelPriceEditText.addTextChangedListener(textWatcher);


		// Set up a dialog builder with the custom layout
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_title_initial_information).setView(customLayout)
				.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Empty fields are stored as 0, for the fee as well as the fuel values.
						String fuelConsumptionString = fuelRateEditText.getText().toString();
						String fuelPriceString = fuelPriceEditText.getText().toString();
						String uberFeeString = uberPercentEditText.getText().toString();
						float fuelConsumption = 0;
						float fuelPrice = 0;
						int uberFee = 0;
						if (!fuelConsumptionString.isEmpty()) {
							fuelConsumption = parseOrZero(fuelConsumptionString);
						}
						if (!fuelPriceString.isEmpty()) {
							fuelPrice = parseOrZero(fuelPriceString);
						}
						if (!uberFeeString.isEmpty()) {
							uberFee = Integer.parseInt(uberFeeString);
						}
						// Saved before either branch runs. Loader 3 reads these keys, not the
						// period row, when it recalculates earnings, and apply() updates the
						// in-memory values at once, so the restart below sees the new values.
						SharedPreferences values = getSharedPreferences("last_values", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = values.edit();
						editor.putFloat("last_fuel_consumption", fuelConsumption);
						editor.putFloat("last_fuel_price", fuelPrice);
						editor.putInt("last_uber_fee", uberFee);
						editor.apply();
						if (isNewPeriod) {
							long currentTime = System.currentTimeMillis();
							ContentValues cv = new ContentValues();
							// The new period is marked in progress and starts at the current time.
							cv.put("period_in_progress", 1);
							cv.put("period_initial_time", currentTime);
							cv.put("period_fuel_consumption", fuelConsumption);
							cv.put("period_fuel_cost", fuelPrice);
							cv.put("period_uber_fee", uberFee);
							Uri uri = getContentResolver().insert(TripContract.PeriodContract.contentUri, cv);

							// Create the intent to track trips
							Intent intent2 = new Intent(PeriodActivity.this, TripActivity.class);
							intent2.setData(uri);
							// Request code 1 is what onActivityResult checks before taking the
							// returned period URI.
							PeriodActivity.this.startActivityForResult(intent2, 1);
						} else {
							if (periodUri != null) {
								ContentValues cv = new ContentValues();
								cv.put("period_fuel_consumption", fuelConsumption);
								cv.put("period_fuel_cost", fuelPrice);
								cv.put("period_uber_fee", uberFee);
								getContentResolver().
										update(periodUri, cv, null, null);
								// Restarting loader 3 recomputes every trip's earnings and the
								// period totals with the values just saved.
								getSupportLoaderManager().restartLoader(3, null, PeriodActivity.this);
							}
						}
					}
				});
		// Create the dialog and show the keyboard along with it
		final AlertDialog dialog = builder.create();
		// Asks for the soft keyboard to open with the dialog.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
		// Attached after show(), because the dialog's buttons only exist once it has been shown.
		// The Done action on the fee field then acts like OK.
		uberPercentEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
				}
				// Returning false leaves the key action to its default handling as well.
				return false;
			}
		});
	}

	private void showDeleteConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_title_delete_period);
		builder.setMessage(R.string.dialog_message_cannot_undone);
		builder.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				deletePeriod();
			}
		});
		builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
		Dialog dialog = builder.create();
		dialog.show();
	}

	private void deletePeriod() {
		if (periodUri != null) {
			// delete returns the number of rows removed, so 0 means nothing was deleted and the
			// activity stays open.
			if (getContentResolver().delete(periodUri, null, null) == 0) {
				Toast.makeText(this, R.string.main_toast_error_deleting_data, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.period_toast_period_deleted, Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	private void showAdView() {
		// The ad view is made visible only here, and onCreate calls this only for users who are
		// neither premium nor on a trial.
		AdView mAdView = (AdView) findViewById(R.id.adView);
		mAdView.setVisibility(View.VISIBLE);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader;
		// All three loaders need periodUri to be set, and ContentUris.parseId expects it to end in
		// a numeric id.
		switch (id) {
			case 1:
				// 1 returns the basic info of the trips of this period
				String period_id = String.valueOf(ContentUris.parseId(periodUri));
				String[] selectionArgs = {period_id};
				// Sorted newest first, so onLoadFinished treats the first row as the latest trip
				// and the last row as the earliest.
				loader = new CursorLoader(this,
						TripContract.BasicTripInfoContract.contentUri,
						null,
						"period_id=?",
						selectionArgs,
						"basic_trip_info_start_time DESC"
				);
				break;
			case 2:
				// 2 returns the period start time, used for the title
				String[] projection = {"period_initial_time"};
				loader = new CursorLoader(
						this,
						periodUri,
						projection,
						null,
						null,
						null
				);
				break;
			case 3:
				// 3 returns the full data of the trips of this period
				period_id = String.valueOf(ContentUris.parseId(periodUri));
				String[] selectionArgs2 = {period_id};
				// No sort order, since loader 3's recalculation handles each row on its own.
				loader = new CursorLoader(this,
						TripContract.TripTableContract.contentUri,
						null,
						"period_id=?",
						selectionArgs2,
						null
				);
				break;
			default:
				loader = null;
		}
		return loader;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Runs for any of the three loaders and clears the trip list.
		tripSummaryAdapter.swapCursor(null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
			case 1:
				if (data != null) {
					int sumEarningsColIndex = data.getColumnIndex("basic_trip_info_earnings");
					int sumEarningsPerHourColIndex = data.getColumnIndex(
							"basic_trip_info_earning_per_hour");
					int startTimeColIndex = data.getColumnIndex("basic_trip_info_start_time");
					int endTimeColIndex = data.getColumnIndex("basic_trip_info_final_time");
					int startOdoColIndex = data.getColumnIndex("basic_trip_info_start_odo");
					int endOdoColIndex = data.getColumnIndex("basic_trip_info_final_odo");
					float sumEarnings = 0;
					float avgEarningsPerKm;
					float avgEarningsPerHour;
					float periodDistance = 0;
					float periodDuration;
					float tripEarnings;
					int tripCount = 0;

					// The latest trip supplies the period's end odometer and end time, and it
					// tells whether the period ended with a home trip (mode 1).
					if (data.moveToFirst()) {
						float totalEndOdo = data.getFloat(endOdoColIndex);
						long endTime = data.getLong(endTimeColIndex);
						// A finished period ends with its home trip, which is not a fare trip.
						boolean endsAtHome = data.getInt(data.getColumnIndex("basic_trip_info_mode")) == 1;
						// A zero end reading on the latest trip leaves distance at 0, so the tiles
						// below are not updated, though the list is still refreshed.
						if (totalEndOdo == 0) {
							periodDuration = 0;
							tripCount = 0;
						} else if (data.moveToLast()) {
							// Distance runs from the earliest trip's start odometer to the latest
							// trip's end odometer, e.g. 1250 - 1100 = 150.
							periodDistance = totalEndOdo - data.getFloat(startOdoColIndex);
							// Milliseconds to minutes
							periodDuration = (endTime - data.getLong(startTimeColIndex)) * 0.00005f / 3;
							sumEarnings += data.getFloat(sumEarningsColIndex);
							// The home trip is left out of the count, which is the divisor for
							// earnings per trip.
							tripCount = data.getCount();
							if (endsAtHome) {
								tripCount--;
							}
							// The earliest trip seeds the minimum and maximum of each measure
							// before the loop walks back toward position 0.
							float value = data.getFloat(sumEarningsColIndex) / (data.getFloat(endOdoColIndex) - data.getFloat(startOdoColIndex));
							maxValues[0] = minValues[0] = value;
							value = data.getFloat(sumEarningsPerHourColIndex);
							maxValues[1] = minValues[1] = value;
							// At this point sumEarnings holds only the earliest trip's earnings,
							// which seeds index 2.
							minValues[2] = maxValues[2] = sumEarnings;
							// Walking backward from the last row visits every remaining trip up to
							// the latest one at position 0.
							while (data.moveToPrevious()) {
								tripEarnings = data.getFloat(sumEarningsColIndex);
								// The row at position 0 (the latest trip) is added to the earnings
								// sum but, when it is the home trip, is left out of the minimum
								// and maximum values.
								if (data.getPosition() > 0 || !endsAtHome) {
									value = tripEarnings / (data.getFloat(endOdoColIndex) - data.getFloat(startOdoColIndex));
									maxValues[0] = Math.max(maxValues[0], value);
									minValues[0] = Math.min(minValues[0], value);
									value = data.getFloat(sumEarningsPerHourColIndex);
									maxValues[1] = Math.max(maxValues[1], value);
									minValues[1] = Math.min(minValues[1], value);
									maxValues[2] = Math.max(maxValues[2], tripEarnings);
									minValues[2] = Math.min(minValues[2], tripEarnings);
								}
								sumEarnings += tripEarnings;
							}
							// Average per hour divides by hours, e.g. earnings 60 over 120 minutes
							// gives 60 / 2 = 30.
							avgEarningsPerKm = sumEarnings / periodDistance;
							avgEarningsPerHour = sumEarnings / (periodDuration / 60);
							averages[0] = avgEarningsPerKm;
							averages[1] = avgEarningsPerHour;
							// The per-trip average is 0 when no fare trips remain after leaving
							// out the home trip.
							averages[2] = tripCount != 0 ? sumEarnings / tripCount : 0;
						} else {
							// This is an unknown case that should never go here.
							periodDistance = totalEndOdo;
							periodDuration = 0;
						}
					} else {
						// The period has no trips yet.
						periodDuration = 0;
					}

					// Formatters for the text views
					NumberFormat numberConverter = NumberFormat.getInstance();
					numberConverter.setMaximumFractionDigits(1);
					NumberFormat currencyConverter = NumberFormat.getCurrencyInstance();
					// The tiles are only rewritten when there is a distance; otherwise they keep
					// their previous text.
					if (periodDistance != 0) {
						TextView textView = (TextView) findViewById(R.id.earnings_textview);
						TextView distTextView = (TextView) findViewById(R.id.distance_textview);
						TextView timeTextView = (TextView) findViewById(R.id.time_textview);
						TextView tripsTextView = (TextView) findViewById(R.id.trips_textview);
						TextView earnings_per_dist = (TextView) findViewById(R.id.earning_per_dist_textview);
						TextView earnings_per_hour = (TextView) findViewById(R.id.earning_per_hour_textview);
						TextView earnings_per_trip = (TextView) findViewById(R.id.earning_per_trip_textview);
						textView.setText(currencyConverter.format(sumEarnings));
						distTextView.setText(String.format(Locale.getDefault(), "%s %s", numberConverter.format(periodDistance), distanceUnit));
						timeTextView.setText(formatHours(periodDuration));
						tripsTextView.setText(String.valueOf(tripCount));
						earnings_per_dist.setText(currencyConverter.format(averages[0]));
						earnings_per_hour.setText(currencyConverter.format(averages[1]));
						earnings_per_trip.setText(currencyConverter.format(averages[2]));
					}
					// The adapter gets the same cursor, which this code has moved around freely
					// beforehand.
					tripSummaryAdapter.swapCursor(data);
				}
				break;
			case 2:
				if (data.moveToFirst()) {
					long startTime = data.getLong(data.getColumnIndex("period_initial_time"));
					// Titles the screen with the period's start date in "d MMM" form, in the
					// default locale.
					setTitle(getString(R.string.period_title_trips_in,
							new SimpleDateFormat("d MMM", Locale.getDefault()).format(new Date(startTime))));
				}
				break;
			case 3: {
				// The fee values come from "last_values", which the dialog saves just before
				// restarting this loader.
				SharedPreferences values = getSharedPreferences("last_values", Context.MODE_PRIVATE);
				float fuelRate = values.getFloat("last_fuel_consumption", 0);
				float gasPrice = values.getFloat("last_fuel_price", 0);
				int uberTaxRate = values.getInt("last_uber_fee", 0);
				int idColIndex = data.getColumnIndex("_id");
				int modeColIndex = data.getColumnIndex("mode");
				int fareColIndex = data.getColumnIndex("trip_fare");
				int surgeColIndex = data.getColumnIndex("trip_surge");
				int startOdoColIndex = data.getColumnIndex("trip_start_odometer");
				int destOdoColIndex = data.getColumnIndex("trip_destination_odometer");
				int homeOdoColIndex = data.getColumnIndex("trip_home_odometer");
				int startTimeColIndex = data.getColumnIndex("trip_start_time");
				int destTimeColIndex = data.getColumnIndex("trip_destination_time");
				int homeTimeColIndex = data.getColumnIndex("trip_home_time");
				float fuelCost = 0;
				int totalFare = 0;
				int totalSurge = 0;
				float distance = 0;
				float time = 0;
				// A fresh cursor starts before its first row, so moveToNext visits every trip.
				while (data.moveToNext()) {
					// Recalculate the earnings of each trip with the new values
					int fare = data.getInt(fareColIndex);
					int surge = data.getInt(surgeColIndex);
					// Fare and surge are in cents, the fee in percent
					float tax = -(fare + surge) * uberTaxRate * 0.0001f;
					totalFare += fare;
					totalSurge += surge;
					float thisTripDistance;
					float thisTripTime;
					// Modes 0 and 2 end the trip at the destination (a cancel keeps its end point
					// there). Mode 1 ends it at the home reading.
					if (data.getInt(modeColIndex) != 1) {
						thisTripDistance = Math.max(0, data.getFloat(destOdoColIndex) - data.getFloat(startOdoColIndex));
						thisTripTime = Math.max(0, (data.getLong(destTimeColIndex) - data.getLong(startTimeColIndex)) * 0.00005f / 3);
						distance += thisTripDistance;
						time += thisTripTime;
					} else {
						thisTripDistance = Math.max(0, data.getFloat(homeOdoColIndex) - data.getFloat(startOdoColIndex));
						thisTripTime = Math.max(0, (data.getLong(homeTimeColIndex) - data.getLong(startTimeColIndex)) * 0.00005f / 3);
						distance += thisTripDistance;
						time += thisTripTime;
					}

					// fuelCost is only reassigned when fuelRate is non-zero, and fuelRate is fixed
					// for the loop, so otherwise it stays 0 for every trip.
					if (fuelRate != 0) {
						fuelCost = -thisTripDistance * gasPrice / fuelRate;
					}
					// Example: 2000 cents gives 20.0, minus 5.0 fee and 1.5 fuel (12 units at 1.5
					// / 12) is 13.5. Over 30 minutes that is 13.5 / 0.5 = 27 per hour.
					float thisTripEarnings = (fare + surge) * 0.01f + tax + fuelCost;
					float earningsPerHour = 0;
					if (thisTripTime != 0) {
						earningsPerHour = thisTripEarnings / (thisTripTime / 60);
					}
					saveTripTotals(thisTripEarnings, earningsPerHour, data.getLong(idColIndex));
				}
				// Computed from the totals, which by linearity equals the sum of the per-trip
				// earnings apart from float rounding.
				float periodEarnings = (fuelRate != 0 ? -distance * gasPrice / fuelRate : 0)
						+ ((totalSurge + totalFare) * 0.01f + -(totalFare + totalSurge) * uberTaxRate * 0.0001f);
				savePeriodTotals(periodEarnings, time != 0 ? periodEarnings / (time / 60) : 0);
				// Restarting loader 1 makes the tiles and list re-read the basic-info rows just
				// updated.
				getSupportLoaderManager().restartLoader(1, null, this);
				break;
			}
			default:
				break;
		}
	}

	public void changeValueToView(View view) {
		// Clears the previous highlight first. If the clicked view is not one of the tiles,
		// nothing ends up highlighted and value_to_view is unchanged.
		findViewById(tilesLayouts[value_to_view]).setBackgroundResource(0);
		for (int i = 0; i < tilesLayouts.length; i++) {
			if (tilesLayouts[i] == view.getId()) {
				findViewById(tilesLayouts[i]).setBackgroundColor(ContextCompat.getColor(this, R.color.topInfoLineAccent));
				value_to_view = i;
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("value_to_view", i);
				editor.apply();
				// Saves the tile index and refreshes the list so its rows are redrawn after the
				// tile changes.
				tripSummaryAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		// Request 1 comes from starting a new period. Any result other than OK leaves periodUri
		// null, so nothing is loaded.
		if (request == 1) {
			if (result == RESULT_OK) {
				// The new period was created, load its data
				periodUri = data.getData();
				getSupportLoaderManager().initLoader(2, null, this);
				getSupportLoaderManager().initLoader(1, null, this);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_period);

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		distanceUnit = sharedPrefs.getString(
				getString(R.string.settings_distance_unit_key),
				getString(R.string.settings_distance_unit_default));


		prefs = getSharedPreferences("last_values", Context.MODE_PRIVATE);
		// With no stored index, tile 5 (earnings per hour) is highlighted.
		value_to_view = prefs.getInt("value_to_view", 5);
		findViewById(tilesLayouts[value_to_view]).setBackgroundColor(ContextCompat.getColor(this, R.color.topInfoLineAccent));

		boolean isPremium = prefs.getBoolean("is_premium", false);
		boolean isTrial = prefs.getBoolean("is_trial", true);

		// is_trial defaults to true, so ads show only when both flags have been stored false.
		if (!isPremium && !isTrial) {
			showAdView();
		}

		TextView descriptionTextView = (TextView) findViewById(R.id.earning_per_dist_label);
		descriptionTextView.setText(getString(R.string.main_earnings_per_dist, distanceUnit));
		Intent intent = getIntent();
		periodUri = intent.getData();

		// No period in the intent means a new period is being started through the dialog.
		if (periodUri == null) {
			showInitialInfoDialog(true);
		} else {
			getSupportLoaderManager().initLoader(2, null, this);
			getSupportLoaderManager().initLoader(1, null, this);
		}

		// Create the adapter & click listener for the ListView
		ListView listView = (ListView) findViewById(R.id.trip_list);
		tripSummaryAdapter = new TripListAdapter(this, null);

		listView.setAdapter(tripSummaryAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Uri uri;
				long trip_id;
				// When a ListItem is clicked the TripActivity needs to be started
				Intent intent = new Intent(PeriodActivity.this, TripActivity.class);

				// Get the trip_id
				uri = ContentUris.withAppendedId(TripContract.BasicTripInfoContract.contentUri, id);
				// The list id is a basic-info row id; its trip_id column gives the trip table row
				// that TripActivity opens.
				String[] projection = {"trip_id"};
				Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
				if (cursor != null) {
					try {
						if (cursor.moveToFirst()) {
							trip_id = cursor.getLong(0);
						} else {
							trip_id = 0;
						}
					} finally {
						cursor.close();
					}
				} else {
					trip_id = 0;
				}
				// A missing row or cursor leaves trip_id 0, which is still appended and passed on.
				uri = ContentUris.withAppendedId(TripContract.TripTableContract.contentUri, trip_id);
				intent.setData(uri);
				startActivity(intent);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_period, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int i = item.getItemId();
		// The config item reopens the dialog to edit this period's values, then falls through to
		// the superclass.
		if (i == R.id.action_delete) {
			showDeleteConfirmDialog();
			return true;
		} else if (i == R.id.action_config) {
			showInitialInfoDialog(false);
		}
		return super.onOptionsItemSelected(item);
	}
}
