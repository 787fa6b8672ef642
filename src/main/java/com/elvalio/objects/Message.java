/*
 * Holds a message with its text and answer between a sender and a recipient profile, and also
 * serves as a FastAdapter list row. Jackson fills the fields from JSON using the annotated keys,
 * Parcelable lets the object be passed between Android components, and bindView copies the fields
 * into the cached ViewHolder views. Three click hooks registered on the adapter act on each row:
 * the sender image, the recipient image and the menu button. The sender is hidden when it is
 * missing, or when the message is anonymous and not revealed, and bindView and ProfileImgClick
 * both apply this same test.
 */
package com.elvalio.objects;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.mikepenz.fastadapter.listeners.ClickEventHook;
import com.mikepenz.fastadapter.utils.EventHookUtil;
import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.elvalio.dialogs2.MenuDialog;
import com.elvalio.main.activities.ProfileActivity;
import com.elvalio.utils.DateUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Unknown JSON keys are skipped instead of making deserialization fail, so extra fields in the
 * input do not stop parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Message extends AbstractItem<Message, Message.ViewHolder> implements Parcelable {

    /**
     * Android uses this creator to rebuild Message objects and arrays from a Parcel, and it
     * delegates to the Parcel constructor below.
     */
    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel source) {
            return new Message(source);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
    @JsonProperty("_id")
    private String id;
    @JsonProperty("isWeb")
    private Boolean isWeb ;
    @JsonProperty("isAnonymous")
    private Boolean isAnonymous;
    @JsonProperty("text")
    private String text;
    @JsonProperty("createdBy")
    private Profile createdBy;
    @JsonProperty("createdFor")
    private Profile createdFor;
    @JsonProperty("createdAt")
    private String createdAt;
    @JsonProperty("updatedAt")
    private String updatedAt;
    @JsonProperty("answer")
    private String answer;
    @JsonProperty("isReveal")
    private boolean isReveal;
    @JsonProperty("isRevealable")
    private boolean isRevealable;

    /**
     * Every String starts empty and both Boolean flags start false rather than null, so bindView's
     * trim calls and its anonymity test have values before any setter or JSON runs. createdBy and
     * createdFor stay null, which bindView treats as an absent sender or recipient.
     */
    public Message() {
        this.id = "";
        this.isAnonymous = this.isWeb = false;
        this.text = "";
        this.createdBy = null;
        this.createdFor = null;
        this.createdAt = "";
        this.updatedAt = "";
        this.answer = "";
        this.isReveal = false;
        this.isRevealable = false;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; reordering either side would
     * shift every later value onto the wrong field.
     */
    protected Message(Parcel in) {
        this.id = in.readString();
        byte tmpIsWeb = in.readByte();
        // This decodes the three-state byte: 0 gives null, 1 gives true, and 2 gives false, since
        // 2 == 1 is false.
        this.isWeb = tmpIsWeb == 0 ? null : tmpIsWeb == 1;
        byte tmpIsAnonymous = in.readByte();
        this.isAnonymous = tmpIsAnonymous == 0 ? null : tmpIsAnonymous == 1;
        this.text = in.readString();
        this.createdBy = in.readParcelable(Profile.class.getClassLoader());
        this.createdFor = in.readParcelable(Profile.class.getClassLoader());
        this.createdAt = in.readString();
        this.updatedAt = in.readString();
        this.answer = in.readString();
        // isRevealable is read before isReveal because writeToParcel writes them in that order.
        this.isRevealable = in.readByte() != 0;
        this.isReveal = in.readByte() != 0;
    }

    @JsonProperty("_id")
    public String getId() {
        return id;
    }

    @JsonProperty("_id")
    public void setId(String id) {
        this.id = id;
    }

    @JsonProperty("isWeb")
    public Boolean getIsWeb() {
        return isWeb;
    }

    @JsonProperty("isWeb")
    public void setIsWeb(Boolean isWeb) {
        this.isWeb = isWeb;
    }

    @JsonProperty("isAnonymous")
    public Boolean getIsAnonymous() {
        return isAnonymous;
    }

    @JsonProperty("isAnonymous")
    public void setIsAnonymous(Boolean isAnonymous) {
        this.isAnonymous = isAnonymous;
    }

    @JsonProperty("text")
    public String getText() {
        return text;
    }

    @JsonProperty("text")
    public void setText(String text) {
        this.text = text;
    }

    @JsonProperty("createdBy")
    public Profile getCreatedBy() {
        return createdBy;
    }

    @JsonProperty("createdBy")
    public void setCreatedBy(Profile createdBy) {
        this.createdBy = createdBy;
    }

    @JsonProperty("createdFor")
    public Profile getCreatedFor() {
        return createdFor;
    }

    @JsonProperty("createdFor")
    public void setCreatedFor(Profile createdFor) {
        this.createdFor = createdFor;
    }

    @JsonProperty("createdAt")
    public String getCreatedAt() {
        return createdAt;
    }

    @JsonProperty("createdAt")
    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    @JsonProperty("answer")
    public String getAnswer() {
        return answer;
    }

    @JsonProperty("answer")
    public void setAnswer(String answer) {
        this.answer = answer;
    }

    /**
     * This pair works on the same field as getIsAnonymous and setIsAnonymous, so a change through
     * either pair is seen by the other.
     */
    public Boolean getAnonymous() {
        return isAnonymous;
    }

    public void setAnonymous(Boolean anonymous) {
        isAnonymous = anonymous;
    }

    /**
     * Like getIsWeb, this pair reads and writes the isWeb field.
     */
    public Boolean getWeb() {
        return isWeb;
    }

    public void setWeb(Boolean web) {
        isWeb = web;
    }

    public boolean isRevealable() {
        return isRevealable;
    }

    public void setRevealable(boolean revealable) {
        isRevealable = revealable;
    }

    public boolean isReveal() {
        return isReveal;
    }

    public void setReveal(boolean reveal) {
        isReveal = reveal;
    }

    /**
     * Returning 0 declares that the parceled content holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        // nullable Booleans: 0 = null, 1 = true, 2 = false
        dest.writeByte((byte) (this.isWeb == null ? 0 : this.isWeb ? 1 : 2));
        dest.writeByte((byte) (this.isAnonymous == null ? 0 : this.isAnonymous ? 1 : 2));
        dest.writeString(this.text);
        dest.writeParcelable(this.createdBy, flags);
        dest.writeParcelable(this.createdFor, flags);
        dest.writeString(this.createdAt);
        dest.writeString(this.updatedAt);
        dest.writeString(this.answer);
        dest.writeByte((byte) (this.isRevealable ? 1 : 0));
        dest.writeByte((byte) (this.isReveal ? 1 : 0));
    }

    /**
     * FastAdapter uses this id to tell item kinds apart, so rows of other item types do not share
     * view holders with Message rows.
     */
    @Override
    public int getType() {
        return R.id.fastAdapter_messages_item_id;
    }

    /**
     * This layout is inflated for each row, and getViewHolder then looks up its child views by id.
     */
    @Override
    public int getLayoutRes() {
        return R.layout.item_messages;
    }

    @Override
    public void bindView(ViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);

        Context ctx = holder.itemView.getContext();

        // The sender is hidden when absent, or when the message is anonymous and not yet revealed.
        // For example, isAnonymous true with isReveal false shows the anonymous drawable and name,
        // while isAnonymous true with isReveal true shows the real avatar and display name.
        if (createdBy == null || (isAnonymous && !isReveal)) {
            Glide.with(ctx).load(ctx.getResources().getDrawable(R.drawable.ic_anonymous)).dontAnimate()
                    .into(holder.mProfile_img_question);
            holder.mFeed_username_question.setText(R.string.anonymous);
        } else {
            Glide.with(ctx).load(GlobalApp.getAvatarUrl(createdBy)).dontAnimate()
                    .into(holder.mProfile_img_question);
            holder.mFeed_username_question.setText(createdBy.getDisplayName());
        }

        // Recipient avatar and name are shown when createdFor is present, else cleared, so a
        // recycled row keeps none of the previous message's.
        if (createdFor != null ) {
            Glide.with(ctx).load(GlobalApp.getAvatarUrl(createdFor))
                    .into(holder.mProfile_img_question_answer);
            holder.mQuestion_username_answer.setText(createdFor.getDisplayName());
        } else {
            Glide.with(ctx).clear(holder.mProfile_img_question_answer);
            holder.mQuestion_username_answer.setText("");
        }

        // text and answer are trimmed before display, so leading or trailing whitespace in the
        // data does not show in the row.
        holder.mQuestion_msg.setText(text.trim());
        holder.mQuestion_txt_answer.setText(answer.trim());
        // The row's time comes from updatedAt, not createdAt. It is parsed with this pattern,
        // which expects milliseconds and a literal trailing Z, and is formatted by
        // DateUtils.timeAgo.
        holder.mQuestion_time_answer.setText(DateUtils.timeAgo(ctx, updatedAt, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));

    }

    /**
     * FastAdapter calls this for each newly inflated row, and the holder caches the child view
     * lookups so bindView does not repeat them.
     */
    @Override
    public ViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }

    /**
     * Hook for taps on the recipient image.
     */
    public static class ForImgClick extends ClickEventHook<IItem> {

        /**
         * The hook attaches only to Message holders; any other holder type falls back to the base
         * hook behaviour.
         */
        @Override
        public List<View> onBindMany(RecyclerView.ViewHolder viewHolder) {
            if (viewHolder instanceof ViewHolder) {
                return EventHookUtil.toList(((ViewHolder) viewHolder).mProfile_img_question_answer);
            }
            return super.onBindMany(viewHolder);
        }

        @Override
        public void onClick(View view, int position, FastAdapter<IItem> fastAdapter, IItem item) {
            Message message = (Message) item;

            // Nothing happens when there is no recipient, not even the scale animation. Otherwise
            // the tap opens ProfileActivity with the recipient's id under the "id" extra.
            if (message.getCreatedFor() != null ) {
                view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.scale));
                Intent intent = new Intent(view.getContext(), ProfileActivity.class);
                intent.putExtra("id", message.getCreatedFor().getId());
                view.getContext().startActivity(intent);
            }
        }
    }

    /**
     * Hook for taps on the sender image.
     */
    public static class ProfileImgClick extends ClickEventHook<IItem> {
        @Override
        public List<View> onBindMany(RecyclerView.ViewHolder viewHolder) {
            if (viewHolder instanceof ViewHolder) {
                return EventHookUtil.toList(((ViewHolder) viewHolder).mProfile_img_question);
            }
            return super.onBindMany(viewHolder);
        }

        @Override
        public void onClick(View view, int position, FastAdapter<IItem> fastAdapter, IItem item) {
            // The animation plays on every tap, even when the sender is hidden and no profile
            // opens.
            view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.scale));
            Message message = (Message) item;
            // This repeats bindView's anonymity test, so a sender shown as anonymous cannot be
            // reached through its image.
            if (message.getCreatedBy() != null && !(message.getIsAnonymous() && !message.isReveal())) {
                Intent intent = new Intent(view.getContext(), ProfileActivity.class);
                intent.putExtra("id", message.getCreatedBy().getId());
                view.getContext().startActivity(intent);
            }
        }
    }

    /**
     * Hook for the row's menu button.
     */
    public static class MenuBtnClick extends ClickEventHook<IItem> {

        @Override
        public List<View> onBindMany(RecyclerView.ViewHolder viewHolder) {
            if (viewHolder instanceof ViewHolder) {
                return EventHookUtil.toList(((ViewHolder) viewHolder).mMenu_question);
            }
            return super.onBindMany(viewHolder);
        }

        @Override
        public void onClick(View view, int position, FastAdapter<IItem> adapter, IItem item) {
            // A new dialog is built on each tap. It is aimed at this message through the second
            // setTarget argument, with the other targets null.
            MenuDialog menuDialog = new MenuDialog(view.getContext());
            menuDialog.setTarget(null, (Message) item, null, null);
            if (!menuDialog.isShowing()) menuDialog.show();
        }
    }

    /**
     * Holds the row's child views, which are looked up once per inflated layout.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout mLinear_username_answer;
        private CircleImageView mProfile_img_question, mProfile_img_question_answer;
        private ImageButton mMenu_question;
        private TextView mFeed_username_question, mQuestion_username_answer, mQuestion_msg, mQuestion_txt_answer, mQuestion_time_answer;

        ViewHolder(View itemView) {
            super(itemView);

            mLinear_username_answer = itemView.findViewById(R.id.linear_username_answer);
            mProfile_img_question = itemView.findViewById(R.id.profile_img_question);
            mMenu_question = itemView.findViewById(R.id.menu_question);
            mQuestion_msg = itemView.findViewById(R.id.question_msg);
            mFeed_username_question = itemView.findViewById(R.id.question_username);
            mProfile_img_question_answer = itemView.findViewById(R.id.profile_img_question_answer);
            // These two views are looked up inside the answer container rather than the whole row,
            // so they resolve to the views inside that container.
            mQuestion_username_answer = mLinear_username_answer.findViewById(R.id.question_username_answer);
            mQuestion_txt_answer = mLinear_username_answer.findViewById(R.id.question_txt_answer);
            mQuestion_time_answer = itemView.findViewById(R.id.question_time_answer);

        }
    }
}
