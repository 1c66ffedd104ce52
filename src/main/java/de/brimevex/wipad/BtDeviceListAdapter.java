package de.brimevex.wipad;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Set;

/**
 * The three lists are parallel, with one index per device. Each address appears at most once,
 * because every add checks findDeviceAddress() first.
 */
public class BtDeviceListAdapter extends RecyclerView.Adapter<BtDeviceListAdapter.ViewHolder> {
    // Keys of BT list data stored in a Bundle
    private final String KEY_BT_UNPAIRED_NAMES = "BtUnpairedNames";
    /**
     * Only unpaired devices are stored in the Bundle. Paired ones are read again from the adapter.
     */
    private final String KEY_BT_UNPAIRED_ADDRESSES = "BtUnpairedAddresses";
    private final String KEY_BT_SELECTED_ADDRESS = "BtSelectedAddress";

    private ArrayList<String> mDeviceNames;
    private ArrayList<String> mDeviceAddresses;
    private ArrayList<Integer> mBondStates;
    /**
     * "" means no selection. It never matches a row, since findDeviceAddress() rejects empty
     * addresses.
     */
    private String mLastSelectedAddress;

    public BtDeviceListAdapter() {
        mDeviceNames = new ArrayList<String>();
        mDeviceAddresses = new ArrayList<String>();
        mBondStates = new ArrayList<Integer>();
        mLastSelectedAddress = "";

        addAllPairedDevices();
    }

    public void addAllPairedDevices() {
        // Add all already paired BT devices to list
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        if (pairedDevices.size() > 0) {
            // Paired devices are inserted at the front in iteration order. Example: [U1] plus
            // paired P1, P2 gives [P1, P2, U1]. Skipped duplicates do not advance the index.
            int addIndex = 0;
            for (BluetoothDevice dev : pairedDevices) {
                String address = dev.getAddress();
                if (findDeviceAddress(address) < 0) {
                    // BT address not yet in list. Add now.
                    mDeviceNames.add(addIndex, dev.getName());
                    mDeviceAddresses.add(addIndex, address);
                    mBondStates.add(addIndex, dev.getBondState());
                    notifyItemInserted(addIndex);
                    ++addIndex;
                }
            }
        }
    }

    /**
     * Appends at the end. A known address is ignored even if its name or bond state differ.
     */
    public void addItem(String name, String address, int bondState) {
        if (findDeviceAddress(address) < 0) {
            // BT address not yet in list. Add now.
            mDeviceNames.add(name);
            mDeviceAddresses.add(address);
            mBondStates.add(bondState);
            notifyItemInserted(mDeviceNames.size() - 1);
        }
    }

    /**
     * An address not in the list is still stored as the selection. Both the old and the new row
     * are redrawn to update their radio icon.
     */
    public void selectItem(String address) {
        // Update current selection
        int prevSelectedIndex = findDeviceAddress(mLastSelectedAddress);
        int newSelectedIndex = findDeviceAddress(address);
        mLastSelectedAddress = address;

        // Update UI
        if (prevSelectedIndex >= 0) {
            notifyItemChanged(prevSelectedIndex);
        }
        if (newSelectedIndex >= 0) {
            notifyItemChanged(newSelectedIndex);
        }
    }

    /**
     * Get currently selected BT device.
     *
     * @param devName
     * @param devAddress
     * @return -1, if no BT device selected
     *          0, if selected BT device not yet paired
     *          1, if selected BT device already paired
     */
    public int getSelectedItem(StringBuilder devName, StringBuilder devAddress) {
        if (mLastSelectedAddress.isEmpty())
            return -1;

        // A restored selection may no longer be listed, e.g. a paired device that was unpaired.
        int selIdx = findDeviceAddress(mLastSelectedAddress);
        if (selIdx < 0)
            return -1;
        devName.append(mDeviceNames.get(selIdx));
        devAddress.append(mDeviceAddresses.get(selIdx));

        // Every state other than BOND_NONE, including BOND_BONDING, counts as paired.
        if (mBondStates.get(selIdx) == BluetoothDevice.BOND_NONE) {
            // Not paired
            return 0;
        } else {
            return 1;
        }
    }

