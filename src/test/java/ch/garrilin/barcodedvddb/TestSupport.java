package ch.garrilin.barcodedvddb;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Shared helpers of the Robolectric tests: waiting for the app's background work and running its services. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Classes whose static state lives as long as the app's process. */
	private static final String[] PROCESS_STATE = { "activity.MainActivity", "task.AsyncDataLoader",
			"tabs.ListTabActivity", "adapter.MainLayoutImageAdapter", "util.EanImageCache",
			"activity.MediaTypeListActivity", "task.TheTvDbSingleDownloadTask", "task.AsyncCoverDownloadTask",
			"fragment.PositionAwareFragment", "db.TagContent", "db.CsvContent", "db.ShelfContent",
			"db.DvdListContent", "db.PersonListContent", "details.DetailsPagerAdapter" };

	/**
	 * Robolectric keeps the app's classes loaded from test to test; this gives each test the static
	 * state of a newly started process (flags as initialised, caches empty).
	 */
	public static void newProcess() {
		try {
			for (String name : PROCESS_STATE) {
				for (java.lang.reflect.Field f : Class.forName("ch.garrilin.barcodedvddb." + name).getDeclaredFields()) {
					if (!java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
						continue;
					}
					f.setAccessible(true);
					Object value = f.get(null);
					if (value instanceof java.util.Collection) {
						((java.util.Collection<?>) value).clear();
					} else if (value instanceof java.util.Map) {
						((java.util.Map<?, ?>) value).clear();
					}
				}
			}
			setStatic("activity.MainActivity", "firstRun", true);
			setStatic("task.AsyncDataLoader", "isRefreshNecessary", true);
			setStatic("task.AsyncDataLoader", "isSearchRefreshNecessary", true);
			setStatic("task.AsyncDataLoader", "lastQuery", null);
			setStatic("tabs.ListTabActivity", "currentTab", 0);
			setStatic("adapter.MainLayoutImageAdapter", "currentSelection", R.drawable.main_background_products);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private static void setStatic(String cls, String field, Object value) throws ReflectiveOperationException {
		java.lang.reflect.Field f = Class.forName("ch.garrilin.barcodedvddb." + cls).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs every AsyncTask of the app on the calling thread, so its result is posted before execute() returns. */
	public static void runAsyncTasksInline() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Idles the main looper until the condition holds (background threads get time between tries), at most 20 s. */
	public static void idleUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/**
	 * Runs each IntentService that the app started, in order, as the framework would: created, then
	 * onHandleIntent with its intent on this thread. Returns the number run.
	 */
	public static int runStartedServices() {
		int n = 0;
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			runService(intent);
			n++;
		}
		return n;
	}

	/** Runs one IntentService for the intent (its component names the class). */
	@SuppressWarnings("unchecked")
	public static void runService(Intent intent) {
		try {
			Class<? extends IntentService> cls = (Class<? extends IntentService>) Class
					.forName(intent.getComponent().getClassName());
			IntentService service = Robolectric.buildIntentService(cls, intent).create().get();
			Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			handle.invoke(service, intent);
			shadowOf(Looper.getMainLooper()).idle();
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs the steps; returns what the app's other threads threw and did not catch meanwhile (each one a crash of the app). */
	public static java.util.List<Throwable> crashesDuring(Runnable steps) {
		java.util.List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			steps.run();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		return crashes;
	}
}
