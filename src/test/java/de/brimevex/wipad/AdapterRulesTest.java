/*
 * Robolectric tests of the two list adapters on their own, without their activities. One test runs
 * a ConnectionListAdapter through save, move, remove, save and load against a shared-preferences
 * file and checks both the order and that keys left from a longer list are gone. The other uses
 * shadowed Bluetooth devices to check BtDeviceListAdapter's duplicate handling and selection, and
 * how unpaired scan results and the selection survive saveData and loadData.
 */
package de.brimevex.wipad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;

/** The list rules of the connection screens. */
@RunWith(RobolectricTestRunner.class)
public class AdapterRulesTest {

    /**
     * Formats an entry as "type name details1 details2", so an IP entry with an empty details2
     * ends in a space, as in "IP C localhost ".
     */
    private static String item(ConnectionListAdapter a, int i) {
        StringBuilder n = new StringBuilder(), d1 = new StringBuilder(), d2 = new StringBuilder();
        MyDefs.ConnectionType t = a.getItemData(i, n, d1, d2);
        return t + " " + n + " " + d1 + " " + d2;
    }

    @Test
    public void connectionListSavesLoadsMovesAndDropsStaleEntries() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("t", Context.MODE_PRIVATE);
        ConnectionListAdapter a = new ConnectionListAdapter(null);
        a.addNewItem(MyDefs.ConnectionType.IP, "A", "127.0.0.1", "");
        a.addNewItem(MyDefs.ConnectionType.BLUETOOTH, "B", "00:11:22:33:44:55", "Gw");
        a.addNewItem(MyDefs.ConnectionType.IP, "C", "localhost", "");
        a.saveData(prefs);

        // Trace: A, B, C becomes B, C, A after the move, and removing row 0 leaves C, A, which is
        // what the loaded adapter must show.
        a.moveItem(0, 2);
        a.removeItem(0);
        a.saveData(prefs);
        // The first save wrote three entries, so index 2 keys existed; saving two entries must
        // remove them.
        assertFalse(prefs.contains("ConnectionName_2"));

        ConnectionListAdapter loaded = new ConnectionListAdapter(null);
        loaded.loadData(prefs);
        assertEquals(2, loaded.getItemCount());
        assertEquals("IP C localhost ", item(loaded, 0));
        assertEquals("IP A 127.0.0.1 ", item(loaded, 1));
    }

    private static BluetoothDevice device(String address, String name, int bondState) {
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(address);
        shadowOf(d).setName(name);
        shadowOf(d).setBondState(bondState);
        return d;
    }

    @Test
    public void btDeviceListSelectionAndSavedUnpairedDevices() {
        BluetoothDevice paired = device("00:00:00:00:00:01", "Paired", BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(paired));

        BtDeviceListAdapter a = new BtDeviceListAdapter();
        StringBuilder name = new StringBuilder(), address = new StringBuilder();
        // With nothing selected, the index is -1.
        assertEquals(-1, a.getSelectedItem(name, address));

        a.addItem("Found", "00:00:00:00:00:02", BluetoothDevice.BOND_NONE);
        // A second find of the same address adds no row and keeps the first name: the count of 2
        // is the paired device plus "Found".
        a.addItem("Again", "00:00:00:00:00:02", BluetoothDevice.BOND_NONE);
        assertEquals(2, a.getItemCount());
        a.selectItem("00:00:00:00:00:02");
        assertEquals(0, a.getSelectedItem(name, address));
        assertEquals("Found", name.toString());

        Bundle saved = new Bundle();
        a.saveData(saved);
        // Only the scanned, unpaired address goes into the bundle; the paired device is listed
        // again from the bonded devices when loading.
        assertEquals(Collections.singletonList("00:00:00:00:00:02"), saved.getStringArrayList("BtUnpairedAddresses"));

        BtDeviceListAdapter restored = new BtDeviceListAdapter();
        restored.loadData(saved);
        assertEquals(2, restored.getItemCount());
        name.setLength(0);
        // The scanned device comes back at row 0, still selected.
        assertEquals(0, restored.getSelectedItem(name, new StringBuilder()));
        assertEquals("Found", name.toString());

        restored.selectItem("00:00:00:00:00:01");
        // The paired device follows the scanned one, at row 1.
        assertEquals(1, restored.getSelectedItem(new StringBuilder(), new StringBuilder()));

        restored.saveData(saved);
        // Saved with the paired device selected, then unpaired: after loading, that device is no
        // longer listed, so the selection drops to -1.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        BtDeviceListAdapter unpaired = new BtDeviceListAdapter();
        unpaired.loadData(saved);
        assertEquals(-1, unpaired.getSelectedItem(new StringBuilder(), new StringBuilder()));
    }
}
