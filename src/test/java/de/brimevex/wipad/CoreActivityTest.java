package de.brimevex.wipad;

import static de.brimevex.wipad.ConnectionsActivityTest.addIp;
import static de.brimevex.wipad.ConnectionsActivityTest.card;
import static de.brimevex.wipad.ConnectionsActivityTest.dialog;
import static de.brimevex.wipad.ConnectionsActivityTest.holder;
import static de.brimevex.wipad.ConnectionsActivityTest.idle;
import static de.brimevex.wipad.ConnectionsActivityTest.message;
import static de.brimevex.wipad.ConnectionsActivityTest.start;
import static de.brimevex.wipad.ConnectionsActivityTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import de.brimevex.wipad.ui.datasources.DataSourceListTouchCallback;
import de.brimevex.wipad.ui.datasources.DataSourcesFragment;
import de.brimevex.wipad.ui.scripts.ScriptListTouchCallback;
import de.brimevex.wipad.ui.scripts.ScriptsFragment;
import de.brimevex.wipad.ui.threads.ThreadListTouchCallback;
import de.brimevex.wipad.ui.threads.ThreadsFragment;
import de.brimevex.wipad.ui.log.LogListTouchCallback;
import de.brimevex.wipad.ui.log.LogFragment;
import gateway.GatewayStub;

