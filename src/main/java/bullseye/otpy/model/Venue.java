/*
 * An immutable record of one venue's id, name, zone, centre id, address and job id, built through
 * VenueBuilder and passed between components as a Parcelable. The private constructor copies the
 * builder's fields, so a Venue cannot change after build. The Parcel constructor restores the
 * fields in the exact order writeToParcel writes them.
 */
package bullseye.otpy.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A venue of a project's centre and zone, passed to the form as a Parcelable.
 */
public class Venue implements Parcelable {

    /**
     * Android's Parcelable machinery looks up this static CREATOR by name to rebuild Venue objects
     * and arrays from a Parcel.
     */
    public static final Creator<Venue> CREATOR = new Creator<Venue>() {
        @Override
        public Venue createFromParcel(Parcel in) {
            return new Venue(in);
        }

        @Override
        public Venue[] newArray(int size) {
            return new Venue[size];
        }
    };

    /**
     * A field that was never set on the builder stays null; writeString and readString carry a
     * null through a parcel unchanged.
     */
    private String id, name, zone, centreId, address, jobId;

    private Venue(VenueBuilder builder) {
        id = builder.id;
        name = builder.name;
        zone = builder.zone;
        centreId = builder.centreId;
        address = builder.address;
        jobId = builder.jobId;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected Venue(Parcel in) {
        id = in.readString();
        name = in.readString();
        zone = in.readString();
        centreId = in.readString();
        address = in.readString();
        jobId = in.readString();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getZone() {
        return zone;
    }

    public String getCentreId() {
        return centreId;
    }

    public String getAddress() {
        return address;
    }

    public String getJobId() {
        return jobId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adding a field means writing it here and reading it in Venue(Parcel) at the same
        // position. A mismatch shifts every field read after it.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(zone);
        dest.writeString(centreId);
        dest.writeString(address);
        dest.writeString(jobId);
    }

    /**
     * Each with method returns the same builder for chaining. build can be called more than once,
     * and each call makes a new Venue from the builder's current values.
     */
    public static final class VenueBuilder {
        private String id;
        private String name;
        private String zone;
        private String centreId;
        private String address;
        private String jobId;

        public VenueBuilder() {
        }

        public VenueBuilder withId(String id) {
            this.id = id;
            return this;
        }

        public VenueBuilder withName(String name) {
            this.name = name;
            return this;
        }

        public VenueBuilder withZone(String zone) {
            this.zone = zone;
            return this;
        }

        public VenueBuilder withCentreId(String centreId) {
            this.centreId = centreId;
            return this;
        }

        public VenueBuilder withAddress(String address) {
            this.address = address;
            return this;
        }

        public VenueBuilder withJobId(String jobId) {
            this.jobId = jobId;
            return this;
        }

        public Venue build() {
            return new Venue(this);
        }
    }
}
