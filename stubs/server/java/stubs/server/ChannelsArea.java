/*
 * Stand-in server (not the real service), channels area: the channel list (access from the
 * user's subscription), the guide computed from each channel's daily schedule, the channel video
 * URL (into the /hls/ playlists), the play statistics (tvdstatlog) and the logo and poster images
 * (a solid colour each). Data: channels.xml; subscriptions through Accounts.
 */
package stubs.server;

import org.w3c.dom.Element;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

final class ChannelsArea implements StandInServer.Area {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** The guide covers this many days, the last one today in the user's time zone. */
    private static final int GUIDE_DAYS = 3;

    private final Accounts accounts;
    private final List<Element> channels = new ArrayList<>();
    private ZoneId scheduleZone;

    ChannelsArea(Accounts accounts) {
        this.accounts = accounts;
    }

    @Override
    public void install(StandInServer server) throws IOException {
        Element root = Data.xml(server.data("channels.xml"));
        scheduleZone = ZoneId.of(root.getAttribute("timeZone"));
        channels.addAll(Data.children(root, "channel"));
        channels.sort(Comparator.comparingInt(c -> Integer.parseInt(c.getAttribute("rank"))));
        server.route("/channels/all", this::all);
        server.route("/channels/guide", this::guide);
        server.route("/channels/video", this::video);
        server.route("/tvdstatlog", request -> {
            System.out.println("tvdstatlog " + request.params);
            request.send(200, "text/plain", "ok");
        });
        server.route("/images/", this::image);
    }

    private Element channel(String id) {
        for (Element channel : channels) {
            if (channel.getAttribute("id").equalsIgnoreCase(id)) {
                return channel;
            }
        }
        return null;
    }

    /** ChannelAll: a channel's access is whether the user (by uid) subscribes to its package. */
    private void all(StandInServer.Request request) throws IOException {
        Accounts.Account account = accounts.byUid(request.param("uid"));
        List<String> packages = account == null ? new ArrayList<>() : account.packages;
        List<Object> list = new ArrayList<>();
        for (Element channel : channels) {
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("id", channel.getAttribute("id"));
            c.put("name", channel.getAttribute("name"));
            c.put("rank", Integer.parseInt(channel.getAttribute("rank")));
            c.put("image", channel.getAttribute("image"));
            c.put("access", packages.contains(channel.getAttribute("package")));
            c.put("channel", channel.getAttribute("alias"));
            c.put("geoblock", Boolean.parseBoolean(channel.getAttribute("geoblock")));
            list.add(c);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("nopackage", String.valueOf(packages.isEmpty()));
        answer.put("imageBase", Data.base(request) + "/images/");
        answer.put("channels", list);
        request.send(200, "application/json", Data.json(answer));
    }

    /**
     * ChannelGuide for the channels asked (cid, comma-separated): the programmes that start in the
     * last GUIDE_DAYS days in the user's zone (utz), each show lasting until the next one starts;
     * past programmes can be played.
     */
    private void guide(StandInServer.Request request) throws IOException {
        ZoneId userZone = scheduleZone;
        try {
            userZone = ZoneId.of(request.param("utz"));
        } catch (DateTimeException | NullPointerException ignored) {
        }
        ZonedDateTime now = ZonedDateTime.now(userZone);
        ZonedDateTime from = now.toLocalDate().minusDays(GUIDE_DAYS - 1).atStartOfDay(userZone);
        ZonedDateTime to = now.toLocalDate().plusDays(1).atStartOfDay(userZone);
        List<Object> epgs = new ArrayList<>();
        for (String id : Data.list(request.param("cid"))) {
            Element channel = channel(id);
            if (channel == null) {
                continue;
            }
            List<Element> shows = Data.children(channel, "show");
            List<Object> programs = new ArrayList<>();
            LocalDate last = to.withZoneSameInstant(scheduleZone).toLocalDate();
            for (LocalDate day = from.withZoneSameInstant(scheduleZone).toLocalDate().minusDays(1); !day.isAfter(last);
                    day = day.plusDays(1)) {
                for (int i = 0; i < shows.size(); i++) {
                    ZonedDateTime start = day.atTime(LocalTime.parse(shows.get(i).getAttribute("start"))).atZone(scheduleZone);
                    ZonedDateTime end = i + 1 < shows.size()
                            ? day.atTime(LocalTime.parse(shows.get(i + 1).getAttribute("start"))).atZone(scheduleZone)
                            : day.plusDays(1).atTime(LocalTime.parse(shows.get(0).getAttribute("start"))).atZone(scheduleZone);
                    if (start.isBefore(from) || !start.isBefore(to)) {
                        continue;
                    }
                    String startGMT = start.withZoneSameInstant(ZoneOffset.UTC).format(TIME);
                    Map<String, Object> p = new LinkedHashMap<>();
                    // "pid|eid|channel": the show of the schedule, its airing (start in GMT) and the channel
                    p.put("id", channel.getAttribute("id") + "-" + (i + 1) + "|" + startGMT.replaceAll("\\D", "").substring(0, 12)
                            + "|" + channel.getAttribute("id"));
                    p.put("name", shows.get(i).getAttribute("name"));
                    p.put("start", start.withZoneSameInstant(userZone).format(TIME));
                    p.put("end", end.withZoneSameInstant(userZone).format(TIME));
                    p.put("startGMT", startGMT);
                    p.put("play", !end.isAfter(now));
                    p.put("description", shows.get(i).getAttribute("description"));
                    programs.add(p);
                }
            }
            Map<String, Object> epg = new LinkedHashMap<>();
            epg.put("id", channel.getAttribute("id"));
            epg.put("programs", programs);
            epgs.add(epg);
        }
        if (epgs.isEmpty()) {
            request.send(404, "text/plain", "No such channel: " + request.param("cid"));
            return;
        }
        Map<String, Object> channelList = new LinkedHashMap<>();
        channelList.put("channel", epgs);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("userTimeZone", userZone.getId());
        result.put("channels", channelList);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("result", result);
        request.send(200, "application/json", Data.json(answer));
    }

    /** The channel's (path = its id) live playlist, or its promo one for type channelpromo. */
    private void video(StandInServer.Request request) throws IOException {
        Element channel = channel(request.param("path"));
        String type = request.param("type");
        if (channel == null || !("channel".equals(type) || "channelpromo".equals(type))) {
            request.send(404, "text/plain", "No video for " + request.params);
            return;
        }
        String alias = channel.getAttribute("alias");
        String url = Data.base(request) + ("channel".equals(type) ? "/hls/live/" + alias : "/hls/vod/promo_" + alias) + ".m3u8";
        request.send(200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<video><path>" + Data.esc(url)
                + "</path></video>\n");
    }

    /** A PNG of one colour, computed from the image's name, so that each logo or poster differs. */
    private void image(StandInServer.Request request) throws IOException {
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((request.path.hashCode() & 0xff) / 256f, 0.6f, 0.8f);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        request.exchange.getResponseHeaders().set("Content-Type", "image/png");
        request.exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = request.exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }
}
