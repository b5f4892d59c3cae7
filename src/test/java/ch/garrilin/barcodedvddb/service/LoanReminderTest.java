/*
 * Checks that the loan-check alarm follows the settings screen and that a fired check notifies
 * overdue loans. Each test starts a new process, may store a loan dated some days back through
 * loan, opens the settings and changes them through tap, which clicks the preference's row and
 * optionally picks an entry in its dialog. Each change starts one service, which the test runs;
 * the service schedules at most one alarm, which onlyAlarm returns. fire triggers that alarm and
 * runs the service the alarm starts; the test then checks the notifications and the rescheduled
 * alarm.
 */
package ch.garrilin.barcodedvddb.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.TestSupport;
import ch.garrilin.barcodedvddb.activity.SettingsActivity;
import ch.garrilin.barcodedvddb.db.PersonDataSource;
import ch.garrilin.barcodedvddb.db.ProductDataSource;
import ch.garrilin.barcodedvddb.db.SQLiteDbConnector;
import ch.garrilin.barcodedvddb.fragment.SettingsFragment;
import ch.garrilin.barcodedvddb.model.Person;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.tabs.ListTabActivity;
import stubs.web.StubServices;

/** The loan-check alarm follows the settings, and when it fires overdue loans are notified. */
@RunWith(RobolectricTestRunner.class)
public class LoanReminderTest {

	/**
	 * Milliseconds in one day, 86,400,000.
	 */
	private static final long DAY = AlarmManager.INTERVAL_DAY;

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The same default preferences the settings screen writes, so the tests can preset and read
	 * values.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * Robolectric's view of the alarm service, used to list scheduled alarms and to fire them.
	 */
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * Set by openSettings; summary and tap read it.
	 */
	private PreferenceFragment fragment;

	@Before
	public void newProcess() {
		TestSupport.newProcess();
	}

	/** Anna Muster (14 loan days) borrowed "Casablanca" the given number of days ago. */
	private void loan(int daysAgo) {
		PersonDataSource persons = new PersonDataSource(app);
		persons.open();
		// Anna has 14 loan days; this is the only person stored, so getAll().get(0) reads her back
		// with the id the database gave her.
		persons.addOrUpdate(new Person(0, "Anna", "Muster", null, null, 14));
		Person anna = persons.getAll().get(0);
		ProductDataSource products = new ProductDataSource(app);
		products.open();
		// The product is stored with Anna as the borrower.
		products.addOrUpdate(new Product(4000000000002L, "Casablanca", null, null, anna));
		SQLiteDbConnector connector = new SQLiteDbConnector(app);
		SQLiteDatabase db = connector.getWritableDatabase();
		// Moves the loan date back by daysAgo days: loan(30) subtracts 30 × 86,400,000 =
		// 2,592,000,000 ms, past Anna's 14 days; loan(3) subtracts 259,200,000 ms, still within
		// them. The int times long product is computed as long.
		db.execSQL("UPDATE MEDIA SET LOANDATE = LOANDATE - ? WHERE EAN = ?",
				new Object[] {daysAgo * DAY, 4000000000002L});
		// This separate connector is closed again after the one update.
		connector.close();
	}

	private void openSettings() {
		// The stubs are started before the settings open, because openSettings also waits for the
		// two title-downloader summaries.
		StubServices.start();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		// Idles until all four summaries are set, since they are not there straight after setup.
		TestSupport.idleUntil("summaries", () -> summary(SettingsFragment.KEY_PREF_STORAGE_SIZE) != null
				&& summary(SettingsFragment.KEY_PREF_STORAGE_DELETE_UNUSED) != null
				&& summary(SettingsFragment.KEY_PREF_USE_TITLE_DOWNLOADER_EAN_BZ) != null
				&& summary(SettingsFragment.KEY_PREF_USE_TITLE_DOWNLOADER_EAN_SEARCH_ORG) != null);
	}

	private CharSequence summary(String key) {
		return fragment.findPreference(key).getSummary();
	}

	/** Taps the row of the preference; for a list, then the entry at the given index in its dialog. */
	private void tap(String key, int... entry) {
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		Preference preference = fragment.findPreference(key);
		int i = 0;
		// No bound: the key's preference must be on the screen.
		while (adapter.getItem(i) != preference) {
			i++;
		}
		list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
		// Lets the click's handling run and, for a list preference, its dialog open.
		shadowOf(Looper.getMainLooper()).idle();
		if (entry.length > 0) {
			// Picks the dialog entry by index; in these tests interval index 1 stores "weekly" and
			// weekday index 2 shows "Wednesday".
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry[0]);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private ShadowAlarmManager.ScheduledAlarm onlyAlarm() {
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		// Fails when a change left several alarms or none.
		assertEquals(1, scheduled.size());
		return scheduled.get(0);
	}

	private static Calendar at(long millis) {
		// Calendar in the default time zone, so hour and weekday are local values.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		return c;
	}

	/** The alarm's check starts the service again; it is run as the system would. */
	private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
		alarms.fireAlarm(alarm);
		// The alarm starts the check service once; it runs here.
		assertEquals(1, TestSupport.runStartedServices());
	}

