/*
 * Builds the wireless-connection editor from the launching intent's name and address extras and
 * fills a BtDeviceListAdapter with the current device and with any device a discovery scan reports
 * to the broadcast receiver. Save hands the picked address and name back as the activity result.
 * The receiver is registered in onCreate and unregistered in onDestroy, so it lives exactly as
 * long as the screen. On recreation the adapter is restored from the saved state instead of the
 * intent, which depends on onSaveInstanceState calling saveData.
 */
package de.brimevex.wipad;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Editor of a wireless connection: its name and the device, picked from the paired devices and
 * those a scan finds. Save returns the device address in details1 and the device name in
 * details2; back cancels.
 */
public class EnterBtConnectionActivity extends AppCompatActivity {
    /**
     * Read only on save, where its text is trimmed before it goes back.
     */
    private EditText mName;
    /**
     * Shared by the scan receiver, onCreate and the save button; it is created before the receiver
     * is registered, so onReceive always finds it set.
     */
    private BtDeviceListAdapter mBtDeviceListAdapter;

    // Adds each device that the discovery finds to the list.
    private final BroadcastReceiver mDeviceFoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each ACTION_FOUND broadcast carries the found device in EXTRA_DEVICE; a broadcast
            // without one is ignored.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {
                String name = device.getName();
                // A device that reports no name is listed under its address, so the row never
                // shows an empty label.
                mBtDeviceListAdapter.addItem(name == null ? device.getAddress() : name,
                        device.getAddress(), device.getBondState());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_bt_connection);

        mName = findViewById(R.id.gEditName);
        mBtDeviceListAdapter = new BtDeviceListAdapter();

        // The intent is read only on first creation; after recreation the saved bundle wins, so a
        // scan's results and a changed selection are not reset to the original device.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            mName.setText(intent.getStringExtra("de.brimevex.wipad.connection_name"));
            // The current device is preselected, and listed even when it is no longer paired.
            String address = intent.getStringExtra("de.brimevex.wipad.connection_details1");
            // An empty address, as for a new connection, adds no row; otherwise the row is
            // labelled with the stored name from details2.
            if (!address.isEmpty())
                mBtDeviceListAdapter.addItem(intent.getStringExtra("de.brimevex.wipad.connection_details2"),
                        address, BluetoothDevice.BOND_NONE);
            mBtDeviceListAdapter.selectItem(address);
        } else {
            // Brings back the devices found by a scan, and the selection.
            mBtDeviceListAdapter.loadData(savedInstanceState);
        }

        RecyclerView deviceList = findViewById(R.id.gBtDeviceList);
        deviceList.setLayoutManager(new LinearLayoutManager(this));
        deviceList.setAdapter(mBtDeviceListAdapter);

        // Registered only after the adapter exists, because onReceive writes into it.
        registerReceiver(mDeviceFoundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));

        findViewById(R.id.gbScan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                // Cancelling first restarts a scan already under way, so each press begins a fresh
                // discovery.
                btAdapter.cancelDiscovery();
                btAdapter.startDiscovery();
            }
        });

        findViewById(R.id.gbSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringBuilder devName = new StringBuilder();
                StringBuilder devAddress = new StringBuilder();
                // Only the name and address written into the two builders are used; the returned
                // index is ignored.
                mBtDeviceListAdapter.getSelectedItem(devName, devAddress);

                // Position and type go back as they came.
                Intent result = new Intent().putExtras(getIntent());
                result.putExtra("de.brimevex.wipad.connection_name", mName.getText().toString().trim());
                result.putExtra("de.brimevex.wipad.connection_details1", devAddress.toString());
                result.putExtra("de.brimevex.wipad.connection_details2", devName.toString());
                // The result carries every original extra, with the name and the two details
                // replaced.
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps scanned devices that are not paired, which a new adapter could not find again, and
        // the selection.
        mBtDeviceListAdapter.saveData(outState);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mDeviceFoundReceiver);
        // Ends a scan started with Scan, so discovery does not go on after the editor is gone.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        super.onDestroy();
    }
}
