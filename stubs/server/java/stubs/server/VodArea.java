/*
 * Stand-in server (not the real service), video-on-demand area: the categories of a catalogue,
 * the programmes of a (sub-)category by page, a programme's detail and related titles, the
 * playback check (price, geoblock and the user's subscription) and an episode's stream URL (into
 * the /hls/ playlists). Data: vod.xml; subscriptions through Accounts.
 */
package stubs.server;

import org.w3c.dom.Element;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Loads vod.xml once in install() and keeps its root and the programme elements, which every
 * handler then reads. A programme belongs to each id in its "cats" list. Paging counts pn from 1;
 * for example, 23 matches with ps 10 give 3 pages, and pn 3 gives items 20 to 22. A missing or
 * unreadable number falls back through number() to its default. The check rules are tried in
 * order: geoblock, then free, then nonwatch, then package. So a geoblocked free programme still
 * answers geoblock. episode() sends the 404 itself, so callers only return when it gives null.
 */
final class VodArea implements StandInServer.Area {

    /** The languages of the names and descriptions in the data, as the detail's keys end. */
    private static final String[] LANGUAGES = {"en_us", "zh_cn", "zh_hk"};

    private final Accounts accounts;
    private Element vod;
    private final List<Element> programs = new ArrayList<>();

    VodArea(Accounts accounts) {
        this.accounts = accounts;
    }

    @Override
    public void install(StandInServer server) throws IOException {
        vod = Data.xml(server.data("vod.xml"));
        programs.addAll(Data.children(vod, "program"));
        server.route("/vod/categories", this::categories);
        server.route("/vod/programs", this::programs);
        server.route("/vod/detail", this::detail);
        server.route("/vod/related", this::related);
        server.route("/vod/check", this::check);
        server.route("/vod/video", this::video);
    }

    /** The name in the request's language (lang: en_us, zh_cn, zh_tw or zh_hk), else the English one. */
    private static String name(Element e, StandInServer.Request request) {
        String lang = request.param("lang") == null ? "" : request.param("lang").toLowerCase(Locale.US).replace("zh_tw", "zh_hk");
        String name = e.getAttribute("name_" + lang);
        return name.isEmpty() ? e.getAttribute("name_en_us") : name;
    }

    private Element program(String pid) {
        for (Element program : programs) {
            if (program.getAttribute("id").equals(pid)) {
                return program;
            }
        }
        return null;
    }

    /** Categories of the catalogue that baseCategoryUrl's ${category} names. */
    private void categories(StandInServer.Request request) throws IOException {
        for (Element catalogue : Data.children(vod, "catalogue")) {
            if (catalogue.getAttribute("id").equals(request.param("category"))) {
                List<Object> list = new ArrayList<>();
                for (Element category : Data.children(catalogue, "category")) {
                    List<Object> subs = new ArrayList<>();
                    for (Element sub : Data.children(category, "sub")) {
                        Map<String, Object> s = new LinkedHashMap<>();
                        s.put("id", sub.getAttribute("id"));
                        s.put("name", name(sub, request));
                        subs.add(s);
                    }
                    Map<String, Object> c = new LinkedHashMap<>();
                    c.put("id", category.getAttribute("id"));
                    c.put("name", name(category, request));
                    c.put("type", category.getAttribute("type"));
                    c.put("sub_cat", subs);
                    list.add(c);
                }
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("categories", list);
                request.send(200, "application/json", Data.json(answer));
                return;
            }
        }
        request.send(404, "text/plain", "No catalogue " + request.param("category"));
    }

    private Map<String, Object> listItem(Element program, String cid, String type, StandInServer.Request request) {
        String id = program.getAttribute("id");
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("id", id);
        p.put("cid", cid);
        p.put("name", name(program, request));
        p.put("type", type);
        p.put("big_image", id + "_big.png");
        p.put("stb_img", id + "_stb.png");
        p.put("star", Integer.parseInt(program.getAttribute("star")));
        return p;
    }

    private void sendPrograms(StandInServer.Request request, List<Object> page, int pageNumber, int pages) throws IOException {
        Map<String, Object> paging = new LinkedHashMap<>();
        paging.put("pageNumber", pageNumber);
        paging.put("pages", pages);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("imageBase", Data.base(request) + "/images/");
        answer.put("userTimeZone", vod.getAttribute("timeZone"));
        answer.put("programs", page);
        answer.put("paging", paging);
        request.send(200, "application/json", Data.json(answer));
    }

