/*
 * Tests of StatusActivity, opened with project(0) as the "project" extra. It shows the project
 * title, shows the project's info on search, and offers three chained pickers: centre, then zone,
 * then venue. Proceed opens FormActivity with the venue as "v", the centre ID as "c" and the
 * project. Proceed is refused without a venue, and zone is refused without a centre.
 */
package bullseye.otpy;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import bullseye.otpy.acivities.FormActivity;
import bullseye.otpy.acivities.StatusActivity;
import bullseye.otpy.model.Project;
import bullseye.otpy.model.Venue;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class StatusTest extends AppHost {

    private StatusActivity status() throws Exception {
        // The extra is put on the intent before opening, because the activity reads it on create.
        Intent intent = new Intent(app, StatusActivity.class).putExtra("project", project(0));
        return open(StatusActivity.class, intent);
    }

    @Test
    public void searchThenCentreZoneAndVenueReachTheForm() throws Exception {
        StatusActivity status = status();
        View screen = status.findViewById(android.R.id.content);
        assertEquals("Retail Study", text(screen, R.id.survey_title));

        tap(status, R.id.btn_search);
        // The info text is exactly the project's toString.
        assertEquals(project(0).toString(), text(screen, R.id.info));
        tap(status, R.id.btn_drop_centers);
        pick(0);
        // Here, index 0 of the centre list is Mumbai and index 1 of the zone list is South.
        assertEquals("Mumbai", text(screen, R.id.btn_drop_centers));
        tap(status, R.id.btn_drop_zone);
        pick(1);
        assertEquals("South", text(screen, R.id.btn_drop_zone));
        tap(status, R.id.btn_drop_venue);
        pick(0);
        assertEquals("Colaba Centre [105111127]", text(screen, R.id.btn_drop_venue));
        tap(status, R.id.btn_drop_centers);
        pick(1);
        // Choosing another centre clears the venue back to "-- Venue --". Proceed then refuses, so
        // a venue from the old centre is never carried to the form.
        assertEquals("-- Venue --", text(screen, R.id.btn_drop_venue));
        tap(status, R.id.proceed);
        assertEquals("Please select Venue/Center !", toast());
        // The choices are made again in the required order before proceeding.
        tap(status, R.id.btn_drop_centers);
        pick(0);
        tap(status, R.id.btn_drop_zone);
        pick(1);
        tap(status, R.id.btn_drop_venue);
        pick(0);
        tap(status, R.id.proceed);

        Intent form = next(status);
        assertEquals(FormActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("72", ((Venue) form.getParcelableExtra("v")).getId());
        // The centre goes separately as the string "7", while the venue travels as a parcelable
        // with ID "72".
        assertEquals("7", form.getStringExtra("c"));
        assertEquals("105111127", ((Project) form.getParcelableExtra("project")).getJobId());
    }

    @Test
    public void proceedNeedsAVenueAndZoneNeedsACentre() throws Exception {
        StatusActivity status = status();
        tap(status, R.id.proceed);
        assertEquals("Please select Venue/Center !", toast());
        tap(status, R.id.btn_drop_zone);
        // The zone picker is refused before any centre is chosen.
        assertEquals("Please Select center!", toast());
        assertNull(next(status));
    }

    @Test
    public void centresThatAreNotJsonOfferAnEmptyList() throws Exception {
        Project project = project(0);
        // With centres that are not JSON, the picker still opens, offering zero entries.
        project.setCenters("not json");
        StatusActivity status = open(StatusActivity.class, new Intent(app, StatusActivity.class).putExtra("project", project));
        tap(status, R.id.btn_drop_centers);
        assertEquals(0, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
    }
}
