/*
 * Checks the model classes in two ways: Project.fromJson must turn fixture JSON into centre and
 * zone strings, reject an object missing a key and give null for null input. Project, Respondent
 * and Venue must each come back from a Parcel with the fields that were written.
 */
package bullseye.otpy.model;

import android.os.Parcel;
import android.os.Parcelable;

import bullseye.otpy.AppHost;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class ProjectTest extends AppHost {

    @Test
    public void fromJsonKeysCentresByNameAndZonesByCentreId() throws Exception {
        Project project = project(0);
        assertEquals("{\"Mumbai\":\"7\",\"Pune\":\"8\"}", project.getCenters());
        // getZones is itself a JSON object string whose keys join "zone_" with a centre id from
        // getCenters, so Mumbai's id 7 gives the key zone_7.
        assertEquals("[\"North\",\"South\"]", new JSONObject(project.getZones()).getJSONArray("zone_7").toString());
        assertEquals("[\"East\"]", new JSONObject(project.getZones()).getJSONArray("zone_8").toString());
        assertEquals("2099-12-31", project.getEndDate());
        assertEquals(1, project.getStatus());
        assertEquals("R. Rao", project.getPmeName());
        // The second fixture yields a null PME name, so that field may be absent, unlike
        // brand_name below.
        assertNull(project(1).getPmeName());

        JSONObject json = projectJson(0);
        json.remove("brand_name");
        // A missing required key must surface as JSONException from fromJson rather than as a
        // partly filled Project.
        try {
            Project.fromJson(json);
            fail("a missing key is accepted");
        } catch (JSONException expected) {
        }
        assertNull(Project.fromJson(null));
    }

    /**
     * Writes the value, rewinds to offset 0 and reads it back through the creator; without the
     * rewind the read would start past the written data.
     */
    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void parcelsCarryEveryField() throws Exception {
        Project project = project(0);
        // These fields are set after parsing so the round trip also covers values that fromJson
        // does not fill.
        project.setRegion("West");
        project.setTotal(12);
        project.setLatitude(19.07);
        Project projectBack = roundTrip(project, Project.CREATOR);
        assertEquals(project.getZones(), projectBack.getZones());
        assertEquals("West", projectBack.getRegion());
        assertEquals(12, projectBack.getTotal());
        // Delta 0 demands the very same double back.
        assertEquals(19.07, projectBack.getLatitude(), 0);
        assertEquals("R. Rao", projectBack.getPmeName());

        Respondent respondent = new Respondent();
        respondent.setPhone("919876543210");
        respondent.setOtp("101234");
        respondent.setStartTime(5L);
        respondent.setOtherData("{}");
        Respondent respondentBack = roundTrip(respondent, Respondent.CREATOR);
        assertEquals("919876543210", respondentBack.getPhone());
        assertEquals("101234", respondentBack.getOtp());
        assertEquals(5L, respondentBack.getStartTime());
        assertEquals("{}", respondentBack.getOtherData());

        Venue venueBack = roundTrip(new Venue.VenueBuilder().withId("71").withName("Andheri Hall").withZone("North")
                .withCentreId("7").withAddress("Andheri West").withJobId("105111127").build(), Venue.CREATOR);
        // Joining all six getters into one string checks every Venue field in a single assertion.
        assertEquals("71 Andheri Hall North 7 Andheri West 105111127", venueBack.getId() + " " + venueBack.getName() + " "
                + venueBack.getZone() + " " + venueBack.getCentreId() + " " + venueBack.getAddress() + " " + venueBack.getJobId());
    }
}
