// Stand-in for the time-card backend server, which can't be had here: a small HTTP server that
// answers the app's mobileApi calls (login, timesheets, notes, dashboard, push tokens) from the
// in-memory BackendState, in the {success, message, data} envelope the app reads.
package com.ralviria.standin.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.ralviria.standin.backend.BackendState.Note;
import com.ralviria.standin.backend.BackendState.Project;
import com.ralviria.standin.backend.BackendState.Sheet;
import com.ralviria.standin.backend.BackendState.SheetTask;
import com.ralviria.standin.backend.BackendState.TaskDef;
import com.ralviria.standin.backend.BackendState.User;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendServer {

    public static final String SIGN_IN_SECRET = "SIGN_IN_SECRET_KEY_PLACEHOLDER";
    public static final String REFRESH_SECRET = "REFRESH_SECRET_KEY_PLACEHOLDER";
    public static final String BASE_PATH = "/mobileApi";

    private static final String TIMESHEET = "new_building/time_card/Timesheet/";
    private static final String SETUP = "new_building/time_card/SetupController/";
    private static final String DASHBOARD = "new_building/time_card/Dashboard/";
    private static final String FIREBASE = "FireBaseMobile/";

    /** A failed call: HTTP 200 with success false, or an HTTP error status the app maps itself. */
    static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Failure(String message) {
            this(200, message);
        }

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A reply's message and data. */
    record Reply(String message, Object data) {
        static Reply of(Object data) {
            return new Reply("Success", data);
        }
    }

    @FunctionalInterface
    interface Endpoint {
        Reply handle(Call call);
    }

    private record Route(boolean needsToken, Endpoint endpoint) {
    }

    private static final class AccessToken {
        final int userId;
        final Instant expiresAt;
        boolean forbidNextCall;

        AccessToken(int userId, Instant expiresAt) {
            this.userId = userId;
            this.expiresAt = expiresAt;
        }
    }

    /** One request: its form and query fields and, for token-checked calls, the caller. */
    private final class Call {
        final Map<String, String> params;
        final User user;
        final LocalDate today = LocalDate.now();

        Call(Map<String, String> params, User user) {
            this.params = params;
            this.user = user;
        }

        String param(String name) {
            String value = params.get(name);
            if (value == null || value.isBlank()) {
                throw new Failure("Missing parameter " + name);
            }
            return value;
        }

        String optional(String name) {
            String value = params.get(name);
            return value == null || value.isBlank() ? null : value;
        }

        int intParam(String name) {
            return toInt(param(name), name);
        }

        LocalDate dateParam(String name) {
            return toDate(param(name), name);
        }

        /** Rows sent as name[i][field], in index order. */
        List<Map<String, String>> rows(String name) {
            Pattern key = Pattern.compile(Pattern.quote(name) + "\\[(\\d+)]\\[(\\w+)]");
            Map<Integer, Map<String, String>> rows = new TreeMap<>();
            params.forEach((k, v) -> {
                Matcher m = key.matcher(k);
                if (m.matches()) {
                    rows.computeIfAbsent(Integer.parseInt(m.group(1)), i -> new HashMap<>()).put(m.group(2), v);
                }
            });
            if (rows.isEmpty()) {
                throw new Failure("Missing parameter " + name);
            }
            return new ArrayList<>(rows.values());
        }

        /** Values sent as name[i], in index order. */
        List<String> list(String name) {
            Pattern key = Pattern.compile(Pattern.quote(name) + "\\[(\\d+)]");
            Map<Integer, String> values = new TreeMap<>();
            params.forEach((k, v) -> {
                Matcher m = key.matcher(k);
                if (m.matches()) {
                    values.put(Integer.parseInt(m.group(1)), v);
                }
            });
            if (values.isEmpty()) {
                throw new Failure("Missing parameter " + name);
            }
            return new ArrayList<>(values.values());
        }

        String status(Sheet sheet) {
            return BackendState.statusOf(sheet, today);
        }

        boolean approves(int userId) {
            return user.approves.contains(userId);
        }

        /** The sheet with the given id, if the caller owns it or approves its owner. */
        Sheet visibleSheet(String idParam) {
            Sheet sheet = state.sheet(intParam(idParam));
            if (sheet == null) {
                throw new Failure("Timesheet not found");
            }
            if (sheet.userId != user.id && !approves(sheet.userId)) {
                throw new Failure(403, "Not authorized for the action.");
            }
            return sheet;
        }

        /** The sheet with the given id, if the caller owns it and it still takes changes. */
        Sheet ownEditableSheet(String idParam) {
            Sheet sheet = visibleSheet(idParam);
            requireEditable(sheet);
            return sheet;
        }

        void requireEditable(Sheet sheet) {
            if (sheet.userId != user.id) {
                throw new Failure(403, "Not authorized for the action.");
            }
            if (BackendState.isLocked(sheet)) {
                throw new Failure("Timesheet is already " + sheet.status);
            }
        }
    }

    private BackendState state;
    private final HttpServer http;
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final Map<String, AccessToken> accessTokens = new HashMap<>();
    private final Map<String, Integer> refreshTokens = new HashMap<>();
    private volatile boolean omitNextMessage;
    private Duration tokenLifetime =
            Duration.ofMinutes(Long.getLong("backend.tokenTtlMinutes", Duration.ofDays(7).toMinutes()));

    private BackendServer(BackendState state, int port) throws IOException {
        this.state = state;
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        addRoutes();
    }

    /** Starts on 127.0.0.1 (port 0 = any free port) with the seed named by backend.seed. */
    public static BackendServer start(int port) {
        try {
            BackendServer server = new BackendServer(loadSeed(), port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static BackendState loadSeed() throws IOException {
        return BackendState.load(Path.of(System.getProperty("backend.seed", "stubs/backend/seed.json")));
    }

    /** Goes back to the seeded data and forgets every token; for tests, between runs. */
    public void reset() {
        try {
            BackendState fresh = loadSeed();
            synchronized (state) {
                accessTokens.clear();
                refreshTokens.clear();
                state = fresh;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        BackendServer server = start(Integer.getInteger("backend.port", 8089));
        System.out.println("Time-card backend stand-in at " + server.baseUrl());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + BASE_PATH;
    }

    public void stop() {
        http.stop(0);
    }

    /** The in-memory data; read it inside {@code synchronized (state())}. */
    public BackendState state() {
        return state;
    }

    /** How long access tokens issued from now on stay valid. */
    public void setTokenLifetime(Duration lifetime) {
        synchronized (state) {
            tokenLifetime = lifetime;
        }
    }

    /** Makes every access token of the user expired, so its next call answers HTTP 400. */
    public void expireAccessTokens(int userId) {
        synchronized (state) {
            accessTokens.replaceAll((token, t) ->
                    t.userId == userId ? new AccessToken(userId, Instant.EPOCH) : t);
        }
    }

    /** Makes the next call carrying this access token answer HTTP 403. */
    public void forbidNextCall(String accessToken) {
        synchronized (state) {
            AccessToken token = accessTokens.get(accessToken);
            if (token != null) {
                token.forbidNextCall = true;
            }
        }
    }

    /** Leaves the message out of the next reply's envelope. */
    public void omitNextMessage() {
        omitNextMessage = true;
    }

    // ---- dispatch ---------------------------------------------------------------------------

    private void addRoutes() {
        routes.put("Auth/Login_v2", new Route(false, this::login));
        routes.put("Auth/refreshAccessToken", new Route(false, this::refreshAccessToken));
        routes.put("General/isMobileUpdated", new Route(true, this::isMobileUpdated));
        routes.put("General/getReferences", new Route(true, this::getReferences));
        routes.put(SETUP + "getTasks", new Route(true, this::getSetupTasks));
        routes.put(SETUP + "getProjects", new Route(true, this::getProjects));
        routes.put(TIMESHEET + "getDepartments", new Route(true, this::getDepartments));
        routes.put(TIMESHEET + "getlist", new Route(true, this::getList));
        routes.put(TIMESHEET + "getAllOverdue", new Route(true, this::getAllOverdue));
        routes.put(TIMESHEET + "getTask", new Route(true, this::getTask));
        routes.put(TIMESHEET + "saveTask", new Route(true, this::saveTask));
        routes.put(TIMESHEET + "updateTask", new Route(true, this::updateTask));
        routes.put(TIMESHEET + "removeTask", new Route(true, this::removeTask));
        routes.put(TIMESHEET + "copyPreviousTask", new Route(true, this::copyPreviousTask));
        routes.put(TIMESHEET + "getDetails", new Route(true, this::getDetails));
        routes.put(TIMESHEET + "getNotes", new Route(true, this::getNotes));
        routes.put(TIMESHEET + "saveNotes", new Route(true, this::saveNotes));
        routes.put(TIMESHEET + "deleteNotes", new Route(true, this::deleteNotes));
        routes.put(TIMESHEET + "isApprover", new Route(true, this::isApprover));
        routes.put(TIMESHEET + "timecardUserdata", new Route(true, this::timecardUserdata));
        routes.put(TIMESHEET + "updateSheetData", new Route(true, this::updateSheetData));
        routes.put(TIMESHEET + "notifyTimesheet", new Route(true, this::notifyTimesheet));
        routes.put(DASHBOARD + "getDashboardDataMobile", new Route(true, this::getDashboardData));
        routes.put(FIREBASE + "saveFirebaseToken", new Route(true, this::saveFirebaseToken));
        routes.put(FIREBASE + "updateFirebaseToken", new Route(true, this::updateFirebaseToken));
        routes.put(FIREBASE + "deleteFirebaseToken", new Route(true, this::deleteFirebaseToken));
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Map<String, Object> body;
        try {
            Route route = route(exchange.getRequestURI().getPath());
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            params.putAll(parseForm(readBody(exchange.getRequestBody())));
            synchronized (state) {
                User user = route.needsToken() ? authenticate(params) : null;
                Reply reply = route.endpoint().handle(new Call(params, user));
                body = envelope(true, reply.message(), reply.data());
            }
        } catch (Failure f) {
            status = f.status;
            body = envelope(false, f.getMessage(), null);
        } catch (RuntimeException e) {
            status = 500;
            body = envelope(false, "Server error: " + e, null);
        }
        if (omitNextMessage) {
            omitNextMessage = false;
            body.remove("message");
        }
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Matches the known "Controller/action" at the end of the path, whatever prefix it has. */
    private Route route(String path) {
        String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return routes.entrySet().stream()
                .filter(e -> trimmed.endsWith("/" + e.getKey()))
                .map(Map.Entry::getValue)
                .findFirst()
                .orElseThrow(() -> new Failure(404, "Unknown endpoint " + path));
    }

    /** Unknown token: 401 (session expired); expired: 400; flagged by forbidNextCall: 403. */
    private User authenticate(Map<String, String> params) {
        AccessToken token = accessTokens.get(params.getOrDefault("access_token", ""));
        if (token == null) {
            throw new Failure(401, "Session Expired. Please logout your account.");
        }
        if (Instant.now().isAfter(token.expiresAt)) {
            throw new Failure(400, "Expired token");
        }
        if (token.forbidNextCall) {
            token.forbidNextCall = false;
            throw new Failure(403, "Not authorized for the action.");
        }
        return state.user(token.userId);
    }

    private static Map<String, Object> envelope(boolean success, String message, Object data) {
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("success", success);
        envelope.put("message", message);
        envelope.put("data", data);
        return envelope;
    }

    private static String readBody(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String encoded) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return fields;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static int toInt(String value, String name) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new Failure("Invalid " + name + ": " + value);
        }
    }

    private static LocalDate toDate(String value, String name) {
        try {
            return LocalDate.parse(value.trim(), BackendState.DATE);
        } catch (DateTimeParseException e) {
            throw new Failure("Invalid " + name + " (yyyy-MM-dd): " + value);
        }
    }

    // ---- Auth ------------------------------------------------------------------------------

    private Reply login(Call call) {
        if (!SIGN_IN_SECRET.equals(call.params.get("secret_key"))) {
            throw new Failure(403, "Unknown client");
        }
        User user = state.userByEmail(call.param("email"));
        if (user == null || !user.password.equals(call.param("password"))) {
            throw new Failure(401, "WRONG USERNAME/PASSWORD");
        }
        String refreshToken = UUID.randomUUID().toString();
        refreshTokens.put(refreshToken, user.id);
        return Reply.of(loginJson(user, issueAccessToken(user.id), refreshToken));
    }

    /** Swaps a refresh token, or failing that a known (even expired) access token, for a new access token. */
    private Reply refreshAccessToken(Call call) {
        if (!REFRESH_SECRET.equals(call.params.get("secret_key"))) {
            throw new Failure(403, "Unknown client");
        }
        String refreshToken = call.params.getOrDefault("refresh_token", "");
        Integer userId = refreshTokens.get(refreshToken);
        if (userId == null) {
            AccessToken old = accessTokens.remove(call.params.getOrDefault("access_token", ""));
            if (old == null) {
                throw new Failure(401, "Session Expired. Please logout your account.");
            }
            userId = old.userId;
            refreshToken = UUID.randomUUID().toString();
            refreshTokens.put(refreshToken, userId);
        }
        return Reply.of(loginJson(state.user(userId), issueAccessToken(userId), refreshToken));
    }

    private String issueAccessToken(int userId) {
        String token = UUID.randomUUID().toString();
        accessTokens.put(token, new AccessToken(userId, Instant.now().plus(tokenLifetime)));
        return token;
    }

    private static Map<String, Object> loginJson(User user, String accessToken, String refreshToken) {
        Map<String, Object> userJson = new LinkedHashMap<>();
        userJson.put("id", String.valueOf(user.id));
        userJson.put("first_name", user.firstName);
        userJson.put("last_name", user.lastName);
        userJson.put("email", user.email);
        Map<String, Object> login = new LinkedHashMap<>();
        login.put("access_token", accessToken);
        login.put("refresh_token", refreshToken);
        login.put("user", userJson);
        return login;
    }

    // ---- General and setup -----------------------------------------------------------------

    /** new_version is the newer seeded version, or "0" when the sent one is up to date. */
    private Reply isMobileUpdated(Call call) {
        String sent = call.param("version_number");
        boolean outdated = compareVersions(state.newestVersion, sent) > 0;
        Map<String, Object> update = new LinkedHashMap<>();
        update.put("content", outdated ? "Version " + state.newestVersion + " is available." : "Up to date.");
        update.put("new_version", outdated ? state.newestVersion : "0");
        update.put("old_version", sent);
        update.put("success", String.valueOf(outdated));
        return Reply.of(update);
    }

    private static int compareVersions(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length ? toInt(left[i], "version") : 0;
            int r = i < right.length ? toInt(right[i], "version") : 0;
            if (l != r) {
                return Integer.compare(l, r);
            }
        }
        return 0;
    }

    private Reply getReferences(Call call) {
        return Reply.of(Map.of("departments", departmentsJson(state.departments)));
    }

    /** Departments under parent_id (when sent); assigned_only "1" keeps the caller's own. */
    private Reply getDepartments(Call call) {
        String parent = call.optional("parent_id");
        boolean assignedOnly = "1".equals(call.params.get("assigned_only"))
                || "true".equalsIgnoreCase(call.params.get("assigned_only"));
        List<BackendState.Department> found = state.departments.stream()
                .filter(d -> parent == null || d.parentId == toInt(parent, "parent_id"))
                .filter(d -> !assignedOnly || call.user.departmentId != null && d.id == call.user.departmentId)
                .toList();
        return Reply.of(Map.of("departments", departmentsJson(found)));
    }

    private static List<Map<String, Object>> departmentsJson(List<BackendState.Department> departments) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (BackendState.Department d : departments) {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("id", d.id);
            json.put("name", d.name);
            json.put("parent_id", d.parentId);
            list.add(json);
        }
        return list;
    }

    private Reply getSetupTasks(Call call) {
        List<Map<String, Object>> assigned = new ArrayList<>();
        for (int taskId : call.user.assignedTaskIds) {
            TaskDef def = state.taskDef(taskId);
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("id", def.id);
            json.put("task", def.name);
            json.put("project_id", def.project.id);
            json.put("project_name", def.project.name);
            assigned.add(json);
        }
        return Reply.of(Map.of("assigned", assigned));
    }

    private Reply getProjects(Call call) {
        List<Map<String, Object>> projects = new ArrayList<>();
        for (Project project : state.projects) {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("id", project.id);
            json.put("project_name", project.name);
            projects.add(json);
        }
        return Reply.of(projects);
    }

    // ---- Timesheet lists and details -------------------------------------------------------

    /** type "user": own sheets; "approver": sheets of those the caller approves; "overdue": own overdue. */
    private Reply getList(Call call) {
        String type = call.param("type");
        List<Sheet> sheets = switch (type) {
            case "user" -> state.sheetsOf(call.user.id);
            case "approver" -> state.sheetsApprovedBy(call.user);
            case "overdue" -> state.sheetsOf(call.user.id).stream()
                    .filter(s -> call.status(s).equals(BackendState.OVERDUE)).toList();
            default -> throw new Failure("Unknown list type " + type);
        };
        String status = call.optional("filter[status]");
        String from = call.optional("filter[date][from]");
        String to = call.optional("filter[date][to]");
        LocalDate fromDate = from == null ? null : toDate(from, "filter[date][from]");
        LocalDate toDate = to == null ? null : toDate(to, "filter[date][to]");
        List<Sheet> found = sheets.stream()
                .filter(s -> status == null || status.equalsIgnoreCase("All") || status.equalsIgnoreCase(call.status(s)))
                .filter(s -> fromDate == null || !s.end().isBefore(fromDate))
                .filter(s -> toDate == null || !s.start.isAfter(toDate))
                .toList();
        return Reply.of(sheetsJson(call, found));
    }

    /** Overdue weeks of everyone the caller approves. */
    private Reply getAllOverdue(Call call) {
        return Reply.of(sheetsJson(call, teamOverdue(call)));
    }

    private List<Sheet> teamOverdue(Call call) {
        return state.sheetsApprovedBy(call.user).stream()
                .filter(s -> call.status(s).equals(BackendState.OVERDUE)).toList();
    }

    /** By id, or by the caller's week (start); an empty object when that week has no sheet yet. */
    private Reply getDetails(Call call) {
        if (call.optional("id") != null) {
            return Reply.of(sheetJson(call, call.visibleSheet("id")));
        }
        Sheet sheet = state.sheetOf(call.user.id, BackendState.weekStart(call.dateParam("start")));
        return Reply.of(sheet == null ? Map.of() : sheetJson(call, sheet));
    }

    private Reply getTask(Call call) {
        Sheet sheet = call.visibleSheet("parent_id");
        return Reply.of(tasksJson(sheet.tasks, sheet));
    }

    // ---- Timesheet changes -----------------------------------------------------------------

    /**
     * Adds the listed tasks (assigned ones only) to the caller's sheet for the period, creating
     * the sheet if needed; answers the rows added, skipping tasks the sheet already has.
     */
    private Reply saveTask(Call call) {
        LocalDate start = BackendState.weekStart(call.dateParam("period[start]"));
        List<TaskDef> defs = new ArrayList<>();
        for (Map<String, String> row : call.rows("data")) {
            TaskDef def = state.taskDef(toInt(row.getOrDefault("task_id", ""), "task_id"));
            if (def == null || !call.user.assignedTaskIds.contains(def.id)) {
                throw new Failure("Task " + row.get("task_id") + " is not assigned to you");
            }
            defs.add(def);
        }
        Sheet sheet = state.sheetOf(call.user.id, start);
        if (sheet == null) {
            sheet = state.createSheet(call.user.id, start);
        }
        call.requireEditable(sheet);
        List<SheetTask> added = new ArrayList<>();
        for (TaskDef def : defs) {
            if (!sheet.hasTaskDef(def.id)) {
                added.add(state.addTask(sheet, def));
            }
        }
        sheet.modifiedBy = call.user.id;
        return Reply.of(tasksJson(added, sheet));
    }

    /** Sets one or more days' hours (data[Monday]=7.5) of a task row. */
    private Reply updateTask(Call call) {
        int rowId = call.intParam("id");
        Sheet sheet = state.sheetOfTask(rowId);
        if (sheet == null) {
            throw new Failure("Task not found");
        }
        call.requireEditable(sheet);
        SheetTask task = sheet.task(rowId);
        Pattern key = Pattern.compile("data\\[(\\w+)]");
        Map<Integer, Double> changes = new HashMap<>();
        call.params.forEach((k, v) -> {
            Matcher m = key.matcher(k);
            if (m.matches()) {
                int day = BackendState.DAYS.indexOf(m.group(1).toLowerCase());
                if (day < 0) {
                    throw new Failure("Unknown day " + m.group(1));
                }
                changes.put(day, hours(v));
            }
        });
        if (changes.isEmpty()) {
            throw new Failure("Missing parameter data");
        }
        changes.forEach((day, value) -> task.hours[day] = value);
        sheet.modifiedBy = call.user.id;
        return Reply.of(taskJson(task, sheet));
    }

    private static double hours(String value) {
        try {
            double hours = Double.parseDouble(value.trim());
            if (hours < 0 || hours > 24) {
                throw new Failure("Hours must be between 0 and 24");
            }
            return hours;
        } catch (NumberFormatException e) {
            throw new Failure("Invalid hours: " + value);
        }
    }

    private Reply removeTask(Call call) {
        Sheet sheet = call.ownEditableSheet("parent_id");
        List<SheetTask> doomed = new ArrayList<>();
        for (String id : call.list("ids")) {
            SheetTask task = sheet.task(toInt(id, "ids"));
            if (task == null) {
                throw new Failure("Task not found");
            }
            doomed.add(task);
        }
        doomed.forEach(task -> state.removeTask(sheet, task));
        sheet.modifiedBy = call.user.id;
        return new Reply("Task removed", null);
    }

    /** Copies last week's tasks, with zero hours, into the caller's week; answers the sheet id. */
    private Reply copyPreviousTask(Call call) {
        LocalDate start = BackendState.weekStart(call.dateParam("period[start]"));
        Sheet previous = state.sheetOf(call.user.id, start.minusWeeks(1));
        if (previous == null || previous.tasks.isEmpty()) {
            throw new Failure("No tasks in the previous week to copy");
        }
        Sheet sheet = state.sheetOf(call.user.id, start);
        if (sheet == null) {
            sheet = state.createSheet(call.user.id, start);
        }
        call.requireEditable(sheet);
        for (SheetTask task : previous.tasks) {
            if (!sheet.hasTaskDef(task.def.id)) {
                state.addTask(sheet, task.def);
            }
        }
        sheet.modifiedBy = call.user.id;
        return Reply.of(sheet.id);
    }

    /**
     * Moves each listed sheet to its status; a comment is kept as a note on each. Owners submit
     * or take back their own sheets; approving and posting need the owner's approver.
     */
    private Reply updateSheetData(Call call) {
        List<Sheet> sheets = new ArrayList<>();
        List<String> statuses = new ArrayList<>();
        for (Map<String, String> row : call.rows("data")) {
            Sheet sheet = state.sheet(toInt(row.getOrDefault("id", ""), "id"));
            if (sheet == null) {
                throw new Failure("Timesheet not found");
            }
            String status = BackendState.STATUSES.stream()
                    .filter(s -> s.equalsIgnoreCase(row.getOrDefault("status", "")))
                    .findFirst()
                    .orElseThrow(() -> new Failure("Unknown status " + row.get("status")));
            boolean approverOnly = status.equals(BackendState.APPROVED) || status.equals(BackendState.POSTED);
            boolean allowed = call.approves(sheet.userId) || (sheet.userId == call.user.id && !approverOnly);
            if (!allowed) {
                throw new Failure(403, "Not authorized for the action.");
            }
            sheets.add(sheet);
            statuses.add(status);
        }
        String comment = call.optional("comments");
        for (int i = 0; i < sheets.size(); i++) {
            Sheet sheet = sheets.get(i);
            sheet.status = statuses.get(i);
            sheet.modifiedBy = call.user.id;
            if (comment != null) {
                state.addNote(sheet, 0, comment, call.user.id);
                sheet.comments = comment;
            }
        }
        return new Reply("Timesheet updated", sheetsJson(call, sheets));
    }

    /** Records a reminder for each listed week (data[i][user], [start], [end]) of someone the caller approves. */
    private Reply notifyTimesheet(Call call) {
        List<Map<String, String>> rows = call.rows("data");
        for (Map<String, String> row : rows) {
            User target = state.user(toInt(row.getOrDefault("user", ""), "user"));
            if (target == null) {
                throw new Failure("Unknown user " + row.get("user"));
            }
            if (!call.approves(target.id)) {
                throw new Failure(403, "Not authorized for the action.");
            }
            toDate(row.getOrDefault("start", ""), "start");
        }
        for (Map<String, String> row : rows) {
            int userId = Integer.parseInt(row.get("user").trim());
            Sheet sheet = state.sheetOf(userId, BackendState.weekStart(toDate(row.get("start"), "start")));
            state.addReminder(sheet == null ? null : sheet.id, userId, row.get("start"), row.get("end"), call.user.id);
        }
        return new Reply("Reminder sent", null);
    }

    // ---- Notes -----------------------------------------------------------------------------

    /** Notes of a sheet (child_id 0) or of one of its task rows (child_id = row id). */
    private Reply getNotes(Call call) {
        Sheet sheet = call.visibleSheet("parent_id");
        int childId = call.optional("child_id") == null ? 0 : call.intParam("child_id");
        List<Map<String, Object>> notes = new ArrayList<>();
        for (Note note : sheet.notes) {
            if (note.childId == childId) {
                notes.add(noteJson(note, sheet));
            }
        }
        return Reply.of(notes);
    }

    private Reply saveNotes(Call call) {
        Sheet sheet = call.visibleSheet("parent_id");
        int childId = call.optional("child_id") == null ? 0 : call.intParam("child_id");
        if (childId != 0 && sheet.task(childId) == null) {
            throw new Failure("Task not found");
        }
        Note note = state.addNote(sheet, childId, call.param("comments"), call.user.id);
        return Reply.of(noteJson(note, sheet));
    }

    /** Deletes a note; only its writer may. */
    private Reply deleteNotes(Call call) {
        Note note = state.note(call.intParam("note_id"));
        if (note == null) {
            throw new Failure("Note not found");
        }
        if (note.createdBy != call.user.id) {
            throw new Failure(403, "Not authorized for the action.");
        }
        state.sheet(note.sheetId).notes.remove(note);
        return new Reply("Note deleted", null);
    }

    // ---- User data and dashboard -----------------------------------------------------------

    private Reply isApprover(Call call) {
        return Reply.of(Map.of("is_approver", call.user.isApprover()));
    }

    private Reply timecardUserdata(Call call) {
        return Reply.of(Map.of("user_hours", call.user.requiredHours));
    }

    /** Counts and the current week (of current_date, default today) computed from the sheets. */
    private Reply getDashboardData(Call call) {
        String date = call.optional("current_date");
        LocalDate day = date == null ? call.today : toDate(date, "current_date");
        Sheet current = state.sheetOf(call.user.id, BackendState.weekStart(day));
        List<Sheet> mine = state.sheetsOf(call.user.id);
        List<Sheet> team = state.sheetsApprovedBy(call.user);
        int teamOverdue = teamOverdue(call).size();

        Map<String, Object> statusCount = new LinkedHashMap<>();
        for (String status : List.of(BackendState.OPEN, BackendState.RETURNED, BackendState.OVERDUE)) {
            statusCount.put(status, mine.stream().filter(s -> call.status(s).equals(status)).count());
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("today", current == null ? List.of() : tasksJson(current.tasks, current));
        data.put("current", current == null ? null : sheetJson(call, current));
        data.put("for_approval_count", team.stream().filter(s -> call.status(s).equals(BackendState.SUBMITTED)).count());
        data.put("my_overdue_count", mine.stream().filter(s -> call.status(s).equals(BackendState.OVERDUE)).count());
        data.put("team_overdue_count", teamOverdue);
        data.put("all_overdue_count", teamOverdue);
        data.put("timesheet_count", mine.size());
        data.put("timesheet_status_count", statusCount);
        return Reply.of(data);
    }

    // ---- Push tokens -----------------------------------------------------------------------

    private Reply saveFirebaseToken(Call call) {
        call.user.pushTokens.add(call.param("token"));
        return new Reply("Token saved", null);
    }

    private Reply updateFirebaseToken(Call call) {
        call.user.pushTokens.remove(call.params.getOrDefault("old_token", ""));
        call.user.pushTokens.add(call.param("new_token"));
        return new Reply("Token updated", null);
    }

    private Reply deleteFirebaseToken(Call call) {
        call.user.pushTokens.remove(call.param("token"));
        return new Reply("Token deleted", null);
    }

    // ---- JSON shapes (the app's models) ----------------------------------------------------

    private List<Map<String, Object>> sheetsJson(Call call, List<Sheet> sheets) {
        return sheets.stream()
                .sorted(Comparator.comparing((Sheet s) -> s.start).reversed())
                .map(s -> sheetJson(call, s))
                .toList();
    }

    private Map<String, Object> sheetJson(Call call, Sheet sheet) {
        User owner = state.user(sheet.userId);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", sheet.id);
        json.put("user", sheet.userId);
        json.put("start", sheet.start.format(BackendState.DATE));
        json.put("end", sheet.end().format(BackendState.DATE));
        json.put("total", sheet.total());
        json.put("status", call.status(sheet));
        json.put("comments", sheet.comments);
        json.put("created_by", sheet.userId);
        json.put("is_deleted", 0);
        json.put("created_date", sheet.createdDate);
        json.put("number_of_comments", sheet.noteCount(0));
        json.put("created_by_name", owner.fullName());
        json.put("number_of_task_comments", sheet.taskNoteCount());
        json.put("modified_by", sheet.modifiedBy);
        return json;
    }

    private static List<Map<String, Object>> tasksJson(List<SheetTask> tasks, Sheet sheet) {
        return tasks.stream().map(t -> taskJson(t, sheet)).toList();
    }

    private static Map<String, Object> taskJson(SheetTask task, Sheet sheet) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", task.id);
        json.put("parent_id", task.sheetId);
        json.put("project_id", task.def.project.id);
        json.put("task_id", task.def.id);
        for (int day = 0; day < BackendState.DAYS.size(); day++) {
            json.put(BackendState.DAYS.get(day), task.hours[day]);
        }
        json.put("number_of_comments", sheet.noteCount(task.id));
        json.put("task", task.def.name);
        json.put("project_name", task.def.project.name);
        return json;
    }

    private Map<String, Object> noteJson(Note note, Sheet sheet) {
        SheetTask task = note.childId == 0 ? null : sheet.task(note.childId);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", note.id);
        json.put("parent_id", note.sheetId);
        json.put("child_id", note.childId);
        json.put("comments", note.comments);
        json.put("created_by", note.createdBy);
        json.put("created_date", note.createdDate);
        json.put("is_deleted", 0);
        json.put("created_by_name", state.user(note.createdBy).fullName());
        json.put("project_name", task == null ? null : task.def.project.name);
        json.put("task", task == null ? null : task.def.name);
        return json;
    }
}
