/*
 * Gson model for a JSON response with error, message and success flags and a data object whose d
 * member holds Appl, Plant, UserName and two results lists. DefaultSiteSettings lists BasicSetting
 * entries (Appl, Identifier, ValueDesc, Code), and DefaultSiteCheck lists AuthReturns entries (ID,
 * Type, MessageNumber, Message). Each @SerializedName gives the exact, case-sensitive JSON key, so
 * a key spelled differently in the payload leaves its field null. Metadata, Metadata_ and
 * Metadata__ have the same id, uri and type fields and are each read from a __metadata object at a
 * different level of nesting. The classes only hold data, and getters return the stored references
 * unchanged.
 */
package com.vallelia.pi2odata.entitytypes;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AuthReturn {

    @SerializedName("data")
    @Expose
    private Data data;
    /**
     * A boxed Boolean stays null when the key is absent, so callers that unbox error or success
     * without checking for null throw NullPointerException.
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
     * One entry of the DefaultSiteCheck results array, read from the keys ID, Type, MessageNumber
     * and Message plus its own __metadata.
     */
    public class AuthReturns {

        @SerializedName("__metadata")
        @Expose
        private Metadata__ metadata;
        @SerializedName("ID")
        @Expose
        private String iD;
        @SerializedName("Type")
        @Expose
        private String type;
        @SerializedName("MessageNumber")
        @Expose
        private String messageNumber;
        @SerializedName("Message")
        @Expose
        private String message;

        public Metadata__ getMetadata() {
            return metadata;
        }

        public void setMetadata(Metadata__ metadata) {
            this.metadata = metadata;
        }

        public String getID() {
            return iD;
        }

        public void setID(String iD) {
            this.iD = iD;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getMessageNumber() {
            return messageNumber;
        }

        public void setMessageNumber(String messageNumber) {
            this.messageNumber = messageNumber;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

    }

    /**
     * One entry of the DefaultSiteSettings results array: Appl, Identifier, ValueDesc and Code
     * strings with their own __metadata.
     */
    public class BasicSetting {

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
     * Metadata__, Metadata_ and Metadata share the same three string fields; which one is used
     * depends only on the class that holds it.
     */
    public class Metadata__ {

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

    /**
     * Wraps the results array found under DefaultSiteSettings, so the list sits one level below
     * the key itself.
     */
    public class DefaultSiteSettings {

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
     * Wraps the results array under DefaultSiteCheck in the same way, holding AuthReturns entries.
     */
    public class DefaultSiteCheck {

        @SerializedName("results")
        @Expose
        private List<AuthReturns> results = null;

        public List<AuthReturns> getResults() {
            return results;
        }

        public void setResults(List<AuthReturns> results) {
            this.results = results;
        }

    }

    /**
     * Holds the d member found inside the top-level data object; the payload fields are reached
     * through data, then d.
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

    /**
     * The payload object inside data; getDefaultSiteSettings and getDefaultSiteCheck return null
     * when their keys are absent.
     */
    public class D {

        @SerializedName("__metadata")
        @Expose
        private Metadata metadata;
        @SerializedName("Appl")
        @Expose
        private String appl;
        @SerializedName("Plant")
        @Expose
        private String plant;
        @SerializedName("UserName")
        @Expose
        private String userName;
        @SerializedName("DefaultSiteSettings")
        @Expose
        private DefaultSiteSettings defaultSiteSettings;
        @SerializedName("DefaultSiteCheck")
        @Expose
        private DefaultSiteCheck defaultSiteCheck;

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

        public String getPlant() {
            return plant;
        }

        public void setPlant(String plant) {
            this.plant = plant;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public DefaultSiteSettings getDefaultSiteSettings() {
            return defaultSiteSettings;
        }

        public void setDefaultSiteSettings(DefaultSiteSettings defaultSiteSettings) {
            this.defaultSiteSettings = defaultSiteSettings;
        }

        public DefaultSiteCheck getDefaultSiteCheck() {
            return defaultSiteCheck;
        }

        public void setDefaultSiteCheck(DefaultSiteCheck defaultSiteCheck) {
            this.defaultSiteCheck = defaultSiteCheck;
        }
    }
}
