/*
 * Plain mutable holder for an int id and four strings (articleCount, status, fixId, userid). Each
 * is exposed through a getter and a setter with no validation.
 */
package com.vallelia.pi2odata.entitytypes;

public class DetailList {
    private int id;
    private String articleCount;
    private String status;
    private String fixId;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    /**
     * Declared after its accessors; field order within the class has no effect on them.
     */
    private String userid;

    public String getFixId() {
        return fixId;
    }

    public void setFixId(String fixId) {
        this.fixId = fixId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getArticleCount() {
        return articleCount;
    }

    public void setArticleCount(String articleCount) {
        this.articleCount = articleCount;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }


}
