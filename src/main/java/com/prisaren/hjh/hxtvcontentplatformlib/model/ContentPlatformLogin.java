/*
 * Gson fills both fields from a login reply's data, and either one stays null when the reply
 * leaves it out.
 */
package com.prisaren.hjh.hxtvcontentplatformlib.model;

/**
 * Data of a login: id is the token of this login, relationId the family id.
 */
public class ContentPlatformLogin {
    private String id;
    private String relationId;

    public String getId() {
        return id;
    }

    public String getRelationId() {
        return relationId;
    }
}
