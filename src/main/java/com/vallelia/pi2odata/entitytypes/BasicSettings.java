/*
 * Gson model for a JSON response with error, message and success flags and a data object whose d
 * member holds Appl, Werks, UserName, Password and Client. It also holds AuthSettings, a wrapper
 * around a results list of BasicSetting entries, and AuthChecks, which is left untyped. Each field
 * is bound to the exact JSON key in its @SerializedName, and absent keys leave fields null.
 * BasicSetting is the only static nested class, so it can be built without an outer BasicSettings
 * instance.
 */
package com.vallelia.pi2odata.entitytypes;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BasicSettings {

    @SerializedName("data")
    @Expose
    private Data data;
    /**
     * Boxed Boolean: null when the key is missing, so check for null before unboxing.
     */
    @SerializedName("error")
    @Expose
    private Boolean error;
    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("success")
    @Expose
    private Boolean success;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public Boolean getError() {
        return error;
    }

    public void setError(Boolean error) {
        this.error = error;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    /**
     * Wraps the results array under AuthSettings; results stays null when that array is missing or
     * null.
     */
    public class AuthSettings {

        @SerializedName("results")
        @Expose
        private List<BasicSetting> results = null;

        public List<BasicSetting> getResults() {
            return results;
        }

        public void setResults(List<BasicSetting> results) {
            this.results = results;
        }

    }

    /**
     * Static, unlike its sibling classes, so an instance can be created on its own without an
     * enclosing BasicSettings object.
     */
    public static class BasicSetting {

        /**
         * Metadata_ is an inner class of BasicSettings, so this field is filled only through
         * deserialization or the setter.
         */
        @SerializedName("__metadata")
        @Expose
        private Metadata_ metadata;
        @SerializedName("Appl")
        @Expose
        private String appl;
        @SerializedName("Identifier")
        @Expose
        private String identifier;
        @SerializedName("ValueDesc")
        @Expose
        private String valueDesc;
        @SerializedName("Code")
        @Expose
        private String code;

        public Metadata_ getMetadata() {
            return metadata;
        }

        public void setMetadata(Metadata_ metadata) {
            this.metadata = metadata;
        }

        public String getAppl() {
            return appl;
        }

        public void setAppl(String appl) {
            this.appl = appl;
        }

        public String getIdentifier() {
            return identifier;
        }

        public void setIdentifier(String identifier) {
            this.identifier = identifier;
        }

        public String getValueDesc() {
            return valueDesc;
        }

        public void setValueDesc(String valueDesc) {
            this.valueDesc = valueDesc;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

    }

    /**
     * The object under data; the payload is reached through getData().getD().
     */
    public class Data {

        @SerializedName("d")
        @Expose
        private D d;

        public D getD() {
            return d;
        }

        public void setD(D d) {
            this.d = d;
        }

    }

    public class D {

        @SerializedName("__metadata")
        @Expose
        private Metadata metadata;
        @SerializedName("Appl")
        @Expose
        private String appl;
        /**
         * Read from the JSON key Werks and exposed under the same name.
         */
        @SerializedName("Werks")
        @Expose
        private String werks;
        @SerializedName("UserName")
        @Expose
        private String userName;
        /**
         * Kept as a plain String and returned unchanged by getPassword.
         */
        @SerializedName("Password")
        @Expose
        private String password;
        @SerializedName("Client")
        @Expose
        private String client;
        @SerializedName("AuthSettings")
        @Expose
        private AuthSettings authSettings;
        /**
         * Declared as Object, so Gson picks the Java type from the JSON shape: a map for an
         * object, a list for an array, Double for a number, String, Boolean, or null.
         */
        @SerializedName("AuthChecks")
        @Expose
        private Object authChecks;

        public Metadata getMetadata() {
            return metadata;
        }

        public void setMetadata(Metadata metadata) {
            this.metadata = metadata;
        }

        public String getAppl() {
            return appl;
        }

        public void setAppl(String appl) {
            this.appl = appl;
        }

        public String getWerks() {
            return werks;
        }

        public void setWerks(String werks) {
            this.werks = werks;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getClient() {
            return client;
        }

        public void setClient(String client) {
            this.client = client;
        }

        public AuthSettings getAuthSettings() {
            return authSettings;
        }

        public void setAuthSettings(AuthSettings authSettings) {
            this.authSettings = authSettings;
        }

        public Object getAuthChecks() {
            return authChecks;
        }

        public void setAuthChecks(Object authChecks) {
            this.authChecks = authChecks;
        }

    }

    /**
     * Metadata_ and Metadata have the same id, uri and type fields; BasicSetting uses the first
     * and D uses the second.
     */
    public class Metadata_ {

        @SerializedName("id")
        @Expose
        private String id;
        @SerializedName("uri")
        @Expose
        private String uri;
        @SerializedName("type")
        @Expose
        private String type;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getUri() {
            return uri;
        }

        public void setUri(String uri) {
            this.uri = uri;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

    }

    public class Metadata {

        @SerializedName("id")
        @Expose
        private String id;
        @SerializedName("uri")
        @Expose
        private String uri;
        @SerializedName("type")
        @Expose
        private String type;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getUri() {
            return uri;
        }

        public void setUri(String uri) {
            this.uri = uri;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

    }
}
