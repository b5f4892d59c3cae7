/*
 * Imports collection data from semicolon-separated text files, named in the starting intent, into
 * the app database. For each file, onHandleIntent first reads every line into in-memory sets,
 * lists and maps, chosen by the record type in the first field. It then writes them in a fixed
 * order: media types, tags, tag relations, shelves, persons, products, and finally one lookup
 * request per product handed to MbmsDownloadService. Media types are loaded from the database
 * before parsing and read again after storing, so products can be matched to stored media types by
 * name. When requested, one notification builder and inbox style, kept in fields and reused for
 * every file, report progress under an id offset by the file's index.
 */
package ch.garrilin.barcodedvddb.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ch.garrilin.barcodedvddb.R;
import ch.garrilin.barcodedvddb.db.DvdListContent;
import ch.garrilin.barcodedvddb.db.MediaTypeDataSource;
import ch.garrilin.barcodedvddb.db.PersonDataSource;
import ch.garrilin.barcodedvddb.db.ProductDataSource;
import ch.garrilin.barcodedvddb.db.ShelfDataSource;
import ch.garrilin.barcodedvddb.db.TagDataSource;
import ch.garrilin.barcodedvddb.fragment.SettingsFragment;
import ch.garrilin.barcodedvddb.model.ContentType;
import ch.garrilin.barcodedvddb.model.MediaType;
import ch.garrilin.barcodedvddb.model.ModelType;
import ch.garrilin.barcodedvddb.model.Person;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.model.ProductType;
import ch.garrilin.barcodedvddb.model.Shelf;
import ch.garrilin.barcodedvddb.model.Tag;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs as an IntentService, so onHandleIntent is called on a worker thread for one intent at a
 * time. The fields below are set at the start of each call and shared by all files of that call.
 */
public class CsvImportService extends IntentService {

    /**
     * Intent extra key for a boolean. When it is absent, the import runs without any notification.
     */
    public static final String SHOWNOTIFICATION = "showNotification";

    /**
     * Intent extra key for a String array of file paths. Each path becomes one File, which is
     * imported and reported separately.
     */
    public static final String FILELIST = "fileList";

    /**
     * A VERSION record with this value or higher switches parsing to media-type mode. In that mode
     * media types come from the file, and product records carry a media type id instead of a
     * ProductType name.
     */
    private static final int MINIMAL_MEDIATYPE_VERSION = 2;

    private NotificationManager mNotifyManager;
    private Notification.Builder mBuilder;
    /**
     * Base notification id. File i reports under this value plus i, so each file keeps its own
     * notification.
     */
    private static int NOTIFICATION_ID = 222234443;
    /**
     * Shared across all files of one intent, so lines added with addLine for an earlier file
     * remain in the notifications of later files.
     */
    private Notification.InboxStyle inboxStyle;
    private boolean showNotification;
    private File[] files;

