/*
 * Stand-in server (not the real service), media area: HLS playlists and segments, ad beacons and
 * QoS reports.
 *   GET /hls/live/{name}.m3u8                          live media playlist: no #EXT-X-ENDLIST, a
 *                                                      window of segments that moves with the clock
 *   GET /hls/live/{name}_{digits}_{HHMMSS}.mp4.m3u8    time-shift VOD playlist lasting HHMMSS
 *   GET /hls/vod/{name}.m3u8                           VOD playlist lasting the data file's duration
 *   GET /hls/ad/{name}.m3u8                            VOD playlist with one ad: #EXT-X-CST-* tags
 *                                                      whose beacons point back here, and ID3 cues
 *                                                      (a plist) in the ad's segments
 *   GET /hls/{kind}/{name}.m3u8 (a kind above)         where the data lists variants: a master
 *                                                      playlist of its AUDIO renditions and
 *                                                      variants instead, whose media playlists
 *                                                      (of that kind) are
 *   GET /hls/{kind}/{name}/{track}.m3u8                track: video_{bandwidth} or audio_{language}
 *   GET /hls/seg/{kind}/{name}[/{track}]/{index}.ts    a segment (a few bytes)
 *   any other /hls path                                404
 *   GET /beacon/...                                    an ad beacon: 200
 *   POST /qos                                          a QoS report: 200
 * Every request is in the server's log. Data: hls/{name}.txt (properties, all optional):
 * duration (s, VOD), segment (s), window (segments, live), ad.start and ad.duration (s), ad.id,
 * variants (BANDWIDTH WIDTHxHEIGHT, ...) and audio (LANGUAGE NAME, ...).
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * hls reads hls/{name}.txt again on every request, so edits take effect at once, and it tries
 * TIME_SHIFT first because a time-shift path would also match PLAYLIST as a live playlist. Through
 * hasTrack, a track that is neither a listed variant nor an audio rendition gets a 404. A live
 * window ends at epoch seconds divided by segment length: with segment 2, window 5 and the clock
 * at 1000 s, it lists 496 to 500. A VOD playlist of duration 7 with segment 2 gives EXTINF values
 * 2, 2, 2 and 1. With the defaults and segment 2, an ad has first 1 and end 5. Its segments then
 * carry start at 1, keep with timeLeft 8, 6 and 4 at 2 to 4, and stop at 5; segment requests
 * rebuild the same Ad from the data, so their cues line up with the playlist's tags, and the ID3
 * sizes are written syncsafe, seven bits per byte.
 */
final class MediaArea implements StandInServer.Area {

    private static final Pattern TIME_SHIFT = Pattern.compile("/hls/live/([^/]+)_\\d+_(\\d\\d)(\\d\\d)(\\d\\d)\\.mp4\\.m3u8");
    private static final Pattern PLAYLIST = Pattern.compile("/hls/(live|vod|ad)/([^/]+)(?:/([^/]+))?\\.m3u8");
    private static final Pattern SEGMENT = Pattern.compile("/hls/seg/(live|vod|ad)/([^/]+)/(?:([^/]+)/)?(\\d+)\\.ts");

    private StandInServer server;

    @Override
    public void install(StandInServer server) {
        this.server = server;
        server.route("/hls/", this::hls);
        server.route("/beacon/", request -> request.send(200, "text/plain", "OK"));
        server.route("/qos", request -> request.send(request.method.equals("POST") ? 200 : 405, "text/plain", "OK"));
    }

