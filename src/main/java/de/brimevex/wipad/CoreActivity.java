/*
 * Runs one connection session to a remote gateway: it opens a WiCommunicator with the connection
 * parameters from the launching intent and shows a progress bar until the link reports Connected,
 * then switches to a bottom-navigation view of five list screens. Packets from the communicator
 * are decoded in packetReceived and fed into five list adapters, which the fragments reach through
 * the getters, while requests go out through sendPacket. Monitored data source names persist in
 * private preferences across launches, whereas all adapter contents and the selected tab go into
 * the instance bundle. The mIsUiAlive flag, cleared when state is saved and set again on resume,
 * gates the dialogs, toasts and snackbars raised from communicator callbacks.
 */
package de.brimevex.wipad;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.navigation.ui.AppBarConfiguration;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;

import de.brimevex.wipad.ui.datasources.DataSourceListAdapter;
import de.brimevex.wipad.ui.datasources.DataSourcesFragment;
import de.brimevex.wipad.ui.log.LogFragment;
import de.brimevex.wipad.ui.log.LogListAdapter;
import de.brimevex.wipad.ui.monitor.MonitorFragment;
import de.brimevex.wipad.ui.monitor.MonitorListAdapter;
import de.brimevex.wipad.ui.scripts.ScriptListAdapter;
import de.brimevex.wipad.ui.scripts.ScriptsFragment;
import de.brimevex.wipad.ui.threads.ThreadListAdapter;
import de.brimevex.wipad.ui.threads.ThreadsFragment;

/**
 * The receiver side lets the communicator call back into this screen, the sender side forwards to
 * that same communicator, and the dialog callback reacts to the two dialog ids declared below.
 */
public class CoreActivity extends AppCompatActivity implements  BottomNavigationView.OnNavigationItemSelectedListener, IWiCommReceiver, IWiCommSender, IMyDialogCallback {

    /**
     * Bundle key for the selected tab id.
     */
    private final String KEY_CURRENT_FRAGMENT_ID = "CoreCurrentFragmentId";
    /**
     * Ids handed to MyDialog and compared in DoPositiveClick and OnCancel; the hint dialog uses 0,
     * which no callback branch handles.
     */
    private final int DIALOGID_NOT_CONNECTED = 1000;
    private final int DIALOGID_BACKBUTTON_PRESSED = 1001;

    /**
     * The count is stored under the first key and each name under the prefix plus its index, so
     * two monitored items are written as "CheckedDataSource_0" and "CheckedDataSource_1".
     */
    private final String KEY_NUM_CHECKED_DATASOURCES = "NumCheckedDataSources";
    private final String KEY_CHECKED_DATASOURCE = "CheckedDataSource_";

    /**
     * Created in onCreate before any restore or preference load, because both write into them;
     * they live as long as this activity.
     */
    private DataSourceListAdapter mDataSourceListAdapter;
    private MonitorListAdapter mMonitorListAdapter;
    private ScriptListAdapter mScriptListAdapter;
    private ThreadListAdapter mThreadListAdapter;
    private LogListAdapter mLogListAdapter;

    private WiCommunicator mWiComm;
    /**
     * Non-null only while a gateway-info read is running; packetReceived hands it the parameter
     * replies and drops it once it reports completion.
     */
    private RemoteInfoReader mRemoteInfoReader;
    private boolean mIsUiAlive;
    /**
     * Menu id of the selected tab; it is saved in the bundle and is the item setCoreView selects.
     */
    private int mCurrentFragmentId;

    private String mConnectionName, mConnectionDetails1, mConnectionDetails2;
    private MyDefs.ConnectionType mConnectionType;

