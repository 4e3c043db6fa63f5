package com.vallelia.pi2odata.entitytypes;

import java.util.List;

import unnamed.JsonExposed;
import unnamed.JsonKey;

public class BasicSettings {

    @JsonKey("data")
    @JsonExposed
    private Data data;
    @JsonKey("error")
    @JsonExposed
    private Boolean error;
    @JsonKey("message")
    @JsonExposed
    private String message;
    @JsonKey("success")
    @JsonExposed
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

    public class AuthSettings {

        @JsonKey("results")
        @JsonExposed
        private List<BasicSetting> results = null;

        public List<BasicSetting> getResults() {
            return results;
        }

        public void setResults(List<BasicSetting> results) {
            this.results = results;
        }

    }

    public static class BasicSetting {

        @JsonKey("__metadata")
        @JsonExposed
        private Metadata_ metadata;
        @JsonKey("Appl")
        @JsonExposed
        private String appl;
        @JsonKey("Identifier")
        @JsonExposed
        private String identifier;
        @JsonKey("ValueDesc")
        @JsonExposed
        private String valueDesc;
        @JsonKey("Code")
        @JsonExposed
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

    public class Data {

        @JsonKey("d")
        @JsonExposed
        private D d;

        public D getD() {
            return d;
        }

        public void setD(D d) {
            this.d = d;
        }

    }

    public class D {

        @JsonKey("__metadata")
        @JsonExposed
        private Metadata metadata;
        @JsonKey("Appl")
        @JsonExposed
        private String appl;
        @JsonKey("Werks")
        @JsonExposed
        private String werks;
        @JsonKey("UserName")
        @JsonExposed
        private String userName;
        @JsonKey("Password")
        @JsonExposed
        private String password;
        @JsonKey("Client")
        @JsonExposed
        private String client;
        @JsonKey("AuthSettings")
        @JsonExposed
        private AuthSettings authSettings;
        @JsonKey("AuthChecks")
        @JsonExposed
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

    public class Metadata_ {

        @JsonKey("id")
        @JsonExposed
        private String id;
        @JsonKey("uri")
        @JsonExposed
        private String uri;
        @JsonKey("type")
        @JsonExposed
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

        @JsonKey("id")
        @JsonExposed
        private String id;
        @JsonKey("uri")
        @JsonExposed
        private String uri;
        @JsonKey("type")
        @JsonExposed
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
