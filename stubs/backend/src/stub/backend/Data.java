package stub.backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stub's data set, read from stubs/backend/data/ ({base} in the files becomes the stub's own
 * address), and the issue files made from it: protected PDF, TOC, index, enrichment and reflow zips.
 */
final class Data {

    static final Set<String> STOP_WORDS = new HashSet<>(Arrays.asList(
            "the", "and", "for", "with", "from", "that", "this", "you", "your", "are", "was", "not", "but",
            "all", "can", "one", "two", "out", "day", "than", "them", "they", "their", "have", "has", "into",
            "when", "what", "need", "every", "each", "more", "most", "some", "very", "even", "less", "after", "before"));

    /** One issue or supplement, with its text and made files. */
    static final class Issue {
        Map<String, Object> json;
        String id;
        Issue parent;
        List<Issue> supplements = new ArrayList<>();
        List<PdfMaker.Page> pages = new ArrayList<>();
        final Map<String, byte[]> files = new LinkedHashMap<>(); // part -> bytes

        long timestamp() {
            return Json.num(json.get("timestamp"));
        }

        String date() {
            return Json.str(json.get("publicationDate"));
        }

        List<Object> parts() {
            return Json.arr(json.get("parts"));
        }
    }

    final Path dir;
    final String base;
    final Map<String, Object> app;
    final Map<String, Object> accounts;
    final List<Map<String, Object>> rubrics = new ArrayList<>();
    final Map<String, Issue> issues = new LinkedHashMap<>(); // every issue and supplement by id
    final Map<String, String> rss = new LinkedHashMap<>(); // RSS feeds by file name, rss/<name>.xml

    Data(Path dir, String base) throws Exception {
        this.dir = dir;
        this.base = base;
        app = Json.obj(Json.parse(read("app.json")));
        accounts = Json.obj(Json.parse(read("accounts.json")));
        Map<String, Object> catalog = Json.obj(Json.parse(read("catalog.json")));
        for (Object r : Json.arr(catalog.get("rubrics"))) {
            rubrics.add(Json.obj(r));
        }
        for (Object o : Json.arr(catalog.get("issues"))) {
            Issue issue = load(Json.obj(o), null);
            for (Object s : Json.arr(issue.json.get("supplements"))) {
                issue.supplements.add(load(Json.obj(s), issue));
            }
        }
        try (java.util.stream.Stream<Path> files = Files.list(dir.resolve("rss"))) {
            for (Path f : (Iterable<Path>) files.sorted()::iterator) {
                String name = f.getFileName().toString();
                if (name.endsWith(".xml")) {
                    rss.put(name.substring(0, name.length() - 4), read("rss/" + name));
                }
            }
        }
    }

