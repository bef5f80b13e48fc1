/*
 * Stand-in for the platform server's data: the user table, each user's app list and the files the
 * client downloads, read from (and, for password changes, written to) the data directory.
 */
package server;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import server.PlatformServer.Reply;
import server.PlatformServer.Request;

/**
 * users.txt: one user a line, user|password|role|state (state: active, expired, locked), and
 * optionally |groups: the org units the user belongs to, comma-separated.
 * apps.txt: one app a line, "users=a,b" (or "users=*") then a tab and the app's fields as the
 * client's AppInfo reads them (tab-separated key=value).
 * files/: the files that file requests name (an app's definition ID+PROMO+ENV+VER.device), and
 * NAME.txt answers for the simple requests (e.g. GetConfigFile.txt; LangMain_EN.txt answers GetLangMainFile).
 * repository/: the files all apps share (label formats, images), listed and sent by their names.
 */
public class ServerData {
    /** The character codes the client's LogOnRequest.LogOnError knows. */
    static final String LOCKED = "1";
    static final String EXPIRED = "2";
    static final String UNKNOWN_USER = "3";
    static final String BAD_PASSWORD = "4";
    /** The character codes the client's PasswordError knows for a password change. */
    static final String PASSWORD_TOO_SHORT = "1";
    static final String PASSWORD_RECENTLY_USED = "2";
    static final String OLD_PASSWORD_INVALID = "6";

    /** The user file's profile line: device type, seat, language. */
    static final String PROFILE = "DT:Full~SEAT:USER~LAN:EN";

    /** Requests answered only with the token a sign-in handed out (AUTH header). */
    static final java.util.Set<String> SIGNED_IN_ONLY = new java.util.HashSet<>(java.util.Arrays.asList(
            "LogOffUser", "TerminateUser", "GetAppList", "GetScriptList", "GetSpecifiedFile", "GetAppFile", "GetScriptFile", "GetHelpUrl",
            "GetNotificationList", "GetNotification", "MarkNotification", "SignatureCapture", "RequestFullUpdate",
            "SendEmail", "SendNotification", "SendFileToServer", "RequestDatabaseSync", "RequestTableUpdate",
            "GetAssetListForScript", "GetAssetListForApp", "GetAssetForScript", "GetAssetForApp", "GetEnvironmentList"));
    /** Files the client decrypts line by line (DeviceListCache, OrgUnitFile): kept plain here, encrypted when sent. */
    static final java.util.Set<String> LINE_ENCRYPTED = new java.util.HashSet<>(java.util.Arrays.asList("GetDeviceFile", "GetOrgUnitFile"));

    private final File dir;
    /** The notification messages held for the users (MessageCenter). */
    private final MessageCenter messages;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** One-time codes the identity provider stand-in issued, each for one user. */
    private final Map<String, String> ssoCodes = new ConcurrentHashMap<>();
    /** Base address of the identity provider stand-in, e.g. http://127.0.0.1:9001 . */
    private volatile String idpBase = "";

    public ServerData(File dir) {
        this.dir = dir;
        this.messages = new MessageCenter(dir);
    }

    static final class User {
        String name;
        String password;
        String role;
        String state;
        String groups = "";

        String line() {
            return name + "|" + password + "|" + role + "|" + state + (groups.isEmpty() ? "" : "|" + groups);
        }
    }

