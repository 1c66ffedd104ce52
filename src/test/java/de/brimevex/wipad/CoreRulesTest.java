/*
 * Checks the list rules of the adapters CoreActivity exposes, feeding them directly instead of
 * through a gateway. The data-source adapter keeps names sorted without regard to case and keeps
 * check marks set before the item exists; its Bundle output is checked. The monitor adapter
 * formats values and shifts a value's colour as time passes on the main looper. The thread adapter
 * sorts its rows and deletes only when every field given matches.
 */
package de.brimevex.wipad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import de.brimevex.wipad.ui.datasources.DataSourceListAdapter;
import de.brimevex.wipad.ui.monitor.MonitorListAdapter;
import de.brimevex.wipad.ui.threads.ThreadListAdapter;

/** The list rules of the connected screen, on a CoreActivity that has no connection. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    private ActivityController<CoreActivity> mController;
    private CoreActivity mCore;

    @Before
    public void openWithoutConnection() {
        // Built without an intent, so the activity has no connection details and only its adapters
        // are used.
        mController = Robolectric.buildActivity(CoreActivity.class).setup();
        mCore = mController.get();
    }

    /**
     * Puts the arguments into DataSource's constructor order, with the fixed timestamp "now".
     */
    private static DataSource value(String name, int type, String value, double doubleValue) {
        return new DataSource(name, value, "now", type, doubleValue);
    }

    @Test
    public void dataSourcesStaySortedAndKeepTheirCheckState() {
        DataSourceListAdapter a = mCore.getDataSourceListAdapter();
        a.updateItem(value("beta", 4, "b", Double.NaN));
        a.updateItem(value("Gamma", 4, "g", Double.NaN));
        // The check mark is held before any item of that name exists. ALPHA then matches it
        // without regard to case, goes to position 0 as updateItem returns, and is saved with
        // check 1.
        a.addCheckedItem("alpha");
        assertEquals(0, a.updateItem(value("ALPHA", 4, "new", Double.NaN)));
        a.updateItem(value("Delta", 4, "d", Double.NaN));

        Bundle b = new Bundle();
        a.saveData(b);
        // Sorting ignores case: ALPHA, beta, Delta, Gamma, not the uppercase-first order a plain
        // String comparison would give.
        assertEquals(List.of("ALPHA", "beta", "Delta", "Gamma"), b.getStringArrayList("DataSourceNames"));
        assertEquals(List.of(1, 0, 0, 0), b.getIntegerArrayList("DataSourceChecks"));

        // clear keeps the checked item, with its value reset to "-".
        a.clear();
        a.saveData(b);
        assertEquals(List.of("ALPHA"), b.getStringArrayList("DataSourceNames"));
        assertEquals(List.of("-"), b.getStringArrayList("DataSourceValues"));
    }

    @Test
    public void monitorValuesAgeAfterTwoTicksWithoutNews() {
        MonitorListAdapter a = mCore.getMonitorListAdapter();
        // One holder, created against a bare FrameLayout parent, is rebound for each check.
        MonitorListAdapter.ViewHolder vh = a.onCreateViewHolder(new FrameLayout(mCore), 0);
        a.addItem("Temperature");
        // Adding a name that is already there does not add a second row.
        a.addItem("Temperature");
        assertEquals(1, a.getItemCount());
        int dark = mCore.getColor(R.color.colorPrimaryDark);
        int light = mCore.getColor(R.color.colorPrimary);

        a.updateItem(value("Temperature", 6, "1.2341", 1.2341));
        a.onBindViewHolder(vh, 0);
        assertEquals("1.235", vh.value.getText().toString());
        // A value that has just arrived is drawn in the dark colour.
        assertEquals(dark, vh.value.getCurrentTextColor());

        // At 4 s of looper time the value still counts as new; at 8 s it has aged to the light
        // colour.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        a.onBindViewHolder(vh, 0);
        assertEquals(dark, vh.value.getCurrentTextColor());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        a.onBindViewHolder(vh, 0);
        assertEquals(light, vh.value.getCurrentTextColor());

        // A new value for Temperature makes it dark again. The value for Other, which is not
        // monitored, does not replace row 0.
        a.updateItem(value("Temperature", 2, "3 (0x3)", Double.NaN));
        a.updateItem(value("Other", 2, "9 (0x9)", Double.NaN));
        a.onBindViewHolder(vh, 0);
        assertEquals("3 (0x3)", vh.value.getText().toString());
        assertEquals(dark, vh.value.getCurrentTextColor());

        // After the activity is destroyed, 8 s of looper time no longer age the value, so its
        // colour stays dark.
        mController.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        a.onBindViewHolder(vh, 0);
        assertEquals(dark, vh.value.getCurrentTextColor());
    }

    @Test
    public void threadsAreAddedSortedAndDeletedOnlyOnAFullMatch() {
        ThreadListAdapter a = mCore.getThreadListAdapter();
        a.addItem("worker", 2, 100, 5);
        a.addItem("Main", 1, 100, 0);
        a.addItem("worker", 3, 200, 0);

        // A delete whose last number is 6 does not match the entry added with 5, so all three rows
        // stay.
        a.deleteItem("worker", 2, 100, 6);
        assertEquals(3, a.getItemCount());
        a.deleteItem("worker", 2, 100, 5);

        Bundle b = new Bundle();
        a.saveData(b);
        // Main sorts before worker; the remaining worker is the one with ID 3.
        assertEquals(List.of("Main", "worker"), b.getStringArrayList("ThreadNames"));
        assertEquals(List.of(1, 3), b.getIntegerArrayList("ThreadIDs"));
    }
}
