/*
 * Holds one country's code, name and dial code, carries it through a Parcel, and orders instances
 * by name. writeToParcel and the Parcel constructor use the same field order, and CREATOR relies
 * on that order to rebuild each object.
 */
package bullseye.otpy.country;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

/*
 Model class to hold the country code objects, Parcelable and comparable by name
 * */

public class CountryCode implements Parcelable, Comparator {
    /**
     * Android uses this to rebuild CountryCode objects and arrays from a Parcel.
     */
    public static final Creator<CountryCode> CREATOR = new Creator<CountryCode>() {
        @Override
        public CountryCode createFromParcel(Parcel in) {
            return new CountryCode(in);
        }

        @Override
        public CountryCode[] newArray(int size) {
            return new CountryCode[size];
        }
    };
    private String code, name, dialCode;

    public CountryCode() {
    }

    /*
    * @param in is the Parcel object which contains the serialized object
    * */
    protected CountryCode(Parcel in) {
        // Fields must be read in the order writeToParcel writes them: code, name, dial code.
        code = in.readString();
        name = in.readString();
        dialCode = in.readString();
    }

    public int compareByName(CountryCode o1, CountryCode o2) {
        return o1.name.compareTo(o2.name);
    }

    public String getName() {
        return name;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDialCode() {
        return dialCode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDialCode(String dialCode) {
        this.dialCode = dialCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.code);
        dest.writeString(this.name);
        dest.writeString(this.dialCode);
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Both arguments are cast, so comparing anything other than CountryCode objects throws
        // ClassCastException.
        return compareByName((CountryCode) o1, (CountryCode) o2);
    }

    @Override
    public String toString() {
        // A name of "Kenya" with dial code "+254" gives "Kenya (+254)". The country loader uses
        // this text as its map key, so two entries with the same name and dial code keep only the
        // last one.
        return this.name + " (" + this.dialCode + ")";
    }
}
