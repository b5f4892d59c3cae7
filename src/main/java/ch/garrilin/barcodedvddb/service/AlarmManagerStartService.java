package ch.garrilin.barcodedvddb.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.db.ProductDataSource;
import ch.garrilin.barcodedvddb.fragment.SettingsFragment;
import ch.garrilin.barcodedvddb.model.Person;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.tabs.ListTabActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Schedules the loan check. Started without an action (SettingsFragment, on every change of a
 * loan-check setting) it sets the alarm when "key_loancheck" is on and cancels it when it is off.
 * The alarm starts this service again with ACTION_LOAN_CHECK: the overdue loans are collected and
 * shown in one notification. The check runs daily, or weekly / monthly (first such weekday of the
 * month) on "key_loancheck_weekday", at "key_loancheck_daytime".
 */
public class AlarmManagerStartService extends IntentService {

	public static final String ACTION_LOAN_CHECK = "ch.garrilin.barcodedvddb.action.loancheck";

	/**
	 * Same defaults as in mbms_preferencescreen.xml. The weekday is a Calendar.DAY_OF_WEEK value
	 * (1 = Sunday, 2 = Monday) and the daytime is "HH:mm".
	 */
	private static final String DEFAULT_INTERVAL = "daily";
	private static final String DEFAULT_WEEKDAY = "2";
	private static final String DEFAULT_DAYTIME = "18:00";

	private static final int NOTIFICATION_ID = 345357;

	public AlarmManagerStartService() {
		super(AlarmManagerStartService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		boolean loanCheck = sharedPref.getBoolean(SettingsFragment.KEY_PREF_LOAN_CHECK, false);

		if (ACTION_LOAN_CHECK.equals(intent.getAction())) {
			checkLoans();
			// A monthly alarm fires only once, and a change of the interval alone does not start
			// this service, so the alarm is set again from the current settings.
			if (loanCheck) {
				setAlarm(sharedPref);
			}
		} else if (loanCheck) {
			setAlarm(sharedPref);
			showToast(R.string.toast_daily_loancheck_started);
		} else {
			getAlarmManager().cancel(getAlarmIntent());
			showToast(R.string.toast_daily_loancheck_stopped);
		}
	}

	private AlarmManager getAlarmManager() {
		return (AlarmManager) getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * The same PendingIntent is used to set and to cancel the alarm.
	 */
	private PendingIntent getAlarmIntent() {
		Intent alarmIntent = new Intent(this, AlarmManagerStartService.class);
		alarmIntent.setAction(ACTION_LOAN_CHECK);
		return PendingIntent.getService(this, 0, alarmIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Replaces any alarm set before. Daily and weekly checks repeat by a fixed interval; months
	 * differ in length, so a monthly alarm fires once and is set again after the check.
	 */
	private void setAlarm(SharedPreferences sharedPref) {
		String interval = sharedPref.getString(SettingsFragment.KEY_PREF_LOAN_CHECK_INTERVAL, DEFAULT_INTERVAL);
		long next = getNextCheckTime(interval,
				Integer.parseInt(sharedPref.getString(SettingsFragment.KEY_PREF_LOAN_CHECK_WEEKDAY, DEFAULT_WEEKDAY)),
				sharedPref.getString(SettingsFragment.KEY_PREF_LOAN_CHECK_DAYTIME, DEFAULT_DAYTIME));
		Log.d(AlarmManagerStartService.class.getSimpleName(), interval + " loan check, next at " + new Date(next));
		if (interval.equals("monthly")) {
			getAlarmManager().set(AlarmManager.RTC_WAKEUP, next, getAlarmIntent());
		} else if (interval.equals("weekly")) {
			getAlarmManager().setRepeating(AlarmManager.RTC_WAKEUP, next, 7 * AlarmManager.INTERVAL_DAY, getAlarmIntent());
		} else {
			getAlarmManager().setRepeating(AlarmManager.RTC_WAKEUP, next, AlarmManager.INTERVAL_DAY, getAlarmIntent());
		}
	}

	/**
	 * The first point in time after now at the given daytime that matches the interval: any day
	 * for daily, the weekday for weekly, the weekday within the first seven days of a month for
	 * monthly.
	 */
	private long getNextCheckTime(String interval, int weekday, String daytime) {
		String[] hourMinute = daytime.split(":");
		Calendar now = Calendar.getInstance();
		Calendar next = Calendar.getInstance();
		next.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hourMinute[0]));
		next.set(Calendar.MINUTE, Integer.parseInt(hourMinute[1]));
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);

		boolean weekly = interval.equals("weekly");
		boolean monthly = interval.equals("monthly");
		while (!next.after(now)
				|| ((weekly || monthly) && next.get(Calendar.DAY_OF_WEEK) != weekday)
				|| (monthly && next.get(Calendar.DAY_OF_MONTH) > 7)) {
			next.add(Calendar.DAY_OF_MONTH, 1);
		}
		return next.getTimeInMillis();
	}

	/**
	 * A loan is overdue once its due date (loan date plus the loaner's max loan days) has passed,
	 * the same rule as the overdue filter of DvdListContent. Nothing is shown when no loan is
	 * overdue.
	 */
	private void checkLoans() {
		Date now = new Date(System.currentTimeMillis());
		List<Product> overdue = new ArrayList<Product>();
		ProductDataSource pds = new ProductDataSource(this);
		try {
			pds.open();
			for (Product p : pds.getAll()) {
				if (p.getLoanDueDate() != null && p.getLoanDueDate().before(now)) {
					overdue.add(p);
				}
			}
		} finally {
			pds.close();
		}

		if (overdue.isEmpty()) {
			return;
		}

		String title = getString(R.string.notification_check_loanservice_title);
		Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
		inboxStyle.setBigContentTitle(title);
		for (Product p : overdue) {
			Person loaner = p.getLoaner();
			StringBuilder sb = new StringBuilder().append(p.getTitle()).append(" - ").append(loaner.getFirstName());
			if (loaner.getSecondName() != null) {
				sb.append(" ").append(loaner.getSecondName());
			}
			inboxStyle.addLine(sb.toString());
		}

		// A tap opens the product list filtered to the overdue items.
		Intent showOverdueIntent = new Intent(this, ListTabActivity.class);
		showOverdueIntent.putExtra(ListTabActivity.ONLY_OVERDUE, true);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, showOverdueIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Notification.Builder builder = new Notification.Builder(this);
		builder.setContentTitle(title)
				.setContentText(getString(R.string.notification_check_loanservice_text, overdue.size()))
				.setSmallIcon(R.drawable.ic_mbms_header)
				.setStyle(inboxStyle)
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notifyManager.notify(NOTIFICATION_ID, builder.build());
	}

	/**
	 * The worker thread ends with the intent, so the toast is shown from the main thread.
	 */
	private void showToast(final int resId) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