    /** The properties of a name, from hls/{name}.txt; empty when there is no such file. */
    private Properties data(String name) throws IOException {
        Properties properties = new Properties();
        File file = server.data("hls/" + name + ".txt");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
        }
        return properties;
    }

    private static int seconds(Properties data, String key, int fallback) {
        return Integer.parseInt(data.getProperty(key, String.valueOf(fallback)).trim());
    }

    private void hls(StandInServer.Request request) throws IOException {
        Matcher m;
        if ((m = TIME_SHIFT.matcher(request.path)).matches()) {
            int duration = Integer.parseInt(m.group(2)) * 3600 + Integer.parseInt(m.group(3)) * 60 + Integer.parseInt(m.group(4));
            sendPlaylist(request, vod("live", m.group(1), duration, seconds(data(m.group(1)), "segment", 10), null));
        } else if ((m = PLAYLIST.matcher(request.path)).matches() && hasTrack(data(m.group(2)), m.group(3))) {
            String kind = m.group(1);
            String name = m.group(2);
            String path = m.group(3) == null ? name : name + "/" + m.group(3);
            Properties data = data(name);
            int segment = seconds(data, "segment", 2);
            if (m.group(3) == null && data.containsKey("variants")) {
                sendPlaylist(request, master(name, data));
            } else if (kind.equals("live")) {
                sendPlaylist(request, live(path, segment, seconds(data, "window", 5)));
            } else {
                Ad ad = kind.equals("ad") ? new Ad(request, name, data, segment) : null;
                sendPlaylist(request, vod(kind, path, seconds(data, "duration", 60), segment, ad));
            }
        } else if ((m = SEGMENT.matcher(request.path)).matches() && hasTrack(data(m.group(2)), m.group(3))) {
            byte[] cue = new byte[0];
            if (m.group(1).equals("ad")) {
                Properties data = data(m.group(2));
                cue = new Ad(request, m.group(2), data, seconds(data, "segment", 2)).id3(Integer.parseInt(m.group(4)));
            }
            sendSegment(request, cue);
        } else {
            request.send(404, "text/plain", "Not found: " + request.path);
        }
    }

    /** The AUDIO renditions and the variants of the data, each playlist named by its track. */
    private static String master(String name, Properties data) {
        StringBuilder playlist = new StringBuilder("#EXTM3U\n");
        List<String[]> renditions = list(data, "audio");
        for (String[] rendition : renditions) {
            playlist.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"audio\",LANGUAGE=\"").append(rendition[0]).append("\",NAME=\"")
                    .append(rendition[1]).append("\",URI=\"").append(name).append("/audio_").append(rendition[0]).append(".m3u8\"\n");
        }
        for (String[] variant : list(data, "variants")) {
            playlist.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(variant[0]).append(",RESOLUTION=").append(variant[1])
                    .append(renditions.isEmpty() ? "" : ",AUDIO=\"audio\"").append('\n')
                    .append(name).append("/video_").append(variant[0]).append(".m3u8\n");
        }
        return playlist.toString();
    }

    /** Whether the track (null: the name's own playlist) is a variant or rendition of the data. */
    private static boolean hasTrack(Properties data, String track) {
        boolean found = track == null;
        for (String[] variant : list(data, "variants")) {
            found |= ("video_" + variant[0]).equals(track);
        }
        for (String[] rendition : list(data, "audio")) {
            found |= ("audio_" + rendition[0]).equals(track);
        }
        return found;
    }

    /** The entries of a data list (comma-separated), each split at its first space. */
    private static List<String[]> list(Properties data, String key) {
        List<String[]> entries = new ArrayList<>();
        for (String entry : data.getProperty(key, "").split(",")) {
            if (!entry.trim().isEmpty()) {
                entries.add(entry.trim().split(" ", 2));
            }
        }
        return entries;
    }

    /** A live window of segments: the last one is the segment of the current clock time. */
    private static String live(String name, int segment, int window) {
        long last = System.currentTimeMillis() / 1000 / segment;
        long first = Math.max(0, last - window + 1);
        StringBuilder playlist = header(segment).append("#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
        for (long sequence = first; sequence <= last; sequence++) {
            playlist.append("#EXTINF:").append(segment).append(".0,\n/hls/seg/live/").append(name).append('/').append(sequence).append(".ts\n");
        }
        return playlist.toString();
    }

    /** Segments of the given length up to the duration (the last may be shorter), with the end tag. */
    private static String vod(String kind, String name, int duration, int segment, Ad ad) {
        StringBuilder playlist = header(segment).append("#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (int index = 0; index * segment < duration; index++) {
            if (ad != null && index == ad.first) {
                playlist.append(ad.tags());
            }
            playlist.append("#EXTINF:").append(Math.min(segment, duration - index * segment)).append(".0,\n/hls/seg/")
                    .append(kind).append('/').append(name).append('/').append(index).append(".ts\n");
        }
        return playlist.append("#EXT-X-ENDLIST\n").toString();
    }

    private static StringBuilder header(int segment) {
        return new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:").append(segment).append('\n');
    }

    private static void sendPlaylist(StandInServer.Request request, String playlist) throws IOException {
        request.send(200, "application/vnd.apple.mpegurl", playlist);
    }

    /** The ID3 cue (if any), then two MPEG-TS null packets. */
    private static void sendSegment(StandInServer.Request request, byte[] cue) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(cue);
        for (int packet = 0; packet < 2; packet++) {
            byte[] ts = new byte[188];
            ts[0] = 0x47;
            ts[1] = 0x1f;
            ts[2] = (byte) 0xff;
            ts[3] = 0x10;
            body.write(ts);
        }
        request.exchange.getResponseHeaders().set("Content-Type", "video/mp2t");
        request.exchange.sendResponseHeaders(200, body.size());
        try (OutputStream out = request.exchange.getResponseBody()) {
            body.writeTo(out);
        }
    }

    /**
     * The ad of an /hls/ad/ playlist: from ad.start for ad.duration seconds (default: from the
     * second segment for four), its id ad.id (default: the name). Its tags go before its first
     * segment; its first segment carries a start cue, the others keep cues with the time left,
     * and the segment after it a stop cue.
     */
    private static final class Ad {
        static final String[] EVENTS = {"impression", "start", "firstquartile", "midpoint", "thirdquartile", "complete"};

        final String beacons;
        final String id;
        final int first;
        final int end;
        final int segment;

        Ad(StandInServer.Request request, String name, Properties data, int segment) {
            this.segment = segment;
            id = data.getProperty("ad.id", name);
            first = seconds(data, "ad.start", segment) / segment;
            end = first + Math.max(1, seconds(data, "ad.duration", 4 * segment) / segment);
            beacons = "http://" + request.header("Host") + "/beacon/" + name + "/" + id + "/";
        }

        String tags() {
            StringBuilder tags = new StringBuilder("#EXT-X-CST-AD-ID:").append(id).append('\n');
            for (String event : EVENTS) {
                tags.append("#EXT-X-CST-TRACK:").append(event).append('=').append(beacons).append(event).append('\n');
            }
            return tags.toString();
        }

        /** The ID3 tag with the cue of a segment, empty when the segment has none. */
        byte[] id3(int index) throws IOException {
            String cue;
            int duration = (end - first) * segment;
            if (index == first) {
                cue = entry("start") + integer("duration", duration);
            } else if (index > first && index < end) {
                cue = entry("keep") + integer("duration", duration) + integer("timeLeft", (end - index) * segment);
            } else if (index == end) {
                cue = entry("stop");
            } else {
                return new byte[0];
            }
            String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
                    + "<plist version=\"1.0\"><dict><key>ad-list</key><array><dict>" + cue + "</dict></array></dict></plist>";

            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(3); // UTF-8
            frame.write("application/x-plist".getBytes(StandardCharsets.ISO_8859_1));
            frame.write(new byte[]{0, 0, 0}); // ends the MIME type, an empty file name and description
            frame.write(plist.getBytes(StandardCharsets.UTF_8));

            ByteArrayOutputStream tag = new ByteArrayOutputStream();
            tag.write(new byte[]{'I', 'D', '3', 4, 0, 0});
            tag.write(syncSafe(10 + frame.size()));
            tag.write("GEOB".getBytes(StandardCharsets.ISO_8859_1));
            tag.write(syncSafe(frame.size()));
            tag.write(new byte[]{0, 0});
            frame.writeTo(tag);
            return tag.toByteArray();
        }

        private String entry(String cueType) {
            return "<key>cueType</key><string>" + cueType + "</string><key>id</key><string>" + id + "</string>";
        }

        private static String integer(String key, int value) {
            return "<key>" + key + "</key><integer>" + value + "</integer>";
        }

        private static byte[] syncSafe(int size) {
            return new byte[]{(byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f), (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f)};
        }
    }
}