/** A connection card opened against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CoreActivityTest {
    /**
     * Replaced in gatewayInfoOfAFirstGenerationGateway; stopGateway closes whichever instance is
     * current at the end of the test.
     */
    private GatewayStub mStub;
    /**
     * Controllers still alive, destroyed in stopGateway in the order they were opened; a test that
     * destroys one itself must remove it here, or it would be driven through pause/stop/destroy a
     * second time.
     */
    private final List<ActivityController<?>> mOpened = new ArrayList<>();

    /**
     * Single place where stubs are built, so a test can swap the file scenario for an inline
     * StringReader one.
     */
    private static GatewayStub stub(Reader scenario) throws IOException {
        return new GatewayStub(scenario);
    }

    @Before
    public void startGateway() throws IOException {
        // The path is resolved against the working directory of the test run.
        mStub = stub(new FileReader("stubs/gateway/scenario.txt", StandardCharsets.UTF_8));
        // Must be listening before a test taps an IP card, because CoreActivity starts connecting
        // as soon as it is set up.
        mStub.listen(GatewayStub.DEFAULT_PORT);
    }

    @After
    public void stopGateway() throws IOException {
        // Activities go down first, so their connections end while the stub is still open.
        for (ActivityController<?> c : mOpened)
            c.pause().stop().destroy();
        mStub.close();
    }

    /**
     * Polls because the connection works on other threads while Robolectric runs the UI on the
     * test thread. Each round idles the main looper, so posted callbacks land before the condition
     * is read, then sleeps 20 ms. A condition that turns true on the third round returns after two
     * sleeps. Past the 15 s deadline, or on interrupt, the test fails with an AssertionError
     * instead of hanging.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The fragment in nav_host_fragment: the current tab, or ProgressBarFragment while the
     * connection is still being made.
     */
    private static Fragment shown(CoreActivity core) {
        return core.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
    }

    /** Adds an IP card for 127.0.0.1, taps it and opens the core screen it starts. */
    private ActivityController<CoreActivity> openIpCard() {
        // The tap only records the CoreActivity intent on the list's shadow; open then builds the
        // activity from it.
        ConnectionsActivity list = start().get();
        addIp(list, "Gateway", "127.0.0.1");
        card(list, 0).itemView.performClick();
        return open(shadowOf(list).getNextStartedActivity());
    }

    private ActivityController<CoreActivity> open(Intent intent) {
        // Guards that the tap started CoreActivity and not another screen; setup then runs create,
        // start and resume.
        assertEquals(CoreActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<CoreActivity> c = Robolectric.buildActivity(CoreActivity.class, intent).setup();
        mOpened.add(c);
        return c;
    }

    /**
     * Ready means the progress fragment is gone, exactly two scripts and at least two threads are
     * listed. The thread count is only a lower bound because scriptsStartAndChangeAutorun lets it
     * grow to three.
     */
    private static CoreActivity connected(ActivityController<CoreActivity> c) {
        CoreActivity core = c.get();
        waitFor("the connection", () -> !(shown(core) instanceof ProgressBarFragment) && core.getScriptListAdapter().getItemCount() == 2
                && core.getThreadListAdapter().getItemCount() >= 2);
        return core;
    }

    /**
     * Selects the tab through the BottomNavigationView as a user would; the idle lets the fragment
     * transaction finish before callers look up views of the new tab.
     */
    private static void tab(CoreActivity core, int id) {
        ((BottomNavigationView) core.findViewById(R.id.nav_view)).setSelectedItemId(id);
        idle();
    }

    private static String text(RecyclerView.ViewHolder vh, int id) {
        return ((TextView) vh.itemView.findViewById(id)).getText().toString();
    }

    /**
     * One string per adapter position, in adapter order, read from view id of the holder that
     * holder() provides for that position.
     */
    private static List<String> rows(RecyclerView rv, int id) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
            rows.add(text(holder(rv, i), id));
        return rows;
    }

    @Test
    public void ipCardConnectsShowsTabsAndQueriesTheGateway() {
        CoreActivity core = connected(openIpCard());
        // The data-source tab is the one shown first after a fresh connection.
        assertTrue(shown(core) instanceof DataSourcesFragment);
        assertEquals(5, ((BottomNavigationView) core.findViewById(R.id.nav_view)).getMenu().size());
        // The title comes from the card's name, not from its address.
        assertEquals("Gateway", core.getTitle().toString());
        // Parameter 272 arrives after the connection is ready, so it is waited for separately; it
        // is then read as seconds and must lie within 60 s of currentTimeMillis / 1000.
        waitFor("the time", () -> mStub.param(272) != null);
        // containsAll ignores order and repeats: only that each of these data ids reached the
        // stub.
        assertTrue(mStub.received().containsAll(List.of(70, 77, 48)));
        assertTrue(Math.abs(Long.parseLong(mStub.param(272)) - System.currentTimeMillis() / 1000) < 60);
    }

    @Test
    public void failedConnectShowsNotConnectedAndOkCloses() throws IOException {
        mStub.close();
        CoreActivity core = openIpCard().get();
        waitFor("the dialog", () -> dialog(core, "wiPad") != null);
        assertEquals("Not connected", title(dialog(core, "wiPad")));
        // Only the text before the first colon is compared; whatever follows it is not checked.
        assertEquals("Connnecting to IP address 127.0.0.1 failed", message(dialog(core, "wiPad")).split(":")[0]);
        dialog(core, "wiPad").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // OK closes the screen, and the failure is also kept as the single log entry.
        assertTrue(core.isFinishing());
        assertEquals(1, core.getLogListAdapter().getItemCount());
    }

    /** The RFCOMM socket to 00:11:22:33:44:55, served by the stand-in; its connect waits for unblockConnect. */
    private ShadowBluetoothSocket rfcomm() throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        ShadowBluetoothSocket streams = shadowOf(socket);
        Thread gateway = new Thread(() -> {
            try {
                // serve blocks until the streams end, which is why it runs outside the test
                // thread.
                mStub.serve(streams.getOutputStreamSink(), streams.getInputStreamFeeder());
            } catch (IOException e) {
                // The app closed the socket.
            }
        });
        gateway.start();
        streams.blockConnect();
        return streams;
    }

    @Test
    public void connectionMadeWhileAwayShowsItsTabsAndDialogsOnReturn() throws IOException {
        ShadowBluetoothSocket streams = rfcomm();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CoreActivity.class)
                .putExtra("de.brimevex.wipad.connection_type", MyDefs.ConnectionType.BLUETOOTH.ordinal())
                .putExtra("de.brimevex.wipad.connection_details1", "00:11:22:33:44:55")
                .putExtra("de.brimevex.wipad.connection_details2", "Gateway");
        // The intent carries the Bluetooth type and details directly. The activity is stopped and
        // its state saved before the connect may complete, so the whole connection happens while
        // the screen is in the background.
        ActivityController<CoreActivity> c = open(intent).pause().stop().saveInstanceState(new Bundle());
        streams.unblockConnect();
        CoreActivity core = connected(c);
        // The menu click after restart and resume shows the dialog can still be opened once the
        // screen returns.
        c.restart().resume();
        shadowOf(core).clickMenuItem(R.id.action_gateway_info);
        waitFor("the info", () -> dialog(core, "wiPad") != null);
    }

    @Test
    public void driversDropPacketsWhileConnecting() {
        // Both drivers are opened with empty details. The receiver tries to send a packet the
        // moment it is told Connecting, and the assertion right after open needs exactly one such
        // attempt during open, refused with false.
        for (IWiCommDriver driver : new IWiCommDriver[]{new TcpComm(), new BtComm()}) {
            List<Boolean> sent = new ArrayList<>();
            driver.open(new IWiCommReceiver() {
                public void connectionStateChanged(ConnectionState state, String info) {
                    if (state == ConnectionState.Connecting)
                        sent.add(driver.sendPacket(new WiPacket(1, 70, 0)));
                }
                public void packetReceived(WiPacket pkt) {}
                public void errorHappened(ErrorType type, ErrorSource source, String message) {}
            }, "", "");
            assertEquals(List.of(false), sent);
        }
    }

    @Test
    public void wirelessCardEnablesBluetoothAndConnectsOverRfcomm() throws Exception {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        // With Bluetooth off, tapping the card must first ask the user to switch it on.
        shadowOf(bt).setEnabled(false);
        ShadowBluetoothSocket streams = rfcomm();

        ConnectionsActivity list = start().get();
        list.findViewById(R.id.fab).performClick();
        // The editor intent gets the device address and name before EnterBtConnectionActivity is
        // set up with it, so the saved card holds those values.
        Intent editor = ConnectionsActivityTest.chooseType(list, 0);
        editor.putExtra("de.brimevex.wipad.connection_details1", "00:11:22:33:44:55")
                .putExtra("de.brimevex.wipad.connection_details2", "Gateway");
        ConnectionsActivityTest.save(list, editor, Robolectric.buildActivity(EnterBtConnectionActivity.class, editor).setup());
        card(list, 0).itemView.performClick();
        // The enable request is the next started-for-result intent; the adapter is switched on
        // before the OK result is delivered, so the list goes on to start CoreActivity.
        Intent enable = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(bt).setEnabled(true);
        shadowOf(list).receiveResult(enable, Activity.RESULT_OK, null);

        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals("00:11:22:33:44:55", intent.getStringExtra("de.brimevex.wipad.connection_details1"));
        ActivityController<CoreActivity> c = open(intent);
        idle();
        // While unblockConnect has not been called, the connect is still pending, so the progress
        // fragment is shown.
        assertTrue(shown(c.get()) instanceof ProgressBarFragment);
        streams.unblockConnect();
        CoreActivity core = connected(c);
        assertEquals(List.of("Blink.lua", "Logger.lua"), rowsOf(core, R.id.navigation_scripts, R.id.gScriptList, R.id.gScriptName));
    }

    /**
     * Switches to the given tab first, because a list view exists only while its tab is shown.
     */
    private static List<String> rowsOf(CoreActivity core, int tab, int list, int field) {
        tab(core, tab);
        return rows(core.findViewById(list), field);
    }

    @Test
    public void dataSourcesAreSortedAndCheckedIntoTheMonitor() {
        CoreActivity core = connected(openIpCard());
        // Data sources arrive after the connection is ready, so their count is waited for
        // separately.
        waitFor("data", () -> core.getDataSourceListAdapter().getItemCount() == 4);
        RecyclerView rv = core.findViewById(R.id.gDataSourceList);
        List<String> names = rows(rv, R.id.gDataSourceNameValue);
        assertEquals(4, names.size());
        // Rows are sorted by name and show "name: value"; only the prefixes are checked because
        // values change with time.
        assertTrue(names.get(0).startsWith("Counter: "));
        assertTrue(names.get(1).startsWith("Relay: "));
        assertTrue(names.get(2).startsWith("Status: ok "));
        assertTrue(names.get(3).startsWith("Temperature: "));
        assertTrue(text(holder(rv, 0), R.id.gDataSourceDetails).startsWith("Timestamp "));

        // Position 3 is Temperature after sorting; ticking it adds that name to the monitor
        // adapter.
        holder(rv, 3).itemView.findViewById(R.id.gbCheckbox).performClick();
        assertEquals(List.of("Temperature"), List.of(core.getMonitorListAdapter().getAllItems()));
        core.findViewById(R.id.gbCheckAll).performClick();
        assertEquals(4, core.getMonitorListAdapter().getAllItems().length);
        core.findViewById(R.id.gbUncheckAll).performClick();
        assertEquals(0, core.getMonitorListAdapter().getAllItems().length);

        // The swipe callback is built by hand and onSwiped is called directly, with no real
        // gesture; swiping END removes row 0.
        new DataSourceListTouchCallback((DataSourcesFragment) shown(core), core.getDataSourceListAdapter())
                .onSwiped(holder(rv, 0), ItemTouchHelper.END);
        assertEquals(3, core.getDataSourceListAdapter().getItemCount());
        core.findViewById(R.id.gbRemoveAll).performClick();
        assertEquals(0, core.getDataSourceListAdapter().getItemCount());
    }

    @Test
    public void monitorShowsLatestValuesAndIsRememberedForTheNextVisit() {
        ActivityController<CoreActivity> c = openIpCard();
        CoreActivity core = connected(c);
        waitFor("data", () -> core.getDataSourceListAdapter().getItemCount() == 4);
        holder(core.findViewById(R.id.gDataSourceList), 3).itemView.findViewById(R.id.gbCheckbox).performClick();
        tab(core, R.id.navigation_monitor);
        RecyclerView rv = core.findViewById(R.id.gMonitorList);
        // The monitor row shows nothing useful until a value arrives; it is then formatted with
        // exactly three decimals.
        waitFor("a value", () -> rows(rv, R.id.gMonitorValue).get(0).matches("\\d+\\.\\d{3}"));
        assertEquals(List.of("Temperature"), rows(rv, R.id.gMonitorDetails));

        // The first screen is destroyed and dropped from mOpened before a second card is opened.
        // The second screen opens straight on the monitor tab with Temperature, so both survive
        // from one activity to the next.
        c.pause().stop().destroy();
        mOpened.remove(c);
        CoreActivity next = connected(openIpCard());
        assertTrue(shown(next) instanceof de.brimevex.wipad.ui.monitor.MonitorFragment);
        assertEquals(List.of("Temperature"), List.of(next.getMonitorListAdapter().getAllItems()));
    }

    @Test
    public void scriptsStartAndChangeAutorun() {
        CoreActivity core = connected(openIpCard());
        tab(core, R.id.navigation_scripts);
        RecyclerView rv = core.findViewById(R.id.gScriptList);
        // Row 0 is Blink.lua, whose autorun is on at the start.
        assertEquals("Autorun on  |  Size 2.5 kB", text(holder(rv, 0), R.id.gScriptDetails));

        holder(rv, 1).itemView.findViewById(R.id.gbStartScript).performClick();
        assertEquals("Starting Logger.lua (once more)", ShadowToast.getTextOfLatestToast());
        // Starting a script adds a thread: two from the connection plus this one make three.
        waitFor("the new thread", () -> core.getThreadListAdapter().getItemCount() == 3);

        // Records the start positions of item-range changes. Cancelling the first autorun question
        // must redraw only row 1, the row that was swiped.
        List<Integer> redrawn = new ArrayList<>();
        core.getScriptListAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            public void onItemRangeChanged(int positionStart, int itemCount) {
                redrawn.add(positionStart);
            }
        });
        ScriptListTouchCallback swipe = new ScriptListTouchCallback((ScriptsFragment) shown(core), core.getScriptListAdapter());
        swipe.onSwiped(holder(rv, 1), ItemTouchHelper.START);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertEquals(List.of(1), redrawn);
        // Swiping row 0 and confirming flips its autorun; the row text changes at once, before the
        // gateway answers.
        swipe.onSwiped(holder(rv, 0), ItemTouchHelper.START);
        android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Change autorun of script Blink.lua?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Autorun off  |  Size 2.5 kB", text(holder(rv, 0), R.id.gScriptDetails));
        // Data id 71 is waited for, then 73 must also have reached the stub by that time.
        waitFor("the autorun change", () -> mStub.received().contains(71));
        assertTrue(mStub.received().contains(73));
    }

    @Test
    public void threadsAreKilledByButtonAndSwipe() {
        CoreActivity core = connected(openIpCard());
        tab(core, R.id.navigation_threads);
        RecyclerView rv = core.findViewById(R.id.gThreadList);
        // Threads are sorted by name; main is row 1 and has ID 1.
        assertEquals(List.of("Blink.lua", "main"), rows(rv, R.id.gThreadName));
        assertTrue(text(holder(rv, 1), R.id.gThreadDetails).startsWith("ID 1  |  Started at "));

        holder(rv, 1).itemView.findViewById(R.id.gbKillThread).performClick();
        assertEquals("Terminating main", ShadowToast.getTextOfLatestToast());
        // The row goes only when the list count drops, which happens after the kill has gone
        // through the connection.
        waitFor("the kill", () -> core.getThreadListAdapter().getItemCount() == 1);
        assertEquals(List.of("Blink.lua"), rows(rv, R.id.gThreadName));

        // Swiping END kills the remaining thread, emptying the list.
        new ThreadListTouchCallback((ThreadsFragment) shown(core), core.getThreadListAdapter())
                .onSwiped(holder(rv, 0), ItemTouchHelper.END);
        waitFor("the second kill", () -> core.getThreadListAdapter().getItemCount() == 0);
    }

    /**
     * Reads the colour of the row's marker view; the cast requires its background to be a
     * ColorDrawable.
     */
    private static int marker(RecyclerView rv, int position) {
        return ((ColorDrawable) holder(rv, position).itemView.findViewById(R.id.gLogMarker).getBackground()).getColor();
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given one exactly;
     * it finds a message shown anywhere in the window without knowing its view id.
     */
    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
            return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (hasText(((ViewGroup) v).getChildAt(i), text))
                    return true;
        return false;
    }

    @Test
    public void logShowsReportsWithMarkersAndAnErrorSnackbar() {
        CoreActivity core = connected(openIpCard());
        waitFor("the reports", () -> core.getLogListAdapter().getItemCount() == 3);
        // The script error also appears as text somewhere in the window, found with hasText.
        assertTrue(hasText(core.getWindow().getDecorView(), "Logger.lua:12: attempt to index a nil value"));
        tab(core, R.id.navigation_log);
        RecyclerView rv = core.findViewById(R.id.gLogList);
        assertEquals(List.of("Gateway started", "Battery low", "Logger.lua:12: attempt to index a nil value"), rows(rv, R.id.gLogText));
        assertTrue(text(holder(rv, 0), R.id.gLogDetails).startsWith("Hardware  |  Received at "));
        assertTrue(text(holder(rv, 2), R.id.gLogDetails).startsWith("Script  |  "));
        // Each of the three reports has its own marker colour, read from its row.
        assertEquals(0xFF888A85, marker(rv, 0));
        assertEquals(0xFFFCAF3E, marker(rv, 1));
        assertEquals(0xFFEF2929, marker(rv, 2));

        // Swiping END removes the first report; the other two keep their order.
        new LogListTouchCallback((LogFragment) shown(core), core.getLogListAdapter()).onSwiped(holder(rv, 0), ItemTouchHelper.END);
        assertEquals(List.of("Battery low", "Logger.lua:12: attempt to index a nil value"), rows(rv, R.id.gLogText));
        tab(core, R.id.navigation_monitor);
        // Leaving the log tab leaves the log adapter with no observers.
        assertFalse(core.getLogListAdapter().hasObservers());
    }

    @Test
    public void coreMenuGatewayInfoRestartClearAndHint() {
        CoreActivity core = connected(openIpCard());
        shadowOf(core).clickMenuItem(R.id.action_gateway_info);
        waitFor("the info", () -> dialog(core, "wiPad") != null);
        assertEquals("Info about remote hardware", title(dialog(core, "wiPad")));
        // The info text is built from the parameters the stub reports.
        assertEquals("Hardware:\nGateway GW-200, Rev. C\n\nSoftware:\nWiCore2 2.4.1\nCoSw 3.1", message(dialog(core, "wiPad")));
        dialog(core, "wiPad").dismiss();

        shadowOf(core).clickMenuItem(R.id.action_restart_vm);
        assertEquals("Script VM in gateway restarted", ShadowToast.getTextOfLatestToast());
        // The VM restart brings one more report: the three from the connection plus this one make
        // four.
        waitFor("the restart report", () -> core.getLogListAdapter().getItemCount() == 4);

        // Data is waited for first, so clearing is shown to empty a full list. Clear empties data
        // sources and log but keeps the two scripts.
        waitFor("data", () -> core.getDataSourceListAdapter().getItemCount() == 4);
        shadowOf(core).clickMenuItem(R.id.action_clear);
        assertEquals(0, core.getDataSourceListAdapter().getItemCount());
        assertEquals(0, core.getLogListAdapter().getItemCount());
        assertEquals(2, core.getScriptListAdapter().getItemCount());

        shadowOf(core).clickMenuItem(R.id.action_hint);
        // The hint dialog reuses the dialog tag "wiPad"; the info dialog was dismissed above.
        assertEquals("How to handle list items", title(dialog(core, "wiPad")));
    }

    @Test
    public void gatewayInfoOfAFirstGenerationGateway() throws IOException {
        mStub.close();
        // The inline scenario gives the three parameters the info text needs, plus two scripts and
        // two threads, just enough for connected() to accept the connection.
        mStub = stub(new StringReader("param 1 CoreSw\nparam 2 1.0\nparam 3 5.2\nscript a 0 1\nscript b 0 1\nthread 1 0 0 t\nthread 2 0 0 u\n"));
        mStub.listen(GatewayStub.DEFAULT_PORT);
        CoreActivity core = connected(openIpCard());
        shadowOf(core).clickMenuItem(R.id.action_gateway_info);
        waitFor("the info", () -> dialog(core, "wiPad") != null);
        // With these parameters, the hardware line is a fixed first-generation name, and the
        // software line joins all three parameters.
        assertEquals("Hardware:\nbrimeVexCore (1. generation)\n\nSoftware:\nCoreSw 1.0, CoSw 5.2", message(dialog(core, "wiPad")));
    }

    @Test
    public void backAsksThenDisconnects() {
        ActivityController<CoreActivity> c = openIpCard();
        CoreActivity core = connected(c);
        // Back only asks; the screen keeps running until the positive button is pressed.
        core.onBackPressed();
        assertEquals("Disconnecting", title(dialog(core, "wiPad")));
        assertFalse(core.isFinishing());
        dialog(core, "wiPad").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(core.isFinishing());
        c.pause().stop().destroy();
        mOpened.remove(c);
        // After the screen is destroyed, data id 14 must reach the stub.
        waitFor("the close request", () -> mStub.received().contains(14));
    }

    @Test
    public void recreatedScreenKeepsListsAndTab() {
        ActivityController<CoreActivity> c = openIpCard();
        CoreActivity core = connected(c);
        waitFor("the reports", () -> core.getLogListAdapter().getItemCount() == 3);
        // One of the three reports is removed so that two are carried through the recreation.
        core.getLogListAdapter().removeItem(0);
        tab(core, R.id.navigation_threads);
        // recreate swaps in a new activity under the same controller, so connected(c) waits on the
        // new one for its own connection.
        c.recreate();
        CoreActivity again = connected(c);
        assertTrue(shown(again) instanceof ThreadsFragment);
        assertEquals(R.id.navigation_threads, ((BottomNavigationView) again.findViewById(R.id.nav_view)).getSelectedItemId());
        assertEquals(List.of("Blink.lua", "main"), rows(again.findViewById(R.id.gThreadList), R.id.gThreadName));
        // The two kept reports, then the three that the new connection brings.
        waitFor("the new reports", () -> again.getLogListAdapter().getItemCount() == 5);
        // The first three rows are the two carried reports followed by the first report of the new
        // connection.
        assertEquals(List.of("Battery low", "Logger.lua:12: attempt to index a nil value", "Gateway started"),
                rowsOf(again, R.id.navigation_log, R.id.gLogList, R.id.gLogText).subList(0, 3));
    }
}