    /** VodPrograms: page pn (from 1) of ps programmes in the (sub-)category cid. */
    private void programs(StandInServer.Request request) throws IOException {
        String cid = request.param("cid");
        int size = Math.max(1, number(request.param("ps"), 10));
        List<Element> inCategory = new ArrayList<>();
        for (Element program : programs) {
            if (Data.list(program.getAttribute("cats")).contains(cid)) {
                inCategory.add(program);
            }
        }
        int pages = (inCategory.size() + size - 1) / size;
        int pageNumber = Math.max(1, number(request.param("pn"), 1));
        List<Object> page = new ArrayList<>();
        for (int i = (pageNumber - 1) * size; i < Math.min(inCategory.size(), pageNumber * size); i++) {
            page.add(listItem(inCategory.get(i), cid, request.param("type"), request));
        }
        sendPrograms(request, page, pageNumber, pages);
    }

    private static int number(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** VodDetail: the programme's names and descriptions in every language, price, date, episodes. */
    private void detail(StandInServer.Request request) throws IOException {
        Element program = program(request.param("pid"));
        if (program == null) {
            request.send(404, "text/plain", "No programme " + request.param("pid"));
            return;
        }
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("id", program.getAttribute("id"));
        for (String key : new String[] {"name_", "full_description_"}) {
            for (String lang : LANGUAGES) {
                String text = program.getAttribute(key + lang);
                p.put(key + lang, text.isEmpty() ? program.getAttribute(key + LANGUAGES[0]) : text);
            }
        }
        p.put("price", Double.parseDouble(program.getAttribute("price")));
        p.put("release_date", program.getAttribute("release_date"));
        p.put("prog_episodes", Integer.parseInt(program.getAttribute("episodes")));
        p.put("sceneurl", new ArrayList<>());
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("imageBase", Data.base(request) + "/images/");
        answer.put("program", p);
        request.send(200, "application/json", Data.json(answer));
    }

    /** VodPrograms: the other programmes that share a (sub-)category with pid. */
    private void related(StandInServer.Request request) throws IOException {
        Element program = program(request.param("pid"));
        List<Object> related = new ArrayList<>();
        if (program != null) {
            List<String> cats = Data.list(program.getAttribute("cats"));
            for (Element other : programs) {
                for (String cat : Data.list(other.getAttribute("cats"))) {
                    if (other != program && cats.contains(cat)) {
                        related.add(listItem(other, cat, "cate", request));
                        break;
                    }
                }
            }
        }
        sendPrograms(request, related, 1, 1);
    }

    /**
     * The playback check: geoblock for a geoblocked programme, free for price 0; otherwise success
     * with the price the user pays: the price when signed out (uid unknown) or when the user's
     * subscription lacks the programme's package, 0 when it has it; nonwatch for a user with no
     * subscription at all.
     */
    private void check(StandInServer.Request request) throws IOException {
        Element program = episode(request);
        if (program == null) {
            return;
        }
        Accounts.Account account = accounts.byUid(request.param("uid"));
        String price = program.getAttribute("price");
        String code = "success";
        if (Boolean.parseBoolean(program.getAttribute("geoblock"))) {
            code = "geoblock";
        } else if (Double.parseDouble(price) == 0) {
            code = "free";
        } else if (account != null && !account.hasSubscription()) {
            code = "nonwatch";
        } else if (account != null && account.packages.contains(program.getAttribute("package"))) {
            price = "0";
        }
        request.send(200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<result><code>" + code
                + "</code>" + ("success".equals(code) ? "<price>" + price + "</price>" : "") + "</result>\n");
    }

    /** The episode's stream: BASE/hls/vod/<pid>_<eid>.m3u8 (the app lower-cases it). */
    private void video(StandInServer.Request request) throws IOException {
        Element program = episode(request);
        if (program != null) {
            request.send(200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<video><path>" + Data.base(request)
                    + "/hls/vod/" + program.getAttribute("id") + "_" + number(request.param("eid"), 0) + ".m3u8</path></video>\n");
        }
    }

    /** The programme pid if it has episode eid; else null, and the request is answered 404. */
    private Element episode(StandInServer.Request request) throws IOException {
        Element program = program(request.param("pid"));
        int eid = number(request.param("eid"), 0);
        if (program == null || eid < 1 || eid > Integer.parseInt(program.getAttribute("episodes"))) {
            request.send(404, "text/plain", "No programme " + request.params);
            return null;
        }
        return program;
    }
}
