package de.brimevex.wipad;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ConnectionsActivity extends AppCompatActivity implements ConnectionTypeDialogFragment.ConnectionTypeDialogListener, IMyDialogCallback
{
    // Connection list stuff
    private RecyclerView mConnectionList;
    private RecyclerView.LayoutManager mConnectionListLayoutManager;
    private ConnectionListAdapter mConnectionListAdapter;

    private static final int INTENT_NEW_OR_EDIT_CONNECTION = 1;
    /**
     * Holds the list position an activity result refers to, with -1 for none. It is set by
     * editConnection, and by startConnection while Bluetooth is being enabled.
     */
    private int mIntentResultConnectionPosition;

    private static final int INTENT_ENABLE_BLUETOOTH = 2;

    // Tag for the dialog fragments
    private final String WIPAD = "wiPad";

    @Override
    public void DoPositiveClick(int nDlgID)
    {
        // Only the crash report dialog acts on its buttons. The hint and info dialogs pass id 0
        // and are ignored here.
        if (nDlgID == DIALOGID_SEND_CRASH_REPORT)
        {
            ErrorReporter.getInstance().CheckErrorAndSendMail(this);
        }
    }

    @Override
    public void DoNegativeClick(int nDlgID)
    {
        if (nDlgID == DIALOGID_SEND_CRASH_REPORT)
        {
            // Declining and dismissing are handled alike: the stored error files are deleted.
            ErrorReporter.getInstance().DeleteErrorFiles(this);
        }
    }

    @Override
    public void OnCancel(int nDlgID)
    {
        if (nDlgID == DIALOGID_SEND_CRASH_REPORT)
        {
            ErrorReporter.getInstance().DeleteErrorFiles(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Writes a report file for each crash; onStart offers to send it.
        ErrorReporter.getInstance().Init(this);
        setContentView(R.layout.activity_connections);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Adds a new item to the list
                addConnection();
            }
        });

        // Initialize the RecyclerView
        mConnectionListLayoutManager = new LinearLayoutManager(this);
        mConnectionListAdapter = new ConnectionListAdapter(this);

        // The data is loaded before setAdapter because loadData issues no change notifications.
        mConnectionListAdapter.loadData(getPreferences(Context.MODE_PRIVATE));

        mConnectionList = findViewById(R.id.gConnectionList);
        mConnectionList.setHasFixedSize(false);
        mConnectionList.setAdapter(mConnectionListAdapter);
        mConnectionList.setLayoutManager(mConnectionListLayoutManager);

        // Adds swipe-able (deletion) functionality to the list
        ConnectionListTouchCallback cltc = new ConnectionListTouchCallback(this, mConnectionListAdapter);
        ItemTouchHelper ith = new ItemTouchHelper(cltc);
        ith.attachToRecyclerView(mConnectionList);

        // Stays -1 until an edit or a Bluetooth enable request stores a position.
        mIntentResultConnectionPosition = -1;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // This runs on every onStart, including when returning from the editors or from
        // CoreActivity.
        if(ErrorReporter.getInstance().IsThereAnyErrorFile(this))
        {
            // Bad crash!!!! check is there any error file in app phone and then ask
            // user if he/she wants to send a error report?
            MyDialog md = MyDialog.newInstance(
                    "Send Error Log?",
                    "A previous crash was detected. Do you want to send an email error report to Acme Systems?\nThank you!",
                    "Yes",
                    "No",
                    R.drawable.ic_help_outline_black_24dp,
                    DIALOGID_SEND_CRASH_REPORT);

            md.show(getSupportFragmentManager(), WIPAD);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Save connection data on the shared preferences.
        mConnectionListAdapter.saveData(getPreferences(Context.MODE_PRIVATE));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_connections, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id)
        {
            case R.id.action_new_connection:
            {
                // Adds a new item to the list
                addConnection();
                return true;
            }

            case R.id.action_hint:
            {
                MyDialog md = MyDialog.newInstance(
                        "How to handle connections",
                        "Delete a connection: swipe to right.\nEdit a connection: swipe to left.\nRe-position: hold and move up/down.",
                        "OK",
                        "",
                        R.drawable.ic_lightbulb_outline_black_24dp,
                        0);

                md.show(getSupportFragmentManager(), WIPAD);
                return true;
            }

            case R.id.action_wipad_info:
            {
                String version = "?";
                try
                {
                    PackageInfo pinfo = getPackageManager().getPackageInfo (getPackageName(), 0);
                    version = pinfo.versionName;
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    // App version is non-critical and can be '?' instead.
                }

                MyDialog md = MyDialog.newInstance(
                        "wiPad " + version,
                        "wiPad serves as multi-purpose frontend to Acme Systems' wireless gateways.\n\nCopyright \u00a9 Acme Systems 2021",
                        "OK",
                        "",
                        0,
                        0);

                md.show(getSupportFragmentManager(), WIPAD);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    // Called from the ConnectionListAdapter (a click on a card)
    public void startConnection(int position)
    {
        // Retrieve the data from the list's adapter.
        StringBuilder name = new StringBuilder();
        StringBuilder details1 = new StringBuilder();
        StringBuilder details2 = new StringBuilder();
        MyDefs.ConnectionType connectionType = mConnectionListAdapter.getItemData(position, name, details1, details2);

        if (connectionType == MyDefs.ConnectionType.BLUETOOTH)
        {
            // Check if the device hosting the app supports Bluetooth,
            // e.g. Android emulators don't do that.
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

            // getDefaultAdapter returns null when the device has no Bluetooth.
            if (btAdapter == null)
            {
                // Device doesn't support Bluetooth
                MyDialog md = MyDialog.newInstance(
                        "Bluetooth not supported",
                        "Your Android device doesn't support Bluetooth.",
                        "OK",
                        "",
                        R.drawable.ic_error_outline_black_24dp,
                        0);

                md.show(getSupportFragmentManager(), WIPAD);
                return;
            }

            if (!btAdapter.isEnabled())
            {
                // Bluetooth is currently turned off

                this.mIntentResultConnectionPosition = position;

                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Open the activity to configure Bluetooth
                startActivityForResult(enableBtIntent, INTENT_ENABLE_BLUETOOTH);

                // The result will be notified through onActivityResult()
                return;
            }
        }

        Intent intent = new Intent(this, CoreActivity.class);
        // The type is passed as an ordinal, so the receiver must map it back through the same enum
        // order.
        intent.putExtra("de.brimevex.wipad.connection_type", connectionType.ordinal());
        intent.putExtra("de.brimevex.wipad.connection_name", name.toString());
        intent.putExtra("de.brimevex.wipad.connection_details1", details1.toString());
        intent.putExtra("de.brimevex.wipad.connection_details2", details2.toString());

        startActivity(intent);
    }

    // Called from the ConnectionListTouchCallback (a swipe to the left)
    public void editConnection(int position)
    {
        mIntentResultConnectionPosition = position;

        // Retrieve the data from the list's adapter.
        StringBuilder name = new StringBuilder();
        StringBuilder details1 = new StringBuilder();
        StringBuilder details2 = new StringBuilder();
        MyDefs.ConnectionType ct = mConnectionListAdapter.getItemData(position, name, details1, details2);

        startActivityForResult(CreateConnectionIntent(position, ct, name.toString(), details1.toString(), details2.toString()), INTENT_NEW_OR_EDIT_CONNECTION);
        // ==> onActivityResult
    }

    // This method will show the dialog which asks for the type of the
    // new connection.
    private void addConnection()
    {
        // Present the dialog
        ConnectionTypeDialogFragment ctdf = new ConnectionTypeDialogFragment();
        ctdf.show(getSupportFragmentManager(), "ConnectionTypeDialogFragment");
        // ==> onConnectionTypeSelected
    }

    // Called by the ConnectionTypeDialogFragment if a connection type
    // has been selected.
    @Override
    public void onConnectionTypeSelected(MyDefs.ConnectionType connType)
    {
        // A new connection has no row, so a cancel restores none.
        mIntentResultConnectionPosition = -1;

        if (connType == MyDefs.ConnectionType.BLUETOOTH)
        {
            // This is also checked before the editor opens, so no Bluetooth connection is created
            // on such a device.
            if (BluetoothAdapter.getDefaultAdapter() == null)
            {
                MyDialog md = MyDialog.newInstance(
                        "Bluetooth not supported",
                        "Your Android device doesn't support Bluetooth.",
                        "OK",
                        "",
                        R.drawable.ic_error_outline_black_24dp,
                        0);

                md.show(getSupportFragmentManager(), WIPAD);
                return;
            }

            startActivityForResult(CreateConnectionIntent(-1, connType, "", "", ""), INTENT_NEW_OR_EDIT_CONNECTION);
            // ==> onActivityResult
        }
        else if (connType == MyDefs.ConnectionType.IP)
        {
            startActivityForResult(CreateConnectionIntent(-1, connType, "", "", ""), INTENT_NEW_OR_EDIT_CONNECTION);
           // ==> onActivityResult
        }
        else if (connType == MyDefs.ConnectionType.USB)
        {
            // USB only shows a toast and has no editor.
            int duration = Toast.LENGTH_LONG;

            Toast toast = Toast.makeText(getApplicationContext(), "Not implemented, yet.", duration);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    private Intent CreateConnectionIntent(int position, MyDefs.ConnectionType connType, String name, String details1, String details2)
    {
        Intent ret = null;

        if (connType == MyDefs.ConnectionType.IP)
            ret = new Intent(this, EnterIpConnectionActivity.class);
        else if (connType == MyDefs.ConnectionType.BLUETOOTH)
            ret = new Intent(this, EnterBtConnectionActivity.class);
        else if (connType == MyDefs.ConnectionType.USB)
            ret = null;

        if (ret != null)
        {
            // -1 marks a new connection. onActivityResult uses this value to choose between
            // addNewItem and editItem, so the editors must return it unchanged.
            ret.putExtra("de.brimevex.wipad.connection_position", position); // array index
            ret.putExtra("de.brimevex.wipad.connection_type", connType.ordinal());
            ret.putExtra("de.brimevex.wipad.connection_name", name);
            ret.putExtra("de.brimevex.wipad.connection_details1", details1);
            ret.putExtra("de.brimevex.wipad.connection_details2", details2);
        }

        return ret;
    }

    // If one of the connection editors was called with
    // startActivityForResult, the editor will return the
    // configuration of the new connection.
    //
    // The result will be added to the ConnectionList.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Coming from startActivityForResult(INTENT_NEW_OR_EDIT_CONNECTION)?
        if (requestCode == INTENT_NEW_OR_EDIT_CONNECTION)
        {
            // Operation cancelled by user ?
            if (resultCode == RESULT_CANCELED)
            {
                // After a left swipe the row is still shown displaced, and rebinding it restores
                // it. A new connection (-1) has no row to restore.
                if (mIntentResultConnectionPosition >= 0)
                {
                    // We canceled the opening of the editor, potentially
                    // after deleting the item.
                    mConnectionListAdapter.editItemCanceled(mIntentResultConnectionPosition);
                }

                return;
            }

            // The position content isn't 
            // in use for a new connection, the connection isn't yet
            // a member of the list.
            int connectionPos = data.getIntExtra("de.brimevex.wipad.connection_position", -1);
            // A missing type falls back to ordinal 0.
            int connType = data.getIntExtra("de.brimevex.wipad.connection_type", 0);
            MyDefs.ConnectionType ct = MyDefs.ConnectionType.values()[connType];
            String conName = data.getStringExtra("de.brimevex.wipad.connection_name");
            String conIp = data.getStringExtra("de.brimevex.wipad.connection_details1");
            String conBtDev = data.getStringExtra("de.brimevex.wipad.connection_details2");

            // Did the user delete the entry?
            if (conName.isEmpty() && conIp.isEmpty())
            {
                if (connectionPos >= 0)
                    mConnectionListAdapter.removeItem(connectionPos);

                return;
            }

            // A placeholder name is used when only the details were entered.
            if (conName.isEmpty())
                conName = "???";

            if (connectionPos < 0)
            {
                // Insert the new connection to the list
                mConnectionListAdapter.addNewItem(ct, conName, conIp, conBtDev);
            }
            else
            {
                // Update the existing connection in the list
                mConnectionListAdapter.editItem(connectionPos, ct, conName, conIp, conBtDev);
            }
        }
        else if (requestCode == INTENT_ENABLE_BLUETOOTH)
        {
            // Bluetooth has been enabled by the user: start the pending connection
            if (resultCode == RESULT_OK)
            {
                // The stored position is reused. If the user declines, the connection is not
                // started.
                startConnection(mIntentResultConnectionPosition);
            }
        }
    }

    // Dialog IDs
    private final int DIALOGID_SEND_CRASH_REPORT = 1000;
}