    String read(String name) throws IOException {
        return new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8).replace("{base}", base);
    }

    String appId() {
        return Json.str(app.get("appId"));
    }

    /** Rubric ids listing the issue (a supplement is listed through its parent). */
    List<String> rubricsOf(Issue issue) {
        Issue top = issue.parent != null ? issue.parent : issue;
        List<String> ids = new ArrayList<>();
        for (Map<String, Object> r : rubrics) {
            if (Json.arr(r.get("issues")).contains(top.id)) {
                ids.add(Json.str(r.get("rubricId")));
            }
        }
        return ids;
    }

    /** Issues of a rubric, newest publication date first. */
    List<Issue> issuesOf(String rubricId) {
        List<Issue> list = new ArrayList<>();
        for (Map<String, Object> r : rubrics) {
            if (Json.str(r.get("rubricId")).equals(rubricId)) {
                for (Object id : Json.arr(r.get("issues"))) {
                    list.add(issues.get(Json.str(id)));
                }
            }
        }
        list.sort((a, b) -> b.date().compareTo(a.date()));
        return list;
    }

    private Issue load(Map<String, Object> json, Issue parent) throws Exception {
        Issue issue = new Issue();
        issue.json = json;
        issue.id = Json.str(json.get("contentId"));
        issue.parent = parent;
        issues.put(issue.id, issue);

        Map<String, Object> link = Json.obj(json.get("link"));
        int linkPage = (int) Json.num(link.get("page"));
        for (String chunk : read("issues/" + issue.id + ".txt").split("#page\\s*\n")) {
            if (chunk.trim().isEmpty()) {
                continue;
            }
            List<String> lines = new ArrayList<>(Arrays.asList(chunk.trim().split("\n")));
            String title = lines.remove(0);
            boolean linked = issue.pages.size() + 1 == linkPage;
            issue.pages.add(new PdfMaker.Page(title, lines, linked ? Json.str(link.get("text")) : null,
                    linked ? Json.str(link.get("url")) : null));
        }
        String seed = issue.id + "-" + Json.num(json.get("pdfFileTime"));
        issue.files.put("pdf", PdfMaker.make(issue.pages, Json.str(json.get("pdfDecryptionKey")), seed));
        issue.files.put("cover", Media.picture(issue.id + ".jpg", 300, 400));
        issue.files.put("coverHD", Media.picture(issue.id + ".jpg", 600, 800));
        if (issue.parts().contains("summary")) {
            issue.files.put("summary", Json.write(tableOfContents(issue)).getBytes(StandardCharsets.UTF_8));
        }
        if (issue.parts().contains("index")) {
            issue.files.put("index", Json.write(index(issue)).getBytes(StandardCharsets.UTF_8));
        }
        if (issue.parts().contains("enrichment")) {
            issue.files.put("enrichment", enrichment(Json.str(json.get("enrichment"))));
        }
        if (issue.parts().contains("reflow")) {
            issue.files.put("reflow", reflow(issue));
        }
        return issue;
    }

    /** [{category, articles:[{title, description, page}]}], categories in order of appearance. */
    private List<Object> tableOfContents(Issue issue) {
        Map<String, List<Object>> byCategory = new LinkedHashMap<>();
        for (Object o : Json.arr(issue.json.get("articles"))) {
            Map<String, Object> a = Json.obj(o);
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("title", a.get("title"));
            entry.put("description", a.get("description"));
            entry.put("page", Json.arr(a.get("pages")).get(0));
            byCategory.computeIfAbsent(Json.str(a.get("category")), k -> new ArrayList<>()).add(entry);
        }
        List<Object> toc = new ArrayList<>();
        for (Map.Entry<String, List<Object>> e : byCategory.entrySet()) {
            Map<String, Object> theme = new LinkedHashMap<>();
            theme.put("category", e.getKey());
            theme.put("articles", e.getValue());
            toc.add(theme);
        }
        return toc;
    }

    /** {keyword: {page: [line with the keyword replaced by %s]}} for the words of 4+ letters. */
    private Map<String, Object> index(Issue issue) {
        Map<String, Object> index = new java.util.TreeMap<>();
        for (int p = 0; p < issue.pages.size(); p++) {
            PdfMaker.Page page = issue.pages.get(p);
            List<String> lines = new ArrayList<>(page.lines);
            lines.add(0, page.title);
            for (String line : lines) {
                for (String word : words(line)) {
                    if (word.length() < 4 || STOP_WORDS.contains(word)) {
                        continue;
                    }
                    Map<String, Object> pagesOfWord = Json.obj(index.computeIfAbsent(word, k -> new LinkedHashMap<String, Object>()));
                    List<Object> snippets = Json.arr(pagesOfWord.computeIfAbsent(String.valueOf(p + 1), k -> new ArrayList<Object>()));
                    String snippet = line.replaceFirst("(?i)\\b" + Pattern.quote(word) + "\\b", "%s");
                    if (!snippets.contains(snippet)) {
                        snippets.add(snippet);
                    }
                }
            }
        }
        return index;
    }

    static Set<String> words(String text) {
        Set<String> words = new LinkedHashSet<>();
        for (String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!w.isEmpty()) {
                words.add(w);
            }
        }
        return words;
    }

    private static final Pattern RESOURCE = Pattern.compile("\"(ImageOff|ImageOn|Image|Resource|ImageFrame|VideoSource)\"\\s*:\\s*\"([^\"/]+\\.[a-z0-9]+)\"");

    /** published_v1.json plus every local resource it names. */
    private byte[] enrichment(String template) throws IOException {
        String json = read("enrichments/" + template);
        Json.parse(json); // must be valid
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("published_v1.json", json.getBytes(StandardCharsets.UTF_8));
        Matcher m = RESOURCE.matcher(json);
        while (m.find()) {
            entries.put(m.group(2), resource(m.group(2)));
        }
        return Media.zip(entries);
    }

    private byte[] resource(String name) throws IOException {
        if (name.endsWith(".mp3")) {
            return Media.silentMp3(5);
        }
        if (name.endsWith(".mp4")) {
            return Media.emptyMp4();
        }
        if (name.endsWith(".html")) {
            return read("enrichments/" + name).getBytes(StandardCharsets.UTF_8);
        }
        return Media.picture(name, 480, 320);
    }

    /** reflow.json, html/<id>.html (or html/<id>_encrypt.html, ciphered) and img/<name>. */
    private byte[] reflow(Issue issue) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        List<Object> articles = new ArrayList<>();
        for (Object o : Json.arr(issue.json.get("articles"))) {
            Map<String, Object> a = Json.obj(o);
            String id = Json.str(a.get("id"));
            Map<String, Object> article = new LinkedHashMap<>();
            article.put("id", id);
            article.put("title", a.get("title"));
            article.put("subtitle", a.get("description"));
            article.put("pages", a.get("pages"));
            article.put("images", Json.arr(a.get("images")));
            articles.add(article);
            StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><h1>")
                    .append(a.get("title")).append("</h1><h2>").append(a.get("description")).append("</h2>");
            for (Object img : Json.arr(a.get("images"))) {
                String name = Json.str(Json.obj(img).get("name"));
                // a tap on a picture opens the app's gallery of the article's images
                html.append("<a href=\"http://melvarex.fake.launchgallery\"><img src=\"../img/").append(name).append("\" width=\"100%\"/></a><p><i>")
                        .append(Json.obj(img).get("caption")).append("</i></p>");
                entries.put("img/" + name, Media.picture(name, 640, 420));
            }
            for (Object p : Json.arr(a.get("pages"))) {
                PdfMaker.Page page = issue.pages.get((int) Json.num(p) - 1);
                html.append("<h3>").append(page.title).append("</h3><p>").append(String.join(" ", page.lines)).append("</p>");
            }
            html.append("</body></html>");
            if (Boolean.TRUE.equals(a.get("encrypted"))) {
                entries.put("html/" + id + "_encrypt.html", Tokens.encryptArticle(html.toString()).getBytes(StandardCharsets.UTF_8));
            } else {
                entries.put("html/" + id + ".html", html.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        entries.put("reflow.json", Json.write(articles).getBytes(StandardCharsets.UTF_8));
        return Media.zip(entries);
    }
}
