/*
 * Writes the whole database to a semicolon-separated text file on a background thread, optionally
 * showing the progress in a notification, then refreshes the calling screen. doInBackground writes
 * a version header and then reads every media type, shelf, person, product, tag and tag relation
 * through their data sources, writing one typed row per record. The notification builder and its
 * inbox style are created once in the constructor and changed in place for each update.
 * onPostExecute then tells the backup helper and either refreshes the given fragment or recreates
 * the activity.
 */
package ch.garrilin.barcodedvddb.task;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.db.MediaTypeDataSource;
import ch.garrilin.barcodedvddb.db.PersonDataSource;
import ch.garrilin.barcodedvddb.db.ProductDataSource;
import ch.garrilin.barcodedvddb.db.ShelfDataSource;
import ch.garrilin.barcodedvddb.db.TagDataSource;
import ch.garrilin.barcodedvddb.fragment.CsvListFragment;
import ch.garrilin.barcodedvddb.fragment.SettingsFragment;
import ch.garrilin.barcodedvddb.model.MediaType;
import ch.garrilin.barcodedvddb.model.ModelType;
import ch.garrilin.barcodedvddb.model.Person;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.model.Shelf;
import ch.garrilin.barcodedvddb.model.Tag;
import ch.garrilin.barcodedvddb.util.DbBackupHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class AsyncCsvExportTask extends AsyncTask<String, Void, Void> {
    /**
     * Every post uses this id, so each update replaces the one export notification instead of
     * adding new ones.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Column separator and row terminator, encoded with the platform default charset like every
     * other string written here.
     */
    public static final byte[] SEPARATOR = ";".getBytes();
    public static final byte[] NEWLINE = "\n".getBytes();
    /**
     * Written into the first row as "VERSION;2" so the file records which row layout it uses.
     */
    public static final int CURRENT_EXPORT_FORMAT_VERSION = 2;
    private Context context;
    private boolean showNotification;
    private NotificationManager mNotifyManager;
    private Notification.Builder mBuilder;
    private Notification.InboxStyle inboxStyle;

    /**
     * Set only when the app data root can be written to; otherwise it stays null and no file is
     * created.
     */
    private File file = null;

    private DbBackupHelper backupHelper;
    private CsvListFragment fragment;

    /**
     * Generate and export the database to a file
     */
    public AsyncCsvExportTask(Context context, boolean showNotification, DbBackupHelper backupHelper, CsvListFragment fragment) {
        // The context serves the data sources, the resources and the notification service, and
        // onPostExecute may recreate it if it is an Activity.
        this.context = context;
        this.showNotification = showNotification;
        this.backupHelper = backupHelper;
        this.fragment = fragment;
        mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A single builder and inbox style are reused for the whole run: each later update changes
        // the same objects and posts a fresh build() under NOTIFICATION_ID.
        mBuilder = new Notification.Builder(context);
        mBuilder.setContentTitle(context.getResources().getString(R.string.notification_export_title))
                .setSmallIcon(R.drawable.av_upload);
        inboxStyle = new Notification.InboxStyle();
        inboxStyle.setBigContentTitle(context.getResources().getString(R.string.notification_export_title));
        mBuilder.setStyle(inboxStyle);
    }

    @Override
    protected Void doInBackground(String... params) {
        // params must hold at least three entries: a directory relative to the app data root, a
        // file name and "true" or "false" for the timestamp; Boolean.parseBoolean treats anything
        // other than "true" (any case) as false.
        String path = params[0];
        String filename = params[1];
        boolean useTimestamp = Boolean.parseBoolean(params[2]);
        if (useTimestamp) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            String timestamp = formatter.format(new Date(System.currentTimeMillis()));
            // Only the timestamped name gets a ".csv" suffix, so "backup" becomes "backup.<14
            // digits>.csv", while without a timestamp the name is used exactly as given.
            filename = filename + "." + timestamp + ".csv";
        }
        File sd = SettingsFragment.getAppDataRootDir(context);
        // If the root cannot be written to, nothing is written and no notification is posted, but
        // onPostExecute still runs.
        if (sd.canWrite()) {
            File dir = new File(sd, path);
            // Creates any missing parent directories; its result is not checked, so a failure
            // shows up as an IOException when the stream opens.
            dir.mkdirs();
            file = new File(dir, filename);
            FileOutputStream fOut = null;
            try {
                fOut = new FileOutputStream(file);
                fOut.write(ModelType.VERSION.name().getBytes());
                fOut.write(SEPARATOR);
                fOut.write(("" + CURRENT_EXPORT_FORMAT_VERSION).getBytes());
                fOut.write(NEWLINE);
                // All records are loaded up front and each source is closed before writing starts,
                // so the sources are not held open while the file and the notification are being
                // updated.
                MediaTypeDataSource mtDataSource = new MediaTypeDataSource(context);
                mtDataSource.open();
                List<MediaType> mtList = mtDataSource.getAll();
                mtDataSource.close();
                ShelfDataSource shelfDataSource = new ShelfDataSource(context);
                shelfDataSource.open();
                List<Shelf> shelfList = shelfDataSource.getAll();
                shelfDataSource.close();
                PersonDataSource personDataSource = new PersonDataSource(context);
                personDataSource.open();
                List<Person> personList = personDataSource.getAll();
                personDataSource.close();
                ProductDataSource productDataSource = new ProductDataSource(context);
                productDataSource.open();
                List<Product> productList = productDataSource.getAll();
                productDataSource.close();
                TagDataSource tagDataSource = new TagDataSource(context);
                tagDataSource.open();
                //get the existing TagRelations
                Map<String, List<Tag>> tagRelationMap = tagDataSource.getAllRelatedTags();
                List<Tag> tagList = tagDataSource.getAll();
                tagDataSource.close();

                // With 3 media types, 2 shelves, 1 person, 5 products and 4 tags, progressMax is 3
                // - 1 + 2 + 1 + 5 + 4 = 14; tag relation rows are not part of this sum.
                int progressMax = mtList.size() - 1
                        + shelfList.size() + personList.size() + productList.size() + tagList.size();
                int progress = 0;
                // Posts the notification at zero before the first row so the bar appears right
                // away.
                if (showNotification) {
                    mBuilder.setProgress(progressMax, progress, false);
                    mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
                }

                // Row layout:
                // MEDIATYPE;id;name;productType;contentType;logoName;order;forceText;deletable;activated.
                // A null enum or logo name leaves an empty column, and the three flags are written
                // as "true" or "false".
                for (MediaType mt : mtList) {
                    fOut.write(ModelType.MEDIATYPE.name().getBytes());
                    fOut.write(SEPARATOR);
                    fOut.write(("" + mt.getId()).getBytes());
                    fOut.write(SEPARATOR);
                    fOut.write(field(mt.getName()));
                    fOut.write(SEPARATOR);
                    if (mt.getProductType() != null)
                        fOut.write(mt.getProductType().name().getBytes());
                    fOut.write(SEPARATOR);
                    if (mt.getContentType() != null)
                        fOut.write(mt.getContentType().name().getBytes());
                    fOut.write(SEPARATOR);
                    if (mt.getResourceLogoName() != null)
                        fOut.write(mt.getResourceLogoName().getBytes());
                    fOut.write(SEPARATOR);
                    fOut.write(("" + mt.getOrder()).getBytes());
                    fOut.write(SEPARATOR);
                    fOut.write(("" + mt.isForceText()).getBytes());
                    fOut.write(SEPARATOR);
                    fOut.write(("" + mt.isDeletable()).getBytes());
                    fOut.write(SEPARATOR);
                    fOut.write(("" + mt.isActivated()).getBytes());
                    fOut.write(NEWLINE);
                    if (showNotification) {
                        // The summary shows the counter before it is incremented, so the first row
                        // reports 0.
                        inboxStyle.setSummaryText(context.getResources().getString(R.string.notification_importexport_complete_n_of_m, progress, progressMax));
                        mBuilder.setProgress(progressMax, progress, false);
                        mBuilder.setContentText(mt.getName());
                        mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
                    }
                    ++progress;
                }
                // Shelf rows are SHELF;id;name. Product rows further down refer to shelves, media
                // types and persons only by these ids.
                for (Shelf shelf : shelfList) {
                    fOut.write(ModelType.SHELF.name().getBytes());
                    fOut.write(SEPARATOR);
                    fOut.write(("" + shelf.getId()).getBytes());
                    fOut.write(SEPARATOR);
                    fOut.write(field(shelf.getName()));
                    fOut.write(NEWLINE);
                    if (showNotification) {
                        inboxStyle.setSummaryText(context.getResources().getString(R.string.notification_importexport_complete_n_of_m, progress, progressMax));
                        mBuilder.setProgress(progressMax, progress, false);
                        mBuilder.setContentText(shelf.getName());
                        mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
                    }
                    ++progress;
                }
                // Tag rows are TAG;id;name. The name goes through field(), so a semicolon in it
                // cannot split the row.
                for (Tag tag : tagList) {
                    fOut.write(ModelType.TAG.name().getBytes());
                    fOut.write(SEPARATOR);
                    fOut.write(("" + tag.getId()).getBytes());
                    fOut.write(SEPARATOR);
                    fOut.write(field(tag.getName()));
                    fOut.write(NEWLINE);
                    if (showNotification) {
                        inboxStyle.setSummaryText(context.getResources().getString(R.string.notification_importexport_complete_n_of_m, progress, progressMax));
                        mBuilder.setProgress(progressMax, progress, false);
                        mBuilder.setContentText(tag.getName());
                        mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
                    }
                    ++progress;
                }
                // TAG_RELATION
                for (Map.Entry<String, List<Tag>> tagEntry : tagRelationMap.entrySet()) {
                    fOut.write(ModelType.TAG_RELATION.name().getBytes());
                    fOut.write(SEPARATOR);
                    fOut.write(tagEntry.getKey().getBytes());
                    fOut.write(SEPARATOR);
                    // The flag puts a comma before every id except the first, so an entry with no
                    // tags leaves the last column empty.
                    boolean first = true;
                    for (Tag tag : tagEntry.getValue()) {
                        if (first)
                            first = false;
                        else
                            fOut.write(",".getBytes());
                        fOut.write(("" + tag.getId()).getBytes());
                    }
                    fOut.write(NEWLINE);
                    if (showNotification) {
                        inboxStyle.setSummaryText(context.getResources().getString(R.string.notification_importexport_complete_n_of_m, progress, progressMax));
                        mBuilder.setProgress(progressMax, progress, false);
                        mBuilder.setContentText("");
                        mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
                    }
                    ++progress;
                }
                // PERSON
                for (Person person : personList) {
                    fOut.write(ModelType.PERSON.name().getBytes());
                    fOut.write(SEPARATOR);
                    fOut.write(("" + person.getId()).getBytes());
                    fOut.write(SEPARATOR);
                    fOut.write(field(person.getFirstName()));
                    fOut.write(SEPARATOR);
                    if (person.getSecondName() != null)
                        fOut.write(field(person.getSecondName()));
                    fOut.write(SEPARATOR);
                    if (person.geteMailAddress() != null)
                        fOut.write(field(person.geteMailAddress()));
                    fOut.write(SEPARATOR);
                    if (person.getPhoneNumber() != null)
                        fOut.write(field(person.getPhoneNumber()));
                    fOut.write(SEPARATOR);
                    fOut.write(("" + person.getMaxLoanDays()).getBytes());
                    fOut.write(NEWLINE);
                    if (showNotification) {
                        inboxStyle.setSummaryText(context.getResources().getString(R.string.notification_importexport_complete_n_of_m, progress, progressMax));
                        mBuilder.setProgress(progressMax, progress, false);
                        mBuilder.setContentText(person.toString());
                        mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
                    }
                    ++progress;
                }
                // PRODUCT
                Map<MediaType, Integer> count = new TreeMap<>();
                for (Product product : productList) {
                    fOut.write(ModelType.PRODUCT.name().getBytes());
                    fOut.write(SEPARATOR);
                    fOut.write(product.getEan().getBytes());
                    fOut.write(SEPARATOR);
                    // Concatenating with "" turns a null title into the text "null" instead of
                    // failing.
                    fOut.write(field("" + product.getTitle()));
                    fOut.write(SEPARATOR);
                    fOut.write(("" + product.getMediaType().getId()).getBytes());
                    fOut.write(SEPARATOR);
                    Shelf pShelf = product.getShelf();
                    // The shelf id is written only when the shelf exists and has a non-empty name,
                    // otherwise -1. The loaner below follows the same rule using the first name.
                    if (pShelf != null && pShelf.getName() != null && !pShelf.getName().equals(""))
                        fOut.write(("" + pShelf.getId()).getBytes());
                    else
                        fOut.write("-1".getBytes());
                    fOut.write(SEPARATOR);
                    Person pLoaner = product.getLoaner();
                    if (pLoaner != null && pLoaner.getFirstName() != null && !pLoaner.getFirstName().equals(""))
                        fOut.write(("" + pLoaner.getId()).getBytes());
                    else
                        fOut.write("-1".getBytes());
                    fOut.write(SEPARATOR);
                    // TMDB data always takes two columns: id, then the query time in epoch
                    // milliseconds. A missing timestamp writes -1 in the second column, and a
                    // missing id writes -1 in both so later columns keep their positions.
                    if (product.getTmdbId() != null) {
                        fOut.write(product.getTmdbId().toString().getBytes());
                        fOut.write(SEPARATOR);
                        if (product.getTmdbQueryTimestamp() != null)
                            fOut.write(("" + product.getTmdbQueryTimestamp().getTime()).getBytes());
                        else
                            fOut.write("-1".getBytes());
                    } else {
                        fOut.write("-1".getBytes());
                        fOut.write(SEPARATOR);
                        fOut.write("-1".getBytes());
                    }
                    fOut.write(SEPARATOR);
                    if (product.getImdbId() != null)
                        fOut.write(product.getImdbId().getBytes());
                    else
                        fOut.write("-1".getBytes());
                    fOut.write(SEPARATOR);
                    // Product flags are written as "1" or "0", unlike the "true"/"false" used for
                    // media type flags.
                    if (product.isTvSeriesOrCollection())
                        fOut.write("1".getBytes());
                    else
                        fOut.write("0".getBytes());
                    fOut.write(SEPARATOR);
                    if (product.isTvShow())
                        fOut.write("1".getBytes());
                    else
                        fOut.write("0".getBytes());
                    fOut.write(SEPARATOR);
                    // TheTVDB id and season number also always take two columns, with -1 standing
                    // for a missing value in the same way as the TMDB pair.
                    if (product.getTheTvDbId() != null) {
                        fOut.write(product.getTheTvDbId().toString().getBytes());
                        fOut.write(SEPARATOR);
                        if (product.getTheTvDbSeasonNumber() != null)
                            fOut.write(product.getTheTvDbSeasonNumber().toString().getBytes());
                        else
                            fOut.write("-1".getBytes());
                    } else {
                        fOut.write("-1".getBytes());
                        fOut.write(SEPARATOR);
                        fOut.write("-1".getBytes());
                    }
                    fOut.write(SEPARATOR);
                    // From here on, missing values leave empty columns instead of -1: book id and
                    // notes when null, rating and price when not above zero, purchase date when
                    // null. The purchase date is written in epoch milliseconds.
                    if (product.getBookId() != null)
                        fOut.write(product.getBookId().getBytes());
                    fOut.write(SEPARATOR);
                    if (product.getNotes() != null)
                        fOut.write(field(product.getNotes()));
                    fOut.write(SEPARATOR);
                    if (product.getRating() > 0)
                        fOut.write(Short.toString(product.getRating()).getBytes());
                    fOut.write(SEPARATOR);
                    if (product.getPurchased() != null)
                        fOut.write(Long.toString(product.getPurchased().getTime()).getBytes());
                    fOut.write(SEPARATOR);
                    if (product.getPrize() > 0d)
                        fOut.write(Float.toString(product.getPrize()).getBytes());
                    fOut.write(NEWLINE);
                    if (showNotification) {
                        // A media type with no entry yet starts at 0, so its first product stores
                        // 1.
                        Integer productTypeCount = count.get(product.getMediaType());
                        if (productTypeCount==null)
                            productTypeCount=0;
                        ++productTypeCount;
                        count.put(product.getMediaType(), productTypeCount);
                        inboxStyle.setSummaryText(context.getResources().getString(R.string.notification_importexport_complete_n_of_m, progress, progressMax));
                        mBuilder.setProgress(progressMax, progress, false);
                        mBuilder.setContentText(product.getTitle());
                        mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
                    }
                    ++progress;
                }
                // Final summary: one line per non-empty record kind and one per media type that
                // has products. The progress bar is removed with setProgress(0, 0, false), and
                // progressMax is shown as the content info.
                if (showNotification) {
                    Resources resources = context.getResources();
                    if (!mtList.isEmpty())
                        inboxStyle.addLine(resources.getString(R.string.notification_export_mediatype, mtList.size()));
                    if (!shelfList.isEmpty())
                        inboxStyle.addLine(resources.getString(R.string.notification_export_shelf, shelfList.size()));
                    if (!personList.isEmpty())
                        inboxStyle.addLine(resources.getString(R.string.notification_export_person, personList.size()));
                    if (!tagList.isEmpty())
                        inboxStyle.addLine(resources.getString(R.string.notification_export_tag, tagList.size()));
                    if (!tagRelationMap.isEmpty())
                        inboxStyle.addLine(resources.getString(R.string.notification_export_tag_relation, tagRelationMap.size()));

                    for (MediaType mt : mtList) {
                        Integer productTypeCount = count.get(mt);
                        if (productTypeCount != null && productTypeCount > 0)
                            inboxStyle.addLine(mt.getName()+": " + productTypeCount);
                    }
                    inboxStyle.setSummaryText(context.getResources().getString(R.string.notification_export_summary));

                    mBuilder.setContentInfo("" + progressMax);
                    mBuilder.setProgress(0, 0, false);
                    mBuilder.setContentText("");
                    mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
                }
            } catch (IOException e) {
                // The failure notice is posted whatever showNotification was set to, swapping the
                // icon for a warning and removing the bar. The partial file stays on disk.
                mBuilder.setContentText(context.getResources().getString(R.string.notification_export_failure, e.getMessage()))
                        .setProgress(0, 0, false);
                mBuilder.setSmallIcon(R.drawable.alerts_and_states_warning);
                mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
            } finally {
                // The stream is closed on both success and failure. A failure while closing is
                // ignored, so it neither replaces an earlier failure notice nor stops
                // onPostExecute.
                if (fOut != null) {
                    try {
                        fOut.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return null;
    }

    /**
     * CsvImportService reads one row per line and splits it at every ";", so a semicolon in a
     * text is written as "," and a line break as " "; the row keeps its columns.
     */
    private static byte[] field(String text) {
        // "a;b\r\nc" becomes "a,b c": each semicolon is replaced first, then every CRLF, lone CR
        // or lone LF becomes one space.
        return text.replace(';', ',').replaceAll("\r\n?|\n", " ").getBytes();
    }

    @Override
    protected void onPostExecute(Void v) {
        // Runs on the main thread after doInBackground returns, whether the export succeeded,
        // failed or was skipped because the root could not be written to.
        if (backupHelper != null)
            backupHelper.notifyBackupDone();

        // A given fragment takes priority. The activity is recreated only when there is no
        // fragment and the context is an Activity, so a non-Activity context with no fragment gets
        // no refresh.
        if (fragment != null)
            fragment.refresh(); //refresh list
        else if (context!=null && context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.recreate();
        }
    }
}
