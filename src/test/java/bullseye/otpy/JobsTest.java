/*
 * Tests of the Jobs tab on home: searching a job ID, the refusals for bad IDs, and the list of
 * saved jobs with open and delete. A found job is stored together with its venues and opens
 * StatusActivity, carrying the project as the parcelable extra "project". jobs() builds home and
 * keeps it in a field, so that next(home) can read intents started from the tab's fragment.
 */
package bullseye.otpy;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import bullseye.otpy.acivities.StatusActivity;
import bullseye.otpy.db.LocalStore;
import bullseye.otpy.fragments.JobsFragment;
import bullseye.otpy.model.Project;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class JobsTest extends AppHost {

    /**
     * Set only by jobs(), so every test calls jobs() before it uses next(home).
     */
    private HomeActivity home;

    /** The Jobs tab of Home. */
    private View jobs() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        return tab(home, JobsFragment.class);
    }

    private void search(View jobs, String jobId) {
        // The ID is typed before search is tapped, the same order a user follows.
        type(jobs, R.id.edit_job_id, jobId);
        tap(jobs, R.id.btn_search);
    }

    @Test
    public void foundJobIsSavedWithItsVenuesAndOpensStatus() {
        search(jobs(), "105111127");

        Intent intent = next(home);
        assertEquals(StatusActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Retail Study", ((Project) intent.getParcelableExtra("project")).getName());
        LocalStore store = new LocalStore(app);
        // Both the project and its venues must be stored. Venues are looked up by centre "7" and
        // zone "South".
        assertEquals("105111127", store.getProjects().get(0).getJobId());
        assertEquals("Colaba Centre", store.getVenues("7", "South").get(0).getName());
    }

    @Test
    public void emptyUnknownAndExpiredJobsAreRefused() {
        View jobs = jobs();
        search(jobs, "");
        assertEquals("Invalid JOB ID", toast());
        // Whitespace-only input is refused exactly like empty input.
        search(jobs, "   ");
        assertEquals("Invalid JOB ID", toast());

        search(jobs, "999");
        assertEquals("No project found !", toast());

        // reset drops the toasts from earlier searches, so showedToast only sees the toast from
        // this search.
        ShadowToast.reset();
        search(jobs, "104000001");
        assertTrue(ShadowToast.showedToast("This project has been expired !"));
        // An expired job neither opens Status nor gets stored.
        assertNull(next(home));
        assertTrue(new LocalStore(app).getProjects().isEmpty());
    }

    @Test
    public void savedJobsAreListedOpenedAndDeleted() throws Exception {
        // The store is filled before the tab is built, because the list shows what is stored at
        // that moment.
        LocalStore store = storeWith(0);
        RecyclerView list = jobs().findViewById(R.id.recycler_view_available);

        View card = row(list, 0);
        assertEquals("Retail Study", text(card, R.id.textview_survey_info));
        card.performClick();
        assertEquals("105111127", ((Project) next(home).getParcelableExtra("project")).getJobId());

        tap(card, R.id.ic_delete);
        // The test polls until the adapter is empty instead of asserting right after the tap, and
        // only then checks that the row left the store.
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertTrue(store.getProjects().isEmpty());
    }

    @Test
    public void twoCardsDeletedQuicklyBothGo() throws Exception {
        LocalStore store = storeWith(0, 1);
        RecyclerView list = jobs().findViewById(R.id.recycler_view_available);

        View first = row(list, 0);
        View second = row(list, 1);
        // Both delete taps go through the card views captured before either deletion, so the
        // second tap lands after the list may already have changed. Both projects must still be
        // gone.
        first.findViewById(R.id.ic_delete).performClick();
        second.findViewById(R.id.ic_delete).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertTrue(store.getProjects().isEmpty());
    }
}
