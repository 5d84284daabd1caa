package com.melvivo.baimiao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.ImageUtils;

/**
 * The part Android plays for the app that Robolectric leaves out, for the start (AppStart) and the tests: the
 * system's media store, the media scanner listing pictures already on the device, and the services the app starts.
 */
public final class Host {

    private static final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private static Application servicesOwner;
    private static int startId;

    private Host() {
    }

    /** Registers the media store for this run of the app. */
    public static void installMediaStore() {
        Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
    }

    /** Lists an image file as the media scanner does; its date added is the file's time, in seconds. */
    public static Uri scan(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.SIZE, file.length());
        values.put(MediaStore.Images.Media.WIDTH, bounds.outWidth);
        values.put(MediaStore.Images.Media.HEIGHT, bounds.outHeight);
        values.put(MediaStore.Images.Media.MIME_TYPE, bounds.outMimeType);
        values.put(MediaStore.Images.Media.DATE_ADDED, file.lastModified() / 1000);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Copies the images of a folder into the device's Pictures folder and lists them, as photos already on a phone. */
    public static void putPictures(File folder) throws IOException {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        for (String path : ImageUtils.listImagesInFolder(folder.getPath())) {
            File copy = new File(pictures, new File(path).getName());
            Files.copy(Paths.get(path), copy.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            scan(copy);
        }
    }

    /**
     * Creates and starts each service the app has started since the last call, as Android does: a service that is
     * running gets the start command only. A service the app stopped is destroyed.
     */
    public static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        if (servicesOwner != app) {
            services.clear();
            servicesOwner = app;
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<? extends Service> service = running(intent);
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.add(service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = running(intent);
            if (service != null) {
                services.remove(service);
                service.destroy();
            }
        }
    }

    /** Destroys the running services, as when the app's process ends. */
    public static void stopServices() {
        for (int i = services.size() - 1; i >= 0; i--) {
            services.remove(i).destroy();
        }
    }

    private static ServiceController<? extends Service> running(Intent intent) {
        for (ServiceController<? extends Service> service : services) {
            if (service.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                return service;
            }
        }
        return null;
    }

    /**
     * The system's media store: images and downloads in one table, answered with the caller's projection, selection
     * and order, and by row id where the URI ends in one. An insert without a file path gets one under its relative
     * path in external storage, which openFile creates.
     */
    public static class Media extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, collection TEXT, _display_name TEXT, _data TEXT,"
                    + " _size INTEGER, width INTEGER, height INTEGER, mime_type TEXT, date_added INTEGER, title TEXT,"
                    + " datetaken INTEGER, relative_path TEXT)");
            return true;
        }

        /** content://media/external/images/media[/id] or content://media/external/downloads[/id]. */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            List<String> all = new ArrayList<>();
            all.add(uri.getPathSegments().get(1));
            String where = "collection=?";
            if (TextUtils.isDigitsOnly(uri.getLastPathSegment())) {
                where += " AND _id=?";
                all.add(uri.getLastPathSegment());
            }
            if (selection != null) {
                where += " AND (" + selection + ")";
                all.addAll(Arrays.asList(args == null ? new String[0] : args));
            }
            return db.query("files", projection, where, all.toArray(new String[0]), null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            values.put("collection", uri.getPathSegments().get(1));
            if (!values.containsKey(MediaStore.MediaColumns.DATA)) {
                values.put(MediaStore.MediaColumns.DATA, new File(Environment.getExternalStorageDirectory(),
                        values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + "/"
                                + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath());
            }
            if (!values.containsKey(MediaStore.MediaColumns.DATE_ADDED)) {
                values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
            }
            return ContentUris.withAppendedId(uri, db.insert("files", null, values));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try (Cursor row = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (!row.moveToFirst()) {
                    throw new FileNotFoundException(uri.toString());
                }
                File file = new File(row.getString(0));
                file.getParentFile().mkdirs();
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
            }
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
