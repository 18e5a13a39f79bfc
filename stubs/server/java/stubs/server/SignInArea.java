/*
 * Stand-in server (not the real service), sign-in area: a plain stand-in for the sign-in service
 * (sign in, e-mail check, password reset, session poll) and the plain pages that the settings open
 * (terms of service, FAQ, contact, a region's home page). Data: accounts.xml through Accounts,
 * pages.properties.
 */
package stubs.server;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

/**
 * All routes share one Accounts. signIn checks the name, then the password, then the status, and
 * only an active account gets a token from issue; any other status answers "login" plus that
 * status. byEmail looks an account up by the given text as a name and keeps it only when its
 * e-mail matches, ignoring case. resetPassword replaces the password on that account object. page
 * falls back to the keys with no language and answers 404 when there is no title.
 */
final class SignInArea implements StandInServer.Area {

    private final Accounts accounts;
    private Properties pages;

    SignInArea(Accounts accounts) {
        this.accounts = accounts;
    }

    @Override
    public void install(StandInServer server) throws IOException {
        pages = Data.properties(server.data("pages.properties"));
        server.route("/auth/signin", this::signIn);
        server.route("/auth/session", this::sessionPoll);
        server.route("/auth/checkemail", request -> {
            Accounts.Account account = byEmail(request.param("email"));
            request.send(200, "text/plain", account != null ? "emailsuccess" : "emailnotfound");
        });
        server.route("/auth/resetpassword", this::resetPassword);
        server.route("/pages/", this::page);
    }

    private void signIn(StandInServer.Request request) throws IOException {
        String userName = request.param("username");
        Accounts.Account account = userName == null ? null : accounts.byName(userName);
        if (account == null) {
            accounts.answer(request, "loginnotfound", null);
        } else if (!account.password.equals(request.param("password"))) {
            accounts.answer(request, "loginfailed", null);
        } else if (!"active".equals(account.status)) {
            accounts.answer(request, "login" + account.status, null);
        } else {
            accounts.answer(request, "loginsuccess", accounts.issue(account));
        }
    }

    private void sessionPoll(StandInServer.Request request) throws IOException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        request.send(200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<session>\n  <loggedIn>"
                + accounts.sessionAlive(request) + "</loggedIn>\n  <currentDate>" + format.format(new Date())
                + "</currentDate>\n</session>\n");
    }

    /** The new password is the one the next sign-in checks. */
    private void resetPassword(StandInServer.Request request) throws IOException {
        Accounts.Account account = byEmail(request.param("email"));
        String password = request.param("password");
        if (account == null) {
            request.send(200, "text/plain", "emailnotfound");
        } else if (password == null || password.isEmpty()) {
            request.send(200, "text/plain", "passwordinvalid");
        } else {
            account.password = password;
            request.send(200, "text/plain", "emailsuccess");
        }
    }

    private Accounts.Account byEmail(String email) {
        Accounts.Account account = email == null ? null : accounts.byName(email);
        return account != null && account.email.equalsIgnoreCase(email) ? account : null;
    }

    /** /pages/<name>?lang=..: the page's title and text in that language, else the default one. */
    private void page(StandInServer.Request request) throws IOException {
        String name = request.path.substring("/pages/".length());
        String lang = request.param("lang") == null ? "" : "." + request.param("lang").toLowerCase(Locale.US);
        String title = pages.getProperty(name + ".title" + lang, pages.getProperty(name + ".title"));
        if (title == null) {
            request.send(404, "text/plain", "No page " + name);
            return;
        }
        String text = pages.getProperty(name + ".text" + lang, pages.getProperty(name + ".text"));
        String region = request.param("region") == null ? "" : " (" + Data.esc(request.param("region")) + ")";
        request.send(200, "text/html", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + Data.esc(title)
                + "</title></head>\n<body><h1>" + Data.esc(title) + region + "</h1>\n<p>" + Data.esc(text)
                + "</p></body></html>\n");
    }
}
