/*
 * Tests the PC link screen: discovery and the resulting list, password login by dialog, stored
 * logins, QR code logins, a refused connection, and the menu's download, about and help entries.
 * Each test points the app at PcStandIn, starts LinkActivity and then polls for the PC's log
 * lines, toasts and list contents, because answers arrive asynchronously. Stored logins live in
 * the MuticastInfo table, which is emptied before each test and read back through storedRow().
 */
package com.mirira.classassistant.activitys;

import static com.mirira.classassistant.activitys.MainActivityTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.mirira.classassistant.PcStandIn;
import com.mirira.classassistant.R;
import com.mirira.classassistant.model.MuticastInfo;
import com.mirira.classassistant.utils.DialogFragmentInput;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

import cn.hugo.android.scanner.CaptureActivity;

@RunWith(RobolectricTestRunner.class)
public class LinkActivityTest {
    /** The login frame's payload starts with the phone's address 10.213.7.1. */
    private static final String LOGIN = "^CMD 0x01 0A D5 07 01 ";
    /**
     * Appended to LOGIN with a trailing $, these bytes match a complete login carrying
     * PcStandIn.PASSWORD.
     */
    private static final String PASSWORD_HEX = "32 34 36 38";
    private ActivityController<LinkActivity> controller;

    /**
     * Empties MuticastInfo, so a login stored by one test cannot make another skip the password
     * dialog.
     */
    @Before
    public void forgetLogins() {
        // The database stand-in keeps its connection across the tests of one JVM.
        new Delete().from(MuticastInfo.class).execute();
    }

    @After
    public void stopScreen() {
        // onStop closes the discovery sockets, so the next test can bind the discovery port again.
        if (controller != null) controller.pause().stop();
    }

    private LinkActivity start() {
        controller = Robolectric.buildActivity(LinkActivity.class).setup();
        // Idling the main looper runs the tasks the activity posted during setup before the test
        // reads its views.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static RecyclerView listed(LinkActivity a) {
        final RecyclerView rv = a.findViewById(R.id.rcv_link_device);
        // Waits for exactly one listed PC with one bound row; a duplicate entry for the same PC
        // would keep the condition false.
        PcStandIn.waitUntil(() -> rv.getAdapter().getItemCount() == 1 && rv.getChildCount() == 1);
        return rv;
    }

