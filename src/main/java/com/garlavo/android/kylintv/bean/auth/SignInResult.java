/*
 * Turns a sign-in response into a result code and copies the signed-in user's details onto an
 * account. getCode translates the response's code text into one of the CODE_ constants through a
 * fixed lookup table. setAccount pushes the remaining fields, together with a cookie supplied
 * through setResponseCookie, into a CustomData.Account.
 */
package com.garlavo.android.kylintv.bean.auth;

import com.garlavo.android.common.parser.IXMLObject;
import com.garlavo.android.common.util.AutoFill;
import com.garlavo.android.kylintv.bean.CustomData;

import java.util.HashMap;

public class SignInResult implements IXMLObject {
    public static final int CODE_LOGIN_BLOCK = 8;
    public static final int CODE_LOGIN_DISABLED = 3;
    public static final int CODE_LOGIN_EXPIRED = 1;
    public static final int CODE_LOGIN_FAILED = 2;
    public static final int CODE_LOGIN_KICKED_OFF = 4;
    public static final int CODE_LOGIN_LOCKED = 5;
    public static final int CODE_LOGIN_NOT_FOUND = 6;
    public static final int CODE_LOGIN_NOT_FOUND_NO_EMAIL = 7;
    public static final int CODE_LOGIN_RESET_PASSWORD = 10;
    public static final int CODE_LOGIN_SUCCESS = 0;
    public static final int CODE_LOGIN_UNKNOWN_ERROR = 9;
    /**
     * Lookup is exact and case-sensitive: "loginlocked" gives 5, but "LoginLocked" or any unlisted
     * text is absent. No key maps to CODE_LOGIN_UNKNOWN_ERROR (9), so that value comes only from
     * the fallback in getCode.
     */
    private static final HashMap<String, Integer> CODE_MAP = new HashMap<String, Integer>() {
        {
            put("loginsuccess", SignInResult.CODE_LOGIN_SUCCESS);
            put("loginexpired", SignInResult.CODE_LOGIN_EXPIRED);
            put("loginfailed", SignInResult.CODE_LOGIN_FAILED);
            put("logindisabled", SignInResult.CODE_LOGIN_DISABLED);
            put("loginkickedoff", SignInResult.CODE_LOGIN_KICKED_OFF);
            put("loginlocked", SignInResult.CODE_LOGIN_LOCKED);
            put("loginnotfound", SignInResult.CODE_LOGIN_NOT_FOUND);
            put("loginnotfoundnoemail", SignInResult.CODE_LOGIN_NOT_FOUND_NO_EMAIL);
            put("loginblock", SignInResult.CODE_LOGIN_BLOCK);
            put("loginresetpassword", SignInResult.CODE_LOGIN_RESET_PASSWORD);
        }
    };
    @AutoFill(path = "data")
    private String authCode;
    private String code;
    @AutoFill(path = "data")
    private String givenName;
    @AutoFill(path = "data")
    private boolean hasSubscription;
    @AutoFill(path = "data")
    private String region;
    private String responseCookie;
    @AutoFill(path = "data")
    private String token;
    @AutoFill(path = "data")
    private String uid;
    @AutoFill(path = "data")
    private String userName;

    /**
     * Returns 9 when code is null or is not a key of CODE_MAP, so the result is always one of the
     * CODE_ constants.
     */
    public int getCode() {
        if (this.code != null) {
            Integer code = CODE_MAP.get(this.code);
            if (code != null) {
                return code.intValue();
            }
        }
        return CODE_LOGIN_UNKNOWN_ERROR;
    }

    public void setResponseCookie(String responseCookie) {
        this.responseCookie = responseCookie;
    }

    public String getResponseCookie() {
        return this.responseCookie;
    }

    /**
     * Does nothing for a null or non-editable account. Otherwise it marks the account signed in
     * and copies each captured value, upper-casing the region ("us" becomes "US"); a null region
     * stays null, and hasSubscription is false if it was never filled.
     */
    public void setAccount(CustomData.Account account) {
        if (account != null && account.isEditable()) {
            account.setHasSignIn(true);
            account.setHasSubscription(this.hasSubscription);
            account.setUid(this.uid);
            account.setToken(this.token);
            account.setRegion(this.region != null ? this.region.toUpperCase() : null);
            account.setCookie(this.responseCookie);
            account.setAuthCode(this.authCode);
            account.setUserName(this.userName);
        }
    }
}
