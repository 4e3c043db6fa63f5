/*
 * Plain mutable holder for one record made of an int ID and eleven String fields, with a getter
 * and a setter for each field. It has no annotations or logic, so nothing maps or checks these
 * values.
 */
package com.vallelia.pi2odata.entitytypes;

public class CtimeList {
    /**
     * A primitive int, so ID reads 0 until it is set, while every String field starts as null.
     */
    private int ID;
    private String Pievntno;
    private String Countentm;
    private String Default1;
    private String Default2;
    private String Default3;
    private String Countsttm;
    private String Countendt;
    private String FixId;
    private String UPDATEDFLAG;
    private String Countstdt;
    private String CountType;

    public String getCountType() {
        return CountType;
    }

    /**
     * Assigns the capitalised field directly; the lower-case parameter name already keeps the two
     * distinct without using this.
     */
    public void setCountType(String countType) {
        CountType = countType;
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getPievntno() {
        return Pievntno;
    }

    public void setPievntno(String pievntno) {
        Pievntno = pievntno;
    }

    public String getCountentm() {
        return Countentm;
    }

    public void setCountentm(String countentm) {
        Countentm = countentm;
    }

    public String getDefault1() {
        return Default1;
    }

    public void setDefault1(String default1) {
        Default1 = default1;
    }

    public String getDefault2() {
        return Default2;
    }

    public void setDefault2(String default2) {
        Default2 = default2;
    }

    public String getDefault3() {
        return Default3;
    }

    public void setDefault3(String default3) {
        Default3 = default3;
    }

    public String getCountsttm() {
        return Countsttm;
    }

    public void setCountsttm(String countsttm) {
        Countsttm = countsttm;
    }

    public String getCountendt() {
        return Countendt;
    }

    public void setCountendt(String countendt) {
        Countendt = countendt;
    }

    public String getFixId() {
        return FixId;
    }

    public void setFixId(String fixId) {
        FixId = fixId;
    }

    public String getUPDATEDFLAG() {
        return UPDATEDFLAG;
    }

    /**
     * Here the parameter has the same name as the field, so this. is required; without it the
     * assignment would only set the parameter to itself.
     */
    public void setUPDATEDFLAG(String UPDATEDFLAG) {
        this.UPDATEDFLAG = UPDATEDFLAG;
    }

    public String getCountstdt() {
        return Countstdt;
    }

    public void setCountstdt(String countstdt) {
        Countstdt = countstdt;
    }
}
