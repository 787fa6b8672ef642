/*
 * Turns Gson JSON trees into app model objects by printing each tree to text and binding it with a
 * single Jackson ObjectMapper. The mapper is shared by every method and built on first use. List
 * methods return an empty list on null input or a failed parse; single-object methods return null
 * in those cases. Failures are printed, never thrown, so callers can't tell bad JSON from missing
 * JSON.
 */
package com.elvalio.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.elvalio.objects.Comment;
import com.elvalio.objects.Message;
import com.elvalio.objects.Notification;
import com.elvalio.objects.Post;
import com.elvalio.objects.Profile;
import com.elvalio.objects.Token;
import com.elvalio.objects.User;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

public class JsonConverter {

    /**
     * Built lazily by whichever converter runs first, then reused by all of them.
     */
    private static ObjectMapper mapper = null;

    public static List<Comment> toCommentList(JsonArray jsonArray) {
        if (mapper == null) mapper = new ObjectMapper();
        List<Comment> comments = new ArrayList<>();
        if (jsonArray != null) {
            try {
                // The TypeReference subclass carries the List<Comment> element type to Jackson,
                // which a plain List.class cannot.
                comments = mapper.readValue(jsonArray.toString(), new CommentListType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return comments;
    }

    public static List<Post> toPostList(JsonArray jsonArray) {
        if (mapper == null) mapper = new ObjectMapper();
        List<Post> posts = new ArrayList<>();
        if (jsonArray != null) {
            try {
                posts = mapper.readValue(jsonArray.toString(), new PostListType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return posts;
    }

    public static Token toToken(JsonObject jsonObject) {
        if (mapper == null) mapper = new ObjectMapper();
        // Stays null when the input is null or binding fails, so callers must check for null.
        Token token = null;
        if (jsonObject != null) {
            try {
                // Binds the object's JSON text straight to the Token class; the same pattern
                // serves Profile, Post and Comment below.
                token = mapper.readValue(jsonObject.toString(), Token.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return token;
    }

    public static Profile toProfile(JsonObject jsonObject) {
        if (mapper == null) mapper = new ObjectMapper();
        Profile profile = null;
        if (jsonObject != null) {
            try {
                profile = mapper.readValue(jsonObject.toString(), Profile.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return profile;
    }

    public static List<User> toUserList(JsonArray jsonArray) {
        if (mapper == null) mapper = new ObjectMapper();
        List<User> users = new ArrayList<>();
        if (jsonArray != null) {
            try {
                // Same flow as toCommentList, with UserListType supplying the element type.
                users = mapper.readValue(jsonArray.toString(), new UserListType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return users;
    }

    public static List<Notification> toNotificationList(JsonArray jsonArray) {
        if (mapper == null) mapper = new ObjectMapper();
        List<Notification> items = new ArrayList<>();
        if (jsonArray != null) {
            try {
                // NotificationListType keeps the element type; a failure leaves the empty list.
                items = mapper.readValue(jsonArray.toString(), new NotificationListType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    public static List<Message> toMessageList(JsonArray jsonArray) {
        if (mapper == null) mapper = new ObjectMapper();
        List<Message> items = new ArrayList<>();
        if (jsonArray != null) {
            try {
                // MessageListType keeps the element type; a failure leaves the empty list.
                items = mapper.readValue(jsonArray.toString(), new MessageListType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    public static Post toPost(JsonObject jsonObject) {
        if (mapper == null) mapper = new ObjectMapper();
        Post post = null;
        if (jsonObject != null) {
            try {
                post = mapper.readValue(jsonObject.toString(), Post.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return post;
    }

    public static Comment toComment(JsonObject comment) {
        if (mapper == null) mapper = new ObjectMapper();
        Comment result = null;
        if (comment != null) {
            try {
                result = mapper.readValue(comment.toString(), Comment.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
