/*
 * Gson shape of a change-user reply, read as data.d.ERRORMESSAGE; any level missing from the JSON
 * leaves its field null, so each getter can return null.
 */
package com.vallelia.pi2odata.entitytypes;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ChangeUser {

    @SerializedName("data")
    @Expose
    private Data data;

    public Data getData() {
        return data;
    }

    public class Data {

        @SerializedName("d")
        @Expose
        private D d;

        public D getD() {
            return d;
        }

    }

    public class D {

        @SerializedName("ERRORMESSAGE")
        @Expose
        private String eRRORMESSAGE;

        public String getERRORMESSAGE() {
            return eRRORMESSAGE;
        }

    }

}
