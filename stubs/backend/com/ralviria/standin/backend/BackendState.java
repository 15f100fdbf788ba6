// Stand-in for the time-card backend server, which can't be had here: the in-memory data it works
// on (users, projects, weekly timesheets with their tasks and notes, reminders, push tokens),
// seeded from seed.json.
package com.ralviria.standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Everything the server knows. Callers outside the server (tests) should read it inside
 * {@code synchronized (state)}, the lock the server holds while it handles a call.
 */
public final class BackendState {

    public static final String OPEN = "Open";
    public static final String SUBMITTED = "Submitted";
    public static final String APPROVED = "Approved";
    public static final String RETURNED = "Returned";
    public static final String OVERDUE = "Overdue";
    public static final String POSTED = "Posted";
    public static final String UNSUBMITTED = "Unsubmitted";
    public static final List<String> STATUSES =
            List.of(OPEN, SUBMITTED, APPROVED, RETURNED, OVERDUE, POSTED, UNSUBMITTED);

    /** Day keys of a task, in week order: weeks run Saturday to Friday. */
    public static final List<String> DAYS =
            List.of("saturday", "sunday", "monday", "tuesday", "wednesday", "thursday", "friday");

    public static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    public static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static final class User {
        public final int id;
        public final String email;
        public final String password;
        public final String firstName;
        public final String lastName;
        public final int requiredHours;
        public final Integer departmentId;
        /** Ids of the users whose timesheets this user approves. */
        public final Set<Integer> approves = new LinkedHashSet<>();
        /** Ids of the task definitions this user may add to a timesheet. */
        public final List<Integer> assignedTaskIds = new ArrayList<>();
        public final Set<String> pushTokens = new LinkedHashSet<>();

        User(int id, String email, String password, String firstName, String lastName,
             int requiredHours, Integer departmentId) {
            this.id = id;
            this.email = email;
            this.password = password;
            this.firstName = firstName;
            this.lastName = lastName;
            this.requiredHours = requiredHours;
            this.departmentId = departmentId;
        }

        public String fullName() {
            return firstName + " " + lastName;
        }

        public boolean isApprover() {
            return !approves.isEmpty();
        }
    }

    public static final class Department {
        public final int id;
        public final String name;
        public final int parentId;

        Department(int id, String name, int parentId) {
            this.id = id;
            this.name = name;
            this.parentId = parentId;
        }
    }

    public static final class Project {
        public final int id;
        public final String name;

