/*
 * Stand-in for the study's EDC web service, which can't be had here. JDK only; start it from the
 * project root with `java stubs/EdcServer.java`. It listens on the port of the setting "url" in
 * src/main/resources/setting.properties, seeds its users and folders from stubs/edc-seed.txt,
 * keeps every change in memory, and answers the app's methods (a form POST of arg0, arg1, … to
 * url + method name, a JSON reply) and the exam page at the setting "exam".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class EdcServer {

    /**
     * The diary versions, named after the screen that fills each: its single fields, then the
     * fields of one stool row. A user's blank form is that user's version.
     */
    static final Map<String, String[][]> FORMS = Map.of(
            "FormActivity", new String[][] {{"EXSTDTC", "CEORRES1", "CEORRES2", "CEOCCUR", "CEORRES3",
                    "CEORRES6", "EXEMOCCUR", "EXEMDOSE", "AEOCCUR", "AESP"}, {"CENUM", "CETIM", "CEORRES4", "CEORRES5"}},
            "OCRFormActivity", new String[][] {{"EXSTDTC", "CEORRES3", "CREORRES5", "CEOCCUR", "CEORRES7",
                    "CEORRES6", "EXEMOCCUR", "EXEMDOSE", "AEOCCUR", "AESP"}, {"CENUM", "CETIM", "CEORRES1", "CEORRES2"}});
    static final int BLANK_ROWS = 4;

    static class User {
        String password, isExamFinish, examStatus, alarmDate, alarmTime, form;
        Map<String, String> flags = new LinkedHashMap<>();
        Map<String, List<String[]>> saved = new LinkedHashMap<>();
    }

    static String version;
    static final Map<String, String> folders = new LinkedHashMap<>();
    static final Map<String, User> users = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        Properties setting = new Properties();
        try (FileInputStream in = new FileInputStream("src/main/resources/setting.properties")) {
            setting.load(in);
        }
        URI url = URI.create(setting.getProperty("url").trim());
        URI exam = URI.create(setting.getProperty("exam").trim());
        URI download = URI.create(setting.getProperty("download").trim());
        seed("stubs/edc-seed.txt");

        HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext(url.getPath(), ex -> {
            String method = ex.getRequestURI().getPath().substring(url.getPath().length());
            Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String[] a = new String[6];
            for (int i = 0; i < a.length; i++) {
                a[i] = form.getOrDefault("arg" + i, "");
            }
            String reply;
            synchronized (EdcServer.class) {
                reply = answer(method, a);
            }
            System.out.println(method + " " + form + " -> " + reply);
            send(ex, "application/json", reply);
        });
        server.createContext(exam.getPath(), ex -> send(ex, "text/html", examPage(ex)));
        server.createContext(download.getPath(), ex -> send(ex, "text/html",
                page("<p>当前版本：" + version + "</p>")));
        server.start();
        System.out.println("EdcServer listening on " + url);
    }

    static void seed(String path) throws IOException {
        List<String[]> userLines = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String key = line.substring(0, line.indexOf('='));
            String[] v = line.substring(line.indexOf('=') + 1).split("\\|");
            if (key.equals("version")) {
                version = v[0];
            } else if (key.equals("folder")) {
                folders.put(v[0], v[1]);
            } else if (key.equals("user")) {
                userLines.add(v);
            }
        }
        for (String[] v : userLines) {
            User u = new User();
            u.password = v[1];
            u.isExamFinish = v[2];
            u.examStatus = v[3];
            u.alarmDate = v[4];
            u.alarmTime = v[5];
            u.form = v[6];
            for (String oid : folders.keySet()) {
                u.flags.put(oid, "0");
            }
            users.put(v[0], u);
        }
    }

    static String answer(String method, String[] a) {
        if (method.equals("getVersion")) {
            return json("success", "true", "version", version);
        }
        User u = users.get(method.equals("listDataForFolder") ? a[1]
                : method.equals("saveFormData") ? a[5] : a[0]);
        switch (method) {
            case "login":
                if (u == null || !u.password.equals(a[1])) {
                    return error("用户名或密码错误");
                }
                return a[2].equals("1") ? json("success", "true")
                        : json("success", "true", "isExamFinish", u.isExamFinish, "ExamStatus", u.examStatus);
            case "checkExamStatus":
                return u == null ? error("用户不存在")
                        : json("success", "true", "isExamFinish", u.isExamFinish, "ExamStatus", u.examStatus);
            case "getAlarmTime":
                return u == null ? error("用户不存在")
                        : json("success", "true", "date", u.alarmDate, "time", u.alarmTime);
            case "listFolders": {
                if (u == null) {
                    return error("用户不存在");
                }
                List<String> list = new ArrayList<>();
                for (Map.Entry<String, String> f : folders.entrySet()) {
                    list.add(json("oid", f.getKey(), "name", f.getValue(), "flag", u.flags.get(f.getKey())));
                }
                return "{\"success\":\"true\",\"list\":[" + String.join(",", list) + "]}";
            }
            case "listDataForFolder": {
                if (u == null || !folders.containsKey(a[0])) {
                    return error("用户或访视不存在");
                }
                List<String[]> values = u.saved.get(a[0]);
                if (values == null) {
                    values = new ArrayList<>();
                    String[][] form = FORMS.get(u.form);
                    for (String field : form[0]) {
                        values.add(new String[] {field, "", "0"});
                    }
                    for (int row = 1; row <= BLANK_ROWS; row++) {
                        for (String field : form[1]) {
                            values.add(new String[] {field, field.equals("CENUM") ? "第" + row + "次" : "", String.valueOf(row)});
                        }
                    }
                }
                List<String> list = new ArrayList<>();
                for (String[] v : values) {
                    list.add(json("fieldoid", v[0], "value", v[1], "gridrow", v[2]));
                }
                return "{\"success\":\"true\",\"list\":[" + String.join(",", list) + "]}";
            }
            case "saveFormData":
                return save(u, a);
            default:
                return error("未知方法：" + method);
        }
    }

    /** Section k of each argument belongs to folder k; items end in "~^", sections in "|". */
    static String save(User u, String[] a) {
        if (u == null) {
            return error("用户不存在");
        }
        List<String> oids = sections(a[0]);
        List<String> fields = sections(a[1]), values = sections(a[2]), grid = sections(a[3]), dates = sections(a[4]);
        if (oids.isEmpty() || fields.size() != oids.size() || values.size() != oids.size()
                || grid.size() != oids.size() || dates.size() != oids.size()) {
            return error("数据格式错误");
        }
        Map<String, List<String[]>> parsed = new LinkedHashMap<>();
        for (int k = 0; k < oids.size(); k++) {
            if (!folders.containsKey(oids.get(k))) {
                return error("访视不存在：" + oids.get(k));
            }
            List<String> f = items(fields.get(k)), v = items(values.get(k)), g = items(grid.get(k));
            if (f == null || v == null || g == null || f.size() != v.size() || f.size() != g.size()) {
                return error("数据格式错误");
            }
            List<String[]> rows = new ArrayList<>();
            for (int i = 0; i < f.size(); i++) {
                rows.add(new String[] {f.get(i), v.get(i), g.get(i)});
            }
            parsed.put(oids.get(k), rows);
        }
        for (Map.Entry<String, List<String[]>> e : parsed.entrySet()) {
            u.saved.put(e.getKey(), e.getValue());
            u.flags.put(e.getKey(), "1");
        }
        return json("success", "true");
    }

    static List<String> sections(String s) {
        List<String> list = new ArrayList<>(Arrays.asList(s.split("\\|", -1)));
        list.remove(list.size() - 1);
        return list;
    }

    /** The items of one section, or null when it doesn't end in "~^". */
    static List<String> items(String section) {
        if (!section.endsWith("~^")) {
            return null;
        }
        List<String> list = new ArrayList<>(Arrays.asList(section.split("~\\^", -1)));
        list.remove(list.size() - 1);
        return list;
    }

    /** GET shows the questions; a POST with the right answers marks the user's exam passed. */
    static String examPage(HttpExchange ex) throws IOException {
        Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
        if (ex.getRequestMethod().equals("POST")) {
            Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (EdcServer.class) {
                User u = users.get(form.get("username"));
                if (u == null) {
                    return page("<p>用户不存在</p>");
                }
                if ("1".equals(form.get("q1")) && "2".equals(form.get("q2"))) {
                    u.isExamFinish = "1";
                    u.examStatus = "1";
                    return page("<p>考试通过，请按返回键回到设置界面。</p>");
                }
            }
            query = form;
            query.put("wrong", "1");
        }
        String user = escape(query.getOrDefault("username", ""));
        return page((query.containsKey("wrong") ? "<p style='color:#C62828'>回答有误，请重新作答。</p>" : "")
                + "<form method='post'><input type='hidden' name='username' value='" + user + "'>"
                + "<p>1. 日志需要在每天规定的时间内填写吗？</p>"
                + "<label><input type='radio' name='q1' value='1'>是</label> "
                + "<label><input type='radio' name='q1' value='0'>否</label>"
                + "<p>2. 日志提交后还能修改吗？</p>"
                + "<label><input type='radio' name='q2' value='1'>能</label> "
                + "<label><input type='radio' name='q2' value='2'>不能</label>"
                + "<p><input type='submit' value='提交'></p></form>");
    }

    static String page(String body) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><title>EDC</title></head><body>"
                + body + "</body></html>";
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        if (body == null || body.isEmpty()) {
            return form;
        }
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    static String error(String message) {
        return json("success", "false", "error", message);
    }

    static String json(String... pairs) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            sb.append(i == 0 ? "" : ",").append('"').append(pairs[i]).append("\":\"")
                    .append(pairs[i + 1].replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")).append('"');
        }
        return sb.append('}').toString();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("'", "&#39;").replace("<", "&lt;");
    }

    static void send(HttpExchange ex, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
