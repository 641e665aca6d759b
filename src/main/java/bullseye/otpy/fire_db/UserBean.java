/*
 * Carries one user's profile fields for the database. @IgnoreExtraProperties makes the mapper skip
 * database keys that have no matching property when it reads a record back. UserBeanBuilder
 * gathers values through chained with-methods, and build() passes the builder to the private
 * constructor, which copies each value through the public setters.
 */
package bullseye.otpy.fire_db;

import com.google.firebase.database.IgnoreExtraProperties;

/**
 * Plain bean with a public no-argument constructor, getters and setters: the database mapper
 * writes a record through the getters and reads it back through the setters.
 */
@IgnoreExtraProperties
public class UserBean {

    /**
     * Every field is a String and stays null until it is set; the getters expose them to the
     * mapper.
     */
    private String userId, name, imei, email, appVersion, deviceInfo, pushId, installedDate;

    public UserBean() {
    }

    /**
     * Copies all builder fields through the setters; any field the builder never received stays
     * null in the bean.
     */
    private UserBean(UserBeanBuilder builder) {
        setUserId(builder.userId);
        setName(builder.name);
        setImei(builder.imei);
        setEmail(builder.email);
        setAppVersion(builder.appVersion);
        setDeviceInfo(builder.deviceInfo);
        setPushId(builder.pushId);
        setInstalledDate(builder.installedDate);
    }


    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }

    public void setInstalledDate(String installedDate) {
        this.installedDate = installedDate;
    }

    /**
     * The property names the mapper stores come from these getters (userId, name, and so on), not
     * from the labels toString prints.
     */
    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getImei() {
        return imei;
    }

    public String getEmail() {
        return email;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    public String getPushId() {
        return pushId;
    }

    public String getInstalledDate() {
        return installedDate;
    }

    /**
     * Meant for logging. Its snake_case labels such as user_id differ from the property names
     * written to the database.
     */
    @Override
    public String toString() {
        return "User_Bean{" +
                "user_id='" + userId + '\'' +
                ", name='" + name + '\'' +
                ", imei='" + imei + '\'' +
                ", email='" + email + '\'' +
                ", app_version='" + appVersion + '\'' +
                ", device_info='" + deviceInfo + '\'' +
                ", push_id='" + pushId + '\'' +
                ", installed_date='" + installedDate + '\'' +
                '}';
    }

    /**
     * Each with-method overwrites its field and returns the builder, so when a field is set twice
     * the last call wins.
     */
    public static final class UserBeanBuilder {
        private String userId;
        private String name;
        private String imei;
        private String email;
        private String appVersion;
        private String deviceInfo;
        private String pushId;
        private String installedDate;

        public UserBeanBuilder() {
        }

        public UserBeanBuilder withUserId(String userId) {
            this.userId = userId;
            return this;
        }

        /**
         * Each call creates a new bean from the builder's current values, so one builder can
         * produce several beans.
         */
        public UserBean build() {
            return new UserBean(this);
        }

        public UserBeanBuilder withName(String name) {
            this.name = name;
            return this;
        }

        public UserBeanBuilder withEmail(String email) {
            this.email = email;
            return this;
        }

        public UserBeanBuilder withAppVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public UserBeanBuilder withDeviceInfo(String deviceInfo) {
            this.deviceInfo = deviceInfo;
            return this;
        }

        public UserBeanBuilder withPushId(String pushId) {
            this.pushId = pushId;
            return this;
        }

        public UserBeanBuilder withInstalledDate(String installedDate) {
            this.installedDate = installedDate;
            return this;
        }
    }
}
