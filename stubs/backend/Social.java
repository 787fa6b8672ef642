// Stands in for the app server's data and rules (accounts, posts, reactions, comments, questions,
// follows, blocks, notifications), kept in memory; every reply is built from the stored state as
// the JSON that the app's objects/ classes read. Purchase receipts are never verified here, so
// none grants Gold; only a test's own call (StandInBackend.setGold) does.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handlers take the caller's Account, looked up from a login token, and return a Reply holding an
 * HTTP status and a JSON body. Ids come from one counter written as 24 hex digits, so comparing
 * them as strings follows creation order; the feeds and question lists sort on that. Notifications
 * are Note records with a single owner, and notify never gives a user a note about their own
 * action. Removing a post or a question also removes its comments and notes, and deleting an
 * account cleans up its follows, blocks, reactions and tokens.
 */
final class Social {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    // The app sends a chosen mention as "@<id>$".
    private static final Pattern MENTION = Pattern.compile("@(\\w+)\\$");
    private static final Pattern USERNAME = Pattern.compile("[\\w.-]{3,24}");

    static final class Reply {
        final int status;
        final JsonElement body;

        Reply(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }

        static Reply of(int status) {
            return new Reply(status, new JsonObject());
        }

        static Reply error(int status, String message) {
            JsonObject body = new JsonObject();
            body.addProperty("message", message);
            return new Reply(status, body);
        }
    }

    static final class Account {
        final String id;
        final String code;
        String username = "", displayName = "", bio = "", region = "", birthdate = "";
        String thumbnail = "", bitmojiAvatarUrl = "", pushToken = "", platform = "";
        int age;
        List<String> photos = new ArrayList<>();
        List<String> notificationsEnabled =
                new ArrayList<>(Arrays.asList("MESSAGE", "FOLLOW", "COMMENT", "MENTIONS", "POST_REACTIONS"));
        boolean gold, admin, frozen;
        long lastBoost, lastReveal;
        final Set<String> following = new LinkedHashSet<>();
        final Set<String> blocked = new LinkedHashSet<>();

        Account(String id, String code) {
            this.id = id;
            this.code = code;
        }
    }

    private static final class Post {
        final String id, author, text;
        final long createdAt;
        long boostedAt;
        // user id -> LOVE / AHAH / NO
        final Map<String, String> reactions = new LinkedHashMap<>();
        // users told of comments and reactions; the author until they turn it off
        final Set<String> subscribers = new LinkedHashSet<>();

        Post(String id, String author, String text, long createdAt) {
            this.id = id;
            this.author = author;
            this.text = text;
            this.createdAt = createdAt;
        }
    }

    private static final class Message {
        final String id, to, text;
        String from;
        final boolean anonymous;
        final long createdAt;
        long updatedAt;
        String answer = "";
        boolean revealed;

