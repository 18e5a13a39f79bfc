/*
 * Stand-in server (not the real service), config area: the config feed (with the tenantInfo
 * regions), the auth config feed, the default region, token re-authentication and logout.
 * Data: config.properties, regions.xml; accounts and tokens through Accounts.
 */
package stubs.server;

import org.w3c.dom.Element;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

/**
 * Until install has run, config and regions are null, so it must run before any request is served;
 * it loads both data files and registers the routes. feed writes one element per FEED_KEYS entry
 * through value, which prefers "profile.key" and turns a value starting with "/" into a URL on the
 * request's Host; element drops empty values, so a key missing from the data is simply absent.
 * Only a request without a profile gets olist entries, each pointing a device back to
 * feed?profile=…. authConfig does the same without a profile, while /auth/auth and /auth/logout
 * hand off to the shared Accounts.
 */
final class ConfigArea implements StandInServer.Area {

    /** The fields of the app's Config bean, one element each in the config feed. */
    private static final String[] FEED_KEYS = {"minAndroidVersionNo", "locServer", "packageServer", "sceneServer",
            "isValid", "upgradeAvailable", "sysAlertMsg", "quattrowirelessID", "quattrowirelessSiteID", "invalidTitle",
            "invalidMessage", "upgradeTitle", "upgradeUnavailable", "upgradeLink", "tosURL", "androidFaqURL",
            "orderURL", "blackoutMessage", "getDefaultRegion"};

    /** The fields of the app's AuthConfig bean but hostName, which is the request's Host. */
    private static final String[] AUTH_KEYS = {"devicePath", "locAuthServer", "locAuthServerSecure", "logging",
            "productId", "qosPeriodTime", "qosServer", "qosSiteID", "sessionPollInterval"};

    private final Accounts accounts;
    private Properties config;
    private Element regions;

    ConfigArea(Accounts accounts) {
        this.accounts = accounts;
    }

    @Override
    public void install(StandInServer server) throws IOException {
        config = Data.properties(server.data("config.properties"));
        regions = Data.xml(server.data("regions.xml"));
        server.route("/config/feed", this::feed);
        server.route("/config/auth", this::authConfig);
        server.route("/config/region", request -> request.send(200, "text/xml",
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<result><code>" + regions.getAttribute("default")
                        + "</code></result>\n"));
        server.route("/auth/auth", request -> {
            String token = request.param("token");
            accounts.answer(request, accounts.check(token), token);
        });
        server.route("/auth/logout", request -> request.send(200, "text/xml",
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<result><code>"
                        + (accounts.revoke(request.param("token")) ? "logoutsuccess" : "logoutfailed") + "</code></result>\n"));
    }

    /**
     * A value of the data; with profile (a device's redirect), "profile.key" wins. A value that
     * starts with "/" is a path on this server and is answered as a URL on the request's Host.
     */
    private String value(StandInServer.Request request, String profile, String key) {
        String value = config.getProperty(profile + "." + key, config.getProperty(key, ""));
        return value.startsWith("/") ? Data.base(request) + value : value;
    }

    private void feed(StandInServer.Request request) throws IOException {
        String profile = request.param("profile");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<config>\n");
        for (String key : FEED_KEYS) {
            element(xml, key, value(request, profile, key));
        }
        if (profile == null) {
            // Devices listed in the data get the feed of their profile instead (olist.<device id>=<profile>).
            StringBuilder olist = new StringBuilder();
            for (String name : config.stringPropertyNames()) {
                if (name.startsWith("olist.")) {
                    olist.append("    <did url=\"").append(Data.esc(Data.base(request) + "/config/feed?profile="
                            + config.getProperty(name))).append("\">").append(Data.esc(name.substring(6))).append("</did>\n");
                }
            }
            if (olist.length() > 0) {
                xml.append("  <olist>\n").append(olist).append("  </olist>\n");
            }
        }
        xml.append("  <tenantInfo>\n");
        for (Element region : Data.children(regions, "region")) {
            String code = region.getAttribute("code");
            xml.append("    <region code=\"").append(code).append("\" tenantAbbr=\"")
                    .append(Data.esc(region.getAttribute("tenantAbbr"))).append("\">\n");
            for (Element name : Data.children(region, "name")) {
                String lang = name.getAttribute("lang");
                xml.append("      <").append(lang).append('>').append(Data.esc(name.getTextContent()))
                        .append("</").append(lang).append(">\n");
            }
            xml.append("      <homepage>").append(Data.base(request)).append("/pages/home?region=").append(code)
                    .append("</homepage>\n");
            List<String> items = Data.list(region.getAttribute("items"));
            for (String item : items) {
                xml.append("      <item type=\"").append(Data.esc(item)).append('"')
                        .append(item.equals(region.getAttribute("defaultItem")) ? " default=\"yes\"" : "").append("/>\n");
            }
            xml.append("    </region>\n");
        }
        request.send(200, "text/xml", xml.append("  </tenantInfo>\n</config>\n").toString());
    }

    private void authConfig(StandInServer.Request request) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<authConfig>\n");
        element(xml, "hostName", Data.base(request).substring("http://".length()));
        for (String key : AUTH_KEYS) {
            element(xml, key, value(request, null, key));
        }
        request.send(200, "text/xml", xml.append("</authConfig>\n").toString());
    }

    /** A blank value is left out, so the app reads it as missing. */
    private static void element(StringBuilder xml, String name, String value) {
        if (!value.isEmpty()) {
            xml.append("  <").append(name).append('>').append(Data.esc(value)).append("</").append(name).append(">\n");
        }
    }
}
