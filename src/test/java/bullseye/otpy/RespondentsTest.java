/*
 * Tests the Respondents tab, backed by AvailableProjectsFragment. A stored respondent shows as a
 * card with its project, name, ID and start time, and the delete icon removes it from both the
 * list and the store.
 */
package bullseye.otpy;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import bullseye.otpy.date.DeviceInfo;
import bullseye.otpy.db.LocalStore;
import bullseye.otpy.fragments.AvailableProjectsFragment;
import bullseye.otpy.model.Respondent;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RespondentsTest extends AppHost {

    @Test
    public void savedRespondentsAreListedAndDeleted() throws Exception {
        LocalStore store = storeWith();
        Respondent respondent = new Respondent();
        respondent.setRespId("1765500000000");
        respondent.setRespName("Asha Rao");
        respondent.setProjectName("Retail Study");
        // The same value serves as the ID and the start time. The expected time text is built with
        // DeviceInfo.formatDateTime, so it matches whatever the time zone is.
        respondent.setStartTime(1765500000000L);
        store.save(respondent);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView list = tab(home, AvailableProjectsFragment.class).findViewById(R.id.recycler_view_available);

        View card = row(list, 0);
        // The project name and respondent name are joined with " :: ".
        assertEquals("Retail Study :: Asha Rao", text(card, R.id.textview_survey_info));
        assertEquals("resp id : 1765500000000\nTime : " + DeviceInfo.formatDateTime(1765500000000L),
                text(card, R.id.text_language));

        tap(card, R.id.ic_delete);
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertTrue(store.getRespondents().isEmpty());
        // A second delete tap and a click on the removed card have no assertions. The test passes
        // only if neither throws.
        tap(card, R.id.ic_delete);
        card.performClick();
    }
}
