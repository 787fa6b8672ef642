/*
 * A notification that Jackson fills from JSON, that is passed between screens as a Parcelable, and
 * that draws itself as a FastAdapter list row. bindView reads the item's tag ("others",
 * "followers" or "messages"). It shows the matching one of three containers in the shared row
 * layout, hides the other two, and fills it from kind, subKind, message, post and createdBy. The
 * nested event hooks attach to those containers and open screens or dialogs chosen by kind.
 * writeToParcel and the Parcel constructor must read and write the fields in the same order.
 */
package com.elvalio.objects;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.mikepenz.fastadapter.utils.EventHookUtil;
import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.elvalio.dialogs2.AnswerQuestionDialog;
import com.elvalio.dialogs2.MenuDialog;
import com.elvalio.main.activities.CommentsActivity;
import com.elvalio.main.activities.MessageActivity;
import com.elvalio.main.activities.ProfileActivity;
import com.elvalio.utils.DateUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Unknown JSON keys are skipped rather than failing deserialization, so the server can add fields
 * without breaking parsing of this class.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Notification extends AbstractItem<Notification, Notification.ViewHolder> implements Parcelable {

    private static final String TAG = Notification.class.getSimpleName();

    /**
     * Maximum length handed to StringUtils.abbreviate when quoting a post or message, ellipsis
     * included: a 50-character text shows as its first 37 characters plus "...", while 40
     * characters or fewer pass unchanged.
     */
    private static final int SIZE_TRUNCATE_STR = 40;

    @JsonProperty("_id")
    private String id;
    /**
     * Read and unread flag: bindView shows the unread marker only when this is exactly false, so
     * null and true both count as seen.
     */
    @JsonProperty("isView")
    private Boolean isView;
    /**
     * Drives both rendering and click routing; the values the code tests are POST_REACTION,
     * POST_COMMENT, POST_COMMENT_MENTION, MESSAGE_COMMENT, ANSWER, MESSAGE and FOLLOW.
     */
    @JsonProperty("kind")
    private String kind;
    @JsonProperty("message")
    private Message message;
    @JsonProperty("post")
    private Post post;
    @JsonProperty("createdBy")
    private Profile createdBy;
    @JsonProperty("createdAt")
    private String createdAt;
    @JsonProperty("updatedAt")
    private String updatedAt;
    /**
     * Only consulted for POST_REACTION, where it selects which symbol follows the text.
     */
    @JsonProperty("subKind")
    private String subKind;

    /**
     * A switch on a null String throws NullPointerException, so the empty-string defaults for kind
     * and subKind keep bindView and the click hooks from failing on an object whose JSON lacked
     * those keys. isView starts true so no unread marker shows; message is left null.
     */
    public Notification() {
        this.id = "";
        this.isView = true;
        this.kind = "";
        this.post = null;
        this.createdBy = null;
        this.createdAt = "";
        this.updatedAt = "";
        this.subKind = "";
    }

    @JsonProperty("createdAt")
    public String getCreatedAt() {
        return createdAt;
    }

    @JsonProperty("createdAt")
    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    @JsonProperty("createdBy")
    public Profile getCreatedBy() {
        return createdBy;
    }

    @JsonProperty("createdBy")
    public void setCreatedBy(Profile createdBy) {
        this.createdBy = createdBy;
    }


    @JsonProperty("_id")
    public String getId() {
        return id;
    }

    @JsonProperty("_id")
    public void setId(String id) {
        this.id = id;
    }

    @JsonProperty("isView")
    public Boolean getIsView() {
        return isView;
    }

    @JsonProperty("isView")
    public void setIsView(Boolean isView) {
        this.isView = isView;
    }

    @JsonProperty("kind")
    public String getKind() {
        return kind;
    }

    @JsonProperty("kind")
    public void setKind(String kind) {
        this.kind = kind;
    }

    @JsonProperty("message")
    public Message getMessage() {
        return message;
    }

    @JsonProperty("message")
    public void setMessage(Message message) {
        this.message = message;
    }

    @JsonProperty("post")
    public Post getPost() {
        return post;
    }

    @JsonProperty("post")
    public void setPost(Post post) {
        this.post = post;
    }

    public String getSubKind() {
        return subKind;
    }

    public void setSubKind(String subKind) {
        this.subKind = subKind;
    }

    @JsonProperty("updatedAt")
    public String getUpdatedAt() {
        return updatedAt;
    }

    @JsonProperty("updatedAt")
    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }


    /**
     * Second accessor pair over the same isView field as getIsView/setIsView.
     */
    public Boolean getView() {
        return isView;
    }

    public void setView(Boolean view) {
        isView = view;
    }


    /**
     * Field order here is the wire format: the Parcel constructor reads in exactly this sequence,
     * so adding or moving a field means changing both places together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        // Encodes the three states of the Boolean in one byte: null becomes 0, true becomes 1,
        // false becomes 2. The constructor turns 0 back into null and anything else into (byte ==
        // 1), so 2 decodes to false.
        dest.writeByte((byte) (this.isView == null ? 0 : this.isView ? 1 : 2));
        dest.writeString(this.kind);
        dest.writeParcelable(this.message, flags);
        dest.writeParcelable(this.post, flags);
        dest.writeParcelable(this.createdBy, flags);
        dest.writeString(this.createdAt);
        dest.writeString(this.updatedAt);
        dest.writeString(this.subKind);
    }

    /**
     * Fills the recycled holder according to the tag. Each branch sets the visibility of all three
     * containers, so a row that last showed another kind never keeps the old container visible.
     */
    @Override
    public void bindView(ViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);
        // With no tag nothing is touched, and the holder keeps whatever state the layout or a
        // previous binding left.
        Object tag = getTag();
        if (tag != null) {
            Context ctx = holder.itemView.getContext();
            switch (String.valueOf(tag)) {
                case "others":
                    holder.rel_notif_followers.setVisibility(View.GONE);
                    holder.rel_notif_messages.setVisibility(View.GONE);
                    holder.rel_notif_others.setVisibility(View.VISIBLE);

                    // Six hex digits with no hash (the tags below add it): Html reads no alpha.
                    String colorHex = String.format("%06x", ContextCompat.getColor(ctx, R.color.black) & 0xFFFFFF);
                    // Built as HTML: the actor name in bold inside a font tag, then the action
                    // text, an optional quote, and a grey relative time. For POST_COMMENT with a
                    // 50-character post this gives bold name, the reply text, then : "first 37
                    // chars..." and the time.
                    String stringNotif = "";

                    // With no creator, the label and avatar fall back to the anonymous string and
                    // drawable instead of loading a picture.
                    if (createdBy != null) {
                        stringNotif += "<font color=" + "#" + colorHex + ">" + "<b>" + createdBy.getUsername() + "</b>" + " ";

                        Glide.with(ctx)
                                .load(GlobalApp.getProfilePicture(createdBy))
                                .dontAnimate()
                                .into(holder.profile_img_notification);
                    } else {
                        stringNotif += "<font color=" + "#" + colorHex + ">" + "<b>" + ctx.getResources().getString(R.string.anonymous) + "</b>" + " ";
                        holder.profile_img_notification.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_anonymous));
                    }
                    String msg;
                    // Kinds not listed here, such as MESSAGE or FOLLOW, add no action text, so
                    // only the name and time are shown.
                    switch (kind) {
                        case "POST_REACTION":
                            // The font tag closes before the symbol, so the reaction symbol is not
                            // drawn in the name colour.
                            stringNotif += ctx.getString(R.string.reacted_to_your_post) + "</font> : ";
                            // Each known subKind maps to one code point; any other value,
                            // including the empty default, uses the fallback code point.
                            switch (subKind) {
                                case "POST_REACTION_LOVE":
                                    stringNotif += GlobalApp.fromCodePoint(10084);
                                    break;
                                case "POST_REACTION_AHAH":
                                    stringNotif += GlobalApp.fromCodePoint(128514);
                                    break;
                                case "POST_REACTION_NO":
                                    stringNotif += GlobalApp.fromCodePoint(128465);
                                    break;
                                default:
                                    stringNotif += GlobalApp.fromCodePoint(129320);
                                    break;
                            }
                            break;
                        case "POST_COMMENT":
                            // The quote is added only when a post is attached; otherwise the line
                            // ends after the action text.
                            msg = (post != null) ? " : " + '"' + org.apache.commons.lang3.StringUtils.abbreviate(post.getText(), SIZE_TRUNCATE_STR) + '"' : "";
                            stringNotif += ctx.getString(R.string.replied_to_a_post) + msg + "</font>";
                            break;
                        case "POST_COMMENT_MENTION":
                            stringNotif += ctx.getString(R.string.mentioned_you) + "</font>";
                            break;
                        case "MESSAGE_COMMENT":
                            // For MESSAGE_COMMENT the quoted text is the question itself,
                            // abbreviated to SIZE_TRUNCATE_STR.
                            msg = (message != null) ? " : " + '"' + org.apache.commons.lang3.StringUtils.abbreviate(message.getText(), SIZE_TRUNCATE_STR) + '"' : "";
                            stringNotif += ctx.getString(R.string.commented_the_question) + msg + "</font>";
                            break;
                        case "ANSWER":
                            // For ANSWER the quote comes from the message's answer rather than its
                            // text.
                            msg = (message != null) ? " : " + '"' + org.apache.commons.lang3.StringUtils.abbreviate(message.getAnswer(), SIZE_TRUNCATE_STR) + '"' : "";
                            stringNotif += ctx.getString(R.string.answered_to_ur_question) + msg + "</font>";
                            break;
                    }
                    // The time is appended for every kind, in its own grey font tag after the
                    // coloured part has been closed.
                    stringNotif += "<font color=#979797>";
                    // createdAt must match this pattern, with millisecond precision and a literal
                    // trailing Z, for DateUtils to turn it into a relative time.
                    stringNotif += " " + DateUtils.timeAgo(ctx, createdAt, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    stringNotif += "</font>";

                    // Html.fromHtml turns the tags into styled spans, so bold and colours show
                    // without separate views.
                    holder.text_notif_other.setText(Html.fromHtml(stringNotif));
                    break;//end others

                // Follower rows show only the actor's display name and picture; tapping them is
                // handled by FollowerClick.
                case "followers":
                    holder.rel_notif_messages.setVisibility(View.GONE);
                    holder.rel_notif_others.setVisibility(View.GONE);
                    holder.rel_notif_followers.setVisibility(View.VISIBLE);

                    if (createdBy != null) {
                        holder.name_follower.setText(createdBy.getDisplayName());
                        Glide.with(ctx)
                                .load(GlobalApp.getProfilePicture(createdBy))
                                .dontAnimate()
                                .into(holder.img_follower);
                    } else {//anonymous
                        Glide.with(ctx)
                                .load(ctx.getResources().getDrawable(R.drawable.ic_anonymous))
                                .dontAnimate()
                                .into(holder.img_follower);
                        holder.name_follower.setText(R.string.anonymous);
                    }

                    // The unread marker appears only when isView is false; null is treated like
                    // true.
                    holder.is_view_follower.setVisibility((this.isView == null || this.isView == true) ? View.GONE : View.VISIBLE);

                    break;

                // When message is null, nothing inside the container is set, so its child views
                // keep their previous content.
                case "messages":
                    holder.rel_notif_followers.setVisibility(View.GONE);
                    holder.rel_notif_others.setVisibility(View.GONE);
                    holder.rel_notif_messages.setVisibility(View.VISIBLE);

                    if (message != null) {
                        holder.msg_notification.setText(message.getText());
                        // The real sender is shown when a creator is present and the message is
                        // neither anonymous nor from the web. A revealed message with a creator is
                        // also shown this way, for example an anonymous message the sender later
                        // revealed.
                        if ((message.getCreatedBy() != null && !message.getIsAnonymous() && !message.getIsWeb()) || (message.isReveal() && message.getCreatedBy() != null)) {
                            holder.username.setText(message.getCreatedBy().getDisplayName());
                            Glide.with(ctx)
                                    .load(GlobalApp.getProfilePicture(message.getCreatedBy()))
                                    .dontAnimate()
                                    .into(holder.circle_picture_new_msg);
                        } else if (message.getIsAnonymous() && message.getCreatedBy() == null && !message.getIsWeb()) {
                            // Anonymous, not from the web, and no creator: the generic anonymous
                            // avatar and label are used.
                            Glide.with(ctx)
                                    .load(ctx.getResources().getDrawable(R.drawable.ic_anonymous))
                                    .dontAnimate()
                                    .into(holder.circle_picture_new_msg);
                            holder.username.setText(R.string.anonymous);
                        } else if (message.getIsWeb() && message.getCreatedBy() == null) {
                            // A web message without a creator gets the web icon and its own label.
                            Glide.with(ctx)
                                    .load(ctx.getResources().getDrawable(R.drawable.ic_web))
                                    .dontAnimate()
                                    .into(holder.circle_picture_new_msg);
                            holder.username.setText(R.string.webland);
                        } else {//user deleted
                            Glide.with(ctx)
                                    .load(ctx.getResources().getDrawable(R.drawable.ic_user_deleted))
                                    .dontAnimate()
                                    .into(holder.circle_picture_new_msg);
                            holder.username.setText(R.string.anonymous);
                        }

                        // Same unread rule as for followers, applied only when a message exists.
                        holder.is_view_msg.setVisibility((this.isView == null || this.isView == true) ? View.GONE : View.VISIBLE);
                    }
                    break;

                default:
                    // Any other tag only logs; all three containers keep their current visibility.
                    GlobalApp.logDebug(TAG, "Invalid tag for this notification");
            }

        }
    }

    /**
     * FastAdapter uses this id to tell item view types apart, so every Notification shares one
     * view type whatever its tag.
     */
    @Override
    public int getType() {
        return R.id.fastAdapter_notifications_id;
    }

    @Override
    public int getLayoutRes() {
        // A single layout holds all three containers, and bindView toggles between them.
        return R.layout.item_notification;
    }

    @Override
    public ViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild instances from a Parcel, delegating to the protected
     * constructor below.
     */
    public static final Parcelable.Creator<Notification> CREATOR = new Parcelable.Creator<Notification>() {
        @Override
        public Notification createFromParcel(Parcel source) {
            return new Notification(source);
        }

        @Override
        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };

    @Override
    public void unbindView(ViewHolder holder) {
        super.unbindView(holder);
    }

    /**
     * Mirrors writeToParcel field by field. Each nested Parcelable is read with its own class's
     * loader so it can be instantiated.
     */
    protected Notification(Parcel in) {
        this.id = in.readString();
        byte tmpIsView = in.readByte();
        this.isView = tmpIsView == 0 ? null : tmpIsView == 1;
        this.kind = in.readString();
        this.message = in.readParcelable(Message.class.getClassLoader());
        this.post = in.readParcelable(Post.class.getClassLoader());
        this.createdBy = in.readParcelable(Profile.class.getClassLoader());
        this.createdAt = in.readString();
        this.updatedAt = in.readString();
        this.subKind = in.readString();
    }

    /**
     * Long press on the "others" and "messages" containers opens the item menu; follower rows are
     * not bound to this hook.
     */
    public static class NotifLClick extends com.mikepenz.fastadapter.listeners.LongClickEventHook<Notification> {

        @Override
        public boolean onLongClick(View v, int position, FastAdapter<Notification> fastAdapter, Notification item) {
            if (item != null) {
                boolean isOwnNotif;
                // The switch marks only ANSWER and MESSAGE as own notifications, and the condition
                // below also lists both. The menu therefore opens for exactly these six kinds:
                // ANSWER, MESSAGE, FOLLOW, POST_COMMENT_MENTION, POST_COMMENT and POST_REACTION.
                // MESSAGE_COMMENT or an empty kind opens nothing, but the press is still consumed.
                switch (item.kind) {
                    case "POST_COMMENT":
                        isOwnNotif = false;
                        break;
                    case "POST_COMMENT_MENTION":
                        isOwnNotif = false;
                        break;
                    case "FOLLOW":
                        isOwnNotif = false;
                        break;
                    case "ANSWER":
                        isOwnNotif = true;
                        break;
                    case "MESSAGE":
                        isOwnNotif = true;
                        break;
                    case "POST_REACTION":
                        isOwnNotif = false;
                        break;
                    default:
                        isOwnNotif = false;
                }
                if (isOwnNotif
                        || item.kind.equals("ANSWER")
                        || item.kind.equals("MESSAGE")
                        || item.kind.equals("FOLLOW")
                        || item.kind.equals("POST_COMMENT_MENTION")
                        || item.kind.equals("POST_COMMENT")
                        || item.kind.equals("POST_REACTION")
                        ) {
                    MenuDialog menuDialog = new MenuDialog(v.getContext());
                    // Only the fourth target argument is supplied, the notification itself; the
                    // other three are null.
                    menuDialog.setTarget(null, null, null, item);
                    menuDialog.show();
                }
            }
            // Returning true consumes the long press, so no tap fires on release.
            return true;
        }


        @Override
        public List<View> onBindMany(RecyclerView.ViewHolder viewHolder) {
            // The instanceof check limits the hook to this item's holder; other holders fall back
            // to the default binding.
            if (viewHolder instanceof ViewHolder) {
                return EventHookUtil.toList(((ViewHolder) viewHolder).rel_notif_others,
                        ((ViewHolder) viewHolder).rel_notif_messages);
            }
            return super.onBindMany(viewHolder);
        }
    }

    /**
     * Tap on the "others" container; where it leads depends on kind.
     */
    public static class TodayClick extends com.mikepenz.fastadapter.listeners.ClickEventHook<Notification> {

        @Override
        public void onClick(View v, int position, FastAdapter<Notification> fastAdapter, Notification item) {


            switch (item.kind) {
                case "POST_REACTION":
                case "POST_COMMENT_MENTION":
                case "POST_COMMENT":
                    // Post-related kinds open the comments screen with the attached post as the
                    // "post" extra, which may be null if the JSON had no post.
                    Intent postDetail = new Intent(v.getContext(), CommentsActivity.class);
                    postDetail.putExtra("post", item.post);
                    v.getContext().startActivity(postDetail);
                    break;

                case "ANSWER":
                case "MESSAGE_COMMENT":
                    // ANSWER and MESSAGE_COMMENT open the message screen with the attached message
                    // under the "message" extra.
                    Intent messageAnswered = new Intent(v.getContext(), MessageActivity.class);
                    messageAnswered.putExtra("message", item.message);
                    v.getContext().startActivity(messageAnswered);
                    break;

                case "MESSAGE":
                    // A MESSAGE tap opens the reply dialog bound to this notification, the same
                    // dialog ReplyBtnClick opens.
                    AnswerQuestionDialog replyDialog = new AnswerQuestionDialog(v.getContext());
                    replyDialog.setNotification(item);
                    if (!replyDialog.isShowing()) {
                        replyDialog.show();
                    }
                    break;
                // Follow notifications do nothing here; FOLLOW and any unlisted kind fall through
                // without action.
                case "FOLLOW":
                    break;
            }
        }

        @Override
        public List<View> onBindMany(RecyclerView.ViewHolder viewHolder) {
            if (viewHolder instanceof ViewHolder) {
                return EventHookUtil.toList(((ViewHolder) viewHolder).rel_notif_others);
            }
            return super.onBindMany(viewHolder);
        }

    }

    /**
     * Tap on a follower row opens that follower's profile by id; rows without a creator do
     * nothing.
     */
    public static class FollowerClick extends com.mikepenz.fastadapter.listeners.ClickEventHook<Notification> {

        @Override
        public void onClick(View v, int position, FastAdapter<Notification> fastAdapter, Notification item) {
            if (item.getCreatedBy() != null) {
                Intent showProfile = new Intent(v.getContext(), ProfileActivity.class);
                showProfile.putExtra("id", item.getCreatedBy().getId());
                v.getContext().startActivity(showProfile);
            }
        }
        @Override
        public List<View> onBindMany(RecyclerView.ViewHolder viewHolder) {
            if (viewHolder instanceof ViewHolder) {
                return EventHookUtil.toList(((ViewHolder) viewHolder).rel_notif_followers);
            }
            return super.onBindMany(viewHolder);
        }
    }

    /**
     * Bound to the username text inside the messages container. It opens the profile of the
     * attached message's creator, not of the notification's creator, and only when that creator is
     * present.
     */
    public static class UsernameClick extends com.mikepenz.fastadapter.listeners.ClickEventHook<Notification> {

        @Override
        public void onClick(View v, int position, FastAdapter<Notification> fastAdapter, Notification item) {
            if (item.getMessage().getCreatedBy() != null) {
                Intent showProfile = new Intent(v.getContext(), ProfileActivity.class);
                showProfile.putExtra("id", item.getMessage().getCreatedBy().getId());
                v.getContext().startActivity(showProfile);
            }
        }
        @Override
        public List<View> onBindMany(RecyclerView.ViewHolder viewHolder) {
            if (viewHolder instanceof ViewHolder) {
                return EventHookUtil.toList(((ViewHolder) viewHolder).username);
            }
            return super.onBindMany(viewHolder);
        }
    }

    /**
     * A tap anywhere on the messages container opens the reply dialog. The username view inside it
     * has its own hook, and the same container also carries the long-press menu.
     */
    public static class ReplyBtnClick extends com.mikepenz.fastadapter.listeners.ClickEventHook<Notification> {

        @Override
        public void onClick(View v, int position, FastAdapter<Notification> fastAdapter, Notification item) {
            AnswerQuestionDialog replyDialog = new AnswerQuestionDialog(v.getContext());
            replyDialog.setNotification(item);
            replyDialog.show();
        }
        @Override
        public List<View> onBindMany(RecyclerView.ViewHolder viewHolder) {
            if (viewHolder instanceof ViewHolder) {
                return EventHookUtil.toList(((ViewHolder) viewHolder).rel_notif_messages);
            }
            return super.onBindMany(viewHolder);
        }
    }

    /**
     * Holds the views of all three containers at once; bindView decides which container is
     * visible.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout rel_notif_followers;
        private ImageView img_follower;
        private TextView name_follower;
        private View is_view_follower;

        private CardView rel_notif_messages;
        private CircleImageView circle_picture_new_msg;
        private TextView msg_notification;
        private TextView username;
        private View is_view_msg;

        private RelativeLayout rel_notif_others;
        private CircleImageView profile_img_notification;
        private TextView text_notif_other;

        ViewHolder(View view) {
            super(view);

            // Each child is looked up inside its own container rather than the whole row, so ids
            // can only resolve within the right section.
            rel_notif_followers = view.findViewById(R.id.container_notif_followers);
            img_follower = rel_notif_followers.findViewById(R.id.img_follower);
            name_follower = rel_notif_followers.findViewById(R.id.name_follower);
            is_view_follower = rel_notif_followers.findViewById(R.id.isViewBgFollowers);

            rel_notif_messages = view.findViewById(R.id.container_notif_message);
            circle_picture_new_msg = rel_notif_messages.findViewById(R.id.circle_picture_new_msg);
            username = rel_notif_messages.findViewById(R.id.username);
            msg_notification = rel_notif_messages.findViewById(R.id.msg_notification);
            is_view_msg = rel_notif_messages.findViewById(R.id.isViewBgMsg);

            rel_notif_others = view.findViewById(R.id.container_notif_other);
            profile_img_notification = rel_notif_others.findViewById(R.id.profile_img_notification);
            text_notif_other = rel_notif_others.findViewById(R.id.text_notif_other);
        }

    }
}
