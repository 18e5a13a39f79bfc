/*
 * Stand-in server (not the real service): a plain stand-in for the sign-in service's accounts,
 * tokens and sessions, read from data/accounts.xml. Changes (new passwords, tokens, sessions) live
 * only as long as the server runs.
 */
package stubs.server;

import org.w3c.dom.Element;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class Accounts {

    static final String SESSION_COOKIE = "session";

    static final class Account {
        final String userName;
        final String email;
        final String uid;
        final String givenName;
        final String region;
        final String authCode;
        /** "active", or the sign-in failure it gives: login + status (disabled, locked, block, ...). */
        final String status;
        /** The subscription: channel packages, and "vod" for paid programmes. */
        final List<String> packages;
        volatile String password;

        Account(Element e) {
            userName = e.getAttribute("userName");
            password = e.getAttribute("password");
            email = e.getAttribute("email");
            uid = e.getAttribute("uid");
            givenName = e.getAttribute("givenName");
            region = e.getAttribute("region");
            authCode = e.getAttribute("authCode");
            status = e.getAttribute("status");
            packages = Data.list(e.getAttribute("packages"));
        }

        boolean hasSubscription() {
            return !packages.isEmpty();
        }
    }

    private static final class Token {
        final Account account;
        final long expires;

        Token(Account account, long expires) {
            this.account = account;
            this.expires = expires;
        }
    }

    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    /** Session id (the cookie) to the token it was opened with. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final long tokenMillis;

    Accounts(File file) throws IOException {
        Element root = Data.xml(file);
        tokenMillis = Long.parseLong(root.getAttribute("tokenDays")) * 24 * 3600 * 1000;
        for (Element e : Data.children(root, "account")) {
            accounts.add(new Account(e));
        }
        for (Element e : Data.children(root, "token")) {
            long expires = LocalDate.parse(e.getAttribute("expires")).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
            tokens.put(e.getAttribute("value"), new Token(byName(e.getAttribute("user")), expires));
        }
    }

    /** The account with this user name or e-mail (any case), or null. */
    Account byName(String name) {
        for (Account account : accounts) {
            if (account.userName.equalsIgnoreCase(name) || account.email.equalsIgnoreCase(name)) {
                return account;
            }
        }
        return null;
    }

    Account byUid(String uid) {
        for (Account account : accounts) {
            if (account.uid.equals(uid)) {
                return account;
            }
        }
        return null;
    }

    /** A new token for the account, valid for the data's tokenDays. */
    String issue(Account account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, new Token(account, System.currentTimeMillis() + tokenMillis));
        return token;
    }

    /** "loginsuccess" for a known, unexpired token of an active account, else the failure code. */
    String check(String token) {
        Token t = token == null ? null : tokens.get(token);
        if (t == null) {
            return "loginfailed";
        }
        if (t.expires <= System.currentTimeMillis()) {
            return "loginexpired";
        }
        return "active".equals(t.account.status) ? "loginsuccess" : "login" + t.account.status;
    }

    Account account(String token) {
        return tokens.get(token).account;
    }

    /** The token stops working, and so do the sessions opened with it. */
    boolean revoke(String token) {
        sessions.values().removeIf(token::equals);
        return token != null && tokens.remove(token) != null;
    }

    /** Whether the request's session cookie belongs to a session whose token still works. */
    boolean sessionAlive(StandInServer.Request request) {
        String cookies = request.header("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && SESSION_COOKIE.equals(pair[0])) {
                    String token = sessions.get(pair[1]);
                    return token != null && "loginsuccess".equals(check(token));
                }
            }
        }
        return false;
    }

    /** Answers a sign-in: the code and, on loginsuccess, the account's data and a session cookie. */
    void answer(StandInServer.Request request, String code, String token) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<result>\n  <code>")
                .append(code).append("</code>\n");
        if ("loginsuccess".equals(code)) {
            Account account = account(token);
            String session = UUID.randomUUID().toString();
            sessions.put(session, token);
            request.exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
            xml.append("  <data>\n");
            element(xml, "authCode", account.authCode);
            element(xml, "givenName", account.givenName);
            element(xml, "hasSubscription", String.valueOf(account.hasSubscription()));
            element(xml, "region", account.region);
            element(xml, "token", token);
            element(xml, "uid", account.uid);
            element(xml, "userName", account.userName);
            xml.append("  </data>\n");
        }
        request.send(200, "text/xml", xml.append("</result>\n").toString());
    }

    private static void element(StringBuilder xml, String name, String value) {
        xml.append("    <").append(name).append('>').append(Data.esc(value)).append("</").append(name).append(">\n");
    }
}
