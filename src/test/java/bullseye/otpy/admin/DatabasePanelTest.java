/*
 * Tests the admin database panel. A spinner lists the table names, Show fills a TableLayout with a
 * header row plus one row per record and sets the total count, and tapping a row changes its
 * colour and tag.
 */
package bullseye.otpy.admin;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import bullseye.otpy.AppHost;
import bullseye.otpy.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class DatabasePanelTest extends AppHost {

    @Test
    public void panelShowsTheRowsOfAChosenTableAndTogglesATappedRow() throws Exception {
        storeWith(0, 1);
        Database_panel panel = Robolectric.buildActivity(Database_panel.class).setup().get();
        // idle() lets the panel finish the posted work of loading table names into the spinner.
        idle();

        Spinner tables = panel.findViewById(R.id.tables);
        int projects = -1;
        // The projects table is found by name, not by a fixed index, because the order of table
        // names comes from the database.
        for (int i = 0; i < tables.getCount(); i++) {
            if ("projects".equals(tables.getItemAtPosition(i))) {
                projects = i;
            }
        }
        tables.setSelection(projects);
        tap(panel, R.id.show);

        TableLayout table = panel.findViewById(R.id.tableLayout);
        // Three rows means the header plus the two stored projects.
        assertEquals(3, table.getChildCount());
        assertEquals("job_id", ((TextView) ((TableRow) table.getChildAt(0)).getChildAt(0)).getText().toString());
        // Row 2 is the second record and column 1 its name, which here is "Old Survey".
        assertEquals("Old Survey", ((TextView) ((TableRow) table.getChildAt(2)).getChildAt(1)).getText().toString());
        assertEquals("Total count : 2", text(panel.findViewById(android.R.id.content), R.id.text_count));

        TableRow row = (TableRow) table.getChildAt(1);
        row.performClick();
        assertEquals(Color.RED, ((ColorDrawable) row.getBackground()).getColor());
        // The first tap paints the row red. The second tap leaves the tag "0".
        row.performClick();
        assertEquals("0", row.getTag());
    }
}