    private int findDeviceAddress(String address) {
        if (address.isEmpty())
            return -1;

        for (int i = 0; i < mDeviceAddresses.size(); ++i) {
            if (mDeviceAddresses.get(i).equals(address)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Both lists must be present and of equal length. Restored entries are always marked
     * BOND_NONE. An address that is already listed keeps its existing entry.
     */
    public void loadData(Bundle settings) {
        ArrayList<String> storedDeviceNames = settings.getStringArrayList(KEY_BT_UNPAIRED_NAMES);
        ArrayList<String> storedDeviceAddresses = settings.getStringArrayList(KEY_BT_UNPAIRED_ADDRESSES);
        for (int i = 0; i < storedDeviceNames.size(); ++i) {
            if (findDeviceAddress(storedDeviceAddresses.get(i)) < 0) {
                // BT address not yet in list. Add now.
                mDeviceNames.add(storedDeviceNames.get(i));
                mDeviceAddresses.add(storedDeviceAddresses.get(i));
                mBondStates.add(BluetoothDevice.BOND_NONE);
            }
        }
        // The selection is restored even if its address is not listed.
        mLastSelectedAddress = settings.getString(KEY_BT_SELECTED_ADDRESS, "");
    }

    public void saveData(Bundle settings) {
        settings.putString(KEY_BT_SELECTED_ADDRESS, mLastSelectedAddress);

        ArrayList<String> unpairedDeviceNames = new ArrayList<String>();
        ArrayList<String> unpairedDeviceAddresses = new ArrayList<String>();
        // Only BOND_NONE entries are saved, so entries still bonding are not saved.
        for (int i = 0; i < mBondStates.size(); ++i) {
            if (mBondStates.get(i) == BluetoothDevice.BOND_NONE) {
                // This BT device is not paired.
                unpairedDeviceNames.add(mDeviceNames.get(i));
                unpairedDeviceAddresses.add(mDeviceAddresses.get(i));
            }
        }

        settings.putStringArrayList(KEY_BT_UNPAIRED_NAMES, unpairedDeviceNames);
        settings.putStringArrayList(KEY_BT_UNPAIRED_ADDRESSES, unpairedDeviceAddresses);
    }

    @Override
    public BtDeviceListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate the custom layout
        View deviceItemView = inflater.inflate(R.layout.bt_device_item, parent, false);

        // Return a new holder instance
        return new BtDeviceListAdapter.ViewHolder(deviceItemView);
    }

    @Override
    public void onBindViewHolder(BtDeviceListAdapter.ViewHolder viewHolder, int position) {
        String curAddress = mDeviceAddresses.get(position);

        // Get the data model based on position
        TextView deviceName = viewHolder.deviceName;
        deviceName.setText(mDeviceNames.get(position));

        TextView deviceDetails = viewHolder.deviceDetails;
        StringBuilder details = new StringBuilder();
        details.append(curAddress);
        // Same pairing rule as getSelectedItem().
        if (mBondStates.get(position) == BluetoothDevice.BOND_NONE) {
            details.append(", NOT paired");
        } else {
            details.append(", Paired");
        }
        deviceDetails.setText(details.toString());

        ImageButton curDeviceImg = viewHolder.radioButton;
        // The checked state follows the address, not the position, so it survives insertions.
        if (curAddress.equals(mLastSelectedAddress)) {
            curDeviceImg.setImageResource(R.drawable.ic_radio_button_checked_black_24dp);
        } else {
            curDeviceImg.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
        }
    }

    @Override
    public int getItemCount() {
        return mDeviceNames.size();
    }

    // Provide a direct reference to each of the views within a data item
    // Used to cache the views within the item layout for fast access
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        // Your holder should contain a member variable
        // for any view that will be set as you render a row
        public TextView deviceName;
        public TextView deviceDetails;
        public ImageButton radioButton;

        // We also create a constructor that accepts the entire item row
        // and does the view lookups to find each subview
        public ViewHolder(View itemView) {
            // Stores the itemView in a public final member variable that can be used
            // to access the context from any ViewHolder instance.
            super(itemView);

            deviceName = itemView.findViewById(R.id.gBtDeviceName);
            deviceDetails = itemView.findViewById(R.id.gBtDeviceDetails);
            radioButton = itemView.findViewById(R.id.gbBtDeviceRadio);

            // Only the radio button changes the selection. Taps elsewhere on the row do nothing.
            radioButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            String newAddress = mDeviceAddresses.get(getAdapterPosition());

            // A click never clears the selection.
            if (newAddress.equals(mLastSelectedAddress)) {
                // This BT address is already selected. Nothing to do.
                return;
            }

            // Update current BT address
            int prevSelectedIndex = findDeviceAddress(mLastSelectedAddress);
            mLastSelectedAddress = newAddress;

            // Update UI
            if (prevSelectedIndex >= 0) {
                notifyItemChanged(prevSelectedIndex);
            }
            notifyItemChanged(getAdapterPosition());
        }
    }
}