    private static String text(android.view.View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void toastIs(final Activity a, final int res) {
        // Polls because the login answer, and the toast it causes, come back asynchronously.
        PcStandIn.waitUntil(() -> a.getString(res).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Counts every MuticastInfo event posted on EventBus that has a unique id, so a test knows how
     * many PC entries arrived whatever the list shows.
     */
    public static class Found {
        final AtomicInteger count = new AtomicInteger();

        @Subscribe
        public void onFound(MuticastInfo info) {
            if (info.getUniqueId() != null) count.incrementAndGet();
        }
    }

    @Test
    public void discoveryListsThePcOnceAndRefreshSearchesAgain() {
        PcStandIn pc = PcStandIn.get();
        pc.pointAppAtIt();
        Found found = new Found();
        // Registered before start() so no early event is missed.
        EventBus.getDefault().register(found);
        pc.mark();
        LinkActivity a = start();

        // The IP label reads "ip:" followed by the phone's address.
        assertEquals("ip:" + PcStandIn.PHONE_IP, text(a.getWindow().getDecorView(), R.id.tv_link_ip));
        // Starting the screen sends this discovery packet.
        pc.await("^DISCOVERY EFEC01000000000000000000040AD50701$");
        RecyclerView rv = listed(a);
        assertEquals(PcStandIn.HOST_NAME, text(rv.getChildAt(0), R.id.tv_link_name));
        // A PC never logged into shows the no-history text.
        assertEquals(a.getString(R.string.link_history_none), text(rv.getChildAt(0), R.id.tv_link_history));

        pc.mark();
        a.onRefresh();
        // A refresh sends the identical packet; await returns the matched line, which is compared
        // in full.
        assertEquals("DISCOVERY EFEC01000000000000000000040AD50701", pc.await("^DISCOVERY "));
        // Two or more events mean both searches were answered. After idling the list still has one
        // row, so a repeat answer does not add one.
        PcStandIn.waitUntil(() -> found.count.get() >= 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rv.getAdapter().getItemCount());
    }

    @Test
    public void withoutWifiOnlyANoticeIsShown() {
        PcStandIn pc = PcStandIn.get();
        pc.pointAppAtIt();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the screen only shows the network notice and leaves the IP label
        // empty.
        shadowOf(cm).setActiveNetworkInfo(null);
        LinkActivity a = start();

        assertEquals(a.getString(R.string.notice_network_error), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(a.getWindow().getDecorView(), R.id.tv_link_ip));
    }

    @Test
    public void wrongThenRightPasswordOpensTheMainMenuAndStoresTheLogin() {
        PcStandIn pc = PcStandIn.get();
        pc.pointAppAtIt();
        LinkActivity a = start();
        listed(a).getChildAt(0).performClick();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming with an empty password only toasts; the dialog stays up.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(a.getString(R.string.notice_pwd_not_null), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.edt_login_pwd)).setText("1357");
        pc.mark();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The typed 1357 follows the address bytes, and the whole returned line is compared.
        assertEquals("CMD 0x01 0A D5 07 01 31 33 35 37", pc.await(LOGIN));
        toastIs(a, R.string.notice_login_failure_pwd_failure);
        // A rejected password brings up a new dialog instance rather than reshowing the old one.
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());

        ((EditText) again.findViewById(R.id.edt_login_pwd)).setText(PcStandIn.PASSWORD);
        ((CheckBox) again.findViewById(R.id.cb_login_remember)).performClick();
        pc.mark();
        // Remember is checked, so the login is stored with its password, remember flag and time.
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pc.await(LOGIN + PASSWORD_HEX + "$");
        assertEquals(MainActivity.class.getName(), started(a));

        MuticastInfo row = storedRow();
        assertNotNull(row);
        assertEquals(PcStandIn.PASSWORD, row.getPwd());
        assertTrue(row.isRemember());
        assertNotNull(row.getTime());
    }

    private static MuticastInfo storedRow() {
        // Finds the row by host name and unique id; executeSingle gives null when none matches.
        return new Select().from(MuticastInfo.class).where("Hostname = ? and UniqueId = ?",
                PcStandIn.HOST_NAME, PcStandIn.UNIQUE_ID).executeSingle();
    }

    @Test
    public void aStoredLoginShowsItsTimeAndSkipsThePasswordDialog() {
        PcStandIn pc = PcStandIn.get();
        pc.pointAppAtIt();
        // A remembered row with a fixed time: the item shows that time after the history label,
        // and a tap logs in without asking.
        MuticastInfo saved = new MuticastInfo();
        saved.setHostname(PcStandIn.HOST_NAME);
        saved.setUniqueId(PcStandIn.UNIQUE_ID);
        saved.setPwd(PcStandIn.PASSWORD);
        saved.setTime("24-01-02 03:04");
        saved.setRemember(true);
        saved.save();
        LinkActivity a = start();
        RecyclerView rv = listed(a);
        assertEquals(a.getString(R.string.link_history_last) + "24-01-02 03:04", text(rv.getChildAt(0), R.id.tv_link_history));

        pc.mark();
        rv.getChildAt(0).performClick();
        pc.await(LOGIN + PASSWORD_HEX + "$");
        assertEquals(MainActivity.class.getName(), started(a));
        // The latest dialog, if any, is not a password AlertDialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void aBusyPcShowsTheFailureAndNoDialog() {
        PcStandIn pc = PcStandIn.get();
        pc.pointAppAtIt();
        LinkActivity a = start();
        listed(a).getChildAt(0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_login_pwd)).setText(PcStandIn.PASSWORD);
        // The PC is told to answer the login command 0x01 with 02. The later tap succeeds, so this
        // reply covers only this login.
        pc.send("answer 01 02");
        pc.mark();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pc.await(LOGIN);
        toastIs(a, R.string.notice_login_failure);
        // The password dialog is dismissed and no screen is started.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());

        // The next tap logs in with the password typed; "remember" was left unchecked, so none is kept.
        pc.mark();
        listed(a).getChildAt(0).performClick();
        pc.await(LOGIN + PASSWORD_HEX + "$");
        assertEquals(MainActivity.class.getName(), started(a));
        // A row is still written, with an empty password and remember off.
        assertEquals("", storedRow().getPwd());
        assertFalse(storedRow().isRemember());
    }