	@Test
	public void loanCheckIsScheduledAndNotifiesOverdueLoans() {
		loan(30);
		openSettings();
		// The first tap switches the check on and starts the service that sets the daily alarm.
		tap(SettingsFragment.KEY_PREF_LOAN_CHECK);
		assertEquals(1, TestSupport.runStartedServices());
		assertEquals(app.getString(R.string.toast_daily_loancheck_started), ShadowToast.getTextOfLatestToast());
		ShadowAlarmManager.ScheduledAlarm alarm = onlyAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(DAY, alarm.getIntervalMs());
		long now = System.currentTimeMillis();
		// The next trigger lies within one day from now.
		assertTrue(alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() <= now + DAY);
		// 18:00 while no daytime has been chosen.
		assertEquals(18, at(alarm.getTriggerAtMs()).get(Calendar.HOUR_OF_DAY));
		assertEquals(0, at(alarm.getTriggerAtMs()).get(Calendar.MINUTE));

		fire(alarm);
		List<Notification> shown = shadowOf(notifications).getAllNotifications();
		assertEquals(1, shown.size());
		Notification n = shown.get(0);
		assertEquals(app.getString(R.string.notification_check_loanservice_title), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("1 loaned items are overdue", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("[Casablanca - Anna Muster]", Arrays.toString(n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
		// Tapping the notification opens ListTabActivity showing only overdue loans.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ListTabActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra(ListTabActivity.ONLY_OVERDUE, false));

		// A second tap switches the check off; its service removes the alarm.
		tap(SettingsFragment.KEY_PREF_LOAN_CHECK);
		assertEquals(1, TestSupport.runStartedServices());
		assertEquals(app.getString(R.string.toast_daily_loancheck_stopped), ShadowToast.getTextOfLatestToast());
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void weekdayAppliesToWeeklyAndMonthlyChecksOnly() {
		// Switched on before the screen opens; the weekday entry stays disabled until the interval
		// is weekly or monthly.
		prefs.edit().putBoolean(SettingsFragment.KEY_PREF_LOAN_CHECK, true).commit();
		openSettings();
		Preference weekday = fragment.findPreference(SettingsFragment.KEY_PREF_LOAN_CHECK_WEEKDAY);
		assertFalse(weekday.isEnabled());

		// weekly on Wednesday at 18:00, repeated every seven days
		tap(SettingsFragment.KEY_PREF_LOAN_CHECK_INTERVAL, 1);
		assertEquals("weekly", prefs.getString(SettingsFragment.KEY_PREF_LOAN_CHECK_INTERVAL, null));
		assertTrue(weekday.isEnabled());
		tap(SettingsFragment.KEY_PREF_LOAN_CHECK_WEEKDAY, 2);
		assertEquals("Wednesday", weekday.getSummary());
		assertEquals(1, TestSupport.runStartedServices());
		ShadowAlarmManager.ScheduledAlarm alarm = onlyAlarm();
		// A weekly alarm repeats every 7 × 86,400,000 ms.
		assertEquals(7 * DAY, alarm.getIntervalMs());
		Calendar next = at(alarm.getTriggerAtMs());
		long now = System.currentTimeMillis();
		assertTrue(alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() <= now + 7 * DAY);
		assertEquals(Calendar.WEDNESDAY, next.get(Calendar.DAY_OF_WEEK));
		assertEquals(18, next.get(Calendar.HOUR_OF_DAY));

		// monthly: the first Wednesday of a month at 08:00, set once and again after each check
		tap(SettingsFragment.KEY_PREF_LOAN_CHECK_INTERVAL, 2);
		assertTrue(weekday.isEnabled());
		tap(SettingsFragment.KEY_PREF_LOAN_CHECK_DAYTIME, 0);
		assertEquals(1, TestSupport.runStartedServices());
		alarm = onlyAlarm();
		// The monthly alarm has no repeat interval; it is a single trigger set again after each
		// check.
		assertEquals(0, alarm.getIntervalMs());
		next = at(alarm.getTriggerAtMs());
		// A wider bound than the weekly one, since the first Wednesday of a month can lie more
		// than a month ahead.
		assertTrue(alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() <= now + 38 * DAY);
		assertEquals(Calendar.WEDNESDAY, next.get(Calendar.DAY_OF_WEEK));
		// A day of month of 7 or less means the first such weekday of the month.
		assertTrue(next.get(Calendar.DAY_OF_MONTH) <= 7);
		assertEquals(8, next.get(Calendar.HOUR_OF_DAY));

		// Interval index 0 disables the weekday entry again.
		tap(SettingsFragment.KEY_PREF_LOAN_CHECK_INTERVAL, 0);
		assertFalse(weekday.isEnabled());
	}

	@Test
	public void checkWithNothingOverdueNotifiesNothingAndMonthlyIsSetAgain() {
		// Three days is within Anna's 14, so nothing is overdue.
		loan(3);
		prefs.edit().putBoolean(SettingsFragment.KEY_PREF_LOAN_CHECK, true)
				.putString(SettingsFragment.KEY_PREF_LOAN_CHECK_INTERVAL, "monthly").commit();
		openSettings();
		// Weekday index 1 is Tuesday, which the rescheduled alarm is checked against.
		tap(SettingsFragment.KEY_PREF_LOAN_CHECK_WEEKDAY, 1);
		assertEquals(1, TestSupport.runStartedServices());
		ShadowAlarmManager.ScheduledAlarm first = onlyAlarm();

		fire(first);
		// A check that finds no overdue loan posts no notification.
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		// Even so, the monthly alarm is set again for the first Tuesday of a month.
		ShadowAlarmManager.ScheduledAlarm again = onlyAlarm();
		assertEquals(Calendar.TUESDAY, at(again.getTriggerAtMs()).get(Calendar.DAY_OF_WEEK));
		assertTrue(at(again.getTriggerAtMs()).get(Calendar.DAY_OF_MONTH) <= 7);
	}
}
