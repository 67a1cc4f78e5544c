/*
 * Runs the vault app's screens under Robolectric. Each test opens the home screen the way the
 * clock hands it over, taps through one feature, then checks files on disk, media store rows,
 * started intents, dialogs and toasts. Screens start through ActivityControllers kept in a map, so
 * a screen can later be paused, resumed or stopped, and each helper idles the main looper after
 * acting so posted work and copy-task results land before the asserts. Nested content providers
 * stand in for another app's documents and for the phone's contacts, through static maps the tests
 * fill and read. Pickers are driven by catching the request the vault starts for a result, running
 * the picker screen or building its answer, and handing that back through receiveResult.
 */
package com.belnorex.privacyvault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.belnorex.imagepicker.activity.ImagePickerActivity;
import com.belnorex.imagepicker.model.ImageItem;
import com.belnorex.privacyvault.contacts.ContactsDatabase;
import com.belnorex.privacyvault.contacts.PrefsHelper;
import com.belnorex.privacyvault.settings.CBreakInAlertActivity;
import com.belnorex.privacyvault.settings.CBreakInImageViewActivity;
import com.belnorex.privacyvault.view.ContactSheetFragment;

import lorravio.applock.CListApplicationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * RobolectricTestRunner gives each test a fresh Application with new data folders, while static
 * fields such as the providers' maps live on between tests.
 */
@RunWith(RobolectricTestRunner.class)
public class VaultJobsTest {
    /**
     * The application of the current test; every helper resolves files, providers, preferences and
     * started intents through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Maps each started screen to its controller so later lifecycle steps can reach the same
     * instance; entries are only added during a test.
     */
    private final Map<Activity, ActivityController<?>> screens = new HashMap<>();

    /**
     * Runs before each test: it turns off the first-run instruction dialog, which only the home
     * test turns back on. It also empties FileProvider's authority cache so the next lookup
     * rebuilds its roots from this test's folders and shared Uris point under the current files
     * directory.
     */
    @Before
    public void setUp() {
        // the vault's copy tasks run at once, their results on the next idle of the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // With the flag false the home screen opens with no instruction dialog over it.
        PrefsHelper.setAlertDialog(app, false);
        PrefsHelper.setFileShowcase(app, true);
        // FileProvider keeps the roots of the first test's folders
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible in order; the idle that
        // follows runs whatever those callbacks posted.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        ShadowLooper.idleMainLooper();
        // Kept so resume and the face-down test can drive this same instance later.
        screens.put(controller.get(), controller);
        return controller.get();
    }

    /** The screen comes back to the front. */
    void resume(Activity screen) {
        // Pause then resume replays onResume, which the tests rely on to make a screen reload
        // after another screen changed its data; a screen not started through start has no entry
        // and makes this throw.
        screens.get(screen).pause().resume();
        ShadowLooper.idleMainLooper();
    }

    /** The vault home, opened as the clock opens it after the passcode. */
    CHomeActivity openHome() {
        // FakePasscode is left out here, so the normal vault opens; the decoy test passes it
        // instead.
        return start(CHomeActivity.class, new Intent(app, CHomeActivity.class)
                .putExtra("intent_cache_passcode1", 10).putExtra("intent_cache_passcode2", 30));
    }

    /** The next screen started, which must be the given one. */
    Intent next(Class<?> screen) {
        // getNextStartedActivity pops the oldest recorded intent, so each call consumes one, and a
        // leftover from an earlier action makes the class check fail.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing started, expected " + screen.getSimpleName(), intent);
        // Only the class name is compared; the extras stay for the caller to inspect.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Taps the view and returns the screen it starts, which must be the given one. */
    <T extends Activity> T open(Activity from, int viewId, Class<T> screen) {
        // Robolectric only records the intent on click, so the target screen is then built from
        // that recorded intent with its extras.
        from.findViewById(viewId).performClick();
        return start(screen, next(screen));
    }

    static String text(View view, int id) {
        // The id must name a TextView or the cast throws.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        // Searches the whole window, so ids in both the toolbar and the content resolve.
        return text(screen.getWindow().getDecorView(), id);
    }

    static String title(Activity screen) {
        // The viewers use the toolbar title as their page/total counter and the picker uses it for
        // its mode.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString();
    }

    static boolean shown(Activity screen, int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both read as not shown.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static File vaultDir(String sub) {
        // The private vault folder under the app's files directory; a sub of images gives
        // files/PrivacyVault/images.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "PrivacyVault/" + sub);
    }

    static File publicDir(String sub) {
        // Where unhidden items land, on external storage under the same PrivacyVault name.
        return new File(Environment.getExternalStorageDirectory(), "PrivacyVault/" + sub);
    }

    static void click(MaterialDialog dialog, DialogAction which) {
        // The idle runs anything the button's click posted before the caller asserts.
        dialog.getActionButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void tap(AdapterView<?> grid, int position) {
        // Passes a null view and uses the position as the row id, so the click listener gets
        // neither a real view nor a separate id.
        grid.performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    /** A long press on a grid item, as the grid reports it. */
    static void longPress(AdapterView<?> grid, int position) {
        // Calls the listener directly because AdapterView has no public long-press counterpart of
        // performItemClick; the grid must have a long-click listener set or this throws.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, position);
        ShadowLooper.idleMainLooper();
    }

    static int count(Activity screen, int gridId) {
        // Reads the adapter count rather than child views, so items count even when none are laid
        // out.
        return ((AdapterView<?>) screen.findViewById(gridId)).getAdapter().getCount();
    }

    static void menu(Activity screen, int itemId) {
        // clickMenuItem delivers the id to the activity's menu handling as a tap on the toolbar
        // item would.
        shadowOf(screen).clickMenuItem(itemId);
        ShadowLooper.idleMainLooper();
    }

    /** Picks the item of the open bottom sheet. */
    static void sheet(int itemId) {
        // The sheet dialog keeps its entries in a private field named list; reflection reads it
        // from the most recently shown dialog, so this must follow the tap that opened the sheet.
        AdapterView<?> list = ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "list");
        // The first entry that is a MenuItem with the id is clicked; any other kind of entry is
        // passed over.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof MenuItem && ((MenuItem) item).getItemId() == itemId) {
                list.performItemClick(null, i, i);
                // the sheet slides away
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                return;
            }
        }
        // Reached only when no entry matches, so a missing sheet item fails with its id.
        throw new AssertionError("no sheet item " + itemId);
    }

    /** Picks the item of the open multi-select mode. */
    static void action(ActionMode mode, int itemId) {
        // performIdentifierAction with flags 0 calls the mode's callback for that item as a tap
        // would.
        mode.getMenu().performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
    }

    static File write(File file, String text) throws IOException {
        // Missing parent folders are made first; an existing file is overwritten, not appended to.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // UTF-8 bytes match what read decodes, so text round-trips unchanged.
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** Puts pictures (or videos) on the device, listed in the media store. */
    List<File> camera(boolean video, String... names) throws IOException {
        // Photos go to the images table under DCIM/Camera, videos to the video table under
        // Movies/Camera.
        Uri table = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        List<File> files = new ArrayList<>();
        for (String name : names) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, (video ? "Movies" : "DCIM") + "/Camera/");
            // The insert returns the new row's Uri; querying it for _data gives the file path the
            // store assigned, and the bytes are written there so row and file agree.
            Cursor row = app.getContentResolver().query(app.getContentResolver().insert(table, values),
                    new String[] {"_data"}, null, null, null);
            row.moveToFirst();
            // Each file holds the words pixels of plus its name, e.g. pixels of a.jpg, which the
            // photo test reads back from the vault copy.
            files.add(write(new File(row.getString(0)), "pixels of " + name));
            row.close();
        }
        return files;
    }