    private static void scan(LinkActivity a, String json) {
        // The scanner icon starts CaptureActivity, and its result carries the code text in the
        // "result" extra.
        a.findViewById(R.id.img_link_scanner_none).performClick();
        Intent scanner = shadowOf(a).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
        shadowOf(a).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("result", json));
    }

    @Test
    public void aScannedCodeLogsInDirectlyAndOneWithoutIpIsRefused() {
        PcStandIn pc = PcStandIn.get();
        pc.pointAppAtIt();
        LinkActivity a = start();
        // An empty Ip list, an object with no fields and text that is not JSON each give the
        // not-linked notice.
        for (String code : new String[]{"{\"Ip\":[],\"CmdPort\":65272,\"PointPort\":65005}", "{}", "hello"}) {
            scan(a, code);
            assertEquals(a.getString(R.string.notice_pc_not_link), ShadowToast.getTextOfLatestToast());
        }

        // A list item tapped before: a wrong password in a code opens no dialog for that item.
        listed(a).getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        pc.mark();
        scan(a, "{\"Ip\":[\"" + pc.ip() + "\"],\"CmdPort\":65272,\"PointPort\":65005,\"Pwd\":\"1357\"}");
        pc.await(LOGIN);
        toastIs(a, R.string.notice_login_failure_pwd_failure);
        // The failure toast shows and no password dialog opens; the latest dialog is the one
        // cancelled above.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        pc.mark();
        // The same code with the right password logs straight into MainActivity.
        scan(a, "{\"Ip\":[\"" + pc.ip() + "\"],\"CmdPort\":65272,\"PointPort\":65005,\"Pwd\":\"" + PcStandIn.PASSWORD + "\"}");
        pc.await(LOGIN + PASSWORD_HEX + "$");
        assertEquals(MainActivity.class.getName(), started(a));
    }

    @Test
    public void aRefusedConnectionShowsAFailureThatATapCloses() {
        PcStandIn pc = PcStandIn.get();
        pc.pointAppAtIt();
        LinkActivity a = start();
        // Nothing listens on the code's command port 1: the connection must go there and fail.
        scan(a, "{\"Ip\":[\"" + pc.ip() + "\"],\"CmdPort\":1,\"PointPort\":65005,\"Pwd\":\"x\"}");
        // The latest dialog is the loading dialog; its message turns to the connect-failure text
        // once the connection is refused.
        final Dialog loading = ShadowDialog.getLatestDialog();
        PcStandIn.waitUntil(() -> a.getString(R.string.notice_connect_failure).equals(text(loading.getWindow().getDecorView(), R.id.tv_loading_msg)));
        assertEquals(a.getString(R.string.notice_pc_not_link), ShadowToast.getTextOfLatestToast());

        // Tapping the loading layout dismisses it.
        loading.findViewById(R.id.ll_loading).performClick();
        assertFalse(loading.isShowing());
    }

    @Test
    public void downloadAddressIsShownAndCopied() {
        PcStandIn.get().pointAppAtIt();
        LinkActivity a = start();
        shadowOf(a).clickMenuItem(R.id.link_menu_load);
        // The download menu item adds a DialogFragmentInput under tag "Tag"; idling lets the
        // fragment transaction commit before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragmentInput input = (DialogFragmentInput) a.getSupportFragmentManager().findFragmentByTag("Tag");
        assertEquals("http://www.vendor-intl.example/", text(input.getView(), R.id.tv_url));

        // Copying puts the shown address on the clipboard and removes the fragment.
        input.getView().findViewById(R.id.tv_copyUrl).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://www.vendor-intl.example/", clipboard.getText().toString());
        assertNull(a.getSupportFragmentManager().findFragmentByTag("Tag"));
    }

    @Test
    public void aboutAndConnectionHelpOpen() {
        PcStandIn.get().pointAppAtIt();
        LinkActivity a = start();
        shadowOf(a).clickMenuItem(R.id.link_menu_about);
        Intent about = shadowOf(a).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // The about screen shows the app name and a version label.
        AboutActivity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        android.view.View root = aboutScreen.getWindow().getDecorView();
        assertEquals(a.getString(R.string.app_name), text(root, R.id.tv_about_name));
        assertEquals("Version 1.0", text(root, R.id.tv_about_version));

        // Both connection links start the same help screen.
        for (int id : new int[]{R.id.tv_connection, R.id.tv_connectionTwo}) {
            a.findViewById(id).performClick();
            Intent help = shadowOf(a).getNextStartedActivity();
            assertEquals(ConnectionInstructionActivity.class.getName(), help.getComponent().getClassName());
        }
        // Built without an Intent, the help screen shows the connection title in its top bar.
        ConnectionInstructionActivity help = Robolectric.buildActivity(ConnectionInstructionActivity.class).setup().get();
        assertEquals(a.getString(R.string.connection_title), text(help.getWindow().getDecorView(), R.id.tv_top_title));
    }
}
