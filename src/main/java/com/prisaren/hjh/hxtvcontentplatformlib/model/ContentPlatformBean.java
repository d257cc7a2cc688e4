/*
 * Mutable login state that Gson turns into the JSON sent to Unity, so the field names become the
 * JSON keys and renaming one changes what Unity receives. loginCode goes 0, then 1 after login,
 * then 2 after exit, as the existing comment lists.
 */
package com.prisaren.hjh.hxtvcontentplatformlib.model;

public class ContentPlatformBean {
    //0-未处理   1-已经登录  2-已经退出
    private int loginCode;
    /**
     * After login this holds the response id, which also serves as the token; familyId holds the
     * response relation id.
     */
    private String loginId;
    private String loginMsg;
    private String familyId;

    public ContentPlatformBean(int loginCode, String loginId, String loginMsg, String familyId) {
        this.loginCode = loginCode;
        this.loginId = loginId;
        this.loginMsg = loginMsg;
        this.familyId = familyId;
    }

    public int getLoginCode() {
        return loginCode;
    }

    public void setLoginCode(int loginCode) {
        this.loginCode = loginCode;
    }

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public String getLoginMsg() {
        return loginMsg;
    }

    public void setLoginMsg(String loginMsg) {
        this.loginMsg = loginMsg;
    }

    public String getFamilyId() {
        return familyId;
    }

    public void setFamilyId(String familyId) {
        this.familyId = familyId;
    }
}