    /** The Uri of the last broadcast, as the media scanner gets it. */
    Uri scanned() {
        // Broadcasts are listed in send order, so the last entry is the newest; with none sent,
        // get(-1) throws.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getData();
    }

    /** The media store rows left of these files. */
    int inGallery(List<File> files) {
        int rows = 0;
        for (File file : files) {
            // The files table covers images and videos alike, so one query per path finds a row
            // whichever table it went into.
            Cursor cursor = app.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                    null, "_data=?", new String[] {file.getAbsolutePath()}, null);
            // Summed over all files: with two of four photos hidden the total is 2.
            rows += cursor.getCount();
            cursor.close();
        }
        return rows;
    }

    /** The picker the vault's add button started: opens the folder, picks these, taps Done. */
    void pick(CVaultActivity vault, File... items) {
        // The add button must start the picker for a result with request code 2000.
        vault.findViewById(R.id.fab).performClick();
        IntentForResult request = shadowOf(vault).getNextStartedActivityForResult();
        assertEquals(2000, request.requestCode);
        // nothing is preselected: the last picked items were hidden
        assertTrue(request.intent.getParcelableArrayListExtra("selectedImages").isEmpty());
        // The picker runs from the exact intent the vault sent, so every extra the vault set
        // applies.
        ImagePickerActivity picker = start(ImagePickerActivity.class, request.intent);
        AdapterView<?> grid = picker.findViewById(R.id.grid_picker);
        // The picker first lists folders; tapping entry 0 enters the first folder, which in these
        // tests holds every inserted file, and the title switches to selection mode.
        assertEquals("Folder", title(picker));
        tap(grid, 0);
        assertEquals("Tap to select", title(picker));
        for (File item : items) {
            // Every grid entry whose path equals the file's absolute path is tapped, so a file
            // listed twice would be tapped twice and toggled back off.
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                if (((ImageItem) grid.getAdapter().getItem(i)).getPath().equals(item.getAbsolutePath())) {
                    tap(grid, i);
                }
            }
        }
        menu(picker, R.id.menu_done);
        // Done must finish the picker with a result, which is then delivered to the vault as
        // onActivityResult would receive it.
        assertTrue(picker.isFinishing());
        shadowOf(vault).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Runs the copy task's posted result so the files and the grid are updated before the
        // caller checks them.
        ShadowLooper.idleMainLooper();
        // Drops intents queued while picking so a later next() sees only what the test triggers
        // afterwards.
        shadowOf(app).clearNextStartedActivities();
    }

    /** A provider of another app that answers nothing unless a test says so. */
    public static class Provider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A null cursor is what callers get for any query a subclass leaves unanswered.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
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

    /** The documents of another app: name and size; no file path; the deleted ones. */
    public static class Documents extends Provider {
        static final String AUTHORITY = "com.example.documents";
        /**
         * Maps each document Uri to its name and its size as a decimal string; e.g. the text la la
         * la gives the pair song.mp3 and 8.
         */
        static final Map<Uri, String[]> docs = new HashMap<>();
        /**
         * Uris the vault asked to delete, in call order.
         */
        static final List<Uri> deleted = new ArrayList<>();

        static Uri add(String id, String name, String text) throws IOException {
            // The provider is registered on the first add of a test, and deleted is emptied then
            // so earlier deletes do not show; docs is not cleared, and each id here is added once.
            if (ShadowContentResolver.getProvider(Uri.parse("content://" + AUTHORITY)) == null) {
                Robolectric.setupContentProvider(Documents.class, AUTHORITY);
                deleted.clear();
            }
            Uri uri = Uri.parse("content://" + AUTHORITY + "/item/" + id);
            // The size is the character count, which equals the UTF-8 byte count for the plain
            // ASCII texts used.
            docs.put(uri, new String[] {name, String.valueOf(text.length())});
            // Makes openInputStream on this Uri return these bytes; a ByteArrayInputStream is used
            // up after one full read.
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                    .registerInputStream(uri, new ByteArrayInputStream(text.getBytes("UTF-8")));
            return uri;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A null projection falls back to the name and size columns.
            String[] columns = projection != null ? projection : new String[] {"_display_name", "_size"};
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // Any other requested column, a file path among them, reads as null.
                row[i] = columns[i].equals("_display_name") ? docs.get(uri)[0]
                        : columns[i].equals("_size") ? docs.get(uri)[1] : null;
            }
            MatrixCursor cursor = new MatrixCursor(columns);
            // Exactly one row comes back, whatever the selection.
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Records the Uri and reports one row deleted while docs keeps the entry.
            deleted.add(uri);
            return 1;
        }
    }

    /** The add button of an audio or file vault: the system's document picker, then its result. */
    void hideDocument(CVaultActivity vault, String type, Uri document) {
        vault.findViewById(R.id.fab).performClick();
        IntentForResult request = shadowOf(vault).getNextStartedActivityForResult();
        assertEquals(2001, request.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        assertEquals(type, request.intent.getType());
        assertTrue(request.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        Intent result = new Intent().setData(document).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        shadowOf(vault).receiveResult(request.intent, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        shadowOf(app).clearNextStartedActivities();
    }

    /** The phone's contacts by lookup key (name, then numbers), and the rows restored to it. */
    public static class PhoneContacts extends Provider {
        /**
         * Lookup key to a row of name followed by numbers, e.g. ann to Ann, 111, 222, 111; a
         * delete removes the key.
         */
        static final Map<String, String[]> contacts = new HashMap<>();
        /**
         * Each ContentValues the vault inserts, in order, for the restore checks.
         */
        static final List<ContentValues> inserted = new ArrayList<>();

        static Uri add(String key, String name, String... numbers) {
            // Registers under the contacts authority on the first add of a test and clears both
            // maps then; Contacts.CONTENT_URI shares that authority.
            if (ShadowContentResolver.getProvider(ContactsContract.Contacts.CONTENT_URI) == null) {
                Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
                contacts.clear();
                inserted.clear();
            }
            // The name goes to index 0 ahead of the numbers, so a contact with no numbers is a
            // one-element row.
            List<String> row = new ArrayList<>(Arrays.asList(numbers));
            row.add(0, name);
            contacts.put(key, row.toArray(new String[0]));
            // The lookup Uri ends in key/n, where n is the map size after the put; the first
            // contact ann gives contacts/lookup/ann/1.
            return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, key + "/" + contacts.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A query on the phone table answers with one data1 row per stored number, taking
            // args[0] as the lookup key; numbers come back as stored, so Ann's 111 appears twice.
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                MatrixCursor numbers = new MatrixCursor(new String[] {"data1"});
                String[] row = contacts.get(args[0]);
                // Starts at 1 to skip the name.
                for (int i = 1; i < row.length; i++) {
                    numbers.addRow(new Object[] {row[i]});
                }
                return numbers;
            }
            // Any other Uri is read as a lookup Uri: in contacts/lookup/key/n, segment 2 is the
            // key.
            String key = uri.getPathSegments().get(2);
            MatrixCursor contact = new MatrixCursor(new String[] {ContactsContract.Contacts.LOOKUP_KEY,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            // HAS_PHONE_NUMBER is 1 only when at least one number follows the name, so Bob with
            // none gives 0.
            contact.addRow(new Object[] {key, contacts.get(key)[0], contacts.get(key).length > 1 ? "1" : "0"});
            return contact;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // The last path segment is taken as the lookup key; returns 1 when a contact was
            // removed, 0 when none had that key.
            return contacts.remove(uri.getLastPathSegment()) != null ? 1 : 0;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Each insert is kept, and the returned Uri carries the running count as its id, so
            // the first insert returns id 1.
            inserted.add(values);
            return ContentUris.withAppendedId(uri, inserted.size());
        }
    }

    /** The add button of the contacts: the phone's contact picker, then the picked one. */
    void pickContact(CContactVaultActivity vault, Uri contact) {
        // The add button must fire ACTION_PICK on the contacts table; the picked lookup Uri is
        // then delivered as an OK result.
        vault.findViewById(R.id.fab).performClick();
        IntentForResult request = shadowOf(vault).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, request.intent.getData());
        shadowOf(vault).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(contact));
        ShadowLooper.idleMainLooper();
    }

    /** Taps the contact's row; returns the sheet's view. */
    static View openSheet(CContactVaultActivity vault, int position) {
        RecyclerView list = vault.findViewById(R.id.recycler_view);
        // Advancing the clock 100 ms lets the RecyclerView lay out its rows, so a view holder
        // exists for the position before it is clicked.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowLooper.idleMainLooper();
        // The sheet is taken as the first fragment of the support fragment manager, so no other
        // fragment may be added ahead of it.
        return ((ContactSheetFragment) vault.getSupportFragmentManager().getFragments().get(0)).getView();
    }

    static List<String> numbers(View sheet) {
        // Each child of the numbers container is read as one TextView, in layout order.
        ViewGroup group = sheet.findViewById(R.id.lout_sheet_numbers);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            texts.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    @Test
    public void homeGridOpensEachVaultBreakInCardAndRateExit() {
        // Turns the first-run instruction back on after setUp turned it off, and stores two unseen
        // break-ins for the home card.
        PrefsHelper.setAlertDialog(app, true);
        PrefsHelper.setBreakInCount(app, 2);
        CHomeActivity home = openHome();

        // first run: the instruction, whose OK stops it for good
        MaterialDialog instruction = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Instruction", instruction.getTitleView().getText().toString());
        // Only the end of the text is pinned to the device admin description string, so its start
        // may change freely.
        assertTrue(instruction.getContentView().getText().toString()
                .endsWith(app.getString(R.string.device_admin_description)));
        click(instruction, DialogAction.POSITIVE);
        // OK stored false, so later openings skip the dialog.
        assertFalse(PrefsHelper.isAlertDialog(app));

        // Each tile id paired with the Type extra its vault screen must receive.
        Object[][] tiles = {
                {R.id.img_maingrid_image, "Image"}, {R.id.img_maingrid_video, "Video"},
                {R.id.img_maingrid_audio, "Audio"}, {R.id.img_maingrid_file, "File"}};
        for (Object[] tile : tiles) {
            home.findViewById((Integer) tile[0]).performClick();
            Intent vault = next(CVaultActivity.class);
            assertEquals(tile[1], vault.getStringExtra("Type"));
            // The default of true makes the check strict: the extra must be present and false.
            assertFalse(vault.getBooleanExtra("FakePasscode", true));
        }
        home.findViewById(R.id.img_maingrid_contacts).performClick();
        assertFalse(next(CContactVaultActivity.class).getBooleanExtra("FakePasscode", true));
        home.findViewById(R.id.img_maingrid_atm).performClick();
        next(CNotesActivity.class);
        home.findViewById(R.id.img_maingrid_social_media).performClick();
        next(CSocialMediaActivity.class);
        home.findViewById(R.id.img_maingrid_applock).performClick();
        next(CListApplicationActivity.class);
        // Toolbar menu items start the downloads list and the settings.
        shadowOf(home).clickMenuItem(R.id.menu_browser);
        next(CDownloadsActivity.class);
        shadowOf(home).clickMenuItem(R.id.menu_setting);
        next(CSettingsActivity.class);

        // the new break-in card opens the list and clears the count
        assertTrue(shown(home, R.id.btn_breakinalert));
        // The card text embeds the stored count, 2 here.
        assertEquals("2 new Break-In Alert", text(home, R.id.txt_breakin_alert_home));
        home.findViewById(R.id.btn_breakinalert).performClick();
        next(CBreakInAlertActivity.class);
        assertEquals(0, PrefsHelper.getBreakInCount(app));
        // Only after a resume does the card re-read the count, now 0, and hide.
        resume(home);
        assertFalse(shown(home, R.id.btn_breakinalert));

        // Back: the rate dialog; Rate now opens the store, Exit leaves and locks again
        CClockActivity6.unlocked = true;
        // unlocked is set by hand first so the exit path can be seen clearing it; Back then shows
        // the rate dialog.
        home.onBackPressed();
        MaterialDialog rate = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Rate 5 Star", rate.getTitleView().getText().toString());
        click(rate, DialogAction.POSITIVE);
        // Rate now opens the store page of this package and leaves the home open.
        assertEquals("market://details?id=" + app.getPackageName(),
                shadowOf(app).getNextStartedActivity().getDataString());
        assertFalse(home.isFinishing());
        // Exit finishes the home and clears the static unlocked flag.
        click(rate, DialogAction.NEGATIVE);
        assertTrue(home.isFinishing());
        assertFalse(CClockActivity6.unlocked);
    }

    @Test
    public void photosArePickedHiddenViewedUnhiddenSharedDeletedAndMultiSelected() throws IOException {
        // Four camera photos, a to d, each with a media store row.
        List<File> device = camera(false, "a.jpg", "b.jpg", "c.jpg", "d.jpg");
        CVaultActivity vault = open(openHome(), R.id.img_maingrid_image, CVaultActivity.class);
        assertEquals("Image", title(vault));
        assertTrue(shown(vault, R.id.lout_no_files));

        // two picked photos move into the vault, out of the gallery
        pick(vault, device.get(0), device.get(1));
        // Copies keep the device file names under the vault's images folder.
        assertEquals("pixels of a.jpg", read(new File(vaultDir("images"), device.get(0).getName())));
        assertEquals("pixels of b.jpg", read(new File(vaultDir("images"), device.get(1).getName())));
        // The originals are gone, and their rows with them: only the rows of c and d remain, hence
        // 2.
        assertFalse(device.get(0).exists() || device.get(1).exists());
        assertEquals(2, inGallery(device));
        assertEquals(2, count(vault, R.id.gridview));
        assertFalse(shown(vault, R.id.lout_no_files));

        // the pager: share, unhide and delete act on the photo on screen
        File second = vault.files[1];
        // files holds the vault's current files, with index 1 matching grid position 1 tapped
        // next.
        String secondText = read(second);
        tap(vault.gridView, 1);
        Intent open = next(CImageViewActivity.class);
        // The grid position travels as CurrentPosition, and the pager opens on it: page 2 of 2.
        assertEquals(1, open.getIntExtra("CurrentPosition", -1));
        CImageViewActivity viewer = start(CImageViewActivity.class, open);
        assertEquals("2/2", title(viewer));
        menu(viewer, R.id.menu_share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        // The stream is a content Uri ending in /images/ plus the name, built from the
        // FileProvider roots.
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/images/" + second.getName()));
        menu(viewer, R.id.menu_unhide);
        assertEquals(secondText, read(new File(publicDir("image"), second.getName())));
        assertFalse(second.exists());
        // The first broadcast of the test carries the unhidden file's Uri for the media scanner.
        assertEquals(Uri.fromFile(new File(publicDir("image"), second.getName())),
                shadowOf(app).getBroadcastIntents().get(0).getData());
        // the last page went: the one before it shows
        assertEquals("1/1", title(viewer));
        menu(viewer, R.id.menu_delete);
        // Delete empties the images folder and, with no page left, closes the viewer.
        assertEquals(0, vaultDir("images").list().length);
        assertTrue(viewer.isFinishing());
        // The vault reloads on return and shows its empty view.
        resume(vault);
        assertTrue(shown(vault, R.id.lout_no_files));

        // a long press selects several: share both, unhide one, delete the other
        pick(vault, device.get(2), device.get(3));
        // The long press starts multi-select with item 0 and the tap on item 1 adds it, hence 2
        // selected.
        longPress(vault.gridView, 0);
        tap(vault.gridView, 1);
        assertEquals("2 selected", vault.actionMode.getTitle().toString());
        action(vault.actionMode, R.id.menu_share);
        share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("image/*", share.getType());
        assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        // Sharing ends the mode, which the vault shows by nulling actionMode.
        assertNull(vault.actionMode);

        // The name is kept before unhiding, since files changes afterwards.
        String first = vault.files[0].getName();
        longPress(vault.gridView, 0);
        action(vault.actionMode, R.id.menu_unhide);
        assertTrue(new File(publicDir("image"), first).exists());
        // Unhiding one selected item sends a scan for its public file.
        assertEquals(Uri.fromFile(new File(publicDir("image"), first)), scanned());
        // One photo left; the next long press selects it alone for delete.
        assertEquals(1, count(vault, R.id.gridview));
        longPress(vault.gridView, 0);
        action(vault.actionMode, R.id.menu_delete);
        assertEquals(0, vaultDir("images").list().length);
        assertTrue(shown(vault, R.id.lout_no_files));
    }

    @Test
    public void videoPickerListsVideosAndKeepsToItsLimit() throws IOException {
        // 21 clips, one more than the picker's limit of 20.
        String[] names = new String[21];
        for (int i = 0; i < names.length; i++) {
            names[i] = "clip" + i + ".mp4";
        }
        List<File> device = camera(true, names);
        CVaultActivity videos = open(openHome(), R.id.img_maingrid_video, CVaultActivity.class);
        videos.findViewById(R.id.fab).performClick();
        IntentForResult request = shadowOf(videos).getNextStartedActivityForResult();
        ImagePickerActivity picker = start(ImagePickerActivity.class, request.intent);
        AdapterView<?> grid = picker.findViewById(R.id.grid_picker);
        Menu menu = ((Toolbar) picker.findViewById(R.id.toolbar)).getMenu();
        // Before entering the folder the grid lists one folder.
        assertEquals(1, grid.getAdapter().getCount());
        tap(grid, 0);
        // Inside it, one entry per clip: 21.
        assertEquals(21, grid.getAdapter().getCount());
        // the video vault asks for Done only once something is picked
        assertFalse(menu.findItem(R.id.menu_done).isVisible());
        // All 21 are tapped: the first 20 select and the 21st is refused with a toast, leaving the
        // title at 20/20.
        for (int i = 0; i < 21; i++) {
            tap(grid, i);
        }
        assertEquals("You can select up to 20 items", ShadowToast.getTextOfLatestToast());
        assertEquals("20/20", title(picker));
        assertTrue(menu.findItem(R.id.menu_done).isVisible());
        // a second tap puts one back
        String putBack = ((ImageItem) grid.getAdapter().getItem(0)).getPath();
        // The path of item 0 is saved first; tapping 0 then deselects it (19/20) and tapping 20
        // fills the free slot, so the result holds items 1 to 20 with item 20 last.
        tap(grid, 0);
        tap(grid, 20);
        menu(picker, R.id.menu_done);
        List<ImageItem> picked = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("selectedImages");
        assertEquals(20, picked.size());
        assertEquals(((ImageItem) grid.getAdapter().getItem(20)).getPath(), picked.get(19).getPath());
        shadowOf(videos).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        ShadowLooper.idleMainLooper();
        // All 20 picked clips are copied into the video folder.
        assertEquals(20, vaultDir("video").list().length);
        // The deselected clip stays on the device.
        assertTrue(new File(putBack).exists());
        // Only the unpicked clip keeps its store row: 21 - 1 = 20 removed.
        assertEquals(20, device.size() - inGallery(device));
        // A tile built for position 0 shows the play badge of a video.
        View tile = videos.gridView.getAdapter().getView(0, null, videos.gridView);
        assertEquals(View.VISIBLE, tile.findViewById(R.id.img_gridview_item_video_play).getVisibility());
    }

    @Test
    public void audioAndFilesMoveInFromTheDocumentPickerAndWorkFromTheSheet() throws IOException {
        CHomeActivity home = openHome();
        CVaultActivity audio = open(home, R.id.img_maingrid_audio, CVaultActivity.class);
        // Document id 7, named song.mp3, with 8 bytes of text.
        Uri song = Documents.add("7", "song.mp3", "la la la");
        hideDocument(audio, "audio/*", song);
        // the Uri has no path: the file keeps the document's name
        assertEquals("la la la", read(new File(vaultDir("audio"), "song.mp3")));
        // After the copy the vault deleted the original document through its provider.
        assertEquals(Arrays.asList(song), Documents.deleted);
        // The grid tile shows the kept name.
        assertEquals("song.mp3", text(audio, R.id.txt_gridview_item_title));

        // A plain tap opens the bottom sheet, whose Open sends ACTION_VIEW with audio/mpeg and a
        // read grant.
        tap(audio.gridView, 0);
        sheet(R.id.menu_open);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("audio/mpeg", view.getType());
        assertTrue(view.getDataString().endsWith("/audio/song.mp3"));
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // With checkActivities on, starting an intent that nothing resolves fails, and the vault
        // answers with a toast.
        shadowOf(app).checkActivities(true);
        tap(audio.gridView, 0);
        sheet(R.id.menu_open);
        assertEquals("No application found to open this file.", ShadowToast.getTextOfLatestToast());
        // Turned off again so later starts are recorded without resolving.
        shadowOf(app).checkActivities(false);
        tap(audio.gridView, 0);
        sheet(R.id.menu_share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("audio/mpeg", share.getType());
        tap(audio.gridView, 0);
        sheet(R.id.menu_unhide);
        // Unhide writes the bytes to public audio and empties the vault folder.
        assertEquals("la la la", read(new File(publicDir("audio"), "song.mp3")));
        assertEquals(0, vaultDir("audio").list().length);
        assertTrue(shown(audio, R.id.lout_no_files));

        // any other file: delete from the sheet, unhide after a long press
        CVaultActivity files = open(home, R.id.img_maingrid_file, CVaultActivity.class);
        // The file vault asks for any type.
        hideDocument(files, "*/*", Documents.add("8", "plan.pdf", "%PDF plan"));
        hideDocument(files, "*/*", Documents.add("9", "list.txt", "milk"));
        assertEquals(2, count(files, R.id.gridview));
        // The order of files is not fixed here, so the index of plan.pdf is chosen by name.
        tap(files.gridView, files.files[0].getName().equals("plan.pdf") ? 0 : 1);
        sheet(R.id.menu_delete);
        // Only list.txt remains after the sheet's delete.
        assertEquals(Arrays.asList("list.txt"), Arrays.asList(vaultDir("file").list()));
        longPress(files.gridView, 0);
        // Unhide from multi-select moves the last file out just as the sheet does.
        action(files.actionMode, R.id.menu_unhide);
        assertEquals("milk", read(new File(publicDir("file"), "list.txt")));
        assertTrue(shown(files, R.id.lout_no_files));
    }

    /** The add button of the notes: the editor of a new note, saved with this text. */
    File newNote(CNotesActivity notes, String text) throws InterruptedException {
        // notes are named by the second of the wall clock they are made in
        int second = Calendar.getInstance().get(Calendar.SECOND);
        // Spins until the second changes, so two notes made back to back get different names; a
        // note made at second 41 forces the next to wait for 42.
        while (Calendar.getInstance().get(Calendar.SECOND) == second) {
            Thread.sleep(20);
        }
        notes.findViewById(R.id.fab).performClick();
        IntentForResult request = shadowOf(notes).getNextStartedActivityForResult();
        // A new note is started for a result with request code 147, isnew true and its target path
        // already chosen.
        assertEquals(147, request.requestCode);
        assertTrue(request.intent.getBooleanExtra("isnew", false));
        File note = new File(request.intent.getStringExtra("filePath"));
        // The path lies in the vault's notes folder.
        assertEquals(vaultDir("notes"), note.getParentFile());
        CViewNoteActivity editor = start(CViewNoteActivity.class, request.intent);
        assertEquals("New note", title(editor));
        ((EditText) editor.findViewById(R.id.txt_note)).setText(text);
        // Save writes the file and finishes the editor with RESULT_OK.
        menu(editor, R.id.menu_save);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());
        // The result comes back with no data; the resume then makes the list reload.
        shadowOf(notes).receiveResult(request.intent, Activity.RESULT_OK, null);
        resume(notes);
        return note;
    }

    /** Types the name in the rename dialog of the note at this position and taps Rename. */
    static Dialog rename(CNotesActivity notes, int position, String name) {
        // A tap opens the sheet, whose Rename opens the dialog.
        tap(notes.notesGrid, position);
        sheet(R.id.menu_rename);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.editText1);
        // The field starts with the full current file name, extension included.
        assertEquals(notes.noteFiles[position].getName(), field.getText().toString());
        field.setText(name);
        dialog.findViewById(R.id.rlRename).performClick();
        ShadowLooper.idleMainLooper();
        // Returned so the caller can check whether it stayed open after a refusal.
        return dialog;
    }

    @Test
    public void notesAreWrittenOpenedRenamedUnhiddenSharedAndDeleted() throws Exception {
        CNotesActivity notes = open(openHome(), R.id.img_maingrid_atm, CNotesActivity.class);
        assertTrue(shown(notes, R.id.lout_no_notes));
        File note = newNote(notes, "buy milk");
        assertEquals("buy milk", read(note));
        // The name is letters, then digit groups joined by underscores, then .txt.
        assertTrue(note.getName().matches("[A-Za-z]+_\\d+_\\d\\d_\\d\\d_\\d\\d\\.txt"));
        assertEquals(1, count(notes, R.id.gridview));
        assertFalse(shown(notes, R.id.lout_no_notes));

        // open: the editor shows the note and saves the change
        tap(notes.notesGrid, 0);
        sheet(R.id.menu_open);
        IntentForResult open = shadowOf(notes).getNextStartedActivityForResult();
        // Opening an existing note uses request code 423 and the same editor.
        assertEquals(423, open.requestCode);
        CViewNoteActivity editor = start(CViewNoteActivity.class, open.intent);
        EditText text = editor.findViewById(R.id.txt_note);
        assertEquals("buy milk", text.getText().toString());
        text.setText("buy milk and eggs");
        menu(editor, R.id.menu_save);
        shadowOf(notes).receiveResult(open.intent, Activity.RESULT_OK, null);
        // The change is on disk once the result comes back.
        assertEquals("buy milk and eggs", read(note));

        // rename: refused when empty or taken; the extension stays
        File other = newNote(notes, "call mum");
        // newNote's wait keeps the second note's name apart from the first; noteFiles order is not
        // fixed, so the first note's index is found by equality.
        int first = notes.noteFiles[0].equals(note) ? 0 : 1;
        Dialog dialog = rename(notes, first, "");
        assertEquals("Enter Some name first.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // The other note's name without .txt still counts as taken, so the extension is added
        // before the check.
        dialog = rename(notes, first, other.getName().replace(".txt", ""));
        assertEquals("Name already exists. try another name", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals("buy milk and eggs", read(note));
        assertEquals("call mum", read(other));
        dialog = rename(notes, first, "shopping");
        assertFalse(dialog.isShowing());
        // shopping becomes shopping.txt, with the content moved and the old file gone.
        File shopping = new File(vaultDir("notes"), "shopping.txt");
        assertEquals("buy milk and eggs", read(shopping));
        assertFalse(note.exists());

        int at = notes.noteFiles[0].equals(shopping) ? 0 : 1;
        tap(notes.notesGrid, at);
        sheet(R.id.menu_share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("17", ShadowToast.getTextOfLatestToast());
        tap(notes.notesGrid, at);
        sheet(R.id.menu_unhide);
        // Unhide copies to public notes and drops the note from the list, leaving one.
        assertEquals("buy milk and eggs", read(new File(publicDir("notes"), "shopping.txt")));
        assertEquals(1, count(notes, R.id.gridview));
        tap(notes.notesGrid, 0);
        sheet(R.id.menu_delete);
        // The other note is the only one left, so position 0 was it.
        assertFalse(other.exists());
        assertTrue(shown(notes, R.id.lout_no_notes));
    }

    @Test
    public void contactsAreHiddenWithTheirNumbersThenRestoredOrDeleted() {
        CContactVaultActivity vault = open(openHome(), R.id.img_maingrid_contacts, CContactVaultActivity.class);
        ContactsDatabase db = new ContactsDatabase(app);
        assertTrue(shown(vault, R.id.lout_no_contacts));

        // Ann has 111 twice; two numbers are stored, so the duplicate is dropped.
        pickContact(vault, PhoneContacts.add("ann", "Ann", "111", "222", "111"));
        assertEquals("Ann", db.getContacts().get(0).getName());
        int ann = db.getContacts().get(0).getId();
        assertEquals(2, db.getContactNumbers(ann).size());
        // Hiding removes the contact from the phone's provider.
        assertFalse(PhoneContacts.contacts.containsKey("ann"));
        assertFalse(shown(vault, R.id.lout_no_contacts));

        // one without a number stays on the phone
        pickContact(vault, PhoneContacts.add("bob", "Bob"));
        // With HAS_PHONE_NUMBER 0 the vault refuses with a toast and stores nothing.
        assertEquals("Contact has no phone number", ShadowToast.getTextOfLatestToast());
        assertEquals(1, db.getContactCount());
        assertTrue(PhoneContacts.contacts.containsKey("bob"));

        // the sheet: name and numbers; restore puts them back on the phone
        View sheet = openSheet(vault, 0);
        assertEquals("Ann", text(sheet, R.id.txt_sheet_contact_name));
        // The sheet lists each stored number once.
        assertEquals(Arrays.asList("111", "222"), numbers(sheet));
        sheet.findViewById(R.id.btn_sheet_restore).performClick();
        ShadowLooper.idleMainLooper();
        // Collects the DATA1 value of each restored row, in insert order.
        List<String> restored = new ArrayList<>();
        for (ContentValues values : PhoneContacts.inserted) {
            restored.add(values.getAsString(ContactsContract.Data.DATA1));
        }
        // Four inserts: a first row with no DATA1, then the name, then each number.
        assertEquals(Arrays.asList(null, "Ann", "111", "222"), restored);
        // Restore removes the contact and its numbers from the vault store and empties the list.
        assertEquals(0, db.getContactCount());
        assertEquals(0, db.getContactNumbers(ann).size());
        assertEquals(0, ((RecyclerView) vault.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertTrue(shown(vault, R.id.lout_no_contacts));

        // delete drops it from the vault only
        pickContact(vault, PhoneContacts.add("cid", "Cid", "333"));
        // Cleared so only inserts caused by the delete would show.
        PhoneContacts.inserted.clear();
        openSheet(vault, 0).findViewById(R.id.btn_sheet_delete).performClick();
        ShadowLooper.idleMainLooper();
        // Delete inserts nothing back on the phone.
        assertTrue(PhoneContacts.inserted.isEmpty());
        assertEquals(0, db.getContactCount());
        assertTrue(shown(vault, R.id.lout_no_contacts));
    }

    @Test
    public void breakInPhotosAreListedByDateAndDeletedInTheViewer() throws IOException {
        PrefsHelper.setBreakInCount(app, 2);
        CHomeActivity home = openHome();
        // Break-in photos are named by a timestamp followed by _breakin.jpg; the older one is
        // written first.
        File older = write(new File(vaultDir("breakin"), "2024-05-01 10:00:00_breakin.jpg"), "face 1");
        File newer = write(new File(vaultDir("breakin"), "2024-05-02 09:15:30_breakin.jpg"), "face 2");
        CBreakInAlertActivity list = open(home, R.id.btn_breakinalert, CBreakInAlertActivity.class);
        AdapterView<?> rows = list.findViewById(R.id.list_breakin);
        assertEquals(2, rows.getAdapter().getCount());
        // Rows come newest first, each showing its name with _breakin.jpg cut off.
        assertEquals("2024-05-02 09:15:30", text(rows.getAdapter().getView(0, null, rows), R.id.txt_breakinalert_datetime));
        assertEquals("2024-05-01 10:00:00", text(rows.getAdapter().getView(1, null, rows), R.id.txt_breakinalert_datetime));

        // the viewer pages through them and deletes the one on screen
        tap(rows, 1);
        // Row 1 is the older photo; its index goes along as CurrentPosition.
        IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(1, request.intent.getIntExtra("CurrentPosition", -1));
        CBreakInImageViewActivity viewer = start(CBreakInImageViewActivity.class, request.intent);
        assertEquals("2/2", title(viewer));
        ViewPager pager = viewer.findViewById(R.id.pager);
        // Paging updates the counter title both ways.
        pager.setCurrentItem(0);
        assertEquals("1/2", title(viewer));
        pager.setCurrentItem(1);
        // Delete acts on page 2, the older photo.
        menu(viewer, R.id.menu_delete);
        assertFalse(older.exists());
        assertTrue(newer.exists());
        assertEquals("1/1", title(viewer));
        // A delete sets RESULT_OK so the list knows to reload.
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        // Deleting the last page finishes the viewer.
        menu(viewer, R.id.menu_delete);
        assertFalse(newer.exists());
        assertTrue(viewer.isFinishing());
        shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, null);
        // The list reloads after the result and shows its empty text.
        assertEquals(0, rows.getAdapter().getCount());
        assertTrue(shown(list, R.id.txt_no_breakin));
    }

    static int position(CDownloadsActivity screen, String name) {
        // Linear search by name; -1 when absent, which makes a later get throw.
        for (int i = 0; i < screen.files.size(); i++) {
            if (screen.files.get(i).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void downloadsAreListedByTypeAndOpenedUnhiddenSharedDeleted() throws IOException {
        CHomeActivity home = openHome();
        // The download folder lives under the app's external data folder, in a hidden .download
        // directory.
        File downloads = new File(StoragePaths.downloadPath);
        assertEquals(new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + app.getPackageName() + "/PrivacyVault/.download"), downloads);
        // a fresh install: the folder and its parents are made on first open
        assertFalse(downloads.getParentFile().exists());
        shadowOf(home).clickMenuItem(R.id.menu_browser);
        CDownloadsActivity screen = start(CDownloadsActivity.class, next(CDownloadsActivity.class));
        // Opening the downloads screen made the whole path.
        assertTrue(downloads.isDirectory());
        assertTrue(shown(screen, R.id.lout_no_files));

        // the add button opens the private browser; its downloads show on return
        screen.findViewById(R.id.fab).performClick();
        IntentForResult browse = shadowOf(screen).getNextStartedActivityForResult();
        // The add button starts the private browser for a result with request code 102 and an
        // empty url extra; the manifest resolves that intent to the browser activity.
        assertEquals(102, browse.requestCode);
        assertEquals("", browse.intent.getStringExtra("url"));
        assertEquals("com.garralia.ui.activities.CBrowserActivity",
                app.getPackageManager().resolveActivity(browse.intent, 0).activityInfo.name);
        // Each name with the type the list must give it; photo.JPG shows that case is ignored, and
        // an unknown extension falls to other.
        String[][] expected = {{"song.mp3", "audio"}, {"photo.JPG", "image"}, {"clip.mp4", "video"},
                {"paper.pdf", "file"}, {"thing.xyz", "other"}};
        for (String[] file : expected) {
            write(new File(downloads, file[0]), "data of " + file[0]);
        }
        // The browser is cancelled, yet the list still reloads from disk on return.
        shadowOf(screen).receiveResult(browse.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertEquals(5, count(screen, R.id.gridview));
        for (String[] file : expected) {
            assertEquals(file[1], screen.files.get(position(screen, file[0])).type);
        }
        assertFalse(shown(screen, R.id.lout_no_files));

        // Positions are looked up by name since the list order is not assumed.
        int pdf = position(screen, "paper.pdf");
        tap(screen.gridView, pdf);
        sheet(R.id.menu_open);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        tap(screen.gridView, pdf);
        sheet(R.id.menu_share);
        assertEquals(Intent.ACTION_SEND, shadowOf(app).getNextStartedActivity().getAction());
        tap(screen.gridView, pdf);
        // Unhide moves the pdf to the public download folder.
        sheet(R.id.menu_unhide);
        assertEquals("data of paper.pdf", read(new File(publicDir("download"), "paper.pdf")));
        assertFalse(new File(downloads, "paper.pdf").exists());
        tap(screen.gridView, position(screen, "thing.xyz"));
        sheet(R.id.menu_delete);
        assertFalse(new File(downloads, "thing.xyz").exists());
        // Five files less the unhidden pdf and the deleted xyz leaves 3.
        assertEquals(3, count(screen, R.id.gridview));

        // several at once
        longPress(screen.gridView, 0);
        tap(screen.gridView, 1);
        assertEquals("2 selected", screen.actionMode.getTitle().toString());
        action(screen.actionMode, R.id.menu_share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("*/*", share.getType());
        longPress(screen.gridView, 0);
        // Items 0 and 2 are selected then deleted: 3 - 2 = 1 left on disk and in the grid.
        tap(screen.gridView, 2);
        action(screen.actionMode, R.id.menu_delete);
        assertEquals(1, downloads.list().length);
        assertEquals(1, count(screen, R.id.gridview));

        // the last one unhidden from a multi-select: the media scanner gets its file
        File last = new File(publicDir("download"), screen.files.get(0).name);
        // The public path is built before unhiding, since files changes after.
        longPress(screen.gridView, 0);
        action(screen.actionMode, R.id.menu_unhide);
        assertTrue(last.exists());
        assertEquals(Uri.fromFile(last), scanned());

        // a download shown, then removed in the browser: the grid empties on return
        File gone = write(new File(downloads, "gone.txt"), "bye");
        // Two returns from the browser: the first lists gone.txt (1), the file is then deleted,
        // and the second lists nothing (0).
        for (int shown = 1; shown >= 0; shown--) {
            screen.findViewById(R.id.fab).performClick();
            shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                    Activity.RESULT_CANCELED, null);
            ShadowLooper.idleMainLooper();
            assertEquals(shown, screen.gridView.getCount());
            gone.delete();
        }
        assertTrue(shown(screen, R.id.lout_no_files));
    }

    @Test
    public void socialMediaTileListsSitesAndOpensOneInThePrivateBrowser() {
        CSocialMediaActivity social = open(openHome(), R.id.img_maingrid_social_media, CSocialMediaActivity.class);
        AdapterView<?> list = social.findViewById(R.id.list_social_media);
        // Six sites; the entry at position 1 is opened.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Instagram", list.getAdapter().getItem(1));
        list.performItemClick(null, 1, 1);
        Intent browser = shadowOf(app).getNextStartedActivity();
        // The site's https address travels as the url extra to the private browser.
        assertEquals("https://www.instagram.com", browser.getStringExtra("url"));
        assertEquals("com.garralia.ui.activities.CBrowserActivity",
                app.getPackageManager().resolveActivity(browser, 0).activityInfo.name);
    }

    /**
     * An accelerometer event with only the z axis set; about +9.8 reads as screen up and -9.8 as
     * screen down.
     */
    static SensorEvent z(float z) {
        return SensorEventBuilder.newBuilder().setValues(new float[] {0, 0, z})
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).build();
    }

    @Test
    public void faceDownOnAVaultScreenReturnsToTheClock() {
        // An accelerometer is added so the screens find one to listen to.
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        CVaultActivity photos = open(openHome(), R.id.img_maingrid_image, CVaultActivity.class);
        // switch off: nothing happens
        sensors.sendSensorEventToListeners(z(9.8f));
        sensors.sendSensorEventToListeners(z(-9.8f));
        // With the preference off neither turn starts anything.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(photos.isFinishing());

        // The switch lives in the default shared preferences file, named after the package.
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean(PrefsHelper.KEY_FACE_DOWN, true).commit();
        // Every screen that must react; the same Type extra is passed to each.
        Class<?>[] vaultScreens = {CHomeActivity.class, CVaultActivity.class, CNotesActivity.class,
                CContactVaultActivity.class, CDownloadsActivity.class};
        for (Class<?> screen : vaultScreens) {
            @SuppressWarnings("unchecked")
            Activity activity = start((Class<Activity>) screen, new Intent(app, screen).putExtra("Type", "Video"));
            shadowOf(app).clearNextStartedActivities();
            // already face down when it opens: only a turn from face up counts
            sensors.sendSensorEventToListeners(z(-9.8f));
            // Up, then -5, which is not far enough down, starts nothing.
            sensors.sendSensorEventToListeners(z(9.8f));
            sensors.sendSensorEventToListeners(z(-5f));
            assertNull(shadowOf(app).getNextStartedActivity());
            // A full turn to -9.8 after up returns to the clock.
            sensors.sendSensorEventToListeners(z(-9.8f));
            Intent clock = next(CClockActivity6.class);
            // The clock starts in a fresh task with the old one cleared, and the screen finishes.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, clock.getFlags());
            assertTrue(screen.getSimpleName(), activity.isFinishing());
            screens.get(activity).pause().stop();
        }
    }

    @Test
    public void decoyPasscodeKeepsItsOwnFoldersAndContacts() throws IOException {
        // Three break-ins are stored, yet the decoy home hides the card.
        PrefsHelper.setBreakInCount(app, 3);
        List<File> device = camera(false, "e.jpg");
        // FakePasscode true opens the decoy home.
        CHomeActivity home = start(CHomeActivity.class, new Intent(app, CHomeActivity.class).putExtra("FakePasscode", true));
        assertFalse(shown(home, R.id.btn_breakinalert));
        Menu menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        // Settings are hidden in the decoy while the browser stays.
        assertFalse(menu.findItem(R.id.menu_setting).isVisible());
        assertTrue(menu.findItem(R.id.menu_browser).isVisible());

        CVaultActivity photos = open(home, R.id.img_maingrid_image, CVaultActivity.class);
        pick(photos, device.get(0));
        // Decoy photos go to fakeimages, not images.
        assertEquals(1, vaultDir("fakeimages").list().length);
        assertEquals(0, vaultDir("images").list().length);
        tap(photos.gridView, 0);
        assertEquals("1/1", title(start(CImageViewActivity.class, next(CImageViewActivity.class))));
        // A vault opened without FakePasscode lists no photos, so the decoy's files stay apart.
        CVaultActivity real = start(CVaultActivity.class, new Intent(app, CVaultActivity.class).putExtra("Type", "Image"));
        assertEquals(0, count(real, R.id.gridview));

        CContactVaultActivity contacts = open(home, R.id.img_maingrid_contacts, CContactVaultActivity.class);
        pickContact(contacts, PhoneContacts.add("dee", "Dee", "444"));
        ContactsDatabase db = new ContactsDatabase(app);
        // The contact is counted among the decoy contacts only.
        assertEquals(1, db.getFakeContactCount());
        assertEquals(0, db.getContactCount());
        assertEquals(Arrays.asList("444"), numbers(openSheet(contacts, 0)));
        // The normal contact vault stays empty.
        CContactVaultActivity realContacts = start(CContactVaultActivity.class, new Intent(app, CContactVaultActivity.class));
        assertTrue(shown(realContacts, R.id.lout_no_contacts));
    }
}
