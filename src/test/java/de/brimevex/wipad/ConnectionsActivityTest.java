/*
 * Drives ConnectionsActivity and its two editors end to end under Robolectric. Static helpers
 * launch it through the manifest, drain the main looper, lay out the RecyclerView to reach its
 * view holders, and pick from dialogs. They also run an editor from the request the list started
 * and feed the editor's result back by hand, because activities built this way are not linked to
 * their caller. The tests cover adding, editing, cancelling, deleting and reordering connections,
 * persistence over a restart, a device without Bluetooth, the menu dialogs, and the crash report
 * from a thrown exception through to the mail intent and file deletion.
 */
package de.brimevex.wipad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The connection list, its editors, its menu and the crash report. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionsActivityTest {

    /**
     * Bluetooth support is a static shadow setting shared by all tests, so a test that turns it
     * off must not leave later tests without an adapter.
     */
    @After
    public void bluetoothBack() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
    }

    /**
     * Runs posted main-thread work, such as fragment transactions and dialog shows, before
     * anything is asserted.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * View holders exist only after a layout pass, so the list is measured and laid out at a fixed
     * 1080 by 1920 before a row is looked up.
     */
    static RecyclerView.ViewHolder holder(RecyclerView rv, int position) {
        idle();
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv.findViewHolderForAdapterPosition(position);
    }

    /**
     * Returns null when no fragment with that tag exists, which lets a test assert that no dialog
     * was shown.
     */
    static AlertDialog dialog(FragmentActivity a, String tag) {
        idle();
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null ? null : (AlertDialog) f.getDialog();
    }

    static String title(AlertDialog d) {
        // alertTitle is the title view of the appcompat alert layout.
        return ((TextView) d.findViewById(R.id.alertTitle)).getText().toString();
    }

    static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static List<String> cards(ConnectionsActivity a) {
        RecyclerView rv = a.findViewById(R.id.gConnectionList);
        List<String> cards = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View card = holder(rv, i).itemView;
            cards.add(((TextView) card.findViewById(R.id.gConnectionName)).getText() + " | "
                    + ((TextView) card.findViewById(R.id.gConnectionDescription)).getText());
        }
        return cards;
    }

    /** Starts the app as the launcher does, through the manifest's MAIN/LAUNCHER activity. */
    static ActivityController<ConnectionsActivity> start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("de.brimevex.wipad");
        // Fails if the manifest's launcher entry points at any other activity.
        assertEquals(ConnectionsActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs create, start, resume and makes the activity visible.
        ActivityController<ConnectionsActivity> c = Robolectric.buildActivity(ConnectionsActivity.class, launch).setup();
        idle();
        return c;
    }

    private static ActivityController<ConnectionsActivity> restart(ActivityController<ConnectionsActivity> c) {
        // A full teardown means the new instance gets no saved instance state, so it shows only
        // what was stored.
        c.pause().stop().destroy();
        return start();
    }

    /** Picks an entry of the connection type dialog and returns the editor's request. */
    static Intent chooseType(ConnectionsActivity a, int which) {
        AlertDialog d = dialog(a, "ConnectionTypeDialogFragment");
        // which is the row of the type list: the tests use 0 for the wireless editor and 1 for the
        // IP editor.
        d.getListView().performItemClick(null, which, which);
        idle();
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        // Null when the choice started no editor, as in the missing-Bluetooth case.
        return request == null ? null : request.intent;
    }

    /** Saves in the editor and hands its result back. */
    static void save(ConnectionsActivity a, Intent request, ActivityController<? extends Activity> ec) {
        Activity e = ec.get();
        e.findViewById(R.id.gbSave).performClick();
        // The editor's result code and intent are handed to the list activity as if the system
        // returned them.
        shadowOf(a).receiveResult(request, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
        // Destroying the editor runs its onDestroy, so the wireless editor's receiver is
        // unregistered.
        ec.destroy();
        idle();
    }

    /** Fills the IP editor for the request, saves, and hands its result back. */
    private static void edit(ConnectionsActivity a, Intent request, String name, String ip) {
        // The editor starts from the list's own request, so it sees exactly the extras the list
        // sent.
        ActivityController<EnterIpConnectionActivity> ec = Robolectric.buildActivity(EnterIpConnectionActivity.class, request).setup();
        ((EditText) ec.get().findViewById(R.id.gEditName)).setText(name);
        ((EditText) ec.get().findViewById(R.id.gEditIpAddress)).setText(ip);
        save(a, request, ec);
    }

    static void addIp(ConnectionsActivity a, String name, String ip) {
        // The floating button opens the connection type dialog, the same one the menu item opens.
        a.findViewById(R.id.fab).performClick();
        edit(a, chooseType(a, 1), name, ip);
    }

    private static ConnectionListTouchCallback swiper(ConnectionsActivity a) {
        RecyclerView rv = a.findViewById(R.id.gConnectionList);
        // A fresh callback on the list's own adapter lets tests call onSwiped and onMove directly
        // instead of simulating touch gestures.
        return new ConnectionListTouchCallback(a, (ConnectionListAdapter) rv.getAdapter());
    }

    static RecyclerView.ViewHolder card(ConnectionsActivity a, int position) {
        return holder(a.findViewById(R.id.gConnectionList), position);
    }

    @Test
    public void savedConnectionsAreShownAtStart() {
        ActivityController<ConnectionsActivity> c = start();
        addIp(c.get(), "Lab", "127.0.0.1");
        c = restart(c);
        // A restart keeps only what was stored, so the single saved connection must reappear.
        assertEquals(Collections.singletonList("Lab | Remote IP address 127.0.0.1"), cards(c.get()));
    }

    @Test
    public void addIpConnectionFromMenuAndFab() {
        ConnectionsActivity a = start().get();
        shadowOf(a).clickMenuItem(R.id.action_new_connection);
        Intent request = chooseType(a, 1);
        assertEquals(EnterIpConnectionActivity.class.getName(), request.getComponent().getClassName());
        edit(a, request, "Office", "127.0.0.1");
        addIp(a, "", "localhost");
        // A connection saved with an empty name is shown as "???".
        assertEquals(List.of("Office | Remote IP address 127.0.0.1", "??? | Remote IP address localhost"), cards(a));
    }

    @Test
    public void addWirelessConnectionFromPairedAndScannedDevices() {
        BluetoothDevice paired = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(paired).setName("Paired gateway");
        shadowOf(paired).setBondState(BluetoothDevice.BOND_BONDED);
        // Bonded devices are set before the editor starts, so its list already holds the paired
        // gateway.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(paired));

        ConnectionsActivity a = start().get();
        a.findViewById(R.id.fab).performClick();
        Intent request = chooseType(a, 0);
        ActivityController<EnterBtConnectionActivity> ec = Robolectric.buildActivity(EnterBtConnectionActivity.class, request).setup();
        EnterBtConnectionActivity e = ec.get();
        e.findViewById(R.id.gbScan).performClick();
        // Scan started discovery on the shadow adapter.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        BluetoothDevice found = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(found).setName("Found gateway");
        // Sent as the system would when a device is found; the editor's receiver adds it to the
        // list.
        e.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        idle();

        // The scanned device survives a recreation of the editor.
        e = ec.recreate().get();
        RecyclerView devices = e.findViewById(R.id.gBtDeviceList);
        // Two rows after recreation: the paired gateway and the scanned device, which shows as row
        // 1.
        assertEquals(2, devices.getAdapter().getItemCount());
        assertEquals("66:77:88:99:AA:BB, NOT paired",
                ((TextView) holder(devices, 1).itemView.findViewById(R.id.gBtDeviceDetails)).getText().toString());
        ((EditText) e.findViewById(R.id.gEditName)).setText("Car");
        // Clicking the row's radio button selects that device.
        holder(devices, 1).itemView.findViewById(R.id.gbBtDeviceRadio).performClick();
        save(a, request, ec);
        // The card names the device by the name from details2, while details1 keeps the address.
        assertEquals(List.of("Car | Wireless device Found gateway"), cards(a));
        StringBuilder name = new StringBuilder(), details1 = new StringBuilder(), details2 = new StringBuilder();
        RecyclerView rv = a.findViewById(R.id.gConnectionList);
        ((ConnectionListAdapter) rv.getAdapter()).getItemData(0, name, details1, details2);
        assertEquals("66:77:88:99:AA:BB", details1.toString());
    }

    @Test
    public void noBluetoothShowsNotSupported() {
        // Without Bluetooth, choosing the wireless type starts no editor and shows the dialog
        // tagged "wiPad" instead.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ConnectionsActivity a = start().get();
        a.findViewById(R.id.fab).performClick();
        assertNull(chooseType(a, 0));
        assertEquals("Bluetooth not supported", title(dialog(a, "wiPad")));
    }

    @Test
    public void editSwipeFillsEditorSavesCancelsAndDeletes() {
        ConnectionsActivity a = start().get();
        addIp(a, "Lab", "127.0.0.1");
        addIp(a, "Spare", "localhost");

        // A START swipe opens the editor filled from that row; the END swipe in the reorder test
        // deletes the row.
        swiper(a).onSwiped(card(a, 0), ItemTouchHelper.START);
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        EnterIpConnectionActivity e = Robolectric.buildActivity(EnterIpConnectionActivity.class, request).setup().get();
        assertEquals("Lab", ((EditText) e.findViewById(R.id.gEditName)).getText().toString());
        assertEquals("127.0.0.1", ((EditText) e.findViewById(R.id.gEditIpAddress)).getText().toString());
        edit(a, request, "Lab 2", "127.0.0.2");
        assertEquals("Lab 2 | Remote IP address 127.0.0.2", cards(a).get(0));

        // Back in the editor cancels: the row is put back unchanged.
        swiper(a).onSwiped(card(a, 1), ItemTouchHelper.START);
        request = shadowOf(a).getNextStartedActivityForResult().intent;
        ActivityController<EnterIpConnectionActivity> ec = Robolectric.buildActivity(EnterIpConnectionActivity.class, request).setup();
        // Back sets no RESULT_OK; the result is still handed back, to show the row stays.
        ec.get().onBackPressed();
        shadowOf(a).receiveResult(request, shadowOf(ec.get()).getResultCode(), shadowOf(ec.get()).getResultIntent());
        assertEquals(2, cards(a).size());

        // A cleared name and address delete the connection.
        swiper(a).onSwiped(card(a, 0), ItemTouchHelper.START);
        // Clearing both the name and the address deletes the connection.
        edit(a, shadowOf(a).getNextStartedActivityForResult().intent, "", "");
        assertEquals(List.of("Spare | Remote IP address localhost"), cards(a));
    }

    @Test
    public void deleteAndReorderSurviveRestart() {
        ActivityController<ConnectionsActivity> c = start();
        ConnectionsActivity a = c.get();
        addIp(a, "A", "127.0.0.1");
        addIp(a, "B", "127.0.0.2");
        addIp(a, "C", "127.0.0.3");
        RecyclerView rv = a.findViewById(R.id.gConnectionList);
        // Trace: A, B, C becomes B, C, A, then the END swipe on row 0 removes B, leaving C, A
        // after the restart.
        swiper(a).onMove(rv, card(a, 0), card(a, 2));
        swiper(a).onSwiped(card(a, 0), ItemTouchHelper.END);
        c = restart(c);
        assertEquals(List.of("C | Remote IP address 127.0.0.3", "A | Remote IP address 127.0.0.1"), cards(c.get()));
    }

    @Test
    public void hintAndInfoDialogs() {
        ConnectionsActivity a = start().get();
        shadowOf(a).clickMenuItem(R.id.action_hint);
        assertEquals("How to handle connections", title(dialog(a, "wiPad")));
        // Dismissed first, so the next lookup under the same tag finds the info dialog, not this
        // one.
        dialog(a, "wiPad").dismiss();
        idle();
        shadowOf(a).clickMenuItem(R.id.action_wipad_info);
        assertEquals("wiPad 1.0", title(dialog(a, "wiPad")));
    }

    /**
     * The throw runs on its own thread, so it reaches the default uncaught handler without ending
     * the test; join waits until the report file is written.
     */
    private static void crash(String text) throws InterruptedException {
        Thread t = new Thread(() -> {
            throw new IllegalStateException(text);
        });
        t.start();
        t.join();
    }

    @Test
    public void crashReportIsOfferedAndMailed() throws Exception {
        ActivityController<ConnectionsActivity> c = start();
        File files = c.get().getFilesDir();
        // This entry must appear in the mailed report next to the stack trace.
        ErrorReporter.getInstance().AddCustomData("TcpComm.handleError.StackTrace", "trace text");
        crash("boom");
        // The crash left exactly one file in the files folder.
        assertEquals(1, files.list().length);

        c = restart(c);
        ConnectionsActivity a = c.get();
        // A report file exists, so the restarted list offers to send it.
        AlertDialog d = dialog(a, "wiPad");
        assertEquals("Send Error Log?", title(d));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The started activity is the chooser; the mail intent sits inside its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        String report = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(report.contains("IllegalStateException: boom"));
        assertTrue(report.contains("trace text"));
        // Sending removes the report files.
        assertEquals(0, files.list().length);
    }

    @Test
    public void declinedOrCancelledReportIsDeleted() throws Exception {
        ActivityController<ConnectionsActivity> c = start();
        File files = c.get().getFilesDir();
        crash("first");
        c = restart(c);
        // Declining deletes the report without starting any mail.
        dialog(c.get(), "wiPad").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(0, files.list().length);
        assertNull(shadowOf(c.get()).getNextStartedActivity());

        crash("second");
        c = restart(c);
        // Cancelling deletes the report too, so the third restart shows no dialog.
        dialog(c.get(), "wiPad").cancel();
        idle();
        assertEquals(0, files.list().length);
        c = restart(c);
        assertNull(dialog(c.get(), "wiPad"));
    }
}