    private Handler mMonitorTicker;
    /**
     * Calls the monitor adapter's tick every 4000 ms on the handler's thread and reschedules
     * itself each time, so it runs until onDestroy removes it.
     */
    private Runnable mRunnableTick = new Runnable() {
        @Override
        public void run() {
            mMonitorListAdapter.tick();
            mMonitorTicker.postDelayed(this, 4000L);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_core);

        // keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // show progress bar immediately
        ProgressBarFragment pbf = new ProgressBarFragment();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(R.id.nav_host_fragment, pbf);
        fragmentTransaction.commit();

        // create lists for items, restore info from last save, or create the core view
        Intent intent = getIntent();
        mConnectionName = intent.getStringExtra("de.brimevex.wipad.connection_name");
        // The type travels as an enum ordinal; a missing extra gives 0 and so the first
        // ConnectionType, and an ordinal outside the enum throws here.
        int connectTypeAsInt = intent.getIntExtra("de.brimevex.wipad.connection_type", 0);
        mConnectionType = MyDefs.ConnectionType.values()[connectTypeAsInt];
        mConnectionDetails1 = intent.getStringExtra("de.brimevex.wipad.connection_details1");
        mConnectionDetails2 = intent.getStringExtra("de.brimevex.wipad.connection_details2");
        setTitle(mConnectionName);
        mIsUiAlive = true;
        // Default tab, which a restored bundle can override and which setCoreView turns into the
        // monitor tab when monitored items exist.
        mCurrentFragmentId = R.id.navigation_datasources;

        mMonitorTicker = new Handler();
        mMonitorTicker.postDelayed(mRunnableTick, 4000L); // call after 4 seconds

        mDataSourceListAdapter = new DataSourceListAdapter(this);
        mMonitorListAdapter = new MonitorListAdapter(this);
        mScriptListAdapter = new ScriptListAdapter(this);
        mThreadListAdapter = new ThreadListAdapter(this);
        mLogListAdapter = new LogListAdapter(this);

        // A recreated screen gets every list back from the bundle, while a fresh start only
        // reloads the monitored names from preferences.
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }
        else {
            loadCheckedDataSources();
        }

        // initiate lower layer
        mWiComm = new WiCommunicator(this);
        mWiComm.open(mConnectionType, mConnectionDetails1, mConnectionDetails2);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int destination = item.getItemId();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // The fragment is looked up by the menu id; when none is found, a new one is built for the
        // tab, and any id other than the first four gets a LogFragment.
        Fragment f = fm.findFragmentById(destination);

        if (f == null) {
            if (destination == R.id.navigation_datasources)
                f = new DataSourcesFragment();

            else if (destination == R.id.navigation_monitor)
                f = new MonitorFragment();

            else if (destination == R.id.navigation_scripts)
                f = new ScriptsFragment();

            else if (destination == R.id.navigation_threads)
                f = new ThreadsFragment();

            else
                f = new LogFragment();
        }

