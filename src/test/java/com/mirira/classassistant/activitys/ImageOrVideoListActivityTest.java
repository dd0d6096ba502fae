/*
 * Drives the media list screen end to end under Robolectric. Files are written to app storage and
 * handed back through the picture selector, either as a camera photo or as a gallery choice, and
 * are then uploaded to the PC, whose received lines the tests await. pick() replays the result
 * chain in Android's order: selector started, screen stopped, device answer, selector result,
 * screen restarted. grid() lays out the RecyclerView so its tiles exist as views that can be
 * clicked. Each upload is checked by one CMD 0x03 line and then one FILE line per item, giving its
 * size and the PC's md5 verdict.
 */
package com.mirira.classassistant.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.luck.picture.lib.PictureSelectorActivity;
import com.mirira.classassistant.PcStandIn;
import com.mirira.classassistant.R;
import com.mirira.classassistant.model.ReceiveSuccessEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ImageOrVideoListActivityTest {
    /**
     * The fixed seed 7 makes every run write the same bytes, so the sizes and checksums the PC
     * sees repeat from run to run. Being static, the sequence carries on across calls and across
     * tests in one JVM.
     */
    private static final Random RANDOM = new Random(7);
    private PcStandIn pc;

    @Before
    public void setUp() {
        // Each test starts logged in, so the screens opened below talk to a PC session.
        pc = PcStandIn.get();
        pc.logIn();
    }

    /**
     * Returns size random bytes from the shared seeded generator; size 0 gives an empty array.
     */
    static byte[] bytes(int size) {
        byte[] data = new byte[size];
        RANDOM.nextBytes(data);
        return data;
    }

    /** A file of the given bytes in the phone's storage, as a gallery item. */
    static Uri file(String name, byte[] data) throws IOException {
        // Writes into the app's external files folder. FileOutputStream replaces an existing file
        // of the same name, so tests may reuse names such as b.mp4.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return Uri.fromFile(file);
    }

    /** The gallery's answer: the chosen items. */
    static Intent gallery(Uri... uris) {
        // uris[0] seeds the clip, so at least one Uri is required, and an empty call throws
        // ArrayIndexOutOfBoundsException. The rest are appended in order, which is the order the
        // items take in the grid.
        ClipData clip = ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; i++) {
            clip.addItem(new ClipData.Item(uris[i]));
        }
        Intent intent = new Intent();
        intent.setClipData(clip);
        return intent;
    }

    /**
     * The picker the screen opened (the PictureSelector stand-in) gets the device's answer; its result goes
     * back to the screen, which was stopped meanwhile. photo: bytes the camera writes, else null.
     */
    static void pick(ActivityController<? extends Activity> screen, byte[] photo, Intent result) {
        // getNextStartedActivityForResult consumes the entry, so the selector's Intent is taken
        // before anything else starts an activity.
        ShadowActivity.IntentForResult selector = shadowOf(screen.get()).getNextStartedActivityForResult();
        // Stopping the screen mirrors Android covering it with the selector; it is restarted only
        // after the selector has finished.
        screen.pause().stop();
        // The selector is built from the very Intent the screen started, so it sees the extras the
        // screen set.
        final ActivityController<PictureSelectorActivity> picker =
                Robolectric.buildActivity(PictureSelectorActivity.class, selector.intent).setup();
        // The selector in turn starts the device's camera or gallery for a result; that request is
        // answered below.
        ShadowActivity.IntentForResult device = shadowOf(picker.get()).getNextStartedActivityForResult();
        if (photo != null) {
            // For a camera shot the selector names an output Uri in EXTRA_OUTPUT. Registering a
            // stream on it makes reads of that Uri return the photo bytes, as if the camera had
            // written them.
            Uri output = device.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                    .registerInputStream(output, new ByteArrayInputStream(photo));
        }
        // RESULT_OK, with a null Intent for the camera or the ClipData Intent for the gallery.
        shadowOf(picker.get()).receiveResult(device.intent, Activity.RESULT_OK, result);
        // The selector handles the answer before finishing and need not be done when receiveResult
        // returns, so this polls.
        PcStandIn.waitUntil(() -> picker.get().isFinishing());
        picker.pause().stop().destroy();
        // The order is restart, then result, then resume, because Android delivers
        // onActivityResult before the activity resumes.
        screen.restart();
        // Whatever result code and data the selector set are passed to the screen unchanged.
        shadowOf(screen.get()).receiveResult(selector.intent, shadowOf(picker.get()).getResultCode(),
                shadowOf(picker.get()).getResultIntent());
        screen.resume();
    }

    static RecyclerView grid(Activity screen) {
        RecyclerView grid = screen.findViewById(R.id.image_video_recycler);
        // Measuring and laying out at 1080x1920 makes the RecyclerView bind its tiles as child
        // views; without it getChildAt returns null. Doing this on each call makes the tiles
        // reflect the adapter's latest state.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        return grid;
    }

    /** A screen opened from the gallery (the grid's "choose from the gallery" start). */
    static ActivityController<ImageOrVideoListActivity> openWithGallery() {
        // Calls the screen's static starter with false and 0, reads the Intent back from the
        // application's started activities and builds the screen from it.
        ImageOrVideoListActivity.startIntentActivity(RuntimeEnvironment.getApplication(), false, 0);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(ImageOrVideoListActivity.class, intent).setup();
    }

    private String count(Activity screen, int n) {
        // Builds the counter text, where for n = 3 the argument is "(3/6)"; 6 is the limit at
        // which the grid fills, as deletedItemLeavesCountAndUpload shows.
        return screen.getString(R.string.file_select_res, "(" + n + "/6)");
    }

    private void upload(ImageOrVideoListActivity list) {
        // The mark comes before the tap, so the awaits that follow look at what this upload sends.
        pc.mark();
        // The top-right counter also serves as the send button; the dialog's positive button
        // confirms the upload.
        list.findViewById(R.id.tv_top_right).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Camera tile: a photo, then the add tile's gallery adds two; all three reach the PC whole. */
    @Test
    public void pickedMediaReachThePcAndThePcScreenOpens() throws Exception {
        // MainActivity's camera tile starts this screen, and its Intent is replayed into a new
        // controller.
        MainActivity main = MainActivityTest.open(MainActivity.class);
        main.findViewById(R.id.ll_main_camera).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<ImageOrVideoListActivity> screen =
                Robolectric.buildActivity(ImageOrVideoListActivity.class, intent).setup();
        ImageOrVideoListActivity list = screen.get();
        // Opened from the camera tile, the screen has already asked the selector for a shot. pick
        // answers with a 30000-byte photo and no result Intent, so the grid holds the photo plus
        // the add tile: 2.
        pick(screen, bytes(30000), null);
        assertEquals(2, grid(list).getAdapter().getItemCount());

        // Child 1 is the add tile; it offers a list of sources, and this test picks item 2.
        grid(list).getChildAt(1).performClick();
        ListView sources = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        sources.performItemClick(null, 2, 2);
        // a.jpg's MD5 begins with byte 0xA6: the PC checks all 16 bytes of it.
        pick(screen, null, gallery(file("a.jpg", new byte[50000]), file("b.mp4", bytes(70000))));
        // Two gallery items plus the photo, so the counter reads (3/6).
        assertEquals(count(list, 3), ((TextView) list.findViewById(R.id.tv_top_right)).getText().toString());

        upload(list);
        // The trailing byte follows the number of files: 03 here, and 02 and 05 in the two tests
        // below.
        pc.await("^CMD 0x03 03$");
        pc.await("^FILE a\\.jpg size=50000 md5=ok$");
        pc.await("^FILE b\\.mp4 size=70000 md5=ok$");
        // The camera file's name is not fixed, so any name without spaces matches; only its
        // 30000-byte size is checked.
        pc.await("^FILE \\S+ size=30000 md5=ok$");
        // A finished upload closes the list and opens the remote screen. getByteExtra's default 0
        // makes the mirror_mode check fail if the extra is missing.
        PcStandIn.waitUntil(list::isFinishing);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(RemoteScreenH264TextureActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getByteExtra("mirror_mode", (byte) 0));
    }

    @Test
    public void webpPictureGoesUpAsJpeg() throws Exception {
        ActivityController<ImageOrVideoListActivity> screen = openWithGallery();
        ImageOrVideoListActivity list = screen.get();
        // Compressed from a 16x16 bitmap, so the file holds real WEBP image data for the screen to
        // convert.
        File webp = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "pic.webp");
        FileOutputStream out = new FileOutputStream(webp);
        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.WEBP, 100, out);
        out.close();
        pick(screen, null, gallery(Uri.fromFile(webp), file("b.mp4", bytes(700))));
        upload(list);
        // Two files, so 02.
        pc.await("^CMD 0x03 02$");
        // The picture arrives renamed to .jpg with a size set by the conversion, so any size
        // matches; the video keeps its name and its 700 bytes.
        pc.await("^FILE pic\\.jpg size=\\d+ md5=ok$");
        pc.await("^FILE b\\.mp4 size=700 md5=ok$");
    }

    /** Six fill the grid (no add tile); a deleted item leaves the count, the grid and the upload. */
    @Test
    public void deletedItemLeavesCountAndUpload() throws Exception {
        ActivityController<ImageOrVideoListActivity> screen = openWithGallery();
        ImageOrVideoListActivity list = screen.get();
        Uri[] six = new Uri[6];
        for (int i = 0; i < 6; i++) {
            // Sizes 1000 to 1005 are all different, so each FILE line pins down one file.
            six[i] = file("f" + i + ".jpg", bytes(1000 + i));
        }
        pick(screen, null, gallery(six));
        // Six items and no add tile: the grid is full.
        assertEquals(6, grid(list).getAdapter().getItemCount());
        assertEquals(count(list, 6), ((TextView) list.findViewById(R.id.tv_top_right)).getText().toString());

        // Deleting child 0 removes f0 and leaves five items.
        grid(list).getChildAt(0).findViewById(R.id.grid_delete).performClick();
        // The item count stays 6 because the add tile returns at position 5.
        assertEquals(6, grid(list).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, grid(list).getChildAt(5).findViewById(R.id.grid_add_label).getVisibility());
        assertEquals(count(list, 5), ((TextView) list.findViewById(R.id.tv_top_right)).getText().toString());

        upload(list);
        // Five files go up, f1 to f5, each with its own size.
        pc.await("^CMD 0x03 05$");
        for (int i = 1; i < 6; i++) {
            pc.await("^FILE f" + i + "\\.jpg size=" + (1000 + i) + " md5=ok$");
        }
    }

    @Test
    public void failedUploadShowsFailureAndStays() throws Exception {
        ActivityController<ImageOrVideoListActivity> screen = openWithGallery();
        ImageOrVideoListActivity list = screen.get();
        pick(screen, null, gallery(file("c.jpg", bytes(100))));
        // The answer is posted straight onto the default EventBus rather than coming from the PC.
        // false gives the failure path, and 3 matches the CMD 0x03 uploads above.
        EventBus.getDefault().post(new ReceiveSuccessEvent(false, (byte) 3));
        assertEquals(list.getString(R.string.main_upload_failure), ShadowToast.getTextOfLatestToast());
        // On failure the screen stays open instead of finishing as it does after a successful
        // upload.
        assertFalse(list.isFinishing());
    }
}
