/*
 * Holds the application-wide user data: the tenant map of Region entries, the current region code,
 * and one Account. Account works in edit mode: each getter except isEditable and
 * ismHasSubscription throws IllegalStateException while editing, and each setter throws when not
 * editing. Changes must therefore be made between startEdit and endEdit, and endEdit with output
 * true saves the account through SettingsUtil. Region carries fixed values for one region.
 */
package com.garlavo.android.kylintv.bean;

import android.content.Context;

import com.garlavo.android.framework.activity.BaseApplication;
import com.garlavo.android.kylintv.util.SettingsUtil;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 用户数据的封装类
 */
public class CustomData implements BaseApplication.ICustomData {

    private static final long serialVersionUID = 1913184030657512285L;

    /**
     * The field is final but the HashMap is not, so its entries can still change after
     * construction.
     */
    public final HashMap<String, Region> tenantInfo;
    private String mCurrentRegion;
    public final Account account;

    /**
     * The region goes through setCurrentRegion, the same path later region changes take.
     */
    public CustomData(String currentRegion, HashMap<String, Region> tenantInfo, Account account) {
        this.tenantInfo = tenantInfo;
        this.account = account;
        setCurrentRegion(currentRegion);
    }

    public void setCurrentRegion(String region) {
        mCurrentRegion = region;
    }

    public String getCurrentRegion() {
        return mCurrentRegion;
    }

    public static final class Region implements Serializable {

        private static final long serialVersionUID = 2241918301740596302L;

        public final String code;
        public final String name;
        public final String tenant;
        public final String homePage;
        public final String[] categories;
        /**
         * Read this field by its spelling as it stands, defautlCategory.
         */
        public final String defautlCategory;

        public Region(String code, String name, String tenant, String homePage, String[] categories, String defautlCategory) {
            super();
            this.code = code;
            this.name = name;
            this.tenant = tenant;
            this.homePage = homePage;
            this.categories = categories;
            this.defautlCategory = defautlCategory;
        }
    }


    public static class Account implements Serializable {
        private static final long serialVersionUID = 238191384408904267L;

        private String mUid;
        private String mCookie;
        private String mToken;
        private String mAuthCode;
        private String mRegion;
        private String mUserName;
        private boolean mHasSubscription;
        private boolean mHasSignIn;

        /**
         * mEditing decides which accessors may be used: getters need it false, setters need it
         * true.
         */
        private boolean mEditing;

        public boolean isEditable() {
            return mEditing;
        }

        /**
         * Unlike hasSubscription, this accessor skips checkGet, so it still returns the flag while
         * an edit is open.
         */
        public boolean ismHasSubscription() {
            return mHasSubscription;
        }

        public boolean hasSignIn() {
            checkGet();
            return mHasSignIn;
        }

        public boolean hasSubscription() {
            checkGet();
            return mHasSubscription;
        }

        public String getUid() {
            checkGet();
            return mUid;
        }

        public String getToken() {
            checkGet();
            return mToken;
        }

        public String getCookie() {
            checkGet();
            return mCookie;
        }

        public String getRegion() {
            checkGet();
            return mRegion;
        }

        public String getAuthCode() {
            checkGet();
            return mAuthCode;
        }

        public String getUserName() {
            checkGet();
            return mUserName;
        }

        public void setHasSignIn(boolean mHasSignIn) {
            checkSet();
            this.mHasSignIn = mHasSignIn;
        }

        public void setHasSubscription(boolean mHasSubscription) {
            checkSet();
            this.mHasSubscription = mHasSubscription;
        }

        public void setUid(String mUid) {
            checkSet();
            this.mUid = mUid;
        }

        public void setToken(String mToken) {
            checkSet();
            this.mToken = mToken;
        }

        public void setCookie(String mCookie) {
            checkSet();
            this.mCookie = mCookie;
        }

        public void setRegion(String mRegion) {
            checkSet();
            this.mRegion = mRegion;
        }

        public void setAuthCode(String mAuthCode) {
            checkSet();
            this.mAuthCode = mAuthCode;
        }

        public void setUserName(String mUserName) {
            checkSet();
            this.mUserName = mUserName;
        }

        /**
         * Fields are written directly between startEdit and endEdit; the token, cookie, region and
         * auth code stay as they were, and the cleared state is always saved because output is
         * true.
         */
        public void clear(Context context) {
            startEdit();
            mHasSignIn = false;
            mHasSubscription = false;
            mUid = null;
            mUserName = null;
            endEdit(context, true);
        }

        public void startEdit() {
            mEditing = true;
        }

        /**
         * With output false, endEdit only leaves edit mode and does not save through SettingsUtil.
         */
        public void endEdit(Context context, boolean output) {
            mEditing = false;

            if (output) {
                SettingsUtil.setAccount(context, this);
            }
        }

        private void checkGet() {
            if (mEditing) {
                throw new IllegalStateException("Please call endEdit() before get.");
            }
        }

        private void checkSet() {
            if (!mEditing) {
                throw new IllegalStateException("Please call startEdit() before get.");
            }
        }
    }
}
