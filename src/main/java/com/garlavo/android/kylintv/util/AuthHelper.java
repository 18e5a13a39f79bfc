/*
 * Calls the account server for sign-in, token auth, logout, session polling, e-mail check and
 * password reset. initialize reads every endpoint URL and the device type from the ConfigManager,
 * gets the device id from DeviceUtil, and stores them all in static fields, so it must run before
 * any request method. Each request builds a list of form parameters and sends it through
 * AccountHttpUtil.getData. Sign-in and auth parse the reply into a SignInResult and attach the
 * cookie the server returned. doSessionPoll later sends that cookie back to check whether the
 * session is still logged in.
 */
package com.garlavo.android.kylintv.util;

import android.content.Context;

import com.garlavo.android.common.exception.ConnectionException;
import com.garlavo.android.common.exception.NotFoundException;
import com.garlavo.android.common.exception.ParserException;
import com.garlavo.android.common.parser.CommonParser;
import com.garlavo.android.common.util.StringUtil;
import com.garlavo.android.framework.config.ConfigManager;
import com.garlavo.android.kylintv.bean.auth.SessionPollResult;
import com.garlavo.android.kylintv.bean.auth.SignInResult;
import com.garlavo.android.tablet.kylintv.BuildConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AuthHelper
{
    public final static Integer VERSION_CODE = BuildConfig.VERSION_CODE;

    /**
     * These are configuration keys, and initialize reads one endpoint or value for each of them.
     */
    public final static String KEY_AUTH_SIGN_IN_URL = "authSignInUrl";

    public final static String KEY_AUTH_LOGOUT_URL = "authLogoutUrl";

    public final static String KEY_AUTH_AUTH_URL = "authAuthUrl";

    public final static String KEY_AUTH_SESSION_POLL_URL = "authSessionPollUrl";

    public final static String KEY_LOC_EMAIL_CHECK = "authCheckEmail";

    public final static String KEY_LOC_RESET_PASSWORD = "authResetPassword";

    public final static String KEY_DEVICE_TYPE = "deviceType";

    private static String sSigninURL;

    private static String sLogoutURL;

    private static String sAuthURL;

    private static String sSessionPollURL;

    private static String sEmailCheck;

    private static String sResetPassword;

    /**
     * Built once in initialize and added as the same instances to every sign-in, e-mail check and
     * reset request. A BasicNameValuePair cannot be changed, so one instance serves every request.
     */
    private static BasicNameValuePair sDeviceTypeParam;

    private static BasicNameValuePair sDeviceIdParam;

    public static void initialize(Context context, ConfigManager config)
    {
        sSigninURL = config.getValue(KEY_AUTH_SIGN_IN_URL);
        sLogoutURL = config.getValue(KEY_AUTH_LOGOUT_URL);
        sAuthURL = config.getValue(KEY_AUTH_AUTH_URL);
        sSessionPollURL = config.getValue(KEY_AUTH_SESSION_POLL_URL);
        sEmailCheck = config.getValue(KEY_LOC_EMAIL_CHECK);
        sResetPassword = config.getValue(KEY_LOC_RESET_PASSWORD);

        sDeviceTypeParam = new BasicNameValuePair("devicetype", config.getValue(KEY_DEVICE_TYPE));
        // The device id is null when DeviceUtil finds none, and the pair is still created and sent
        // with that value.
        sDeviceIdParam = new BasicNameValuePair("deviceid", DeviceUtil.getDeviceId(context));
    }

    /**
     * Posts the user name, password, device type and device id. The CookieHelper collects the
     * response cookie during getData, and that cookie is copied onto a non-null result for later
     * session polls.
     */
    public static SignInResult doSignin(String username, String password) throws ConnectionException, NotFoundException, ParserException
    {
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair("username", username));
        parameters.add(new BasicNameValuePair("password", password));
        parameters.add(sDeviceTypeParam);
        parameters.add(sDeviceIdParam);
        AccountHttpUtil.CookieHelper cookieHelper = new AccountHttpUtil.CookieHelper();
        SignInResult result = CommonParser.parseFromString(AccountHttpUtil.getData(sSigninURL, parameters, cookieHelper), new SignInResult());
        if (result != null)
        {
            result.setResponseCookie(cookieHelper.getResponseCookie());
        }
        return result;
    }

    /**
     * Returns the server's raw reply unparsed. The cookie helper is passed, but its cookie is
     * never read.
     */
    public static String doEmailCheck(String email) throws ConnectionException, NotFoundException, ParserException
    {
        String url = sEmailCheck;
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair("email", email));
        parameters.add(sDeviceTypeParam);
        parameters.add(sDeviceIdParam);
        AccountHttpUtil.CookieHelper cookieHelper = new AccountHttpUtil.CookieHelper();
        String response= AccountHttpUtil.getData(url, parameters, cookieHelper);
        return response;
    }

    /**
     * Sends the e-mail and new password with the device parameters and returns the raw reply, as
     * doEmailCheck does.
     */
    public static String doResetPassword(String email, String pwd) throws ConnectionException, NotFoundException, ParserException
    {
        String url = sResetPassword;
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair("email", email));
        parameters.add(new BasicNameValuePair("password", pwd));
        parameters.add(sDeviceTypeParam);
        parameters.add(sDeviceIdParam);
        AccountHttpUtil.CookieHelper cookieHelper = new AccountHttpUtil.CookieHelper();
        String response= AccountHttpUtil.getData(url, parameters, cookieHelper);
        return response;
    }

    /**
     * Exchanges a stored token for a SignInResult. Unlike doSignin it sends no device parameters,
     * but it keeps the response cookie the same way.
     */
    public static SignInResult doAuth(String token) throws ConnectionException, NotFoundException, ParserException
    {
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair("token", token));
        AccountHttpUtil.CookieHelper cookieHelper = new AccountHttpUtil.CookieHelper();
        SignInResult result = CommonParser.parseFromString(AccountHttpUtil.getData(sAuthURL, parameters, cookieHelper), new SignInResult());
        if (result != null)
        {
            result.setResponseCookie(cookieHelper.getResponseCookie());
        }
        return result;
    }

    /**
     * Sends the access token with no cookie helper and discards the reply. Nothing is parsed, so
     * no ParserException can arise.
     */
    public static void doLogout(String accessToken) throws ConnectionException, NotFoundException
    {
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair("token", accessToken));
        AccountHttpUtil.getData(sLogoutURL, parameters, null);
    }

    /**
     * Starts from a logged-out result with no current date. A null or blank cookie returns that
     * result without any request, so an empty cookie string yields loggedIn false.
     */
    public static SessionPollResult doSessionPoll(String responseCookie) throws ConnectionException, NotFoundException, ParserException
    {
        SessionPollResult result = new SessionPollResult();
        result.setLoggedIn(false);
        result.setCurrentDate(null);
        if (!StringUtil.isBlankSpace(responseCookie))
        {

            // The stored cookie goes out on the request through the CookieHelper, with no form
            // parameters. The reply is parsed with the default result passed as the target.
            result = CommonParser.parseFromString(AccountHttpUtil.getData(sSessionPollURL, null, new AccountHttpUtil.CookieHelper(responseCookie)), result);
        }
        return result;
    }
}
