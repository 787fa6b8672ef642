/*
 * Represents one comment both as a Jackson-mapped data object and as a FastAdapter list row, and
 * can be passed between components as a Parcelable. bindView fills the row from the author, the
 * creation time and the text, turning @mentions into blue clickable spans that open the mentioned
 * user's profile. ReplyClick and ProfileImgClick are event hooks an adapter can register to react
 * to taps on the reply label and the avatar of these rows. Writing and reading the Parcel share a
 * fixed field order.
 */
package com.elvalio.objects;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.mikepenz.fastadapter.listeners.ClickEventHook;
import com.mikepenz.fastadapter.utils.EventHookUtil;
import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.elvalio.main.activities.CommentsActivity;
import com.elvalio.main.activities.ProfileActivity;
import com.elvalio.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Comment extends AbstractItem<Comment, Comment.ViewHolder> implements Parcelable {

    private static final String TAG = Comment.class.getSimpleName();

    @JsonProperty("mentions")
    private List<User> taggedUsers;
    @JsonProperty("_id")
    private String id;
    @JsonProperty("text")
    private String text;
    @JsonProperty("createdBy")
    private Profile createdBy;
    @JsonProperty("createdAt")
    private String createdAt;

    /**
     * Starts with empty strings and an empty list, so bindView can trim the text and the tag check
     * finds nothing. The author stays null, which bindView renders as anonymous.
     */
    public Comment(){
        taggedUsers = new ArrayList<>();
        id = "";
        text = "";
        createdBy = null;
        createdAt = "";
    }

    @JsonProperty("createdAt")
    public String getCreatedAt() {
        return createdAt;
    }

    @JsonProperty("createdBy")
    public Profile getCreatedBy() {
        return createdBy;
    }

    @JsonProperty("_id")
    public String getId() {
        return id;
    }

    @JsonProperty("taggedUsers")
    public List<User> getTaggedUsers() {
        return taggedUsers;
    }

    @JsonProperty("text")
    public String getText() {
        return text;
    }

    @JsonProperty("createdAt")
    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    @JsonProperty("createdBy")
    public void setCreatedBy(Profile createdBy) {
        this.createdBy = createdBy;
    }

    @JsonProperty("_id")
    public void setId(String id) {
        this.id = id;
    }

    @JsonProperty("taggedUsers")
    public void setTaggedUsers(List<User> taggedUsers) {
        this.taggedUsers = taggedUsers;
    }

    @JsonProperty("text")
    public void setText(String text) {
        this.text = text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds a comment through the Parcel constructor below, which must read fields in the same
     * order writeToParcel writes them.
     */
    public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel source) {
            return new Comment(source);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is mentions, id, text, author, time, and any change here needs the same change in
        // the Parcel constructor.
        dest.writeTypedList(this.taggedUsers);
        dest.writeString(this.id);
        dest.writeString(this.text);
        dest.writeParcelable(this.createdBy, flags);
        dest.writeString(this.createdAt);
    }

    @Override
    public int getType() {
        // FastAdapter uses this id to tell comment rows apart from other item types in the same
        // list.
        return R.id.fastAdapter_comment_item_id;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_comment;
    }

    @Override
    public void bindView(ViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);

        Context ctx = holder.itemView.getContext();
        if(createdBy != null) {
            String imgUrl = GlobalApp.getAvatarUrl(createdBy);
            // Glide is called only for a non-empty avatar URL, with its default animation turned
            // off.
            if(!imgUrl.isEmpty()) {
                Glide.with(ctx)
                        .load(imgUrl)
                        .dontAnimate()
                        .into(holder.mComment_img_profile);
            }
            holder.mComment_username.setText(createdBy.getDisplayName());

            // The reply label is hidden on the signed-in user's own comments and shown on everyone
            // else's.
            if(createdBy.getId().equals(GlobalApp.getProfileId())){
                holder.mReply_txt.setVisibility(View.INVISIBLE);
            }
            else{
                holder.mReply_txt.setVisibility(View.VISIBLE);
            }
        }
        else{
            // A missing author is shown as anonymous with the bundled anonymous icon.
            holder.mComment_username.setText(R.string.anonymous);
            Glide.with(ctx).load(ctx.getResources().getDrawable(R.drawable.ic_anonymous))
                    .dontAnimate().into(holder.mComment_img_profile);
        }
        // createdAt must follow this UTC pattern, with milliseconds and a trailing literal Z, for
        // DateUtils to render it as relative time.
        holder.mComment_time.setText(DateUtils.timeAgo(ctx, createdAt, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));

        // Spans are built only when the comment has tagged users. Otherwise the trimmed text is
        // shown plain.
        if(taggedUsers != null && !taggedUsers.isEmpty()) {
            // The matcher runs over the trimmed text inside the spannable, so match offsets line
            // up with span positions.
            SpannableString spannable = new SpannableString(text.trim());

            // highlight @mentions and open the mentioned user's profile on click
            Pattern pattern = Pattern.compile("@\\w+([-.]\\w+)*");
            // For "hi @ann.b-c!" the pattern takes "@ann", then ".b" and "-c" through the repeated
            // group, and stops at "!". The whole "@ann.b-c" is coloured and made clickable.
            Matcher matcher = pattern.matcher(spannable);

            while(matcher.find()){
                ForegroundColorSpan foregroundColorSpan =
                        new ForegroundColorSpan(
                                ctx.getResources().getColor(R.color.blue_theme));

                spannable.setSpan(foregroundColorSpan, matcher.start(), matcher.end(), 0);

                // Captured per match so each span's click handler compares against its own mention
                // text.
                final String tag = matcher.group(0);
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        // Starts ProfileActivity, with the user's id, for every tagged user whose
                        // "@" plus username equals the tapped text. A mention with no match does
                        // nothing.
                        for (int i = 0; i < taggedUsers.size(); i++) {
                            if (("@" + taggedUsers.get(i).getUsername()).equals(tag)) {
                                Intent intent = new Intent(view.getContext(), ProfileActivity.class);
                                intent.putExtra("id", taggedUsers.get(i).getId());
                                view.getContext().startActivity(intent);
                            }
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setUnderlineText(false); //remove the default underline on the links
                    }
                };

                spannable.setSpan(clickableSpan, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // A ClickableSpan receives taps only when the TextView uses a link movement
                // method.
                holder.mComment_txt.setMovementMethod(LinkMovementMethod.getInstance());
            }
            holder.mComment_txt.setText(spannable);
        }
        else {
            holder.mComment_txt.setText(text.trim());
        }
    }

    @NonNull
    @Override
    public ViewHolder getViewHolder(@NonNull View v) {
        return new ViewHolder(v);
    }

    @Override
    public void unbindView(ViewHolder holder) {
        super.unbindView(holder);
    }

    /**
     * Looks up the row's views once per inflated layout, so binding does not repeat the lookups.
     * The hooks below read its fields directly.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView mComment_img_profile;
        private TextView mComment_username;
        private TextView mComment_time;
        private TextView mComment_txt;
        private TextView mReply_txt;

        ViewHolder(View view) {
            super(view);

            mComment_img_profile = view.findViewById(R.id.profile_img_comment);
            mComment_username = view.findViewById(R.id.comment_username);
            mComment_time = view.findViewById(R.id.comment_time);
            mComment_txt = view.findViewById(R.id.comment_txt);
            mReply_txt = view.findViewById(R.id.comment_reply);
        }
    }

    /**
     * Reads in the order writeToParcel writes, and restores the author with Profile's class
     * loader.
     */
    protected Comment(Parcel in) {
        this.taggedUsers = in.createTypedArrayList(User.CREATOR);
        this.id = in.readString();
        this.text = in.readString();
        this.createdBy = in.readParcelable(Profile.class.getClassLoader());
        this.createdAt = in.readString();
    }

    public static class ReplyClick extends ClickEventHook<IItem> {
        @Override
        public List<View> onBindMany(@NonNull RecyclerView.ViewHolder viewHolder) {
            // The hook attaches only to comment rows. For any other holder it falls back to the
            // default, so it can share an adapter with other item types.
            if (viewHolder instanceof ViewHolder) {
                return EventHookUtil.toList(((ViewHolder) viewHolder).mReply_txt);
            }
            return super.onBindMany(viewHolder);
        }

        @Override
        public void onClick(@NonNull View view, int position, @NonNull FastAdapter<IItem> fastAdapter, @NonNull IItem item) {
            // Only inside CommentsActivity does a tap add the comment's author as a mention. In
            // any other host it does nothing.
            if (view.getContext() instanceof CommentsActivity) {
                ((CommentsActivity)view.getContext()).addMention(((Comment) item).getCreatedBy());
            }
        }
    }

    public static class ProfileImgClick extends ClickEventHook<IItem> {
        @Override
        public List<View> onBindMany(@NonNull RecyclerView.ViewHolder viewHolder) {
            if (viewHolder instanceof ViewHolder) {
                return EventHookUtil.toList(((ViewHolder) viewHolder).mComment_img_profile);
            }
            return super.onBindMany(viewHolder);
        }

        @Override
        public void onClick(@NonNull View view, int position, @NonNull FastAdapter<IItem> fastAdapter, @NonNull IItem item) {
            Comment comment = (Comment)item;
            // Anonymous comments have no author to open, so the tap is ignored.
            if(comment.getCreatedBy() != null) {
                view.startAnimation(AnimationUtils.loadAnimation(view.getContext(),
                        R.anim.scale));
                Intent intent = new Intent(view.getContext(), ProfileActivity.class);
                intent.putExtra("id", comment.getCreatedBy().getId());
                view.getContext().startActivity(intent);
            }
        }
    }
}