        fragmentTransaction.replace(R.id.nav_host_fragment, f);
        // The connection can come up while the screen is away, after its state was saved.
        fragmentTransaction.commitAllowingStateLoss();
        // Recorded so the tab survives recreation through onSaveInstanceState.
        mCurrentFragmentId = destination;
        return true;
    }

    /**
     * Runs on every Connected state, including after a reconnect. The listener must be set before
     * setSelectedItemId, because selecting the item calls onNavigationItemSelected, which is what
     * replaces the progress bar.
     */
    private void setCoreView() {
        // show core view
        BottomNavigationView navView = findViewById(R.id.nav_view);

        // Passing each menu ID as a set of Ids because each menu should be considered as top level destinations.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_datasources, R.id.navigation_monitor, R.id.navigation_scripts,
                R.id.navigation_threads, R.id.navigation_log)
                .build();

        navView.setOnNavigationItemSelectedListener(this);

        // A non-empty monitor list wins over the saved tab; for example, a restored data-sources
        // tab with two monitored names opens on the monitor tab.
        if (mMonitorListAdapter.getAllItems().length > 0) {
            mCurrentFragmentId = R.id.navigation_monitor;
        }
        navView.setSelectedItemId(mCurrentFragmentId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_core, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_gateway_info:
                // read gateway info only when connected yet
                if (mWiComm.getConnectionState() == ConnectionState.Connected) {
                    mRemoteInfoReader = new RemoteInfoReader(this);
                    mRemoteInfoReader.start();
                }
                return true;

            case R.id.action_restart_vm:
                if (mWiComm.getConnectionState() == ConnectionState.Connected) {
                    // The request has an empty payload, and the toast is shown right after sending
                    // without waiting for any reply from the gateway.
                    WiPacket restartReq = new WiPacket(getNextTransactionId(), RemoteProtocol.RPDID_LUA_RESET, 0);
                    sendPacket(restartReq);

                    // show message "VM restarted!"
                    Context context = getApplicationContext();
                    CharSequence text = "Script VM in gateway restarted";
                    int toastDuration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(context, text, toastDuration);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }
                return true;

            case R.id.action_clear:
                // Scripts and threads are left alone because each query reply replaces those lists
                // wholly.
                mDataSourceListAdapter.clear();
                mMonitorListAdapter.clear();
                mLogListAdapter.clear();
                return true;

            case R.id.action_hint:
                MyDialog dialog = MyDialog.newInstance("How to handle list items",
                        "Delete an item: swipe to right.\nEdit an item: swipe to left.\n\n" +
                                "This is implemented on lists where it makes sense.",
                        "OK", "", R.drawable.ic_lightbulb_outline_black_24dp, 0);
                dialog.show(getSupportFragmentManager(), "wiPad");
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Stopped first because the tick reschedules itself and would otherwise keep running
        // against this activity after it is gone.
        mMonitorTicker.removeCallbacks(mRunnableTick);
        mWiComm.close();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, so the monitored names are stored even when the activity then
        // finishes through the back dialog.
        saveCheckedDataSources();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen is back, whether or not it was recreated.
        mIsUiAlive = true;
    }

    /**
     * Removes earlier keys, then writes the new count and names from index 0. Loading reads only
     * indexes below the stored count, so any older key above it is never read back.
     */
    private void saveCheckedDataSources() {
        String[] savedList = mMonitorListAdapter.getAllItems();
        SharedPreferences pref = getPreferences(CoreActivity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        int numSaved = pref.getInt(KEY_NUM_CHECKED_DATASOURCES, 0);
        while (numSaved > 0) {
            String key = KEY_CHECKED_DATASOURCE + numSaved;
            editor.remove(key);
            numSaved--;
        }

        editor.putInt(KEY_NUM_CHECKED_DATASOURCES, savedList.length);
        for (int i = 0; i < savedList.length; ++i) {
            String key = KEY_CHECKED_DATASOURCE + i;
            editor.putString(key, savedList[i]);
        }
        // commit writes synchronously, so the names are stored before onPause returns.
        editor.commit();
    }

    /**
     * Each stored name is marked checked in the data-source list and added to the monitor list, so
     * both lists start in agreement. A missing key reads as an empty string and is skipped.
     */
    private void loadCheckedDataSources() {
        SharedPreferences pref = getPreferences(CoreActivity.MODE_PRIVATE);
        int numSaved = pref.getInt(KEY_NUM_CHECKED_DATASOURCES, 0);
        for (int i = 0; i < numSaved; ++i) {
            String key = KEY_CHECKED_DATASOURCE + i;
            String datasource = pref.getString(key, "");
            if (!datasource.isEmpty()) {
                mDataSourceListAdapter.addCheckedItem(datasource);
                mMonitorListAdapter.addItem(datasource);
            }
        }
    }

    @Override
    protected void onSaveInstanceState (Bundle outState) {
        outState.putInt(KEY_CURRENT_FRAGMENT_ID, mCurrentFragmentId);
        // Each adapter writes its own entries into the bundle; onRestoreInstanceState reads them
        // back in the same order.
        mDataSourceListAdapter.saveData(outState);
        mMonitorListAdapter.saveData(outState);
        mScriptListAdapter.saveData(outState);
        mThreadListAdapter.saveData(outState);
        mLogListAdapter.saveData(outState);
        super.onSaveInstanceState(outState);
        // After state is saved, showing dialogs or committing fragments would throw
        // IllegalStateException. This flag therefore gates every dialog, toast and snackbar in the
        // callbacks until onResume.
        mIsUiAlive = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // A bundle without the key opens on the monitor tab.
        mCurrentFragmentId = savedInstanceState.getInt(KEY_CURRENT_FRAGMENT_ID, R.id.navigation_monitor);
        mDataSourceListAdapter.loadData(savedInstanceState);
        mMonitorListAdapter.loadData(savedInstanceState);
        mScriptListAdapter.loadData(savedInstanceState);
        mThreadListAdapter.loadData(savedInstanceState);
        mLogListAdapter.loadData(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
        mIsUiAlive = true;
    }

    @Override
    public void onBackPressed() {
        // Back never finishes directly; only the positive button of this dialog does, in
        // DoPositiveClick.
        MyDialog dialog = MyDialog.newInstance("Disconnecting", "Are you sure you want to disconnect?",
                "Yes", "No", 0, DIALOGID_BACKBUTTON_PRESSED);
        dialog.show(getSupportFragmentManager(), "wiPad");
    }

    //////////////////////////////////////////////////////////////
    // Data source handling
    //////////////////////////////////////////////////////////////

    public DataSourceListAdapter getDataSourceListAdapter() { return mDataSourceListAdapter; }
    public MonitorListAdapter getMonitorListAdapter() { return mMonitorListAdapter; }
    public ScriptListAdapter getScriptListAdapter() { return mScriptListAdapter; }
    public ThreadListAdapter getThreadListAdapter() { return mThreadListAdapter; }
    public LogListAdapter getLogListAdapter() { return mLogListAdapter; }

    /**
     * Lets a screen keep the monitor list in step when a data source is checked or unchecked.
     */
    public void addOrRemoveMonitorItems(String datasource, boolean add) {
        if (add)
            mMonitorListAdapter.addItem(datasource);
        else
            mMonitorListAdapter.removeItem(datasource);
    }

    //////////////////////////////////////////////////////////////
    // IWiCommSender implementation
    //////////////////////////////////////////////////////////////

    @Override
    public void sendPacket(WiPacket p) { mWiComm.sendPacket(p); }
    @Override
    public int getNextTransactionId() { return mWiComm.getNextTransactionId(); }

    //////////////////////////////////////////////////////////////
    // IWiCommReceiver implementation
    //////////////////////////////////////////////////////////////

    @Override
    public void connectionStateChanged(ConnectionState cs, String errMsg) {
        // An empty message shows nothing. Otherwise the dialog appears only while the UI is alive;
        // if state was already saved, no dialog appears and the activity stays open.
        if (cs == ConnectionState.NotConnected) {
            if (!errMsg.isEmpty() && mIsUiAlive) {
                MyDialog dialog = MyDialog.newInstance("Not connected", errMsg,
                        "OK", "", R.drawable.ic_error_outline_black_24dp,
                        DIALOGID_NOT_CONNECTED);

                // dialog callback will finish this activity
                dialog.show(getSupportFragmentManager(), "wiPad");
            }
        }
        else if (cs == ConnectionState.Connected) {
            // The view is rebuilt first, then scripts and threads are queried. Their replies are
            // handled in packetReceived and replace both lists, so a reconnect refreshes them too.
            setCoreView();

            // query script and thread lists at gateway
            WiPacket queryScripts = new WiPacket(getNextTransactionId(), RemoteProtocol.RPDID_LUA_SAVEDCHUNK_READ_INFO, 0);
            sendPacket(queryScripts);
            WiPacket queryThreads = new WiPacket(getNextTransactionId(), RemoteProtocol.RPDID_LUA_THREAD_READ_INFO, 0);
            sendPacket(queryThreads);

            // set time at gateway
            long now = System.currentTimeMillis() / 1000;
            // The payload size 9 matches the bytes written below: a 4-byte parameter id, a 1-byte
            // type code and a 4-byte value.
            WiPacket setTime = new WiPacket(getNextTransactionId(), RemoteProtocol.RPDID_PARAM_WRITE, 9);
            IntRef idx = new IntRef(0);
            WiPacket.Int32ToStream(RemoteProtocol.RPPID_DATE_TIME, setTime.Data, idx);
            WiPacket.Int8ToStream((byte) RemoteProtocol.RPPT_INT32, setTime.Data, idx);
            WiPacket.Uint32ToStream(now, setTime.Data, idx);
            sendPacket(setTime);
        }
        else if (cs == ConnectionState.Disconnecting) {
            // The gateway is told the connection is closing before the communicator goes down.
            WiPacket disconnectNotify = new WiPacket(getNextTransactionId(), RemoteProtocol.RPDID_CONNECTION_CLOSE, 0);
            sendPacket(disconnectNotify);
        }
        else if (cs == ConnectionState.Reconnecting) {
            // show message
            Context context = getApplicationContext();

            // The toast is skipped while state is saved; the reconnect itself goes on in the
            // communicator.
            if (mIsUiAlive) {
                CharSequence text = "Communication broken. Reconnecting...";
                int toastDuration = Toast.LENGTH_LONG;

                Toast toast = Toast.makeText(context, text, toastDuration);
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
        }
    }

    @Override
    public void errorHappened(ErrorType errType, ErrorSource errSource, String description) {
        // Every error reaches the log list, even while the UI is away, but only ErrorType.Error
        // raises a snackbar, and only while the UI is alive.
        mLogListAdapter.addItem(description, errType, errSource);
        if (errType == ErrorType.Error && mIsUiAlive) {
            Snackbar.make(this.findViewById(R.id.nav_host_fragment), description, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void packetReceived(WiPacket p) {
        switch (p.DataId) {
            // Each record is a string name, a 1-byte autorun flag, 16 skipped bytes, then a 4-byte
            // size. The list is cleared first, so each reply replaces it wholly.
            case RemoteProtocol.RPDID_LUA_SAVEDCHUNK_READ_INFO:
                mScriptListAdapter.clear();
                IntRef idx = new IntRef(0);
                // Records are read back to back until the index reaches the payload length, so an
                // empty payload leaves the script list empty.
                while (idx.Value < p.DataLength()) {
                    String name = WiPacket.StringFromStream(p.Data, idx);
                    IntRef autorun = new IntRef(WiPacket.Int8FromStream(p.Data, idx));
                    idx.Value += 16;  // skip 16 bytes
                    IntRef size = new IntRef(WiPacket.Int32FromStream(p.Data, idx));
                    mScriptListAdapter.addItem(name, autorun, size);
                }
                break;

            // Each record is three 4-byte unsigned fields (id, start seconds, start microseconds)
            // followed by the name. The full list is replaced.
            case RemoteProtocol.RPDID_LUA_THREAD_READ_INFO:
                mThreadListAdapter.clear();
                idx = new IntRef();
                while (idx.Value < p.DataLength()) {
                    // The unsigned id is narrowed to int, so ids above 2147483647 turn negative;
                    // for example, 0xFFFFFFFF becomes -1.
                    int id = (int) WiPacket.Uint32FromStream(p.Data, idx);
                    long timeSeconds = WiPacket.Uint32FromStream(p.Data, idx);
                    long timeMicroseconds = WiPacket.Uint32FromStream(p.Data, idx);
                    String name = WiPacket.StringFromStream(p.Data, idx);
                    mThreadListAdapter.addItem(name, id, timeSeconds, timeMicroseconds);
                }
                break;

            // A single thread change: a leading boolean chooses between adding and deleting,
            // followed by the same fields as a list record.
            case RemoteProtocol.RPDID_LUA_THREAD_STATE:
                idx = new IntRef();
                boolean adding = WiPacket.BoolFromStream(p.Data, idx);
                int id = (int) WiPacket.Uint32FromStream(p.Data, idx);
                long timeSeconds = WiPacket.Uint32FromStream(p.Data, idx);
                long timeMicroseconds = WiPacket.Uint32FromStream(p.Data, idx);
                String name = WiPacket.StringFromStream(p.Data, idx);

                if (adding)
                    mThreadListAdapter.addItem(name, id, timeSeconds, timeMicroseconds);
                else
                    mThreadListAdapter.deleteItem(name, id, timeSeconds, timeMicroseconds);
                break;

            case RemoteProtocol.RPDID_DATA:
                // The payload starts with 8 bytes, seconds then microseconds, which getTimestamp
                // formats once. Each following record becomes a DataSource that carries this
                // shared timestamp and updates both adapters.
                String timestamp = DataSource.getTimestamp(p);
                idx = new IntRef(8);                    // skip timestamp
                while (idx.Value < p.DataLength()) {
                    DataSource ds = DataSource.createDataSource(timestamp, p, idx);
                    mDataSourceListAdapter.updateItem(ds);
                    mMonitorListAdapter.updateItem(ds);
                }
                break;

            case RemoteProtocol.RPDID_PARAM_READ:
                // if ui not alive, destroy reader
                if (!mIsUiAlive) {
                    mRemoteInfoReader = null;
                }

                // let packet go to reader if still alive
                if (mRemoteInfoReader != null) {
                    // onParameterRead returns true once the reader needs no further replies, and
                    // the reader is dropped then.
                    if (mRemoteInfoReader.onParameterRead(p)) {
                        // reader is finished now...
                        mRemoteInfoReader = null;
                    }
                }
                break;
        }
    }

    @Override
    public void DoPositiveClick(int id) {
        // The activity closes only if the link is still down; a link that recovered while the
        // dialog was open keeps the screen.
        if (id == DIALOGID_NOT_CONNECTED) {
            if (mWiComm.getConnectionState() == ConnectionState.NotConnected)
                finish();
        }
        else if (id == DIALOGID_BACKBUTTON_PRESSED) {
            // finish leads to onDestroy, which stops the ticker and closes the communicator.
            finish();
        }
    }

    @Override
    public void DoNegativeClick(int id) {
        // not used
    }

    @Override
    public void OnCancel(int id) {
        // Dismissing the not-connected dialog acts like its OK button; cancelling the back dialog
        // keeps the screen.
        if (id == DIALOGID_NOT_CONNECTED) {
            if (mWiComm.getConnectionState() == ConnectionState.NotConnected)
                finish();
        }
    }
}