    private synchronized Map<String, User> readUsers() throws IOException {
        Map<String, User> users = new LinkedHashMap<>();
        for (String line : Files.readAllLines(new File(dir, "users.txt").toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            User u = new User();
            u.name = f[0].trim();
            u.password = f.length > 1 ? f[1] : "";
            u.role = f.length > 2 ? f[2].trim() : "TCU";
            u.state = f.length > 3 ? f[3].trim() : "active";
            u.groups = f.length > 4 ? f[4].trim() : "";
            users.put(u.name.toLowerCase(), u);
        }
        return users;
    }

    private synchronized void writeUsers(Map<String, User> users) throws IOException {
        List<String> lines = new ArrayList<>();
        lines.add("# user|password|role|state (state: active, expired, locked)");
        for (User u : users.values()) {
            lines.add(u.line());
        }
        Files.write(new File(dir, "users.txt").toPath(), lines, StandardCharsets.UTF_8);
    }

    public File getDir() {
        return dir;
    }

    public Reply handle(Request request) throws IOException {
        Reply reply = answer(request);
        // A signed-in user's replies carry the message center's news in their header (CommClient.parseReply).
        String user = tokens.get(request.header.getOrDefault("AUTH", ""));
        return user == null ? reply : reply.withNotice(messages.headerFields(user));
    }

    private Reply answer(Request request) throws IOException {
        String name = request.name();
        switch (name) {
            case "ServerVersion":
                return Reply.text("9.1.0");
            case "Ping":
            case "PingUTC":
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                return Reply.text(f.format(new Date()));
            case "UserLogOn":
                return logOn(request);
            case "UserChangePassword":
                return changePassword(request);
            case "GetUserFile":
                return userFile();
            case "GetUserFileDateTime":
                // What the client compares for Users.dat: the DT field of the file's profile line.
                return Reply.text(PROFILE.substring(3, PROFILE.indexOf('~')));
            case "SendTempPasswordEmail":
                return sendTempPassword(request);
            case "GetOktasettingsByUserId":
                return ssoSettings(request, false);
            case "GetSamlIdpSecuritySettings":
                return ssoSettings(request, true);
            default:
                break;
        }
        if (!SIGNED_IN_ONLY.contains(name)) {
            return simpleFile(request);
        }
        String user = tokens.get(request.header.getOrDefault("AUTH", ""));
        if (user == null) {
            return Reply.error("InvalidAuthorizationToken", "Sign in first");
        }
        switch (name) {
            case "LogOffUser":
            case "TerminateUser":
                tokens.remove(request.header.get("AUTH"));
                return Reply.text("");
            case "GetAppList":
            case "GetScriptList":
                return Reply.text(appList(user));
            case "GetSpecifiedFile":
                return file(request.get("SFN"));
            case "GetAssetListForScript":
            case "GetAssetListForApp":
                return Reply.text(repositoryList());
            case "GetAssetForScript":
            case "GetAssetForApp":
                // One file by its name (RepositoryFile.download), or several, each "name" 0x1F "extension", apart by
                // the delimiter, as one zip archive (RepositoryList.downloadArchive).
                java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
                try (java.util.zip.ZipOutputStream archive = new java.util.zip.ZipOutputStream(zip)) {
                    for (String wanted : request.get("SAN").split(String.valueOf(MessageCenter.DELIMITER))) {
                        File asset = repositoryFile(wanted);
                        if (asset == null) {
                            return Reply.error("ServerError", "No such repository file: " + wanted);
                        }
                        if (wanted.indexOf('\u001f') < 0) {
                            return Reply.file(Files.readAllBytes(asset.toPath()));
                        }
                        archive.putNextEntry(new java.util.zip.ZipEntry(asset.getName()));
                        archive.write(Files.readAllBytes(asset.toPath()));
                    }
                }
                return Reply.file(zip.toByteArray());
            case "GetEnvironmentList":
                // The environments of the user's apps, apart by '|' (DbReplication lets the user pick one).
                java.util.Set<String> envs = new java.util.LinkedHashSet<>();
                java.util.regex.Pattern envField = java.util.regex.Pattern.compile("(?:^|\t)env=([^\t]*)");
                for (String app : appList(user).split("\n")) {
                    java.util.regex.Matcher env = envField.matcher(app);
                    if (env.find()) {
                        envs.add(env.group(1));
                    }
                }
                return Reply.text(String.join("|", envs));
            case "RequestFullUpdate":
                // Full replication of the user's local database: an empty one (no tables yet).
                return Reply.file(emptyDatabase());
            case "RequestDatabaseSync":
                return Reply.text(databaseUpdate());
            case "RequestTableUpdate":
                String rows = tableRows(request.get("TN"));
                return rows == null ? Reply.error("ServerError", "No such table: " + request.get("TN"))
                        : Reply.tableUpdate(rows.getBytes(StandardCharsets.UTF_8));
            case "SendFileToServer":
                // The client streams the file next; PlatformServer.serve hands it to upload.
                return Reply.text("Ready");
            case "SendNotification":
                // A notification a user sends: posted to each recipient's message list, unread.
                SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmmss");
                utc.setTimeZone(TimeZone.getTimeZone("UTC"));
                for (String recipient : request.get("RECID").split("[;,]")) {
                    messages.post(recipient.trim(), UUID.randomUUID().toString(), user, request.get("SUBJ"), request.get("MSG"),
                            utc.format(new Date()), "1".equals(request.get("HP")));
                }
                return Reply.text("");
            case "SendEmail":
                // A mail the client sends, written to mail/TO.txt in the data directory (newer clients URL-encode the fields).
                writeMail(java.net.URLDecoder.decode(request.get("TO"), "UTF-8"),
                        java.net.URLDecoder.decode(request.get("SBJ"), "UTF-8"), java.net.URLDecoder.decode(request.get("MSG"), "UTF-8"));
                return Reply.text("");
            case "GetNotificationList":
            case "GetNotification":
            case "MarkNotification":
                return messages.handle(request, user);
            case "GetHelpUrl":
                // The help page's address on the identity provider's web server; empty when there is no such page.
                // HelpUrlRequest writes the word "URL" right before its URL^name| field.
                File page = helpPage(request.get("URLURL"));
                return Reply.text(page != null && page.isFile() ? idpBase + "/help/" + page.getName() : "");
            case "SignatureCapture":
                // Kept as signatures/FILENAME.txt: the user, data 1, data 2 and the signature (size;strokes), one a line.
                File sig = signature(new File(request.get("FN")).getName());
                sig.getParentFile().mkdirs();
                Files.write(sig.toPath(), java.util.Arrays.asList(user, request.get("D1"), request.get("D2"), request.get("SG")), StandardCharsets.UTF_8);
                return Reply.text("");
            default:
                // GetAppFile, GetScriptFile
                return file(request.get("SCN"));
        }
    }

    private Reply logOn(Request request) throws IOException {
        User u = readUsers().get(request.header.getOrDefault("USER", "").toLowerCase());
        if (u == null) {
            return Reply.text(UNKNOWN_USER);
        }
        if ("locked".equals(u.state)) {
            return Reply.text(LOCKED);
        }
        String ssoToken = request.header.getOrDefault("OKTA", "");
        boolean byToken = !request.body.containsKey("PWD")
                && (u.name.equals(tokens.get(ssoToken)) || u.name.equals(ssoCodes.remove(ssoToken)));
        if (!byToken && !u.password.equals(request.get("PWD"))) {
            return Reply.text(BAD_PASSWORD);
        }
        if ("expired".equals(u.state)) {
            return Reply.text(EXPIRED);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.name);
        // A single sign-on carries no password, so the record holds none for the client to compare.
        String login = request.header.getOrDefault("USER", "");
        return signedIn(u, byToken ? "" : u.password, "~LI:" + login + "~AUTH:" + token);
    }

    /** The user record the client stores for a signed-in user, encrypted with the client's static key. */
    private static Reply signedIn(User u, String password, String extra) {
        try {
            return Reply.text(encrypt(record(u, password) + extra));
        } catch (ReflectiveOperationException e) {
            return Reply.error("ServerError", "Cannot encrypt the user record: " + e);
        }
    }

    private static String record(User u, String password) {
        return "U:" + u.name + "~P:" + password + "~R:" + u.role + "~NU:0~LAN:EN" + (u.groups.isEmpty() ? "" : "~IN:" + u.groups);
    }

    /**
     * Users.dat, which the client decrypts line by line: a profile line (device type, seat,
     * language) and one line per active user.
     */
    private Reply userFile() throws IOException {
        StringBuilder sb = new StringBuilder();
        try {
            sb.append(encrypt(PROFILE)).append('\n');
            for (User u : readUsers().values()) {
                if ("active".equals(u.state)) {
                    sb.append(encrypt(record(u, u.password))).append('\n');
                }
            }
        } catch (ReflectiveOperationException e) {
            return Reply.error("ServerError", "Cannot encrypt the user file: " + e);
        }
        return Reply.text(sb.toString());
    }

    /**
     * The sign-in reply is encrypted with the client's own static key (CommClient.logOnUser
     * decrypts it with EncryptionHelper.buildStaticKey()), through the same helper.
     */
    private static String encrypt(String plain) throws ReflectiveOperationException {
        Class<?> helper = Class.forName("app.core2.EncryptionHelper");
        Method key = helper.getMethod("buildStaticKey");
        Method aes = helper.getMethod("encryptAes", String.class, String.class);
        return (String) aes.invoke(null, plain, key.invoke(null));
    }

    /** Where a signature sent under this file name is kept. */
    public File signature(String fileName) {
        return new File(dir, "signatures/" + fileName + ".txt");
    }

    public MessageCenter getMessages() {
        return messages;
    }

    void setIdentityProvider(String base) {
        idpBase = base;
    }

    /** The known user a sign-on hint names, or null. */
    String knownUser(String hint) throws IOException {
        User u = readUsers().get(hint == null ? "" : hint.toLowerCase());
        return u == null || "locked".equals(u.state) ? null : u.name;
    }

    /** Issues a one-time code for a user; the sign-in that presents it is let in once. */
    String issueCode(String user) {
        String code = UUID.randomUUID().toString().replace("-", "");
        ssoCodes.put(code, user);
        return code;
    }

    /**
     * Where the client's single sign-on starts: an Okta-style authorize address (the client adds
     * login_hint and reads code= from the redirect), or for SAML a JSON object whose
     * Saml2RequestUrl the client opens.
     */
    private Reply ssoSettings(Request request, boolean saml) throws IOException {
        String user = knownUser(request.header.getOrDefault("USER", ""));
        if (user == null) {
            return Reply.error("UserNotPresent", "No such user");
        }
        if (saml) {
            return Reply.text("{\"Saml2RequestUrl\":\"" + idpBase + "/saml/sso?login_hint=" + user + "\"}");
        }
        return Reply.text(idpBase + "/okta/authorize?client_id=mobile&redirect_uri=" + idpBase + "/okta/callback");
    }

    /**
     * A forgotten password: the user gets a temporary one, which has to be changed at the next
     * sign-in. The mail that would carry it is written to mail/USER.txt in the data directory.
     */
    private Reply sendTempPassword(Request request) throws IOException {
        Map<String, User> users = readUsers();
        User u = users.get(request.header.getOrDefault("USER", "").toLowerCase());
        if (u == null) {
            return Reply.error("InvalidUserID", "Unknown user");
        }
        u.password = "t" + UUID.randomUUID().toString().replace("-", "").substring(0, 7);
        u.state = "expired";
        writeUsers(users);
        writeMail(u.name, "Temporary password", "Your temporary password is " + u.password);
        return Reply.text("");
    }

    /** A mail the server would send, written to mail/TO.txt in the data directory. */
    private void writeMail(String to, String subject, String body) throws IOException {
        new File(dir, "mail").mkdirs();
        Files.write(new File(dir, "mail/" + to + ".txt").toPath(),
                ("To: " + to + "\nSubject: " + subject + "\n\n" + body + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private Reply changePassword(Request request) throws IOException {
        Map<String, User> users = readUsers();
        User u = users.get(request.header.getOrDefault("USER", "").toLowerCase());
        if (u == null) {
            return Reply.error("InvalidUserID", "Unknown user");
        }
        if (!u.password.equals(request.get("PWD"))) {
            return Reply.text(OLD_PASSWORD_INVALID);
        }
        String newPassword = request.get("NEWPWD");
        if (newPassword.isEmpty()) {
            return Reply.text(PASSWORD_TOO_SHORT);
        }
        if (newPassword.equals(u.password)) {
            return Reply.text(PASSWORD_RECENTLY_USED);
        }
        u.password = newPassword;
        if ("expired".equals(u.state)) {
            u.state = "active";
        }
        writeUsers(users);
        return signedIn(u, newPassword, "~LI:" + request.header.getOrDefault("USER", ""));
    }

    private String appList(String user) throws IOException {
        StringBuilder sb = new StringBuilder();
        File apps = new File(dir, "apps.txt");
        if (!apps.exists()) {
            return "";
        }
        for (String line : Files.readAllLines(apps.toPath(), StandardCharsets.UTF_8)) {
            int tab = line.indexOf('\t');
            if (!line.startsWith("users=") || tab < 0) {
                continue;
            }
            String users = line.substring("users=".length(), tab);
            boolean mine = users.equals("*");
            for (String u : users.split(",")) {
                mine |= u.trim().equalsIgnoreCase(user);
            }
            if (mine) {
                sb.append(line.substring(tab + 1)).append('\n');
            }
        }
        return sb.toString();
    }

    /** A help page: files/<name>.html. */
    File helpPage(String name) {
        return dataFile(name + ".html");
    }

    private File dataFile(String name) {
        File files = new File(dir, "files");
        File f = new File(files, name);
        // Only plain names inside files/ are served.
        if (name.isEmpty() || !f.getParentFile().equals(files)) {
            return null;
        }
        return f;
    }

    private Reply file(String name) throws IOException {
        File f = dataFile(name);
        if (f == null || !f.isFile()) {
            return Reply.error("ServerError", "File not found: " + name);
        }
        return Reply.file(Files.readAllBytes(f.toPath()));
    }

    /**
     * files/NAME.txt answers a simple request NAME; the language files are files/LangMain_LANG.txt and
     * files/LangUser_LANG.txt for the client's language (LANG header). NAMEDateTime, when it has no file of
     * its own, gets the date that NAME's first line gives ("DT:date", as the client's caches read it). A
     * request with no such file is not known.
     */
    private Reply simpleFile(Request request) throws IOException {
        String name = request.name();
        File own = dataFile(name + ".txt");
        boolean date = name.endsWith("DateTime") && own != null && !own.isFile();
        String source = date ? name.substring(0, name.length() - "DateTime".length()) : name;
        if (source.matches("GetLang(Main|User)File")) {
            source = source.substring(3, source.length() - 4) + "_" + request.header.getOrDefault("LANG", "EN");
        }
        File f = dataFile(source + ".txt");
        if (f == null || !f.isFile()) {
            return Reply.named("UnknownMessageType");
        }
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        if (date) {
            String first = text.split("\\r?\\n", 2)[0];
            return Reply.text(first.startsWith("DT:") ? first.substring(3).split("~")[0] : "");
        }
        if (LINE_ENCRYPTED.contains(name)) {
            StringBuilder sb = new StringBuilder();
            try {
                for (String line : text.split("\\r?\\n")) {
                    sb.append(encrypt(line)).append('\n');
                }
            } catch (ReflectiveOperationException e) {
                return Reply.error("ServerError", "Cannot encrypt " + name + ": " + e);
            }
            return Reply.text(sb.toString());
        }
        return Reply.text(text);
    }

    /**
     * The repository (repository/ in the data directory: label formats, images), shared by all apps: each
     * file as name+version+extension+size, apart by the delimiter (CommClient.getAssetList).
     */
    String repositoryList() {
        StringBuilder sb = new StringBuilder();
        for (File f : filesIn("repository")) {
            int dot = f.getName().lastIndexOf('.');
            if (f.isFile() && dot > 0) {
                sb.append(sb.length() > 0 ? String.valueOf(MessageCenter.DELIMITER) : "").append(f.getName(), 0, dot)
                        .append("+1+").append(f.getName().substring(dot + 1)).append('+').append(f.length());
            }
        }
        return sb.toString();
    }

    /** The files of a folder in the data directory; none when it is missing. */
    private File[] filesIn(String folder) {
        File[] files = new File(dir, folder).listFiles();
        return files == null ? new File[0] : files;
    }

    /** The repository file an asset request names ("name" 0x1F "extension", or the name alone), or null. */
    File repositoryFile(String asset) {
        String[] name = asset.toLowerCase().split("\u001f");
        for (File f : filesIn("repository")) {
            String file = f.getName().toLowerCase();
            if (f.isFile() && (name.length > 1 ? file.equals(name[0] + "." + name[1]) : file.startsWith(name[0] + "."))) {
                return f;
            }
        }
        return null;
    }

    /** A file a client sent (SendFileToServer), kept in uploads/ under its name. */
    void upload(Request request, byte[] content) throws IOException {
        new File(dir, "uploads").mkdirs();
        Files.write(new File(dir, "uploads/" + new File(request.get("SFN")).getName()).toPath(), content);
    }

    /**
     * The server's tables (tables/NAME.txt: a header "col:PK|col|..." and rows "value|value|...") as a
     * database update: "DB", then per table "NAME 1" and its CREATE TABLE apart by 0x1D, tables apart by 0x01.
     */
    String databaseUpdate() throws IOException {
        StringBuilder sb = new StringBuilder("DB");
        for (File t : filesIn("tables")) {
            String name = t.getName().replace(".txt", "");
            StringBuilder columns = new StringBuilder();
            for (String c : Files.readAllLines(t.toPath(), StandardCharsets.UTF_8).get(0).split("\\|")) {
                columns.append(columns.length() > 0 ? ", " : "").append(c.replace(":PK", " TEXT PRIMARY KEY").replaceAll("^(\\w+)$", "$1 TEXT"));
            }
            sb.append('\u0001').append(name).append(" 1\u001dCREATE TABLE ").append(name).append(" (").append(columns).append(')');
        }
        return sb.toString();
    }

    /** A table's update (RequestTableUpdate): "FULL", the header, then the rows, each ended by the delimiter, apart by 0x01. */
    String tableRows(String table) throws IOException {
        File t = new File(dir, "tables/" + new File(table).getName() + ".txt");
        if (table.isEmpty() || !t.isFile()) {
            return null;
        }
        List<String> lines = Files.readAllLines(t.toPath(), StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder("FULL\u0001").append(lines.get(0).replace('|', MessageCenter.DELIMITER));
        for (String row : lines.subList(1, lines.size())) {
            sb.append('\u0001').append(row.replace('|', MessageCenter.DELIMITER)).append(MessageCenter.DELIMITER);
        }
        return sb.toString();
    }

    /** An empty SQLite 3 database file: the 100-byte header and the schema table's empty b-tree page. */
    static byte[] emptyDatabase() {
        java.nio.ByteBuffer page = java.nio.ByteBuffer.allocate(4096);
        page.put("SQLite format 3\0".getBytes(StandardCharsets.US_ASCII)).putShort((short) 4096).put(new byte[]{1, 1, 0, 64, 32, 32});
        page.putInt(24, 1).putInt(28, 1).putInt(44, 4).putInt(56, 1).putInt(92, 1).putInt(96, 3045000);
        return page.put(100, (byte) 13).putShort(105, (short) 4096).array();
    }
}
