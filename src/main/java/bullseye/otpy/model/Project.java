/*
 * Parcelable project record that fromJson builds from a server JSON object or that callers fill
 * through setters. Centres and zones are kept as JSON text, not as structures. writeToParcel and
 * the Parcel constructor must handle the same seventeen fields in the same order and with the same
 * types. A new field must be added at the same position in both, or every later value is read into
 * the wrong field.
 */
package bullseye.otpy.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Project implements Parcelable {



    public Project(){

    }

    /**
     * Reads fields in writeToParcel's order, which differs from the declaration order, for example
     * centers before projectCode and status before officeLocation.
     */
    protected Project(Parcel in) {
        jobId = in.readString();
        name = in.readString();
        category = in.readString();
        centers = in.readString();
        projectCode = in.readString();
        status = in.readInt();
        officeLocation = in.readString();
        brand = in.readString();
        startDate = in.readString();
        endDate = in.readString();
        region  = in.readString();
        subcategory = in.readString();
        zones = in.readString();
        pmeName = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        total = in.readInt();
    }

    public static final Creator<Project> CREATOR = new Creator<Project>() {
        @Override
        public Project createFromParcel(Parcel in) {
            return new Project(in);
        }

        @Override
        public Project[] newArray(int size) {
            return new Project[size];
        }
    };

    /**
     * Returns null for a null argument. It throws JSONException when any required key is missing:
     * job_id, name, category_name, mb_india_office_location, brand_name, the two date keys,
     * centers, or a centre's id, name or zones. pme_name is optional. status is always set to 1,
     * and projectCode, region, subcategory, the coordinates and total keep their defaults.
     */
    public static Project fromJson(JSONObject jsonObject) throws JSONException{

        if(jsonObject == null) return null;

        Project project = new Project();
        project.setJobId(jsonObject.getString("job_id"));
        project.setName(jsonObject.getString("name"));
        project.setCategory(jsonObject.getString("category_name"));
        project.setStatus(1);
        project.setOfficeLocation(jsonObject.getString("mb_india_office_location"));
        project.setBrand(jsonObject.getString("brand_name"));
        project.setStartDate(jsonObject.getString("project_start_date"));
        project.setEndDate(jsonObject.getString("project_end_date"));

        JSONObject zonesByCentre = new JSONObject();
        JSONArray centers = jsonObject.getJSONArray("centers");


        JSONObject centreIds = new JSONObject();
        int centresLength = centers.length();
        JSONObject center;
        // For centers [{"id":"7","name":"North","zones":[…]}], this loop produces centers
        // {"North":"7"} and zones {"zone_7":[…]}.
        for(int i = 0; i < centresLength;i++){
            center = centers.getJSONObject(i);
            String centreId = center.getString("id");
            // Keyed by centre name, so two centres with the same name keep only the last id, while
            // their zones stay separate because those are keyed by id.
            centreIds.put(center.getString("name"), centreId);
            zonesByCentre.put("zone_"+centreId,center.getJSONArray("zones"));
        }

        project.setCenters(centreIds.toString());
        // The zones field stores the zones JSON that the centre dialog reads.
        project.setZones(zonesByCentre.toString());
        if(jsonObject.has(PME_NAME)){
            project.setPmeName(jsonObject.getString(PME_NAME));
        }

        return project;
    }


    private String jobId;
    private String name;
    private String category;
    private String projectCode;
    private String centers;
    private String officeLocation;
    private int status;
    private String brand;
    private String startDate;
    private String endDate;
    private String region;
    private String subcategory;
    private String zones;
    private String pmeName;
    private double latitude;
    private double longitude;
    private int total;


    /**
     * Key of the optional PME name in the server JSON. fromJson checks for it with has() before
     * reading.
     */
    private final static String PME_NAME = "pme_name";


    public String getProjectCode() {
        return projectCode;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setProjectCode(String projectCode) {
        this.projectCode = projectCode;
    }

    public String getOfficeLocation() {
        return officeLocation;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setOfficeLocation(String officeLocation) {
        this.officeLocation = officeLocation;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getSubcategory() {
        return subcategory;
    }

    public void setSubcategory(String subcategory) {
        this.subcategory = subcategory;
    }
    public String getZones() {
        return zones;
    }

    public void setZones(String zones) {
        this.zones = zones;
    }

    public String getPmeName() {
        return pmeName;
    }

    public void setPmeName(String pmeName) {
        this.pmeName = pmeName;
    }

    public int getStatus() {
        return status;
    }

    public void setJobId(String jobId){

        this.jobId = jobId;
    }

    public String getJobId(){

        return this.jobId;
    }

    public void setName(String name){

        this.name = name;
    }

    public String getName(){

        return this.name;
    }

    public void setCategory(String category){

        this.category = category;
    }

    public String getCategory(){

        return this.category;
    }

    public void setCenters(String centers){

        this.centers = centers;
    }

    public String getCenters(){

        return this.centers;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getTotal() {
        return total;
    }

    @Override
    public String toString() {

        // Multi-line display text that shows only the id, name, office location and category.
        return "Project ID : "+jobId+"\nProject name : "+name+"\nMB Office :"+officeLocation+"\nProject type : "+category+"\n";
    }

    /**
     * Order and types must mirror the Parcel constructor exactly. Strings, an int, two doubles and
     * a final int are written in this sequence.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(jobId);
        dest.writeString(name);
        dest.writeString(category);
        dest.writeString(centers);
        dest.writeString(projectCode);
        dest.writeInt(status);
        dest.writeString(officeLocation);
        dest.writeString(brand);
        dest.writeString(startDate);
        dest.writeString(endDate);
        dest.writeString(region);
        dest.writeString(subcategory);
        dest.writeString(zones);
        dest.writeString(pmeName);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(total);
    }
}