        Message(String id, String from, String to, String text, boolean anonymous, long createdAt) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.text = text;
            this.anonymous = anonymous;
            this.createdAt = createdAt;
            this.updatedAt = createdAt;
        }
    }

    private static final class Comment {
        final String id, author, text, postId, messageId;
        final long createdAt;

        Comment(String id, String author, String text, String postId, String messageId, long createdAt) {
            this.id = id;
            this.author = author;
            this.text = text;
            this.postId = postId;
            this.messageId = messageId;
            this.createdAt = createdAt;
        }
    }

    private static final class Note {
        final String id, owner, kind, subKind, from, postId, messageId;
        final long createdAt;
        boolean viewed;

        Note(String id, String owner, String kind, String subKind, String from, String postId, String messageId, long createdAt) {
            this.id = id;
            this.owner = owner;
            this.kind = kind;
            this.subKind = subKind;
            this.from = from;
            this.postId = postId;
            this.messageId = messageId;
            this.createdAt = createdAt;
        }
    }

    private final PhotoStorage storage;
    private final SecureRandom random = new SecureRandom();
    private long lastId;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> accountByCode = new HashMap<>();
    private final Map<String, String> accountByToken = new HashMap<>();
    private final Map<String, Post> posts = new LinkedHashMap<>();
    private final Map<String, Message> messages = new LinkedHashMap<>();
    private final Map<String, Comment> comments = new LinkedHashMap<>();
    private final Map<String, Note> notes = new LinkedHashMap<>();
    // {reporter, target type, target id, kind}
    private final List<String[]> reports = new ArrayList<>();

    Social(PhotoStorage storage) {
        this.storage = storage;
    }

    // ---- accounts ----

    Account account(String token) {
        String id = token == null ? null : accountByToken.get(token);
        return id == null ? null : accounts.get(id);
    }

    Account accountById(String userId) {
        return accounts.get(userId);
    }

    Reply login(JsonObject body) {
        String code = str(body, "code");
        if (code == null || code.isEmpty()) return Reply.error(400, "code required");
        Account a = accounts.get(accountByCode.get(code));
        if (a == null) {
            a = new Account(newId(), code);
            String region = str(body, "region");
            a.region = region != null ? region : "";
            accounts.put(a.id, a);
            accountByCode.put(code, a.id);
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        accountByToken.put(token.toString(), a.id);
        JsonObject reply = new JsonObject();
        reply.addProperty("token", token.toString());
        reply.add("user", profile(a, a));
        return new Reply(201, reply);
    }

    Reply logout(String token) {
        accountByToken.remove(token);
        return Reply.of(204);
    }

    Reply me(Account me) {
        return new Reply(200, profile(me, me));
    }

    Reply setUsername(Account me, JsonObject body) {
        String username = str(body, "username");
        if (username == null) return Reply.error(400, "username required");
        return patch(me, body);
    }

    /** Profile patch (photos) and settings update (name, bio, Snap id, age, region, notifications). */
    Reply patch(Account me, JsonObject body) {
        String username = str(body, "username");
        if (username != null) {
            if (!USERNAME.matcher(username).matches()) return Reply.error(400, "invalid username");
            for (Account other : accounts.values()) {
                if (other != me && other.username.equalsIgnoreCase(username)) return Reply.error(409, "username already exists");
            }
        }
        Integer age = body.has("age") ? Integer.valueOf(body.get("age").getAsInt()) : null;
        List<String> photos = body.has("photos") ? strings(body.getAsJsonArray("photos")) : null;
        List<String> kinds = body.has("notificationsEnabled") ? strings(body.getAsJsonArray("notificationsEnabled")) : null;
        if (username != null) me.username = username;
        if (age != null) me.age = age;
        if (photos != null) me.photos = photos;
        if (kinds != null) me.notificationsEnabled = kinds;
        if (body.has("displayName")) me.displayName = orEmpty(str(body, "displayName"));
        if (body.has("bio")) me.bio = orEmpty(str(body, "bio"));
        if (body.has("region")) me.region = orEmpty(str(body, "region"));
        if (body.has("birthdate")) me.birthdate = orEmpty(str(body, "birthdate"));
        if (body.has("thumbnail")) me.thumbnail = orEmpty(str(body, "thumbnail"));
        if (body.has("bitmojiAvatarUrl")) me.bitmojiAvatarUrl = orEmpty(str(body, "bitmojiAvatarUrl"));
        return new Reply(200, profile(me, me));
    }

    Reply pushToken(Account me, JsonObject body) {
        me.pushToken = orEmpty(str(body, "push_token"));
        me.platform = orEmpty(str(body, "platform"));
        return Reply.of(200);
    }

    /**
     * The real server verifies a Play purchase with Google, which can't be had here: receipts are
     * never verified, so none grants Gold (a test makes a user Gold through setGold).
     */
    Reply receipt(Account me, JsonObject body) {
        JsonElement receipt = body.get("receipt");
        if (receipt == null || !receipt.isJsonObject()) return Reply.error(400, "receipt required");
        String product = str(receipt.getAsJsonObject(), "productId");
        String purchaseToken = str(receipt.getAsJsonObject(), "purchaseToken");
        if (product == null || product.isEmpty() || purchaseToken == null || purchaseToken.isEmpty()) {
            return Reply.error(400, "invalid receipt");
        }
        return Reply.error(403, "purchase not verified");
    }

    Reply deleteAccount(Account me) {
        accounts.remove(me.id);
        accountByCode.remove(me.code);
        accountByToken.values().removeIf(me.id::equals);
        for (Account other : accounts.values()) {
            other.following.remove(me.id);
            other.blocked.remove(me.id);
        }
        for (Post post : new ArrayList<>(posts.values())) {
            if (post.author.equals(me.id)) removePost(post);
            else {
                post.reactions.remove(me.id);
                post.subscribers.remove(me.id);
            }
        }
        for (Message message : new ArrayList<>(messages.values())) {
            if (message.to.equals(me.id)) removeMessage(message);
            // questions already asked stay with their recipient, as from a deleted user
            else if (me.id.equals(message.from)) message.from = null;
        }
        comments.values().removeIf(c -> c.author.equals(me.id));
        notes.values().removeIf(n -> n.owner.equals(me.id) || me.id.equals(n.from));
        return Reply.of(200);
    }

    Reply blocks(Account me) {
        JsonArray list = new JsonArray();
        for (String id : me.blocked) {
            if (accounts.containsKey(id)) list.add(profile(me, accounts.get(id)));
        }
        return new Reply(200, list);
    }

    Reply signedUrl(String path) {
        if (!path.startsWith("user/") || path.contains("..") || path.endsWith("/")) {
            return Reply.error(400, "invalid path");
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("url", storage.signedPutUrl(path));
        return new Reply(200, reply);
    }

    // ---- users ----

    Reply user(Account me, String id) {
        Account a = accounts.get(id);
        return a == null ? Reply.error(404, "no such user") : new Reply(200, profile(me, a));
    }

    Reply followers(Account me, String id) {
        if (!accounts.containsKey(id)) return Reply.error(404, "no such user");
        JsonArray list = new JsonArray();
        for (Account a : accounts.values()) {
            if (a.following.contains(id)) list.add(profile(me, a));
        }
        return new Reply(200, list);
    }

    Reply following(Account me, String id) {
        Account a = accounts.get(id);
        if (a == null) return Reply.error(404, "no such user");
        JsonArray list = new JsonArray();
        for (String followed : a.following) {
            if (accounts.containsKey(followed)) list.add(profile(me, accounts.get(followed)));
        }
        return new Reply(200, list);
    }

    Reply search(Account me, String query) {
        List<Account> found = new ArrayList<>();
        String prefix = query.toLowerCase();
        for (Account a : accounts.values()) {
            if (!prefix.isEmpty() && a != me && !a.username.isEmpty()
                    && a.username.toLowerCase().startsWith(prefix) && !hidden(me, a.id)) {
                found.add(a);
            }
        }
        found.sort(Comparator.comparing(a -> a.username.toLowerCase()));
        JsonArray list = new JsonArray();
        for (Account a : found) list.add(profile(me, a));
        return new Reply(200, list);
    }

    Reply follow(Account me, String id, boolean follow) {
        Account a = accounts.get(id);
        if (!follow) {
            me.following.remove(id);
            return Reply.of(204);
        }
        if (a == null) return Reply.error(404, "no such user");
        if (a == me) return Reply.error(400, "cannot follow yourself");
        if (hidden(me, id)) return Reply.error(403, "blocked");
        if (me.following.add(id)) {
            notes.values().removeIf(n -> n.owner.equals(id) && n.kind.equals("FOLLOW") && me.id.equals(n.from));
            notify(id, "FOLLOW", null, me.id, null, null);
        }
        return Reply.of(204);
    }

    Reply block(Account me, String id, boolean block) {
        Account a = accounts.get(id);
        if (a == null) return Reply.error(404, "no such user");
        if (a == me) return Reply.error(400, "cannot block yourself");
        if (block) {
            me.blocked.add(id);
            me.following.remove(id);
            a.following.remove(me.id);
        } else {
            me.blocked.remove(id);
        }
        return Reply.of(200);
    }

    /** Admin only; each call switches the frozen state. */
    Reply freeze(Account me, String id) {
        if (!me.admin) return Reply.error(403, "admin only");
        Account a = accounts.get(id);
        if (a == null) return Reply.error(404, "no such user");
        a.frozen = !a.frozen;
        return new Reply(200, profile(me, a));
    }

    Reply report(Account me, String type, String id, JsonObject body) {
        boolean exists = type.equals("post") ? posts.containsKey(id)
                : type.equals("message") ? messages.containsKey(id) : accounts.containsKey(id);
        if (!exists) return Reply.error(404, "no such " + type);
        reports.add(new String[]{me.id, type, id, orEmpty(str(body, "kind"))});
        return Reply.of(200);
    }

    // ---- posts ----

    /** feed: "all", "following" or "user" (then userId). Boosted posts of the last 24 h lead the "all" feed. */
    Reply feed(Account me, String feed, String userId) {
        if (userId != null && !accounts.containsKey(userId)) return Reply.error(404, "no such user");
        long now = System.currentTimeMillis();
        List<Post> list = new ArrayList<>();
        for (Post post : posts.values()) {
            if (hidden(me, post.author)) continue;
            boolean in = feed.equals("user") ? post.author.equals(userId)
                    : !feed.equals("following") || post.author.equals(me.id) || me.following.contains(post.author);
            if (in) list.add(post);
        }
        Comparator<Post> newest = Comparator.comparing((Post p) -> p.id).reversed();
        list.sort(feed.equals("all") ? Comparator.comparing((Post p) -> !boosted(p, now)).thenComparing(newest) : newest);
        JsonArray array = new JsonArray();
        for (Post post : list) array.add(post(me, post));
        return new Reply(200, array);
    }

    Reply createPost(Account me, JsonObject body) {
        String text = str(body, "text");
        if (text == null || text.trim().isEmpty()) return Reply.error(400, "text required");
        if (me.frozen) return Reply.error(403, "account frozen");
        Post post = new Post(newId(), me.id, text, System.currentTimeMillis());
        post.subscribers.add(me.id);
        posts.put(post.id, post);
        return new Reply(201, post(me, post));
    }

    Reply deletePost(Account me, String id) {
        Post post = posts.get(id);
        if (post == null) return Reply.error(404, "no such post");
        if (!post.author.equals(me.id) && !me.admin) return Reply.error(403, "not yours");
        removePost(post);
        return Reply.of(200);
    }

    /** kind LOVE, AHAH or NO; one reaction per user, a new one replaces the old; a removal needs the user's kind (or none). */
    Reply react(Account me, String id, JsonObject body, boolean add) {
        Post post = posts.get(id);
        if (post == null) return Reply.error(404, "no such post");
        String kind = reactionKind(str(body, "kind"));
        if (add) {
            if (kind == null) return Reply.error(400, "invalid kind");
            if (!kind.equals(post.reactions.put(me.id, kind))) {
                dropReactionNote(me, post);
                if (post.subscribers.contains(post.author)) {
                    notify(post.author, "POST_REACTION", "POST_REACTION_" + kind, me.id, post.id, null);
                }
            }
        } else if (str(body, "kind") == null || (kind != null && kind.equals(post.reactions.get(me.id)))) {
            post.reactions.remove(me.id);
            dropReactionNote(me, post);
        }
        return new Reply(200, post(me, post));
    }

    /** Author and Gold only; one boost per user per 24 h, else 204. */
    Reply boost(Account me, String id) {
        Post post = posts.get(id);
        if (post == null) return Reply.error(404, "no such post");
        if (!post.author.equals(me.id)) return Reply.error(403, "not yours");
        if (!me.gold) return Reply.error(403, "gold only");
        long now = System.currentTimeMillis();
        if (me.lastBoost > 0 && now - me.lastBoost < DAY) return Reply.of(204);
        me.lastBoost = now;
        post.boostedAt = now;
        return new Reply(200, post(me, post));
    }

    Reply togglePostNotifications(Account me, String id) {
        Post post = posts.get(id);
        if (post == null) return Reply.error(404, "no such post");
        if (!post.subscribers.remove(me.id)) post.subscribers.add(me.id);
        return new Reply(200, post(me, post));
    }

    // ---- comments ----

    Reply comments(Account me, String postId, String messageId) {
        if (postId != null ? !posts.containsKey(postId) : !messages.containsKey(messageId)) {
            return Reply.error(404, "not found");
        }
        JsonArray list = new JsonArray();
        for (Comment c : comments.values()) {
            if (postId != null ? postId.equals(c.postId) : messageId.equals(c.messageId)) list.add(comment(me, c));
        }
        return new Reply(200, list);
    }

    /** Mentioned users get POST_COMMENT_MENTION; the post's other subscribers POST_COMMENT; a question's two sides MESSAGE_COMMENT. */
    Reply addComment(Account me, String postId, String messageId, JsonObject body) {
        Post post = postId != null ? posts.get(postId) : null;
        Message message = messageId != null ? messages.get(messageId) : null;
        if (post == null && message == null) return Reply.error(404, "not found");
        String text = str(body, "text");
        if (text == null || text.trim().isEmpty()) return Reply.error(400, "text required");
        if (me.frozen) return Reply.error(403, "account frozen");
        Comment c = new Comment(newId(), me.id, text, postId, messageId, System.currentTimeMillis());
        comments.put(c.id, c);
        if (post != null) {
            Set<String> mentioned = mentions(text);
            for (String id : mentioned) notify(id, "POST_COMMENT_MENTION", null, me.id, post.id, null);
            for (String id : post.subscribers) {
                if (!mentioned.contains(id)) notify(id, "POST_COMMENT", null, me.id, post.id, null);
            }
        } else {
            String from = message.anonymous && me.id.equals(message.from) && !message.revealed ? null : me.id;
            notify(message.to, "MESSAGE_COMMENT", null, from, null, message.id);
            if (message.from != null && !message.from.equals(me.id)) {
                notify(message.from, "MESSAGE_COMMENT", null, me.id, null, message.id);
            }
        }
        return new Reply(201, comment(me, c));
    }

    // ---- questions ----

    /** Answered questions of a profile, latest answer first. */
    Reply userMessages(Account me, String id) {
        if (!accounts.containsKey(id)) return Reply.error(404, "no such user");
        List<Message> list = new ArrayList<>();
        for (Message m : messages.values()) {
            if (m.to.equals(id) && !m.answer.isEmpty()) list.add(m);
        }
        list.sort(Comparator.comparingLong((Message m) -> m.updatedAt).thenComparing(m -> m.id).reversed());
        JsonArray array = new JsonArray();
        for (Message m : list) array.add(message(me, m));
        return new Reply(200, array);
    }

    Reply sendMessage(Account me, JsonObject body) {
        String to = str(body, "uid");
        String text = str(body, "text");
        boolean anonymous = body.has("isAnonymous") && body.get("isAnonymous").getAsBoolean();
        if (to == null || !accounts.containsKey(to)) return Reply.error(404, "no such user");
        if (to.equals(me.id)) return Reply.error(400, "cannot ask yourself");
        if (text == null || text.trim().isEmpty()) return Reply.error(400, "text required");
        if (me.frozen) return Reply.error(403, "account frozen");
        if (hidden(me, to)) return Reply.error(403, "blocked");
        Message m = new Message(newId(), me.id, to, text, anonymous, System.currentTimeMillis());
        messages.put(m.id, m);
        notify(to, "MESSAGE", null, anonymous ? null : me.id, null, m.id);
        return new Reply(201, message(me, m));
    }

    Reply deleteMessage(Account me, String id) {
        Message m = messages.get(id);
        if (m == null) return Reply.error(404, "no such message");
        if (!m.to.equals(me.id) && !me.admin) return Reply.error(403, "not yours");
        removeMessage(m);
        return Reply.of(200);
    }

    Reply answer(Account me, String id, JsonObject body) {
        Message m = messages.get(id);
        if (m == null) return Reply.error(404, "no such message");
        if (!m.to.equals(me.id)) return Reply.error(403, "not yours");
        String text = str(body, "text");
        if (text == null || text.trim().isEmpty()) return Reply.error(400, "text required");
        m.answer = text;
        m.updatedAt = System.currentTimeMillis();
        notes.values().removeIf(n -> n.kind.equals("MESSAGE") && m.id.equals(n.messageId));
        if (m.from != null) notify(m.from, "ANSWER", null, me.id, null, m.id);
        return Reply.of(204);
    }

    /** The recipient of an anonymous question learns its sender: Gold only, once in 24 h. */
    Reply reveal(Account me, String id) {
        Message m = messages.get(id);
        if (m == null) return Reply.error(404, "no such message");
        if (!m.to.equals(me.id)) return Reply.error(403, "not yours");
        if (!m.anonymous || m.from == null) return Reply.error(400, "nothing to reveal");
        if (!m.revealed) {
            if (!me.gold) return Reply.error(403, "gold only");
            long now = System.currentTimeMillis();
            if (me.lastReveal > 0 && now - me.lastReveal < DAY) return Reply.error(429, "already revealed one today");
            me.lastReveal = now;
            m.revealed = true;
        }
        return new Reply(200, profile(me, accounts.get(m.from)));
    }

    // ---- notifications ----

    /** kind: "FOLLOW", "MESSAGE" or null for all the others; newest first, then marked viewed. */
    Reply notifications(Account me, String kind) {
        JsonArray list = new JsonArray();
        List<Note> mine = new ArrayList<>(notes.values());
        for (int i = mine.size() - 1; i >= 0; i--) {
            Note n = mine.get(i);
            boolean wanted = kind != null ? n.kind.equals(kind) : !n.kind.equals("FOLLOW") && !n.kind.equals("MESSAGE");
            if (n.owner.equals(me.id) && wanted) {
                list.add(note(me, n));
                n.viewed = true;
            }
        }
        return new Reply(200, list);
    }

    Reply unreadCount(Account me) {
        int count = 0;
        for (Note n : notes.values()) {
            if (n.owner.equals(me.id) && !n.viewed) count++;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("count", count);
        return new Reply(200, reply);
    }

    Reply deleteNotification(Account me, String id) {
        Note n = notes.get(id);
        if (n == null || !n.owner.equals(me.id)) return Reply.error(404, "no such notification");
        notes.remove(id);
        return Reply.of(200);
    }

    // ---- helpers ----

    private String newId() {
        return String.format("%024x", ++lastId);
    }

    private void notify(String owner, String kind, String subKind, String from, String postId, String messageId) {
        if (owner.equals(from) || !accounts.containsKey(owner)) return;
        Note n = new Note(newId(), owner, kind, subKind, from, postId, messageId, System.currentTimeMillis());
        notes.put(n.id, n);
    }

    private void dropReactionNote(Account me, Post post) {
        notes.values().removeIf(n -> n.kind.equals("POST_REACTION") && post.id.equals(n.postId) && me.id.equals(n.from));
    }

    private void removePost(Post post) {
        posts.remove(post.id);
        comments.values().removeIf(c -> post.id.equals(c.postId));
        notes.values().removeIf(n -> post.id.equals(n.postId));
    }

    private void removeMessage(Message m) {
        messages.remove(m.id);
        comments.values().removeIf(c -> m.id.equals(c.messageId));
        notes.values().removeIf(n -> m.id.equals(n.messageId));
    }

    /** Either side blocked the other. */
    private boolean hidden(Account me, String otherId) {
        Account other = accounts.get(otherId);
        return me.blocked.contains(otherId) || (other != null && other.blocked.contains(me.id));
    }

    private static boolean boosted(Post post, long now) {
        return post.boostedAt > 0 && now - post.boostedAt < DAY;
    }

    private static String reactionKind(String kind) {
        if (kind == null) return null;
        switch (kind) {
            case "LOVE":
            case "NO":
            case "AHAH":
                return kind;
            default:
                return null;
        }
    }

    private Set<String> mentions(String text) {
        Set<String> ids = new LinkedHashSet<>();
        Matcher m = MENTION.matcher(text);
        while (m.find()) {
            if (accounts.containsKey(m.group(1))) ids.add(m.group(1));
        }
        return ids;
    }

    private static String date(long millis) {
        return DATE.format(Instant.ofEpochMilli(millis));
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String orEmpty(String s) {
        return s != null ? s : "";
    }

    private static List<String> strings(JsonArray array) {
        List<String> list = new ArrayList<>();
        for (JsonElement e : array) list.add(e.getAsString());
        return list;
    }

    private static JsonArray array(List<String> values) {
        JsonArray array = new JsonArray();
        for (String v : values) array.add(v);
        return array;
    }

    // ---- JSON as the app reads it (objects/Profile, User, Post, Comment, Message, Notification) ----

    private JsonObject profile(Account viewer, Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", a.id);
        o.addProperty("username", a.username);
        o.addProperty("displayName", a.displayName);
        o.addProperty("bio", a.bio);
        o.addProperty("region", a.region);
        o.addProperty("age", a.age);
        o.addProperty("birthdate", a.birthdate);
        o.addProperty("thumbnail", a.thumbnail);
        o.add("photos", array(a.photos));
        o.addProperty("bitmojiAvatarUrl", a.bitmojiAvatarUrl);
        o.addProperty("isGold", a.gold);
        o.addProperty("isAdmin", a.admin);
        o.addProperty("isFrozen", a.frozen);
        o.addProperty("isBisounours", false);
        o.add("notificationsEnabled", array(viewer == a ? a.notificationsEnabled : new ArrayList<>()));
        int followers = 0;
        for (Account other : accounts.values()) {
            if (other.following.contains(a.id)) followers++;
        }
        o.addProperty("totalFollowers", followers);
        o.addProperty("totalFollowing", a.following.size());
        o.addProperty("isFollowed", viewer.following.contains(a.id));
        o.addProperty("isBlocked", viewer.blocked.contains(a.id));
        return o;
    }

    private JsonObject post(Account viewer, Post post) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", post.id);
        o.addProperty("text", post.text);
        Account author = accounts.get(post.author);
        if (author != null) o.add("createdBy", profile(viewer, author));
        o.addProperty("createdAt", date(post.createdAt));
        o.addProperty("updatedAt", date(post.createdAt));
        int totalComments = 0;
        for (Comment c : comments.values()) {
            if (post.id.equals(c.postId)) totalComments++;
        }
        o.addProperty("totalComments", totalComments);
        int loves = 0, ahah = 0, no = 0;
        for (String kind : post.reactions.values()) {
            if (kind.equals("LOVE")) loves++;
            else if (kind.equals("AHAH")) ahah++;
            else no++;
        }
        o.addProperty("totalLoves", loves);
        o.addProperty("totalAhah", ahah);
        o.addProperty("totalNo", no);
        o.addProperty("totalReactions", post.reactions.size());
        String mine = post.reactions.get(viewer.id);
        o.addProperty("isLove", "LOVE".equals(mine));
        o.addProperty("isAhah", "AHAH".equals(mine));
        o.addProperty("isNo", "NO".equals(mine));
        o.addProperty("notifEnabled", post.subscribers.contains(viewer.id));
        o.addProperty("isBoosted", boosted(post, System.currentTimeMillis()));
        return o;
    }

    /** "@<id>$" in the stored text is shown as "@username", and the users are listed under "mentions". */
    private JsonObject comment(Account viewer, Comment c) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", c.id);
        JsonArray mentioned = new JsonArray();
        StringBuffer text = new StringBuffer();
        Matcher m = MENTION.matcher(c.text);
        while (m.find()) {
            Account a = accounts.get(m.group(1));
            m.appendReplacement(text, Matcher.quoteReplacement(a != null ? "@" + a.username : m.group()));
            if (a != null) mentioned.add(profile(viewer, a));
        }
        m.appendTail(text);
        o.addProperty("text", text.toString());
        Account author = accounts.get(c.author);
        // an anonymous asker stays anonymous in the question's thread
        Message question = c.messageId != null ? messages.get(c.messageId) : null;
        if (author != null && (question == null || !c.author.equals(question.from) || showsSender(viewer, question))) {
            o.add("createdBy", profile(viewer, author));
        }
        o.addProperty("createdAt", date(c.createdAt));
        o.add("mentions", mentioned);
        return o;
    }

    /** The sender of an anonymous question is shown only to themself, and to the recipient once revealed. */
    private JsonObject message(Account viewer, Message m) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", m.id);
        o.addProperty("text", m.text);
        o.addProperty("answer", m.answer);
        o.addProperty("isAnonymous", m.anonymous);
        o.addProperty("isWeb", false);
        o.addProperty("isReveal", m.revealed);
        o.addProperty("isRevealable", m.anonymous && !m.revealed && m.from != null && viewer.id.equals(m.to));
        if (showsSender(viewer, m)) o.add("createdBy", profile(viewer, accounts.get(m.from)));
        Account to = accounts.get(m.to);
        if (to != null) o.add("createdFor", profile(viewer, to));
        o.addProperty("createdAt", date(m.createdAt));
        o.addProperty("updatedAt", date(m.updatedAt));
        return o;
    }

    private boolean showsSender(Account viewer, Message m) {
        return m.from != null && accounts.containsKey(m.from)
                && (!m.anonymous || viewer.id.equals(m.from) || (m.revealed && viewer.id.equals(m.to)));
    }

    private JsonObject note(Account viewer, Note n) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", n.id);
        o.addProperty("kind", n.kind);
        if (n.subKind != null) o.addProperty("subKind", n.subKind);
        o.addProperty("isView", n.viewed);
        Account from = n.from != null ? accounts.get(n.from) : null;
        if (from != null) o.add("createdBy", profile(viewer, from));
        if (n.postId != null && posts.containsKey(n.postId)) o.add("post", post(viewer, posts.get(n.postId)));
        if (n.messageId != null && messages.containsKey(n.messageId)) o.add("message", message(viewer, messages.get(n.messageId)));
        o.addProperty("createdAt", date(n.createdAt));
        o.addProperty("updatedAt", date(n.createdAt));
        return o;
    }
}
