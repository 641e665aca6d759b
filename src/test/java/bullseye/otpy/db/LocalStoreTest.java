/*
 * Tests LocalStore against a fresh store for each test. Saving an existing ID replaces the row
 * instead of adding one, for projects by job ID and respondents by respondent ID. Venues are read
 * by centre and zone. Deletes return whether a row was actually removed.
 */
package bullseye.otpy.db;

import bullseye.otpy.AppHost;
import bullseye.otpy.model.Project;
import bullseye.otpy.model.Respondent;
import bullseye.otpy.model.Venue;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LocalStoreTest extends AppHost {

    private LocalStore store;

    @Before
    public void openStore() throws Exception {
        // A new store before each test keeps counts from leaking between tests.
        store = storeWith();
    }

    /**
     * Name and address are derived from the ID, so a venue read back can be checked field by
     * field. All venues share one job ID.
     */
    private static Venue venue(String id, String centre, String zone) {
        return new Venue.VenueBuilder().withId(id).withName("Venue " + id).withZone(zone)
                .withCentreId(centre).withAddress("Street " + id).withJobId("105111127").build();
    }

    @Test
    public void savesReplaceById() throws Exception {
        Project project = project(0);
        store.saveProject(project);
        project.setName("Retail Study II");
        store.saveProject(project);
        assertEquals(1, store.getProjects().size());
        Project back = store.getProjects().get(0);
        assertEquals("Retail Study II", back.getName());
        // Zones, centres and the PME name must survive the round trip, not just the name.
        assertEquals(project.getZones(), back.getZones());
        assertEquals(project.getCenters(), back.getCenters());
        assertEquals("R. Rao", back.getPmeName());

        Respondent respondent = new Respondent();
        respondent.setRespId("1");
        respondent.setRespName("Asha");
        store.save(respondent);
        respondent.setRespName("Asha Rao");
        store.save(respondent);
        assertEquals(1, store.getRespondents().size());
        assertEquals("Asha Rao", store.getRespondents().get(0).getRespName());
    }

    @Test
    public void venuesComeByCentreAndZone() {
        store.saveVenues(Arrays.asList(venue("71", "7", "North"), venue("72", "7", "South"), venue("81", "8", "North")));
        // Saving venue 71 again with zone South moves it. Centre 7 then has no North venue and two
        // South venues, 71 and 72.
        store.saveVenues(Arrays.asList(venue("71", "7", "South")));
        assertTrue(store.getVenues("7", "North").isEmpty());
        assertEquals(2, store.getVenues("7", "South").size());
        Venue venue = store.getVenues("8", "North").get(0);
        // The four fields are joined into one string, so a single assertion checks them all.
        assertEquals("81 Venue 81 Street 81 105111127", venue.getId() + " " + venue.getName() + " "
                + venue.getAddress() + " " + venue.getJobId());
    }

    @Test
    public void deletesSayWhetherARowWent() throws Exception {
        store.saveProject(project(0));
        store.saveProject(project(1));
        // The database argument may be null or an open writable database, and both delete.
        assertTrue(store.deleteProject("105111127", null));
        // Deleting the same job again returns false, because no row went.
        assertFalse(store.deleteProject("105111127", null));
        assertTrue(store.deleteProject("104000001", store.getWritableDatabase()));
        assertTrue(store.getProjects().isEmpty());

        Respondent respondent = new Respondent();
        respondent.setRespId("1");
        store.save(respondent);
        assertTrue(store.deleteRespondent("1"));
        assertFalse(store.deleteRespondent("1"));
    }
}
