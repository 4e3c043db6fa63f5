/*
 * Plain holder for one return row: the setters fill it, and the getters expose type, number, iblnr
 * and errmsg. id, gjahr and linno have setters only, so nothing in this class reads them back.
 */
package unnamed;

/**
 * One FPImportToReturn row of a server reply.
 */
public class ReturnEntry {

    /**
     * Every field stays null until its setter runs.
     */
    private String type;
    private String id;
    private String number;
    private String iblnr;
    private String gjahr;
    private String linno;
    private String errmsg;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getIblnr() {
        return iblnr;
    }

    public void setIblnr(String iblnr) {
        this.iblnr = iblnr;
    }

    public void setGjahr(String gjahr) {
        this.gjahr = gjahr;
    }

    public void setLinno(String linno) {
        this.linno = linno;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }
}
