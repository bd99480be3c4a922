/*
 * Carries a server reply to an action: an error flag and message, plus an int id, an int update
 * type and a uid string, all set and read through plain accessors.
 */
package com.altator.glitter.model;

public class GenericResponseJSON {
    /**
     * Boxed, so it is null when never set, and unboxing it in a condition then throws
     * NullPointerException.
     */
    private Boolean error;
    private String errorMsg;
    private int referencingId;
    private int updateType;
    private String uid;

    public Boolean getError() {
        return error;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public int getReferencingId() {
        return referencingId;
    }

    public String getUid() {
        return uid;
    }

    public int getUpdateType() {
        return updateType;
    }

    public void setError(Boolean error) {
        this.error = error;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public void setReferencingId(int referencingId) {
        this.referencingId = referencingId;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUpdateType(int updateType) {
        this.updateType = updateType;
    }
}
