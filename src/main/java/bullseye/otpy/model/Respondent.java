/*
 * Parcelable record of one respondent: ids, names, status, language, phone, an OTP string, start
 * and last-update times, coordinates and free-form extra data. Instances are filled through
 * setters after the no-argument constructor and travel between components as a Parcel. The Parcel
 * constructor and writeToParcel must handle the same thirteen fields in the same order. toString
 * prints every field with snake_case labels.
 */
package bullseye.otpy.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Respondent implements Parcelable {

    public Respondent(){
    }



    private String respId;
    private String projectId;
    private String projectName;
    private String respName;
    private String respStatus;
    private String language;
    private String otp;
    private String phone;
    private long startTime;
    private long lastUpdate;
    private double latitude;
    private double longitude;
    private String otherData;

    /**
     * Reads in writeToParcel's order, where phone comes before otp, the reverse of the declaration
     * order. Both are strings, so swapping them in only one of the two methods would silently
     * exchange the values rather than fail.
     */
    protected Respondent(Parcel in) {
        respId = in.readString();
        projectId = in.readString();
        projectName = in.readString();
        respName = in.readString();
        respStatus = in.readString();
        language = in.readString();
        phone = in.readString();
        otp = in.readString();
        startTime = in.readLong();
        lastUpdate = in.readLong();
        latitude = in.readDouble();
        longitude = in.readDouble();
        otherData = in.readString();
    }

    /**
     * Parcel uses this to rebuild a Respondent through the protected constructor, and newArray
     * supplies typed arrays of the requested size.
     */
    public static final Creator<Respondent> CREATOR = new Creator<Respondent>() {
        @Override
        public Respondent createFromParcel(Parcel in) {
            return new Respondent(in);
        }

        @Override
        public Respondent[] newArray(int size) {
            return new Respondent[size];
        }
    };

    public String getOtherData() {
        return otherData;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setOtherData(String otherData) {
        this.otherData = otherData;
    }

    public String getRespId() {
        return respId;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setRespId(String respId) {
        this.respId = respId;
    }

    public String getProjectId(){

        return this.projectId;
    }

    public void setProjectId(String project_id){

        this.projectId = project_id;
    }


    public String getProjectName(){

        return this.projectName;
    }

    public void setProjectName(String project_name){

        this.projectName = project_name;
    }

    public String getRespName(){

        return this.respName;
    }

    public void setRespName(String resp_name){

        this.respName = resp_name;
    }

    public String getRespStatus(){

        return this.respStatus;
    }

    public void setRespStatus(String respStatus){

        this.respStatus = respStatus;
    }

    public String getLanguage(){

        return this.language;
    }

    public void setLanguage(String language){

        this.language = language;
    }


    public String getPhone(){

        return this.phone;
    }

    public void setPhone(String phone){

        this.phone = phone;
    }

    public String getOtp(){

        return this.otp;
    }

    public void setOtp(String otp){

        this.otp = otp;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public String toString() {
        // The labels differ from the field names (resp_id, status, lattitude), and every field
        // appears, including phone and otp.
        return "Respondents_bean{" +
                "resp_id='" + respId + '\'' +
                ", project_id='" + projectId + '\'' +
                ", project_name='" + projectName + '\'' +
                ", resp_name='" + respName + '\'' +
                ", status='" + respStatus + '\'' +
                ", language='" + language + '\'' +
                ", phone='" + phone + '\'' +
                ", otp='" + otp + '\'' +
                ", start_time=" + startTime +
                ", last_update=" + lastUpdate +
                ", lattitude=" + latitude +
                ", longitude=" + longitude +
                ", other_data='" + otherData + '\'' +
                '}';
    }

    /**
     * Must write the same thirteen values in the same order and types as the Parcel constructor
     * reads them: eight strings, two longs, two doubles, then otherData.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(respId);
        dest.writeString(projectId);
        dest.writeString(projectName);
        dest.writeString(respName);
        dest.writeString(respStatus);
        dest.writeString(language);
        dest.writeString(phone);
        dest.writeString(otp);
        dest.writeLong(startTime);
        dest.writeLong(lastUpdate);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(otherData);
    }
}
