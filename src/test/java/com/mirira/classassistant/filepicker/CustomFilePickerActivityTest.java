/*
 * Robolectric tests for the file picker: it lists pictures, videos, music and documents on four
 * ViewPager pages, lets the user choose files, and uploads them through the bound SocketService to
 * the PC reached through the pc helper. Files are written to external storage by put, and each
 * gets a row in MediaFiles, an in-memory provider registered under the "media" authority that
 * answers the picker's MediaStore queries. open builds the picker and waits until its binder is
 * set. page and row then poll until the chosen page's RecyclerView has laid out the expected rows.
 * Each upload is checked by the line pattern passed to pc.await.
 */
package com.mirira.classassistant.filepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mirira.classassistant.PcStandIn;
import com.mirira.classassistant.R;
import com.mirira.classassistant.activitys.MainActivity;
import com.mirira.classassistant.activitys.MainActivityTest;
import com.mirira.classassistant.activitys.RemoteScreenH264TextureActivity;
import com.mirira.classassistant.filepicker.fragment.FileInfoFragment;
import com.mirira.classassistant.filepicker.util.FileInfo;
import com.mirira.classassistant.filepicker.util.FileUtils;
import com.mirira.classassistant.model.ReceiveSuccessEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class CustomFilePickerActivityTest {
    private PcStandIn pc;
    private File root;
    /**
     * A fixed seed makes the file contents the same on every run.
     */
    private Random random = new Random(8);
    /**
     * put increments this for each row, so every row gets a distinct date_added value that grows
     * in insertion order.
     */
    private long dateAdded = 1000;

    /** The external volume's Files table as MediaStore serves it: the columns the picker's queries read. */
    public static class MediaFiles extends ContentProvider {
        /**
         * Created in memory by SQLiteDatabase.create(null), so every provider instance starts with
         * an empty table.
         */
        SQLiteDatabase db;
        /**
         * Holds the cursor from the most recent query, so a test can check that whoever read it
         * closed it.
         */
        static Cursor last;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT, _size INTEGER,"
                    + " date_added INTEGER, datetaken INTEGER, title TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The query runs directly against the table; the uri is ignored, so every MediaStore
            // Files uri reaches the same rows.
            return last = db.query("files", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row's id is appended to the uri, as a content provider's insert is expected
            // to return.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("files", null, values)));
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

    @Before
    public void setUp() {
        pc = PcStandIn.get();
        pc.pointAppAtIt();
        // Registering under the "media" authority makes the MediaStore uris that the app and put
        // use resolve to this provider.
        Robolectric.setupContentProvider(MediaFiles.class, "media");
        // All paths passed to put are relative to this directory.
        root = Environment.getExternalStorageDirectory();
    }

    /** A file of random bytes on the phone's storage, with its MediaStore row. */
    private File put(String path, String mimeType, int size) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        byte[] data = new byte[size];
        random.nextBytes(data);
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        ContentValues row = new ContentValues();
        row.put("_data", file.getAbsolutePath());
        row.put("mime_type", mimeType);
        row.put("_size", size);
        // date_added is post-incremented while datetaken uses the new value: the first call stores
        // 1000 and 1001000.
        row.put("date_added", dateAdded++);
        row.put("datetaken", dateAdded * 1000);
        // The title is the name without its extension, so "d2.docx" becomes "d2"; a name with no
        // dot gives lastIndexOf -1, and substring then throws.
        row.put("title", file.getName().substring(0, file.getName().lastIndexOf('.')));
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Files.getContentUri("external"), row);
        return file;
    }

    /** The picker, once SocketService is bound. */
    private ActivityController<CustomFilePickerActivity> open(Intent intent) {
        ActivityController<CustomFilePickerActivity> controller = Robolectric.buildActivity(CustomFilePickerActivity.class, intent).setup();
        final CustomFilePickerActivity picker = controller.get();
        // The lambda reads picker, so it is final; the uploads in the tests go through mMyBinder.
        PcStandIn.waitUntil(() -> picker.mMyBinder != null);
        return controller;
    }

    private CustomFilePickerActivity open() {
        // Opens the picker with no intent, for tests that do not come from MainActivity.
        return open(null).get();
    }

    /** Shows page index and waits until its list holds count rows, all laid out. */
    private RecyclerView page(CustomFilePickerActivity picker, int index, int count) {
        ViewPager pager = picker.findViewById(R.id.vp_file_picker);
        pager.setCurrentItem(index, false);
        // This is the tag FragmentPagerAdapter gives its page fragments, so a page's fragment can
        // be found by its index.
        final String tag = "android:switcher:" + pager.getId() + ":" + index;
        // The document page (index 3) uses a different list id from the three media pages.
        final int listId = index == 3 ? R.id.rl_normal_file : R.id.gv;
        final RecyclerView[] list = new RecyclerView[1];
        PcStandIn.waitUntil(() -> {
            android.support.v4.app.Fragment f = picker.getSupportFragmentManager().findFragmentByTag(tag);
            // The fragment may not exist yet, or its view may have been dropped after the pager
            // moved away, so either case counts as not ready.
            list[0] = f == null || f.getView() == null ? null : (RecyclerView) f.getView().findViewById(listId);
            // Waiting for the last position's holder means every row is bound, not just the count;
            // for count 3 it waits until position 2 exists.
            return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getItemCount() == count
                    && list[0].findViewHolderForAdapterPosition(count - 1) != null;
        });
        return list[0];
    }

    /** The row at position once the list has laid out its latest change. */
    private View row(final RecyclerView list, final int position) {
        PcStandIn.waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        // The holder is looked up again after the wait, so the returned view reflects the latest
        // layout.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void confirm() {
        // This expects the latest dialog to be an AlertDialog with a positive button, which is the
        // confirmation the upload buttons raise.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void choosesFilesOnEachPageAndUploadsThemToThePc() throws Exception {
        // Ten files: three pictures, two videos, two songs and three documents, which go on pages
        // 0 to 3 in that order.
        put("DCIM/p1.jpg", "image/jpeg", 3000);
        put("DCIM/p2.jpg", "image/jpeg", 5000);
        put("DCIM/p3.jpeg", "image/jpeg", 7000);
        put("Movies/v1.mp4", "video/mp4", 50000);
        put("Movies/v2.mp4", "video/mp4", 9000);
        put("Music/m1.mp3", "audio/mpeg", 4000);
        put("Music/m2.mp3", "audio/mpeg", 6000);
        put("Documents/d1.pdf", "application/pdf", 30000);
        put("Documents/d2.docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", 2000);
        put("Documents/d3.txt", "text/plain", 100);

        // Logged in, MainActivity's menu opens the picker.
        pc.logIn();
        // The upload menu item must start the picker for a result; that same intent is reused to
        // reopen the picker twice below.
        MainActivity main = MainActivityTest.open(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.main_optins_upload);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CustomFilePickerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<CustomFilePickerActivity> controller = open(intent);
        final CustomFilePickerActivity picker = controller.get();

        // Each page lists its files.
        page(picker, 2, 2);
        // Page 2 is only waited on until its two songs are listed; page 3 must show the three
        // documents.
        RecyclerView docs = page(picker, 3, 3);

        // A document: tap it, then its upload button.
        row(docs, 0).performClick();
        // tv_name shows the title without its extension, so the pattern below adds one with \.\w+.
        TextView docName = row(docs, 0).findViewById(R.id.tv_name);
        // Tapping a document row adds it to the PickerManager singleton's file list instead of the
        // activity's picture list.
        assertEquals(1, PickerManager.getInstance().files.size());
        pc.mark();
        row(docs, 0).findViewById(R.id.tv_upload).performClick();
        confirm();
        pc.await("^FILE " + docName.getText() + "\\.\\w+ size=\\d+ md5=ok$");
        // After a successful upload, the picker finishes and opens the PC screen activity.
        PcStandIn.waitUntil(() -> picker.isFinishing());
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(RemoteScreenH264TextureActivity.class.getName(), next.getComponent().getClassName());
        // A default of 0 separates a mirror_mode extra of 1 from a missing one.
        assertEquals((byte) 1, next.getByteExtra("mirror_mode", (byte) 0));
        // The finished picker is torn down before it is opened again with the same intent.
        controller.pause().stop().destroy();

        // A video: the picker again, tap it (it is marked) and its upload button.
        controller = open(intent);
        final CustomFilePickerActivity second = controller.get();
        RecyclerView videos = page(second, 1, 2);
        row(videos, 0).performClick();
        assertEquals(View.VISIBLE, row(videos, 0).findViewById(R.id.iv_ok_tick).getVisibility());
        String videoName = ((TextView) row(videos, 0).findViewById(R.id.tv_name)).getText().toString();
        pc.mark();
        row(videos, 0).findViewById(R.id.tv_upload).performClick();
        confirm();
        // Unlike the document case, the video row's text is used as the file name in the pattern
        // as it stands.
        pc.await("^FILE " + videoName + " size=\\d+ md5=ok$");
        PcStandIn.waitUntil(() -> second.isFinishing());
        controller.pause().stop().destroy();

        // Two pictures together, from the toolbar's button.
        controller = open(intent);
        final CustomFilePickerActivity third = controller.get();
        // The picture grid on page 0 holds the three pictures.
        RecyclerView grid = page(third, 0, 3);
        row(grid, 0).performClick();
        row(grid, 2).performClick();
        // Rows 0 and 2 are chosen, so row 1 stays unticked.
        assertEquals(2, third.mJPGFileInfoList.size());
        assertEquals(View.VISIBLE, row(grid, 2).findViewById(R.id.iv_ok_tick).getVisibility());
        assertEquals(View.GONE, row(grid, 1).findViewById(R.id.iv_ok_tick).getVisibility());
        pc.mark();
        // The toolbar's tv_right button uploads every chosen picture at once, after confirmation.
        third.findViewById(R.id.tv_right).performClick();
        confirm();
        // A command line comes before the files, and the two files follow in the order of
        // mJPGFileInfoList.
        pc.await("^CMD 0x03 02$");
        pc.await("^FILE " + third.mJPGFileInfoList.get(0).getName() + " size=\\d+ md5=ok$");
        pc.await("^FILE " + third.mJPGFileInfoList.get(1).getName() + " size=\\d+ md5=ok$");
        PcStandIn.waitUntil(() -> third.isFinishing());
        controller.pause().stop().destroy();
    }

    private String selectedText(CustomFilePickerActivity picker) {
        return ((TextView) picker.findViewById(R.id.tv_selected_size)).getText().toString();
    }

    @Test
    public void picturePageKeepsAtMostSixChosenAndStaysInStepAfterAReload() throws Exception {
        // Seven pictures sized 1000 to 7000 bytes, one more than the grid lets a user choose.
        for (int i = 1; i <= 7; i++) {
            put("DCIM/p" + i + ".jpg", "image/jpeg", 1000 * i);
        }
        // The song gives page 2 exactly one row, so page(picker, 2, 1) below has a count to wait
        // for.
        put("Music/m1.mp3", "audio/mpeg", 100);
        CustomFilePickerActivity picker = open();
        RecyclerView grid = page(picker, 0, 7);
        for (int i = 0; i < 7; i++) {
            row(grid, i).performClick();
        }
        // The seventh tap is refused: the list stays at six and that row gets no tick.
        assertEquals(6, picker.mJPGFileInfoList.size());
        assertEquals(View.GONE, row(grid, 6).findViewById(R.id.iv_ok_tick).getVisibility());
        long sum = 0;
        for (FileInfo f : picker.mJPGFileInfoList) {
            sum += f.getSize();
        }
        // The label shows the chosen sizes added together and formatted by FileUtils.getFileSize.
        assertEquals(picker.getString(R.string.file_picker_selected_size, FileUtils.getFileSize(sum)), selectedText(picker));

        // Two pages on, the picture page's view goes; back on it, the pictures are read again.
        page(picker, 2, 1);
        grid = page(picker, 0, 7);
        // The choice survives the reload: row 0, chosen earlier, is ticked again.
        assertEquals(View.VISIBLE, row(grid, 0).findViewById(R.id.iv_ok_tick).getVisibility());
        row(grid, 0).performClick();
        // Untapping row 0 frees a place, so row 6, refused before, can now be chosen and the total
        // is back at 6.
        assertEquals(5, picker.mJPGFileInfoList.size());
        assertEquals(View.GONE, row(grid, 0).findViewById(R.id.iv_ok_tick).getVisibility());
        row(grid, 6).performClick();
        assertEquals(6, picker.mJPGFileInfoList.size());
        assertEquals(View.VISIBLE, row(grid, 6).findViewById(R.id.iv_ok_tick).getVisibility());

        // A second tap before the grid is laid out again finds no row and does nothing.
        View tapped = row(grid, 1);
        tapped.performClick();
        tapped.performClick();
        // The first tap unchooses row 1, taking the list from 6 to 5; the second tap, on the view
        // before it is laid out again, changes nothing, so the list stays at 5 instead of going
        // back to 6.
        assertEquals(5, picker.mJPGFileInfoList.size());
    }

    @Test
    public void documentPageListsDocumentsOnTheStorageAndTogglesTheChoice() throws Exception {
        // Three documents plus a png in the same folder; the page expects three rows, so the png
        // is not listed.
        put("Documents/d1.pdf", "application/pdf", 1500);
        put("Documents/d2.pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation", 2500);
        put("Documents/d3.xls", "application/vnd.ms-excel", 3500);
        put("Documents/photo.png", "image/png", 4500);
        // A pdf in a folder next to the storage root, with a MediaStore row, is still not among
        // the three rows listed.
        File outside = new File(root.getParentFile(), "elsewhere-" + root.getName() + "/x.pdf");
        outside.getParentFile().mkdirs();
        outside.createNewFile();
        ContentValues row = new ContentValues();
        row.put("_data", outside.getAbsolutePath());
        row.put("mime_type", "application/pdf");
        // This row has no date_added or title column set.
        row.put("_size", 0);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Files.getContentUri("external"), row);

        CustomFilePickerActivity picker = open();
        RecyclerView docs = page(picker, 3, 3);
        TextView name = row(docs, 1).findViewById(R.id.tv_name);
        // Row 1 holds d2.pptx, shown by its title without the extension.
        assertEquals("d2", name.getText().toString());
        assertEquals(FileUtils.getFileSize(2500), ((TextView) row(docs, 1).findViewById(R.id.tv_size)).getText().toString());

        row(docs, 1).performClick();
        assertEquals(1, PickerManager.getInstance().files.size());
        // Choosing a document shows its upload button, and the label shows the 2500 bytes.
        assertEquals(View.VISIBLE, row(docs, 1).findViewById(R.id.tv_upload).getVisibility());
        assertEquals(picker.getString(R.string.file_picker_selected_size, FileUtils.getFileSize(2500)), selectedText(picker));
        // A second tap on the same row unchooses it, and the label falls back to the formatted
        // size of 0.
        row(docs, 1).performClick();
        assertTrue(PickerManager.getInstance().files.isEmpty());
        assertEquals(View.GONE, row(docs, 1).findViewById(R.id.iv_ok_tick).getVisibility());
        assertEquals(picker.getString(R.string.file_picker_selected_size, FileUtils.getFileSize(0)), selectedText(picker));

        // Taps before the list is laid out again find no row and do nothing.
        View tapped = row(docs, 1);
        tapped.performClick();
        tapped.performClick();
        tapped.findViewById(R.id.tv_upload).performClick();
        // The first tap chooses the document (0 to 1); the later tap and the upload press on the
        // view that is no longer laid out are ignored, so one file stays chosen and no confirm
        // dialog opens.
        assertEquals(1, PickerManager.getInstance().files.size());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void uploadOnAnOlderVideoOrAudioRowSendsThatRowsFileAfterOneIsAdded() throws Exception {
        put("Movies/v1.mp4", "video/mp4", 5000);
        put("Music/m1.mp3", "audio/mpeg", 4000);
        pc.logIn();
        // Pages 1 (videos) and 2 (music), each with the file then added to it.
        String[][] added = {{"Movies/v2.mp4", "video/mp4"}, {"Music/m2.mp3", "audio/mpeg"}};
        for (int index = 1; index <= 2; index++) {
            ActivityController<CustomFilePickerActivity> controller = open(null);
            CustomFilePickerActivity picker = controller.get();
            // Before the addition, each page lists just its one original file.
            RecyclerView list = page(picker, index, 1);
            row(list, 0).performClick();
            // The original file's name is read from row 0 before the list changes.
            String name = ((TextView) row(list, 0).findViewById(R.id.tv_name)).getText().toString();
            File file = put(added[index - 1][0], added[index - 1][1], 3000);
            FileInfoFragment fragment = (FileInfoFragment) picker.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.vp_file_picker + ":" + index);
            // The new FileInfo is handed straight to the page's fragment; afterwards the original
            // file's row is at position 1.
            fragment.udateCustomFileShowAdapter(FileUtils.getOneFileInfo(picker, file.getPath(),
                    index == 1 ? FileUtils.TYPE_MP4 : FileUtils.TYPE_MP3));
            pc.mark();
            row(list, 1).findViewById(R.id.tv_upload).performClick();
            confirm();
            // The upload on row 1 must send the original file, not the one just added.
            pc.await("^FILE " + name + " size=\\d+ md5=ok$");
            // Each picker is destroyed before the next page's pass opens a new one.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void picturePageLoadsAndTakesTapsAfterThePickerIsRecreated() throws Exception {
        put("DCIM/p1.jpg", "image/jpeg", 3000);
        ActivityController<CustomFilePickerActivity> controller = open(null);
        // Recreating gives a new activity instance, so controller.get() below returns that new
        // picker and not the first.
        controller.recreate();
        CustomFilePickerActivity picker = controller.get();
        row(page(picker, 0, 1), 0).performClick();
        assertEquals(1, picker.mJPGFileInfoList.size());
        assertEquals(picker.getString(R.string.file_picker_selected_size, FileUtils.getFileSize(3000)), selectedText(picker));
    }

    @Test
    public void fileUtilsClosesItsCursorAndSkipsASourceThatIsNoImage() throws Exception {
        put("Music/m1.mp3", "audio/mpeg", 100);
        // The query selects files by the ".mp3" suffix, and the single song matches.
        assertEquals(1, FileUtils.getSpecificTypeFiles(RuntimeEnvironment.getApplication(), new String[]{".mp3"}).size());
        // The cursor that getSpecificTypeFiles read from was closed.
        assertTrue(MediaFiles.last.isClosed());

        // As on a device, a file that is not there decodes to no bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File out = new File(root, "out/x.jpg");
        FileUtils.compressImageToFile(new File(root, "missing.webp").getPath(), out.getPath());
        // No decoded bitmap means no output file is written.
        assertTrue(!out.exists());
    }

    @Test
    public void uploadWithNoPictureAsksNothingAndAFailedUploadKeepsThePickerOpen() {
        CustomFilePickerActivity picker = open();
        // With no picture chosen, the toolbar's upload button shows no confirmation dialog.
        picker.findViewById(R.id.tv_right).performClick();
        assertNull(ShadowDialog.getLatestDialog());

        // What SocketService posts when the file channel breaks during an upload.
        EventBus.getDefault().post(new ReceiveSuccessEvent(false, (byte) 3));
        assertEquals(picker.getString(R.string.main_upload_failure), ShadowToast.getTextOfLatestToast());
        // A failed upload keeps the picker open and starts no other activity.
        assertTrue(!picker.isFinishing());
        assertNull(shadowOf(picker).getNextStartedActivity());
    }
}