        Project(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** A task that can be put on a timesheet, as set up for a project. */
    public static final class TaskDef {
        public final int id;
        public final Project project;
        public final String name;

        TaskDef(int id, Project project, String name) {
            this.id = id;
            this.project = project;
            this.name = name;
        }
    }

    /** One user's timesheet for one week. */
    public static final class Sheet {
        public final int id;
        public final int userId;
        public final LocalDate start;
        public final String createdDate;
        /** Stored status; see {@link BackendState#statusOf} for the one reported. */
        public String status = OPEN;
        /** The last comment given with a status change. */
        public String comments;
        public Integer modifiedBy;
        public final List<SheetTask> tasks = new ArrayList<>();
        public final List<Note> notes = new ArrayList<>();

        Sheet(int id, int userId, LocalDate start, String createdDate) {
            this.id = id;
            this.userId = userId;
            this.start = start;
            this.createdDate = createdDate;
        }

        public LocalDate end() {
            return start.plusDays(6);
        }

        public double total() {
            return tasks.stream().mapToDouble(SheetTask::total).sum();
        }

        public SheetTask task(int rowId) {
            return tasks.stream().filter(t -> t.id == rowId).findFirst().orElse(null);
        }

        public boolean hasTaskDef(int taskId) {
            return tasks.stream().anyMatch(t -> t.def.id == taskId);
        }

        /** Notes on the sheet itself (childId 0) or on one of its task rows. */
        public long noteCount(int childId) {
            return notes.stream().filter(n -> n.childId == childId).count();
        }

        public long taskNoteCount() {
            return notes.stream().filter(n -> n.childId != 0).count();
        }
    }

    /** A task row of a sheet, with its hours per day in {@link #DAYS} order (null: none recorded). */
    public static final class SheetTask {
        public final int id;
        public final int sheetId;
        public final TaskDef def;
        public final Double[] hours = {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};

        SheetTask(int id, int sheetId, TaskDef def) {
            this.id = id;
            this.sheetId = sheetId;
            this.def = def;
        }

        public double total() {
            double sum = 0;
            for (Double h : hours) {
                sum += h == null ? 0 : h;
            }
            return sum;
        }
    }

    /** A comment on a sheet (childId 0) or on one of its task rows (childId = the row id). */
    public static final class Note {
        public final int id;
        public final int sheetId;
        public final int childId;
        public final String comments;
        public final int createdBy;
        public final String createdDate;

        Note(int id, int sheetId, int childId, String comments, int createdBy, String createdDate) {
            this.id = id;
            this.sheetId = sheetId;
            this.childId = childId;
            this.comments = comments;
            this.createdBy = createdBy;
            this.createdDate = createdDate;
        }
    }

    /** A reminder one user sent another about a week; sheetId is null when no sheet exists. */
    public static final class Reminder {
        public final Integer sheetId;
        public final int userId;
        public final String start;
        public final String end;
        public final int sentBy;
        public final String sentDate;

        Reminder(Integer sheetId, int userId, String start, String end, int sentBy, String sentDate) {
            this.sheetId = sheetId;
            this.userId = userId;
            this.start = start;
            this.end = end;
            this.sentBy = sentBy;
            this.sentDate = sentDate;
        }
    }

    public final List<User> users = new ArrayList<>();
    public final List<Department> departments = new ArrayList<>();
    public final List<Project> projects = new ArrayList<>();
    public final List<TaskDef> taskDefs = new ArrayList<>();
    public final List<Sheet> sheets = new ArrayList<>();
    public final List<Reminder> reminders = new ArrayList<>();
    /** The newest app version, compared against the one the app sends. */
    public String newestVersion = "0";

    private int nextSheetId = 101;
    private int nextTaskId = 1001;
    private int nextNoteId = 5001;

    // ---- lookups -------------------------------------------------------------------------

    public User user(int id) {
        return users.stream().filter(u -> u.id == id).findFirst().orElse(null);
    }

    public User userByEmail(String email) {
        return users.stream().filter(u -> u.email.equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    public TaskDef taskDef(int id) {
        return taskDefs.stream().filter(t -> t.id == id).findFirst().orElse(null);
    }

    public Project project(int id) {
        return projects.stream().filter(p -> p.id == id).findFirst().orElse(null);
    }

    public Sheet sheet(int id) {
        return sheets.stream().filter(s -> s.id == id).findFirst().orElse(null);
    }

    public Sheet sheetOf(int userId, LocalDate weekStart) {
        return sheets.stream()
                .filter(s -> s.userId == userId && s.start.equals(weekStart))
                .findFirst().orElse(null);
    }

    public List<Sheet> sheetsOf(int userId) {
        return sheets.stream().filter(s -> s.userId == userId).toList();
    }

    /** Sheets of everyone the given user approves. */
    public List<Sheet> sheetsApprovedBy(User approver) {
        return sheets.stream().filter(s -> approver.approves.contains(s.userId)).toList();
    }

    public Note note(int id) {
        return sheets.stream().flatMap(s -> s.notes.stream())
                .filter(n -> n.id == id).findFirst().orElse(null);
    }

    /** Finds a task row and the sheet holding it; null when there is none. */
    public Sheet sheetOfTask(int rowId) {
        return sheets.stream().filter(s -> s.task(rowId) != null).findFirst().orElse(null);
    }

    // ---- rules -----------------------------------------------------------------------------

    /** The Saturday on or before the given date, as the app's DateHelper computes it. */
    public static LocalDate weekStart(LocalDate date) {
        return date.with(TemporalAdjusters.previousOrSame(DayOfWeek.SATURDAY));
    }

    /** The status as reported: a week that has ended without being submitted is Overdue. */
    public static String statusOf(Sheet sheet, LocalDate today) {
        boolean unsubmitted = sheet.status.equals(OPEN) || sheet.status.equals(UNSUBMITTED);
        return unsubmitted && sheet.end().isBefore(today) ? OVERDUE : sheet.status;
    }

    /** Submitted, approved and posted sheets take no task changes. */
    public static boolean isLocked(Sheet sheet) {
        return sheet.status.equals(SUBMITTED) || sheet.status.equals(APPROVED) || sheet.status.equals(POSTED);
    }

    // ---- changes ---------------------------------------------------------------------------

    public Sheet createSheet(int userId, LocalDate weekStart) {
        Sheet sheet = new Sheet(nextSheetId++, userId, weekStart, LocalDateTime.now().format(STAMP));
        sheets.add(sheet);
        return sheet;
    }

    public SheetTask addTask(Sheet sheet, TaskDef def) {
        SheetTask task = new SheetTask(nextTaskId++, sheet.id, def);
        sheet.tasks.add(task);
        return task;
    }

    public Note addNote(Sheet sheet, int childId, String comments, int createdBy) {
        Note note = new Note(nextNoteId++, sheet.id, childId, comments, createdBy,
                LocalDateTime.now().format(STAMP));
        sheet.notes.add(note);
        return note;
    }

    public void removeTask(Sheet sheet, SheetTask task) {
        sheet.tasks.remove(task);
        sheet.notes.removeIf(n -> n.childId == task.id);
    }

    public Reminder addReminder(Integer sheetId, int userId, String start, String end, int sentBy) {
        Reminder reminder = new Reminder(sheetId, userId, start, end, sentBy, LocalDateTime.now().format(STAMP));
        reminders.add(reminder);
        return reminder;
    }

    // ---- seed ------------------------------------------------------------------------------

    /**
     * Reads the seed file. Weeks are given as "weeks_ago" from the current week, so the data
     * stays relative to today; hours are listed Saturday to Friday.
     */
    public static BackendState load(Path seedFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(seedFile, StandardCharsets.UTF_8)) {
            return fromSeed(JsonParser.parseReader(reader).getAsJsonObject(), LocalDate.now());
        }
    }

    static BackendState fromSeed(JsonObject seed, LocalDate today) {
        BackendState state = new BackendState();
        state.newestVersion = seed.get("newest_version").getAsString();
        for (JsonElement e : array(seed, "departments")) {
            JsonObject d = e.getAsJsonObject();
            state.departments.add(new Department(d.get("id").getAsInt(), d.get("name").getAsString(),
                    d.has("parent_id") ? d.get("parent_id").getAsInt() : 0));
        }
        for (JsonElement e : array(seed, "projects")) {
            JsonObject p = e.getAsJsonObject();
            Project project = new Project(p.get("id").getAsInt(), p.get("project_name").getAsString());
            state.projects.add(project);
            for (JsonElement t : array(p, "tasks")) {
                JsonObject task = t.getAsJsonObject();
                state.taskDefs.add(new TaskDef(task.get("id").getAsInt(), project, task.get("task").getAsString()));
            }
        }
        for (JsonElement e : array(seed, "users")) {
            JsonObject u = e.getAsJsonObject();
            User user = new User(u.get("id").getAsInt(), u.get("email").getAsString(),
                    u.get("password").getAsString(), u.get("first_name").getAsString(),
                    u.get("last_name").getAsString(), u.get("user_hours").getAsInt(),
                    u.has("department_id") ? u.get("department_id").getAsInt() : null);
            array(u, "approves").forEach(id -> user.approves.add(id.getAsInt()));
            array(u, "assigned_tasks").forEach(id -> user.assignedTaskIds.add(id.getAsInt()));
            state.users.add(user);
        }
        LocalDate thisWeek = weekStart(today);
        for (JsonElement e : array(seed, "sheets")) {
            JsonObject s = e.getAsJsonObject();
            LocalDate start = thisWeek.minusWeeks(s.get("weeks_ago").getAsInt());
            Sheet sheet = new Sheet(state.nextSheetId++, s.get("user").getAsInt(), start,
                    start.atTime(8, 0).format(STAMP));
            sheet.status = s.get("status").getAsString();
            state.sheets.add(sheet);
            for (JsonElement t : array(s, "tasks")) {
                JsonObject row = t.getAsJsonObject();
                SheetTask task = state.addTask(sheet, state.taskDef(row.get("task_id").getAsInt()));
                JsonArray hours = row.getAsJsonArray("hours");
                for (int day = 0; day < hours.size(); day++) {
                    task.hours[day] = hours.get(day).getAsDouble();
                }
            }
            for (JsonElement n : array(s, "notes")) {
                JsonObject note = n.getAsJsonObject();
                int childId = note.has("task_id") ? rowOf(sheet, note.get("task_id").getAsInt()) : 0;
                state.addNote(sheet, childId, note.get("comments").getAsString(), note.get("by").getAsInt());
                sheet.comments = childId == 0 ? note.get("comments").getAsString() : sheet.comments;
            }
        }
        return state;
    }

    private static int rowOf(Sheet sheet, int taskId) {
        return sheet.tasks.stream().filter(t -> t.def.id == taskId).findFirst().orElseThrow().id;
    }

    private static JsonArray array(JsonObject object, String key) {
        return object.has(key) ? object.getAsJsonArray(key) : new JsonArray();
    }
}