    /**
     * IntentService requires a name for its worker thread, and this one takes the class name.
     */
    public CsvImportService() {
        super("CsvImportService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Context context = getApplicationContext();

        // Defaults to false, so a caller must opt in to progress notifications.
        showNotification = intent.getBooleanExtra(SHOWNOTIFICATION, false);

        // get the file list from the intent and put each in the files array
        String[] filePath = intent.getStringArrayExtra(FILELIST);
        // The array has one entry per path, and the later file loop uses the index both to pick
        // the file and to offset the notification id.
        files = new File[filePath.length];
        for (int i = 0; i < filePath.length; i++) {
            files[i] = new File(filePath[i]);
        }

        File root = SettingsFragment.getAppDataRootDir(context);
        // Nothing is imported, and no notification is shown, when the app data root directory from
        // SettingsFragment cannot be read or no file was given.
        if (root.canRead() && files.length > 0) {

            // setup notification
            if(showNotification) {
                // Notification objects are only created when showNotification is true, and every
                // later use of mNotifyManager, mBuilder and inboxStyle sits behind the same check.
                mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mBuilder = new Notification.Builder(context);
                mBuilder.setContentTitle(context.getResources().getString(R.string.notification_import_title))
                        .setSmallIcon(R.drawable.av_download);

                inboxStyle = new Notification.InboxStyle();
                inboxStyle.setBigContentTitle(context.getResources().getString(R.string.notification_import_title));
                mBuilder.setStyle(inboxStyle);
            }


            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                try {
                    // FileReader throws FileNotFoundException here, which jumps to the outer catch
                    // for this file; the loop then continues with the next file.
                    BufferedReader br = new BufferedReader(new FileReader(file));
                    try {
                        if (showNotification) {
                            // Progress is indeterminate while parsing, because the number of
                            // records is only known after the whole file has been read.
                            mBuilder.setProgress(0, 0, true);
                            mNotifyManager.notify(NOTIFICATION_ID + i, mBuilder.build());
                        }

                        String line;
                        // These collections are created fresh for each file, so files are parsed
                        // and stored independently. The sets drop a record that is equal to one
                        // already read, as decided by the model classes' equals.
                        Set<MediaType> mtSet = new HashSet<MediaType>();
                        Map<Long, MediaType> mtMap = new HashMap<Long, MediaType>();
                        List<Product> pList = new ArrayList<Product>();
                        Set<Person> personSet = new HashSet<Person>();
                        Set<Shelf> shelfSet = new HashSet<Shelf>();
                        Set<Tag> tagSet = new HashSet<Tag>();
                        Map<String, List<Tag>> tagRelationMap = new HashMap<String, List<Tag>>();

                        // Parsing starts from the stored media types, indexed by id. A file
                        // without a sufficient VERSION record therefore resolves its products
                        // against the database's media types.
                        MediaTypeDataSource mtds = new MediaTypeDataSource(context);
                        mtds.open();
                        List<MediaType> mediaTypes = mtds.getAll();
                        mtSet.addAll(mediaTypes);
                        mtds.close();
                        for (MediaType mtStored : mtSet) {
                            mtMap.put(mtStored.getId(), mtStored);
                        }

                        // Stays false unless a VERSION record of at least
                        // MINIMAL_MEDIATYPE_VERSION is read. It decides how later PRODUCT lines
                        // interpret their media type field.
                        boolean supportsMediaType = false;
                        while ((line = br.readLine()) != null) {
                            // String.split drops trailing empty strings, so a line whose last
                            // fields are empty yields fewer tokens. The token.length checks below
                            // then skip those optional fields.
                            String[] token = line.split(";");
                            if (token.length > 0) {
                                ModelType type = null;
                                try {
                                    // Only a first field that is not a ModelType constant name is
                                    // skipped. Parse errors in the remaining fields are not caught
                                    // inside this loop.
                                    type = ModelType.valueOf(token[0]);
                                } catch (IllegalArgumentException iae) {
                                    Log.d(CsvImportService.class.getSimpleName(), "Cannot read line", iae);
                                    // ignore illegal and unknown types ...
                                    continue;
                                }
                                switch (type) {
                                    case VERSION:
                                        // A VERSION record must come before the MEDIATYPE lines.
                                        // Clearing here discards every media type collected so
                                        // far, both those loaded from the database and any from
                                        // earlier MEDIATYPE lines.
                                        int version = Integer.parseInt(token[1]);
                                        if (version >= MINIMAL_MEDIATYPE_VERSION) {
                                            supportsMediaType = true;
                                            mtSet.clear();
                                            mtMap.clear();
                                        }
                                        break;

                                    case MEDIATYPE:
                                        // The fields are id, name, product type name, content type
                                        // name, logo resource name and order, followed optionally
                                        // by force-text, deletable and activated flags. split
                                        // never yields null elements, so an empty string is what
                                        // leaves an optional field at the model's default.
                                        MediaType mt = new MediaType();
                                        mt.setId(Long.parseLong(token[1]));
                                        mt.setName(token[2]);
                                        if (token[3] != null && token[3].length() > 0) {
                                            mt.setProductType(ProductType.valueOf(token[3]));
                                        }
                                        if (token[4] != null && token[4].length() > 0) {
                                            mt.setContentType(ContentType.valueOf(token[4]));
                                        }
                                        if (token[5] != null && token[5].length() > 0) {
                                            mt.setResourceLogoName(token[5]);
                                        }
                                        mt.setOrder(Integer.parseInt(token[6]));
                                        // The three flags are read only when the line has between
                                        // 8 and 10 fields. Otherwise deletability is derived from
                                        // the id: id 12 gives not deletable and id 41 gives
                                        // deletable.
                                        if (token.length > 7 && token.length <= 10) {
                                            mt.setForceText(Boolean.valueOf(token[7]));
                                            mt.setDeletable(Boolean.valueOf(token[8]));
                                            mt.setActivated(Boolean.valueOf(token[9]));
                                        } else if (mt.getId() <= 40) {
                                            mt.setDeletable(false);
                                        } else {
                                            mt.setDeletable(true);
                                        }
                                        Log.d("MediaType line", line);
                                        // mtMap lets PRODUCT lines find a media type by the id
                                        // written in the file. A later line with the same id
                                        // replaces the map entry.
                                        mtSet.add(mt);
                                        mtMap.put(mt.getId(), mt);
                                        Log.d("current mediatype set", mtSet.toString());
                                        break;

                                    case PRODUCT:
                                        // The fields are ean, title, media type, shelf id and
                                        // person id. Optional external ids, notes, rating,
                                        // purchase time and price follow at fixed positions.
                                        long ean = Long.parseLong(token[1]);
                                        String title = token[2];
                                        Product product;
                                        MediaType mediaType;

                                        long shelfId = Long.parseLong(token[4]);
                                        Shelf shelf;
                                        // A negative shelf or person id means the product has
                                        // none. Otherwise only a placeholder carrying the id is
                                        // created, and the full record comes from SHELF or PERSON
                                        // lines.
                                        if (shelfId < 0) {
                                            shelf = null;
                                        } else {
                                            shelf = new Shelf(shelfId);
                                        }
                                        long personId = Long.parseLong(token[5]);
                                        Person person;
                                        if (personId < 0) {
                                            person = null;
                                        } else {
                                            person = new Person(personId);
                                        }

                                        // In media-type mode, field 3 is a media type id looked up
                                        // among the file's types. Otherwise it is a ProductType
                                        // name mapped to the id ordinal plus 2, so the constant
                                        // with ordinal 1 looks up id 3 among the stored types. An
                                        // id with no entry gives a null media type.
                                        if (supportsMediaType) {
                                            Long mediaTypeId = Long.valueOf(token[3]);
                                            mediaType = mtMap.get(mediaTypeId);
                                        } else {
                                            mediaType = mtMap.get(Long.valueOf(ProductType.valueOf(token[3]).ordinal() + 2));
                                        }

                                        product = new Product(ean, title, mediaType, shelf, person);
                                        // External ids are read only when the line has at least 10
                                        // fields, and -1 stands for no value in each of them.
                                        // Long.decode also accepts hexadecimal and octal prefixes.
                                        if (token.length > 9) {
                                            Long tmdbId = Long.decode(token[6]);
                                            if (tmdbId != null && tmdbId == -1) {
                                                tmdbId = null;
                                            }
                                            product.setTmdbId(tmdbId);
                                            // The value is taken as milliseconds since the epoch,
                                            // which is what java.util.Date expects.
                                            Long tmdbTimestamp = Long.decode(token[7]);
                                            if (tmdbTimestamp != null && tmdbTimestamp == -1) {
                                                tmdbTimestamp = null;
                                            }
                                            if (tmdbTimestamp != null) {
                                                product.setTmdbQueryTimestamp(new Date(tmdbTimestamp));
                                            } else {
                                                product.setTmdbQueryTimestamp(null);
                                            }
                                            String imdbId = token[8];
                                            if (imdbId != null && imdbId.equals("-1")) {
                                                imdbId = null;
                                            }
                                            product.setImdbId(imdbId);
                                            String tvOrCollection = token[9];
                                            // Only the exact string 1 sets the flag; any other
                                            // value, including true, clears it.
                                            if (tvOrCollection.equals("1")) {
                                                product.setTvSeriesOrCollection(true);
                                            } else {
                                                product.setTvSeriesOrCollection(false);
                                            }
                                            // Every product gets the force-query flag, whether or
                                            // not the line held external ids.
                                            product.setTmdbForceQuery(true);
                                        } else {
                                            product.setTmdbForceQuery(true);
                                        }
                                        // This block needs more than 12 fields because it reads up
                                        // to index 12. A malformed id or season number becomes
                                        // null instead of failing the line.
                                        if (token.length > 12) {
                                            String theTvDbEntity = token[10];
                                            if (theTvDbEntity.equals("1")) {
                                                product.setTvShow(true);
                                            } else {
                                                product.setTvShow(false);
                                            }
                                            String theTvDbId = token[11];
                                            if (theTvDbId != null && theTvDbId.equals("-1")) {
                                                theTvDbId = null;
                                            }
                                            Long theTvDbIdValue = null;
                                            if (theTvDbId != null) {
                                                try {
                                                    theTvDbIdValue = Long.valueOf(theTvDbId);
                                                } catch (NumberFormatException nfe) {
                                                    // keep no id if the value is malformed
                                                }
                                            }
                                            product.setTheTvDbId(theTvDbIdValue);
                                            String theTvDbSeason = token[12];
                                            if (theTvDbSeason != null && theTvDbSeason.equals("-1")) {
                                                theTvDbSeason = null;
                                            }
                                            Integer theTvDbSeasonValue = null;
                                            if (theTvDbSeason != null) {
                                                try {
                                                    theTvDbSeasonValue = Integer.valueOf(theTvDbSeason);
                                                } catch (NumberFormatException nfe) {
                                                    // keep no season if the value is malformed
                                                }
                                            }
                                            product.setTheTvDbSeasonNumber(theTvDbSeasonValue);
                                        }
                                        // Each later field is checked against its own index, so
                                        // shorter lines leave it unset. An empty book id or empty
                                        // notes become null.
                                        if (token.length > 13) {
                                            String bookId = token[13];
                                            if (bookId != null && bookId.isEmpty()) {
                                                bookId = null;
                                            }
                                            product.setBookId(bookId);
                                        }
                                        if (token.length > 14) {
                                            String notes = token[14];
                                            if (notes != null && notes.isEmpty()) {
                                                notes = null;
                                            }
                                            product.setNotes(notes);
                                        }
                                        // Any failure to parse the rating is ignored and the
                                        // rating stays unset. That includes a value outside the
                                        // short range, such as 40000.
                                        if (token.length > 15) {
                                            try {
                                                String ratingString = token[15];
                                                short rating = Short.parseShort(ratingString);
                                                product.setRating(rating);
                                            } catch (Exception e) {
                                                // ignore if some type problem occurs
                                            }
                                        }
                                        if (token.length > 16) {
                                            String purchaseDateString = token[16];
                                            try {
                                                // Purchase time, like the query timestamp, is read
                                                // as milliseconds since the epoch.
                                                product.setPurchased(new Date(Long.parseLong(purchaseDateString)));
                                            } catch (NumberFormatException nfe) {
                                                // ignore if some type problem occurs
                                            }
                                        }
                                        if ( token.length > 17 ) {
                                            String prize = token[17];
                                            try {
                                                // Float.parseFloat expects a dot as the decimal
                                                // separator whatever the locale. So 12,50 is ignored
                                                // while 12.50 is stored.
                                                product.setPrize(Float.parseFloat(prize));
                                            } catch (NumberFormatException nfe) {
                                                // ignore if some type problem occurs
                                            }
                                        }

                                        // Products are kept in file order in a list, not a set.
                                        // Duplicate ean lines therefore all reach addOrUpdate, and
                                        // the later one is written last.
                                        pList.add(product);
                                        break;

                                    case PERSON:
                                        // The fields are id, first name, name, email, phone and
                                        // maximum loan days.
                                        long personId2 = Long.parseLong(token[1]);
                                        String firstname = token[2];
                                        String name = token[3];
                                        String email = token[4];
                                        String phone = token[5];
                                        int maxLoanDays = Integer.parseInt(token[6]);
                                        Log.d("Person line", line);
                                        personSet.add(new Person(personId2, firstname, name, email, phone, maxLoanDays));
                                        Log.d("current person set", personSet.toString());
                                        break;

                                    case SHELF:
                                        long shelfId2 = Long.parseLong(token[1]);
                                        String shelfLabel = token[2];
                                        Log.d("Shelf line", line);
                                        shelfSet.add(new Shelf(shelfId2, shelfLabel));
                                        Log.d("current shelf set", shelfSet.toString());
                                        break;

                                    case TAG:
                                        long tagId = Long.parseLong(token[1]);
                                        String tagName = token[2];
                                        Log.d("Tag line", line);
                                        tagSet.add(new Tag(tagId, tagName));
                                        break;

                                    case TAG_RELATION:
                                        // Field 1 is the key the relation is stored under, and
                                        // field 2 is a comma-separated list of tag ids. Several
                                        // lines with the same key append to one list:
                                        // TAG_RELATION;5;1,2 and TAG_RELATION;5;3 give key 5 with
                                        // tags 1, 2 and 3.
                                        String tagRelId = token[1];
                                        String[] tagIds = token[2].split("[,]");
                                        List<Tag> tagList = tagRelationMap.get(tagRelId);
                                        if (tagList == null) {
                                            tagList = new ArrayList<Tag>(tagIds.length);
                                        }
                                        for (String tmpTagId : tagIds) {
                                            // Only the id is known here, so the tag is built with
                                            // a null name.
                                            tagList.add(new Tag(Long.valueOf(tmpTagId).longValue(), null));
                                        }
                                        tagRelationMap.put(tagRelId, tagList);
                                        break;
                                }
                            }
                        }

                        // Total number of progress steps. Each record counts once, and products
                        // count twice because they are passed once for storing and once for
                        // download requests. For example, 3 media types, 2 shelves, 1 person and 4
                        // products with no tags give 3+2+1+8 = 14.
                        int max = mtSet.size() + shelfSet.size() + personSet.size() + pList.size() * 2 + tagSet.size() + tagRelationMap.size();
                        if (showNotification) {
                            mBuilder.setProgress(max, 0, false);
                            mNotifyManager.notify(NOTIFICATION_ID + i, mBuilder.build());
                        }

                        int count = 0;
                        // j numbers the items within the current record type for the notification
                        // text and is reset to 1 before each type. count runs across all types.
                        int j = 1;

                        // first store the media types to the database
                        MediaTypeDataSource mediaTypeDataSource = new MediaTypeDataSource(context);
                        mediaTypeDataSource.open();
                        // Without a sufficient VERSION record, the media types in mtSet came from
                        // the database, so nothing is written back.
                        if (supportsMediaType) {
                            for (MediaType mediaType : mtSet) {
                                // only store, if not already existing
                                if (mediaTypeDataSource.get(mediaType.getName()) == null) {
                                    mediaTypeDataSource.addOrUpdate(mediaType);
                                }
                                count++;
                                if (showNotification) {
                                    mBuilder.setProgress(max, count, false);
                                    inboxStyle.setSummaryText(context.getResources().getString(R.string.notification_import_mediatype_n_of_m, j++, mtSet.size()));
                                    mNotifyManager.notify(NOTIFICATION_ID + i, mBuilder.build());
                                }
                            }
                        }
                        // to not store twice, get the media types again in a map
                        List<MediaType> mediaTypeListFromDb = mediaTypeDataSource.getAll();
                        // Keyed by name, so products can be switched below from the parsed media
                        // type to the stored one, whose id may differ from the id in the file.
                        Map<String, MediaType> mediaTypeMapFromDb = new HashMap<String, MediaType>();
                        for (MediaType mt : mediaTypeListFromDb) {
                            mediaTypeMapFromDb.put(mt.getName(), mt);
                        }
                        mediaTypeDataSource.close();
                        if (showNotification && supportsMediaType) {
                            inboxStyle.addLine(context.getResources().getString(R.string.notification_import_mediatype_done, mtSet.size()));
                            mNotifyManager.notify(NOTIFICATION_ID + i, mBuilder.build());
                        }

                        j = 1;
                        TagDataSource tagDataSource = new TagDataSource(context);
                        tagDataSource.open();
                        // Tags are stored before relations; the next loop saves relations by tag
                        // id.
                        for (Tag tag : tagSet) {
                            tagDataSource.addOrUpdate(tag);
                            count++;
                            if (showNotification) {
                                mBuilder.setProgress(max, count, false);
                                inboxStyle.setSummaryText(context.getResources().getString(R.string.notification_import_tag_n_of_m, j++, tagSet.size()));
                                mNotifyManager.notify(NOTIFICATION_ID + i, mBuilder.build());
                            }
                        }
                        j = 1;
                        for (Map.Entry<String, List<Tag>> tagRelation : tagRelationMap.entrySet()) {
                            // delete the old tag relation (if any)
                            tagDataSource.deleteTagRelation(tagRelation.getKey());
                            for (Tag tag : tagRelation.getValue()) {
                                tagDataSource.saveTagRelation(tag, tagRelation.getKey());
                                count++;
                                if (showNotification) {
                                    mBuilder.setProgress(max, count, false);
                                    inboxStyle.setSummaryText(context.getResources().getString(R.string.notification_import_tagrelation_n_of_m, j++, tagSet.size()));
                                    mNotifyManager.notify(NOTIFICATION_ID + i, mBuilder.build());
                                }
                            }
                            // The full-text info is refreshed once per key, after all of that
                            // key's relations have been rewritten.
                            tagDataSource.updateFtsFullinfo(tagRelation.getKey());
                        }
                        tagDataSource.close();

                        j = 1;
                        ShelfDataSource shelfDataSource = new ShelfDataSource(context);
                        shelfDataSource.open();
                        // Shelves and persons are written with addOrUpdate here, and the id-only
                        // placeholders in products refer to these records.
                        for (Shelf s : shelfSet) {
                            shelfDataSource.addOrUpdate(s);
                            count++;
                            if (showNotification) {
                                mBuilder.setProgress(max, count, false);
                                inboxStyle.setSummaryText(context.getResources().getString(R.string.notification_import_shelf_n_of_m, j++, shelfSet.size()));
                                mNotifyManager.notify(NOTIFICATION_ID + i, mBuilder.build());
                            }
                        }
                        shelfDataSource.close();
                        if (showNotification) {
                            inboxStyle.addLine(context.getResources().getString(R.string.notification_import_shelf_done, shelfSet.size()));
                            mNotifyManager.notify(NOTIFICATION_ID + i, mBuilder.build());
                        }

                        j = 1;
                        PersonDataSource personDataSource = new PersonDataSource(context);
                        personDataSource.open();
                        for (Person p : personSet) {
                            personDataSource.addOrUpdate(p);
                            count++;
                            if (showNotification) {
                                mBuilder.setProgress(max, count, false);
                                inboxStyle.setSummaryText(context.getResources().getString(R.string.notification_import_person_n_of_m, j++, personSet.size()));
                                mNotifyManager.notify(NOTIFICATION_ID + i, mBuilder.build());
                            }
                        }
                        personDataSource.close();
                        if (showNotification) {
                            inboxStyle.addLine(context.getResources().getString(R.string.notification_import_person_done, personSet.size()));
                            mNotifyManager.notify(NOTIFICATION_ID + i, mBuilder.build());
                        }

                        j = 1;
                        // The shared in-memory list is obtained with a fresh MediaTypeDataSource
                        // and is updated in the same loop that writes products to the database.
                        DvdListContent dvdListContent = DvdListContent.getInstance(new MediaTypeDataSource(context));
                        ProductDataSource productDataSource = new ProductDataSource(context);
                        productDataSource.open();
                        for (Product p : pList) {
                            // Only a product whose media type name matches a stored media type is
                            // switched to that stored type. For it, the list entry with the same
                            // ean is removed first, then the product is added.
                            if (mediaTypeMapFromDb.containsKey(p.getMediaType().getName())) {
                                p.setMediaType(mediaTypeMapFromDb.get(p.getMediaType().getName()));
                                dvdListContent.removeItem(p.getEan());
                                dvdListContent.addItem(p);
                            }
                            // Every product is written, including one whose media type name was
                            // not matched. That product keeps the media type object from parsing.
                            productDataSource.addOrUpdate(p);
                            count++;
                            if (showNotification) {
                                mBuilder.setProgress(max, count, false);
                                inboxStyle.setSummaryText(context.getResources().getString(R.string.notification_import_product_n_of_m, j++, pList.size()));
                                mNotifyManager.notify(NOTIFICATION_ID + i, mBuilder.build());
                            }
                        }
                        productDataSource.close();

                        // A MbmsDownloadService instance is built directly, and its onHandleIntent
                        // is called on this worker thread for each product. Each call returns
                        // before the next product is handled.
                        MbmsDownloadService mbmsService = new MbmsDownloadService(getApplicationContext());
                        j = 1;
                        for (Product p : pList) {
                            final Intent intentRequest = new Intent();
                            intentRequest.putExtra("ean", p.getEan());
                            intentRequest.putExtra("title", p.getTitle());
                            intentRequest.putExtra("mediaType", p.getMediaType().getId());
                            // At most one external id is passed, chosen in the order TV show id,
                            // movie id, book id, music release id. A product with none of them
                            // gets only ean, title and media type id.
                            if (p.getTheTvDbId() != null) {
                                intentRequest.putExtra("tvShowId", p.getTheTvDbId());
                            } else if (p.getTmdbId() != null) {
                                intentRequest.putExtra("movieId", p.getTmdbId());
                            } else if (p.getBookId() != null) {
                                intentRequest.putExtra("bookId", p.getBookId());
                            } else if (p.getMusicBrainzReleaseId() != null) {
                                intentRequest.putExtra("musicId", p.getMusicBrainzReleaseId());
                            }
                            count++;
                            if (showNotification) {
                                mBuilder.setProgress(max, count, false);
                                inboxStyle.setSummaryText(context.getResources().getString(R.string.notification_download_product_n_of_m, j++, pList.size(), p.getTitle()));
                                mNotifyManager.notify(NOTIFICATION_ID + i, mBuilder.build());
                            }
                            mbmsService.onHandleIntent(intentRequest);
                        }

                        if (showNotification) {
                            // Progress 0 of 0 with indeterminate false removes the progress bar.
                            // The content info then shows the step total max.
                            mBuilder.setProgress(0, 0, false);
                            inboxStyle.addLine(context.getResources().getString(R.string.notification_import_product_done, pList.size()));
                            inboxStyle.setSummaryText(context.getResources().getString(R.string.notification_import_summary));
                            mBuilder.setContentInfo(String.valueOf(max));
                            mNotifyManager.notify(NOTIFICATION_ID + i, mBuilder.build());
                        }
                    } catch (IOException ioe) {
                        // An IOException ends this file's import with a failure summary. If it
                        // comes from readLine, nothing from this file has been stored yet, because
                        // storing starts only after the read loop.
                        if (showNotification) {
                            inboxStyle.setSummaryText(context.getResources().getString(R.string.notification_import_failure, ioe.getMessage()));
                            mBuilder.setProgress(0, 0, false);
                            // The warning icon stays on the shared builder, so notifications for
                            // later files in the same call also show it.
                            mBuilder.setSmallIcon(R.drawable.alerts_and_states_warning);
                            mNotifyManager.notify(NOTIFICATION_ID + i, mBuilder.build());
                        }
                    } finally {
                        // Closing in finally releases the reader whether parsing succeeded or
                        // failed, and an error while closing is ignored.
                        try {
                            br.close();
                        } catch (IOException ignored) {
                        }
                    }
                } catch (FileNotFoundException e) {
                    // A missing file is reported by its name, and the loop moves on to the next
                    // file.
                    if (showNotification) {
                        inboxStyle.setSummaryText(context.getResources().getString(R.string.notification_import_filedoesnotexists, file.getName()));
                        mBuilder.setProgress(0, 0, false);
                        mBuilder.setSmallIcon(R.drawable.alerts_and_states_warning);
                        mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
                    }
                }
            }
        }
    }
}
