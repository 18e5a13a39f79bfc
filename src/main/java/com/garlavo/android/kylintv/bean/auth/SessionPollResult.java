/*
 * Holds a session poll's answer: whether the user is still signed in, and the server's current
 * date as text. Unlike the JSON beans, it is not Serializable and has setters for every field.
 */
package com.garlavo.android.kylintv.bean.auth;

import com.garlavo.android.common.parser.IXMLObject;

/**
 * The sign-in service's answer to a session poll: whether the session is still signed in.
 */
public class SessionPollResult implements IXMLObject {
    private boolean loggedIn;
    /**
     * Kept as the server's text; nothing here parses it.
     */
    private String currentDate;

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public String getCurrentDate() {
        return currentDate;
    }

    public void setCurrentDate(String currentDate) {
        this.currentDate = currentDate;
    }
}
