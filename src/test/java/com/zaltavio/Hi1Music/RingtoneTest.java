/*
 * Tests that choosing a "Set as ..." context-menu entry copies the track into the public folder
 * for its sound type, adds a media-store row with that type's flag, and makes it the default
 * ringtone, notification or alarm sound. It also covers the write-settings and storage permission
 * steps, the rationale dialog, and tracks or devices that are refused. MediaRows replaces the
 * media store's provider, and a local receiver records the last part of each RINGTONE_SET and
 * ERROR action from SetRingtoneService. launch() sets the write-settings app op and the storage
 * permission before the activity starts, because the screen checks them when a sound is chosen.
 */
package com.zaltavio.Hi1Music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /** Stands in for the media store's audio table: keeps the rows that are inserted. */
    public static class MediaRows extends ContentProvider {
        /**
         * The row for id n sits at index n - 1, because insert appends first and then returns the
         * size as the id: the first insert gets id 1 and rows.get(0). assertSet relies on this.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }
        /**
         * Only insert keeps data; query returns no cursor, and delete and update change nothing.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Host host = new Host();
    private MediaRows media;
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the text after the last dot is kept, so an action ending in ".RINGTONE_SET" is
            // stored as "RINGTONE_SET".
            broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };

    @Before
    public void setUp() {
        // Registering under MediaStore.AUTHORITY routes the app's media-store inserts to this
        // provider; each test gets a new one.
        media = Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter("com.zaltavio.Hi1Music.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.zaltavio.Hi1Music.SetRingtoneService.ERROR");
        // Without the default category, broadcasts that carry it would not reach this receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // The receiver is removed so that it does not keep recording after its test.
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        host.close();
    }

    private Audio530178 launch(boolean canWriteSettings, boolean canWriteStorage) {
        // Write-settings access is an app op rather than a runtime permission, so it is set
        // through AppOpsManager; MODE_ERRORED makes it denied.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
            Process.myUid(), host.app.getPackageName(), canWriteSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        // When storage is not granted here it stays ungranted, so the screen must ask for it.
        if (canWriteStorage) {
            shadowOf(host.app).grantPermissions(STORAGE);
        }
        Audio530178 screen = host.launch().get();
        host.waitFor("list saved", () -> Audio530178_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        return screen;
    }

    /** Waits for the sound and checks that the type's default names its copy in the type's folder. */
    private void assertSet(int type, String folder, String name, String flag) {
        // Clearing the list makes the next assertSet wait for a new RINGTONE_SET instead of
        // finding this one.
        host.waitFor("the sound set", () -> broadcasts.contains("RINGTONE_SET"));
        broadcasts.clear();
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        assertTrue(file.isFile());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        // parseId gives the row id that MediaRows returned, and subtracting one gives its index in
        // rows.
        ContentValues row = media.rows.get((int) ContentUris.parseId(sound) - 1);
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        // The type's flag column, for example IS_ALARM, must be true in the inserted row.
        assertTrue(row.getAsBoolean(flag));
    }

    /** Clicks OK on the confirm dialog and gives its message. */
    private String confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running queued work lets whatever the OK click started finish before the caller checks
        // its effects.
        host.run();
        return message;
    }

    @Test
    public void bundledTrackBecomesRingtoneNotificationAndAlarm() throws Exception {
        Audio530178 screen = launch(true, true);
        // Rows 0 to 2 are bundled tracks, each copied under its own file name into the type's
        // folder.
        host.choose(screen, 0, "Set as ringtone");
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "morning_tone.wav", MediaStore.Audio.AudioColumns.IS_RINGTONE);
        host.choose(screen, 1, "Set as notification sound");
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "evening_chime.wav", MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        host.choose(screen, 2, "Set as alarm sound");
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "night_hum.wav", MediaStore.Audio.AudioColumns.IS_ALARM);
        // The copied alarm must be byte for byte the bundled asset.
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/audio/night_hum.wav").toPath()),
            Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "night_hum.wav").toPath()));
    }

    @Test
    public void permissionsAreAskedForBeforeTheSoundIsSet() {
        Audio530178 screen = launch(false, false);
        ShadowActivity shadow = shadowOf(screen);
        // Coming back from the system screen without the grant drops the request
        host.choose(screen, 1, "Set as notification sound");
        assertEquals(screen.getString(R.string.write_settings_permission_request), confirm());
        // OK on the confirm dialog starts the system's write-settings screen for a result.
        ShadowActivity.IntentForResult system = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, system.intent.getAction());
        // The app op is still denied when the result comes back, and the null request shows that
        // storage was never asked for.
        shadow.receiveResult(system.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadow.getLastRequestedPermission());

        // With it, storage is asked for next, and granting that sets the sound
        host.choose(screen, 1, "Set as notification sound");
        confirm();
        system = shadow.getNextStartedActivityForResult();
        // The app op is allowed before RESULT_OK comes back, as the system screen would leave it,
        // so the screen's check on return sees the grant.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
            Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadow.receiveResult(system.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(request.requestedPermissions));
        shadowOf(host.app).grantPermissions(STORAGE);
        // Robolectric records a permission request but never answers it, so the grant is passed to
        // onRequestPermissionsResult by hand.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "evening_chime.wav", MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
    }

    @Test
    public void storageRationaleComesBeforeTheRequest() {
        // With the rationale flag set, the screen must explain itself before asking; the null
        // request after the choice shows that the request waits for the dialog's OK.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        Audio530178 screen = launch(true, false);
        host.choose(screen, 2, "Set as alarm sound");
        assertNull(shadowOf(screen).getLastRequestedPermission());
        assertEquals(screen.getString(R.string.file_save_permission_request), confirm());
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        shadowOf(host.app).grantPermissions(STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "night_hum.wav", MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void liveStreamNoPhoneAndNoStorageAreRefused() {
        Audio530178 screen = launch(true, true);
        // Row 4 is the live stream, which is refused with a toast instead of being copied.
        host.choose(screen, 4, "Set as notification sound");
        assertEquals("A live stream can't be set as the notification sound.", ShadowToast.getTextOfLatestToast());

        // With no phone radio, the ringtone entry is left out of the menu while the alarm entry
        // remains.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // contextMenu gives the entry titles for row 0 without choosing any of them.
        List<String> entries = Arrays.asList(host.contextMenu(screen, 0));
        assertFalse(entries.contains("Set as ringtone"));
        assertTrue(entries.contains("Set as alarm sound"));

        // With external storage unmounted, the sound is refused with a toast before any copy.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        host.choose(screen, 0, "Set as alarm sound");
        assertEquals("The alarm sound can't be set: no external storage is mounted.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webFileIsFetchedAndAMissingOneSendsError() throws Exception {
        // Row 3 is a web track, so the radio must serve it before it can be copied.
        host.startRadio();
        Audio530178 screen = launch(true, true);
        host.choose(screen, 3, "Set as ringtone");
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "harbour_bells.wav", MediaStore.Audio.AudioColumns.IS_RINGTONE);
        // The copy must be the same bytes as the stub file the radio serves.
        assertArrayEquals(Files.readAllBytes(new File("stubs/radio/files/harbour_bells.wav").toPath()),
            Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "harbour_bells.wav").toPath()));

        AudioItem item = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist.getItem(3);
        // The item is changed in place in the adapter's playlist, so the next choice fetches a
        // file the radio does not have.
        item.uri = item.uri.replace("harbour_bells", "missing");
        host.choose(screen, 3, "Set as alarm sound");
        host.waitFor("the error", () -> broadcasts.contains("ERROR"));
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "missing.wav").exists());
        // No alarm was set earlier in this test, so a null default shows that the failed fetch set
        // nothing.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }
}
