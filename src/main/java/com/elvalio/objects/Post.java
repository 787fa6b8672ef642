/*
 * Post is a feed entry that Jackson fills from JSON, that can be passed through a Parcel, and that
 * FastAdapter uses as a row item that binds its own views. bindView fills the row with author,
 * time, text and comment count, then the reaction button and icons, and then attaches a reaction
 * popup. The popup's listener changes the three reaction flags and mPreviousReaction, redraws the
 * row, and then sends an asynchronous react or unreact request built from that updated state. The
 * static click hooks handle the menu, the author's profile and boosting. HeaderPost is a separate
 * header row that shows the current user's picture from preferences.
 */
package com.elvalio.objects;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.mikepenz.fastadapter.listeners.ClickEventHook;
import com.mikepenz.fastadapter.utils.EventHookUtil;
import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.elvalio.dialogs2.MenuDialog;
import com.elvalio.dialogs.PheedGoldDialogFragment;
import com.elvalio.main.activities.ProfileActivity;
import com.elvalio.reactions.ReactionSelectedListener;
import com.elvalio.reactions.ReactionPopupTouchListener;
import com.elvalio.reactions.ReactionPopupConfig;
import com.elvalio.reactions.ReactionPopupBuilder;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Any JSON field with no matching property is skipped, so a new server field does not make
 * deserialization fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Post extends AbstractItem<Post, Post.ViewHolder> implements Parcelable {

    /**
     * Log tag passed to every GlobalApp.logDebug call in this class.
     */
    private static final String TAG = Post.class.getSimpleName();

    /*** Labels of the reactions shown in the popup, by reaction index */
    private static final String[] sReacts = {"Like", "Haha", "No"};

    /**
     * The touch listener built on each bindView, which replaces the one from the previous bind;
     * the selection callback dismisses it if it is still showing.
     */
    private ReactionPopupTouchListener mReactionPopup = null;
    /**
     * Index of the last reaction sent (0 love, 1 ahah, 2 no), or -1 before any is sent; on a
     * toggle-off it briefly holds the reaction being removed so that launchReactPath can name it.
     * It is written to the Parcel, so it survives a round trip.
     */
    private int mPreviousReaction = -1;

    @JsonProperty("_id")
    private String id;
    /**
     * A boxed Integer, so it can be null; writeToParcel writes a presence byte before the value
     * for that reason.
     */
    @JsonProperty("totalComments")
    private Integer commentsCount;
    @JsonProperty("text")
    private String text;
    @JsonProperty("createdBy")
    private Profile createdBy;
    @JsonProperty("updatedAt")
    private String updatedAt;
    @JsonProperty("createdAt")
    private String createdAt;
    @JsonProperty("notifEnabled")
    private boolean notifEnabled;
    /**
     * Server totals per reaction kind; updateSummaryReaction uses them to decide which summary
     * icons stay visible.
     */
    @JsonProperty("totalAhah")
    private int totalAhah;
    @JsonProperty("totalLoves")
    private int totalLoves;
    @JsonProperty("totalNo")
    private int totalNo;
    /**
     * Shown as the reaction count on the row; a local reaction never changes it.
     */
    @JsonProperty("totalReactions")
    private int totalReactions;
    /**
     * isAhah, isLove and isNo are the current user's own reaction; the popup listener keeps at
     * most one of them true.
     */
    @JsonProperty("isAhah")
    private boolean isAhah;
    @JsonProperty("isLove")
    private boolean isLove;
    @JsonProperty("isNo")
    private boolean isNo;
    /**
     * True once the post is boosted; bindView disables the boost button while it is set.
     */
    @JsonProperty("isBoosted")
    private boolean isBoosted;


    /**
     * Rebuilds a Post through the protected Parcel constructor, which reads fields in the same
     * order writeToParcel writes them.
     */
    public static final Creator<Post> CREATOR = new Creator<Post>() {
        @Override
        public Post createFromParcel(Parcel in) {
            return new Post(in);
        }

        @Override
        public Post[] newArray(int size) {
            return new Post[size];
        }
    };

    /**
     * No-arg constructor for the JSON deserializer and for callers; it gives empty strings, zero
     * counts and a null author, which bindView shows as anonymous.
     */
    public Post() {

        this.id = "";
        this.commentsCount = 0;
        this.text = "";
        this.createdBy = null;
        this.updatedAt = "";
        this.createdAt = "";
        this.notifEnabled = false;
        this.totalAhah = 0;
        this.totalLoves = 0;
        this.totalNo = 0;
        this.totalReactions = 0;
        this.isAhah = false;
        this.isLove = false;
        this.isNo = false;
        this.isBoosted = false;
    }

    /**
     * The accessors carry the same JSON names as their fields, so Jackson maps "_id" to id whether
     * it binds through fields or methods.
     */
    @JsonProperty("_id")
    public String getId() {
        return id;
    }

    @JsonProperty("_id")
    public void setId(String id) {
        this.id = id;
    }

    @JsonProperty("totalComments")
    public Integer getCommentsCount() {
        return commentsCount;
    }

    @JsonProperty("totalComments")
    public void setCommentsCount(Integer commentsCount) {
        this.commentsCount = commentsCount;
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

    @JsonProperty("updatedAt")
    public String getUpdatedAt() {
        return updatedAt;
    }

    @JsonProperty("updatedAt")
    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    @JsonProperty("createdAt")
    public String getCreatedAt() {
        return createdAt;
    }

    @JsonProperty("createdAt")
    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    @JsonProperty("notifEnabled")
    public boolean isNotifEnabled() {
        return notifEnabled;
    }

    @JsonProperty("notifEnabled")
    public void setNotifEnabled(boolean notifEnabled) {
        this.notifEnabled = notifEnabled;
    }

    /**
     * The unannotated accessors below map to the fields through the field-level JSON annotations.
     */
    public int getTotalAhah() {
        return totalAhah;
    }

    public void setTotalAhah(int totalAhah) {
        this.totalAhah = totalAhah;
    }

    public int getTotalLoves() {
        return totalLoves;
    }

    public void setTotalLoves(int totalLoves) {
        this.totalLoves = totalLoves;
    }

    public int getTotalNo() {
        return totalNo;
    }

    public void setTotalNo(int totalNo) {
        this.totalNo = totalNo;
    }

    public int getTotalReactions() {
        return totalReactions;
    }

    public void setTotalReactions(int totalReactions) {
        this.totalReactions = totalReactions;
    }

    public boolean isAhah() {
        return isAhah;
    }

    public void setAhah(boolean ahah) {
        isAhah = ahah;
    }

    public boolean isLove() {
        return isLove;
    }

    public void setLove(boolean love) {
        isLove = love;
    }

    public boolean isNo() {
        return isNo;
    }

    public void setNo(boolean no) {
        isNo = no;
    }

    public boolean isBoosted() {
        return isBoosted;
    }

    public void setBoosted(boolean boosted) {
        isBoosted = boosted;
    }

    /**
     * No file descriptors are written, so the flags are 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match Post(Parcel) exactly, because a Parcel has no field names;
     * changing one side without the other shifts every later read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.id);
        // A null count is written as a single 0 byte with no int after it; the reader checks that
        // byte before it reads an int.
        if (this.commentsCount == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.commentsCount);
        }
        dest.writeString(this.text);
        // The author is written as a nested Parcelable and read back with Profile's class loader.
        dest.writeParcelable(this.createdBy, flags);
        dest.writeString(this.updatedAt);
        dest.writeString(this.createdAt);
        // Booleans are written as one byte each, 1 for true and 0 for false.
        dest.writeByte((byte) (this.notifEnabled ? 1 : 0));
        dest.writeInt(this.totalReactions);
        dest.writeInt(this.totalAhah);
        dest.writeInt(this.totalNo);
        dest.writeInt(this.totalLoves);
        dest.writeByte((byte) (this.isLove ? 1 : 0));
        dest.writeByte((byte) (this.isAhah ? 1 : 0));
        dest.writeByte((byte) (this.isNo ? 1 : 0));
        dest.writeByte((byte) (this.isBoosted ? 1 : 0));
        // The popup listener is not written; bindView creates a new one after restore.
        dest.writeInt(this.mPreviousReaction);
    }

    /**
     * Shows the user's current reaction (icon, text and color) on the react button
     */
    private void checkForReaction(Context context, ViewHolder holder) {
        // Checks the flags in the order ahah, love, no; when none is set it shows the unselected
        // love icon in grey with the "like" text.
        Drawable selectedDrawable = null;
        if(isAhah) {
            selectedDrawable = context.getResources().getDrawable(R.drawable.ic_elvalio_laugh);
            holder.reactBtnText.setTextColor(context.getResources().getColor(R.color.haha_color));
            holder.reactBtnText.setText(context.getString(R.string.ahah));
        } else if(isLove) {
            selectedDrawable = context.getResources().getDrawable(R.drawable.ic_elvalio_love);
            holder.reactBtnText.setTextColor(context.getResources().getColor(R.color.like_color));
            holder.reactBtnText.setText(context.getString(R.string.like));
        } else if(isNo){
            selectedDrawable = context.getResources().getDrawable(R.drawable.ic_elvalio_throw);
            holder.reactBtnText.setTextColor(context.getResources().getColor(R.color.no_color));
            holder.reactBtnText.setText(context.getString(R.string.no));
        }
        else {
            selectedDrawable = context.getResources().getDrawable(R.drawable.ic_elvalio_love_unselected);
            holder.reactBtnText.setTextColor(context.getResources().getColor(R.color.color_grey_theme));
            holder.reactBtnText.setText(context.getString(R.string.like));
        }

        if (selectedDrawable != null)
            holder.img_current_reaction.setImageDrawable(selectedDrawable);
    }
    /**
     * Init the reactionPopup for the given context and ViewHolder
     *
     * @param context The given context
     * @param holder  The given ViewHolder
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initTouchPopupReaction(Context context, ViewHolder holder) {
        // The order of the drawables sets the indices the listener receives: 0 love, 1 laugh, 2
        // throw; sReacts and the switch cases follow the same order.
        ReactionPopupBuilder popupBuilder = new ReactionPopupBuilder(context);
        popupBuilder.setReactions(new int[] {R.drawable.ic_elvalio_love, R.drawable.ic_elvalio_laugh,
                R.drawable.ic_elvalio_throw});
        // The label for index i comes from sReacts, so any index the popup reports must be 0 to 2.
        popupBuilder.setReactionTextProvider((i) -> sReacts[i]);
        popupBuilder.setPopupColor(Color.WHITE);
        popupBuilder.setPopupMargin(10.0F);
        ReactionPopupConfig reactionPopupConfig = popupBuilder.build();

        // Ids 0 to 2 pick a reaction and -2 toggles. With -1 no case matches: the flags stay
        // unchanged and the row is redrawn, but no request is sent.
        ReactionSelectedListener reactionSelectedListener = (reactionContext, reactionId) -> {
            switch (reactionId) {
                case 0:
                    isAhah = false;
                    isLove = true;
                    isNo = false;
                    // Logs an analytics event that names the chosen reaction.
                    Answers.getInstance().logCustom(new CustomEvent("Reaction").putCustomAttribute("Used ", sReacts[0]));
                    break;

                case 1:
                    isAhah = true;
                    isLove = false;
                    isNo = false;
                    Answers.getInstance().logCustom(new CustomEvent("Reaction").putCustomAttribute("Used ", "Ahah"));
                    break;

                case 2:
                    isAhah = false;
                    isLove = false;
                    isNo = true;
                    Answers.getInstance().logCustom(new CustomEvent("Reaction").putCustomAttribute("Used ", sReacts[2]));
                    break;

                // A toggle with no reaction set turns love on; otherwise it records the shown
                // reaction and clears all flags.
                case -2:
                    //If was no previous reaction
                    if (!isAhah && !isLove && !isNo) {
                        isAhah = false;
                        isLove = true;
                        isNo = false;
                    } else {
                        // the reaction shown is the one to remove
                        mPreviousReaction = isAhah ? 1 : isNo ? 2 : 0;
                        isAhah = false;
                        isLove = false;
                        isNo = false;
                    }
                    break;

            }

            // The popup closes once any selection has been handled.
            if (mReactionPopup != null && mReactionPopup.isShowing())
                mReactionPopup.dismiss();

            // The flags are already updated here, so the summary icons and the button show the new
            // choice before the request is sent.
            updateSummaryReaction(reactionContext, holder, true);
            checkForReaction(reactionContext, holder);

            // launchReactPath must run before mPreviousReaction is overwritten, because a
            // toggle-off reads the value stored above; after that the field holds the id itself,
            // so a toggle leaves -2 in it.
            if (reactionId != -1) {
                launchReactPath(reactionContext, reactionId);
                mPreviousReaction = reactionId;
            }

        };
        // A recycled ViewHolder gets the listener of whichever Post was bound to it last.
        mReactionPopup = new ReactionPopupTouchListener(context, reactionPopupConfig, reactionSelectedListener);
        holder.reactBtnClick.setOnTouchListener(mReactionPopup);
    }

    /**
     * Launch the Api call to set the reaction on this Post
     *
     * @param context    The current Context
     * @param reactionId The selected reaction id
     */
    private void launchReactPath(Context context, int reactionId) {

        // Builds the body {"kind": ...} and sends it through Ion without blocking; the response is
        // only logged, and the local flags are kept if the call fails.
        JsonObject jsonBody = new JsonObject();

        //Reaction was toggled off: remove the previous reaction
        if (reactionId == -2 && !isLove) {

            switch (mPreviousReaction) {
                case 0:
                    jsonBody.addProperty("kind", "LOVE");
                    break;
                case 1:
                    jsonBody.addProperty("kind", "AHAH");
                    break;
                case 2:
                    jsonBody.addProperty("kind", "NO");
                    break;
                default:
                    jsonBody.addProperty("kind", "LOVE");
            }

            // Logs the unreact body before the request is sent.
            GlobalApp.logDebug(TAG, "Invalidating last value : " + jsonBody.toString());

            // Index 0 of each endpoint array is passed to Ion as the HTTP method, and index 1 is a
            // format string that receives the post id.
            String unReactEndPoint = String.format(GlobalApp.UNREACT_POST_ENDPOINT[1], getId());

            // The "token" header carries the value of GlobalApp.getToken() on both the unreact and
            // react requests.
            Ion.with(context)
                    .load(GlobalApp.UNREACT_POST_ENDPOINT[0], unReactEndPoint)
                    .setHeader("token", GlobalApp.getToken())
                    .setJsonObjectBody(jsonBody)
                    .asJsonObject()
                    .withResponse()
                    .setCallback((e, result) -> {
                        // e is null only when a response arrived; its status code is then logged
                        // whatever its value.
                        if (e == null) {
                            GlobalApp.logDebug(TAG, "Invalidating last value result : " + result.getHeaders().code());
                        } else {
                            GlobalApp.logDebug(TAG, "Invalidating last value result error : " + e.getMessage());
                        }
                    });

        } else {
            // Ids 0 to 2 map to LOVE, AHAH and NO, the same order as the popup drawables.
            switch (reactionId) {
                case 0:
                    jsonBody.addProperty("kind", "LOVE");
                    break;
                case 1:
                    jsonBody.addProperty("kind", "AHAH");
                    break;
                case 2:
                    jsonBody.addProperty("kind", "NO");
                    break;
                default:
                    jsonBody.addProperty("kind", "LOVE");
            }

            GlobalApp.logDebug(TAG, "Setting new reaction : " + jsonBody.toString());

            // The react request is built the same way as the unreact one, from the other endpoint
            // pair.
            String reactEndPoint = String.format(GlobalApp.REACT_POST_ENDPOINT[1], getId());

            Ion.with(context)
                    .load(GlobalApp.REACT_POST_ENDPOINT[0], reactEndPoint)
                    .setHeader("token", GlobalApp.getToken())
                    .setJsonObjectBody(jsonBody)
                    .asJsonObject()
                    .withResponse()
                    .setCallback((e, result) -> {
                        if (e == null) {
                            GlobalApp.logDebug(TAG, "Setting new value result : " + result.getHeaders().code());
                        } else {
                            GlobalApp.logDebug(TAG, "Setting new value result error : " + e.getMessage());
                        }
                    });

        }
    }


    /**
     * Shows the reactions count and which reaction icons are visible;
     * with addReaction the user's own reaction is taken into account
     *
     * @param context
     */
    private void updateSummaryReaction(Context context, ViewHolder holder, boolean addReaction) {

        // Always shows the server total, even after a local reaction.
        holder.numberReactions.setText(String.valueOf(totalReactions));

        // Without addReaction, each summary icon is visible exactly when its server total is above
        // 0. With addReaction, the user's own kind is forced visible, and any other kind is hidden
        // only if its total is 0; otherwise it keeps its current visibility. Example: totalLoves
        // 0, the user picks love, and the love icon appears; the user then picks laugh, and the
        // love icon is hidden again.
        if(!addReaction) {
            if(totalLoves > 0) {
                holder.imgReactLove.setVisibility(View.VISIBLE);
            } else {
                holder.imgReactLove.setVisibility(View.GONE);
            }
            if(totalAhah > 0) {
                holder.imgReactLaugh.setVisibility(View.VISIBLE);
            } else {
                holder.imgReactLaugh.setVisibility(View.GONE);
            }
            if(totalNo > 0) {
                holder.imgReactNo.setVisibility(View.VISIBLE);
            } else {
                holder.imgReactNo.setVisibility(View.GONE);
            }
        } else {
            if(isLove) {
                holder.imgReactLove.setVisibility(View.VISIBLE);
            } else {
                if(totalLoves <= 0)
                    holder.imgReactLove.setVisibility(View.GONE);
            }
            if(isAhah) {
                holder.imgReactLaugh.setVisibility(View.VISIBLE);
            } else {
                if(totalAhah <= 0)
                    holder.imgReactLaugh.setVisibility(View.GONE);
            }
            if(isNo) {
                holder.imgReactNo.setVisibility(View.VISIBLE);
            } else {
                if(totalNo <= 0)
                    holder.imgReactNo.setVisibility(View.GONE);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void bindView(ViewHolder holder, List<Object> payloads) {

        super.bindView(holder, payloads);

        // Resources and strings come from the row view's context, so no Activity reference is
        // kept.
        Context context = holder.itemView.getContext();

        // With a known author the avatar is loaded through Glide and the display name is shown;
        // the boost button is visible only when the author id equals the stored profile id. A null
        // author shows the anonymous icon and name and hides the button.
        if (createdBy != null) {
            Glide.with(context)
                    .load(GlobalApp.getAvatarUrl(createdBy))
                    .into(holder.mProfile_img_feed);

            holder.mFeed_username.setText(createdBy.getDisplayName());
            if(createdBy.getId().equals(GlobalApp.getProfileId())) {
                holder.boost_btn.setVisibility(View.VISIBLE);
            } else {
                holder.boost_btn.setVisibility(View.INVISIBLE);
            }
        } else {
            Glide.with(context)
                    .load(context.getResources().getDrawable(R.drawable.ic_anonymous))
                    .dontAnimate()
                    .into(holder.mProfile_img_feed);

            holder.mFeed_username.setText(R.string.anonymous);
            holder.boost_btn.setVisibility(View.INVISIBLE);
        }

        // createdAt is read as an ISO-8601 UTC timestamp with milliseconds and shown as a relative
        // time.
        holder.mFeed_time.setText(com.elvalio.utils.DateUtils.timeAgo(context, this.createdAt, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        holder.mFeed_msg.setText(this.text);
        // The count and the localized comments string are joined with a space, and then the whole
        // text is lowercased.
        holder.mFeed_nbr_comments.setText(String.format("%s %s", String.valueOf(this.commentsCount), context.getString(R.string.comments)).toLowerCase());

        //Boost
        if(isBoosted) {
            holder.boost_btn.setVisibility(View.VISIBLE);
            holder.boost_txt.setVisibility(View.GONE);
            holder.boost_btn.setEnabled(false);
        } else {
            holder.boost_txt.setVisibility(View.VISIBLE);
            holder.boost_btn.setEnabled(true);
        }

        // The reaction button comes first, then the summary from server totals only (addReaction
        // false), then a new popup for this bind.
        checkForReaction(context, holder);

        updateSummaryReaction(context, holder, false);

        initTouchPopupReaction(context, holder);

    }

    /**
     * Distinct view type id for FastAdapter; HeaderPost returns another id, so the two rows never
     * share ViewHolders.
     */
    @Override
    public int getType() {
        return R.id.fastAdapter_feed_item_id;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_post;
    }

    /**
     * FastAdapter calls this with a view inflated from getLayoutRes.
     */
    @Override
    public Post.ViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }

    /**
     * our ViewHolder
     */

    static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Views are looked up once per holder and reused on every bind.
         */
        private ImageView mProfile_img_feed;
        private ImageButton mMenu_feed;
        private LinearLayout mLinear_username_time, boost_btn;
        private TextView mFeed_username, mFeed_time, mFeed_msg,
                mFeed_nbr_comments, numberReactions, boost_txt;
        private LinearLayout reactBtnClick;
        private ImageView img_current_reaction, imgReactLove, imgReactLaugh, imgReactNo, boost_img;
        private TextView reactBtnText;

        ViewHolder(View view) {
            super(view);

            mProfile_img_feed = view.findViewById(R.id.profile_img_feed);
            mMenu_feed = view.findViewById(R.id.menu_feed);
            mLinear_username_time = view.findViewById(R.id.linear_username_time);
            // The name and time are looked up inside their container, the reaction icons inside
            // linear_reactions, and the button parts inside react_btn and boost_btn.
            mFeed_username = mLinear_username_time.findViewById(R.id.feed_username);
            mFeed_time = mLinear_username_time.findViewById(R.id.feed_time);
            mFeed_msg = view.findViewById(R.id.feed_msg);
            mFeed_nbr_comments = view.findViewById(R.id.feed_nbr_comments);
            numberReactions = view.findViewById(R.id.reactions_number);
            LinearLayout reactionsGroup = view.findViewById(R.id.linear_reactions);
            imgReactLove = reactionsGroup.findViewById(R.id.img_react_love);
            imgReactLaugh = reactionsGroup.findViewById(R.id.img_react_laugh);
            imgReactNo = reactionsGroup.findViewById(R.id.img_react_no);

            reactBtnClick = view.findViewById(R.id.react_btn);
            img_current_reaction = reactBtnClick.findViewById(R.id.img_current_reaction);
            reactBtnText = reactBtnClick.findViewById(R.id.react_btn_text);

            boost_btn = view.findViewById(R.id.boost_btn);
            boost_txt = boost_btn.findViewById(R.id.boost_txt);
            boost_img = boost_btn.findViewById(R.id.img_boost);
        }
    }

    /**
     * Click hook for the overflow menu; it binds only to Post holders and passes other holder
     * types to the base class.
     */
    public static class MenuBtnClick extends ClickEventHook<IItem> {
        @Override
        public List<View> onBindMany(RecyclerView.ViewHolder viewHolder) {
            if (viewHolder instanceof ViewHolder) {
                return EventHookUtil.toList(((ViewHolder) viewHolder).mMenu_feed);
            }
            return super.onBindMany(viewHolder);
        }

        @Override
        public void onClick(View view, int position, FastAdapter<IItem> fastAdapter, IItem item) {
            // The clicked item is cast to Post and set as the dialog's target; the dialog is shown
            // only if it is not already showing.
            MenuDialog menuDialog = new MenuDialog(view.getContext());
            menuDialog.setTarget((Post) item, null, null, null);
            if (!menuDialog.isShowing()) {
                menuDialog.show();
            }
        }
    }

    /**
     * Opens the author's profile from either the avatar or the name.
     */
    public static class ProfileImgClick extends ClickEventHook<IItem> {
        @Override
        public List<View> onBindMany(RecyclerView.ViewHolder viewHolder) {
            if (viewHolder instanceof ViewHolder) {
                return EventHookUtil.toList(((ViewHolder) viewHolder).mProfile_img_feed, ((ViewHolder) viewHolder).mFeed_username);
            }
            return super.onBindMany(viewHolder);
        }

        @Override
        public void onClick(View view, int position, FastAdapter<IItem> fastAdapter, IItem item) {
            Post post = (Post) item;
            // Anonymous posts ignore the click; otherwise the author id is sent as the "id" extra.
            if(post.getCreatedBy() != null) {
                view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.scale));
                Intent intent = new Intent(view.getContext(), ProfileActivity.class);
                intent.putExtra("id", post.getCreatedBy().getId());
                view.getContext().startActivity(intent);
            }
        }
    }

    /**
     * Handles the boost button. A user without gold gets the upsell dialog. A gold user is limited
     * to one boost per 1440 minutes (24 hours), measured from a stored timestamp.
     */
    public static class BoostClick extends ClickEventHook<IItem> {
        @Override
        public List<View> onBindMany(RecyclerView.ViewHolder viewHolder) {
            if (viewHolder instanceof ViewHolder) {
                return EventHookUtil.toList(((ViewHolder) viewHolder).boost_btn);
            }
            return super.onBindMany(viewHolder);
        }

        @Override
        public void onClick(View view, int position, FastAdapter<IItem> fastAdapter, IItem item) {
            view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.scale));

            if(!GlobalApp.isGold()) {
                PheedGoldDialogFragment dialog = new PheedGoldDialogFragment();
                // The cast assumes the row's context is an AppCompatActivity, because the dialog
                // needs its support fragment manager.
                dialog.show(((AppCompatActivity) view.getContext()).getSupportFragmentManager(), "fragment_dialog_pheed_gold");
            } else {
                // 0 means no boost is recorded, so the time check is skipped. Example: a boost 600
                // minutes ago gives 600 < 1440, so only the toast is shown.
                long lastBoostDate = GlobalApp.getPreferences().getLong("last_boost_date_shared", 0L);
                if(lastBoostDate > 0 && com.elvalio.utils.DateUtils.minutesBetween(lastBoostDate, com.elvalio.utils.DateUtils.getUtcNow().getTime()) < 1440) {
                    GlobalApp.showToast(view.getContext(), view.getContext().getString(R.string.already_boost_one_post));
                } else {
                    String url = String.format(GlobalApp.BOOST_POST_ENDPOINT[1], ((Post) item).getId());
                    // The request times out after 4000 ms; a timeout arrives as a non-null e and
                    // is handled like any other error.
                    Ion.with(view.getContext()).load(GlobalApp.BOOST_POST_ENDPOINT[0], url)
                            .setTimeout(4000)
                            .setHeader("token", GlobalApp.getToken())
                            .asJsonObject()
                            .withResponse()
                            .setCallback((e, result) -> {

                                // An HTTP 204 shows the already-boosted toast. An error or a status
                                // other than 200 resets the stored date to 0, which lifts the
                                // 24-hour block so the user can try again.
                                if (e == null && result.getHeaders().code() == 204) {
                                    GlobalApp.showToast(view.getContext(), view.getContext().getString(R.string.already_boost_one_post));
                                } else if (e != null || result.getHeaders().code() != 200) {
                                    GlobalApp.getPreferences().edit().putLong("last_boost_date_shared", 0).apply();
                                }
                                // Only a 200 boosted the post: else its row is bound unboosted again.
                                if (e != null || result.getHeaders().code() != 200) {
                                    ((Post) item).setBoosted(false);
                                    // Rebinding through bindView shows the boost label and enables
                                    // the button again.
                                    fastAdapter.notifyAdapterItemChanged(position);
                                }
                            });
                    ((Post) item).setBoosted(true);
                    // view is this row's boost button
                    view.setVisibility(View.VISIBLE);
                    // boost_txt sits inside boost_btn, and the clicked view is that button, so it
                    // is found from view.
                    view.findViewById(R.id.boost_txt).setVisibility(View.GONE);
                    view.setEnabled(false);
                    // Stores the current UTC time in milliseconds, the same unit the check above
                    // reads.
                    GlobalApp.getPreferences().edit().putLong("last_boost_date_shared", com.elvalio.utils.DateUtils.getUtcNow().getTime()).apply();
                }
            }
        }
    }

    /**
     * Reads fields in the exact order writeToParcel writes them; the presence byte decides whether
     * an int follows for commentsCount.
     */
    protected Post(Parcel in) {
        this.id = in.readString();
        if (in.readByte() == 0) {
            this.commentsCount = null;
        } else {
            this.commentsCount = in.readInt();
        }
        this.text = in.readString();
        this.createdBy = in.readParcelable(Profile.class.getClassLoader());
        this.updatedAt = in.readString();
        this.createdAt = in.readString();
        this.notifEnabled = in.readByte() != 0;
        this.totalReactions = in.readInt();
        this.totalAhah = in.readInt();
        this.totalNo = in.readInt();
        this.totalLoves = in.readInt();
        this.isLove = in.readByte() != 0;
        this.isAhah = in.readByte() != 0;
        this.isNo = in.readByte() != 0;
        this.isBoosted = in.readByte() != 0;
        // Restores the last sent reaction index so that a later toggle-off can name the reaction
        // it removes.
        this.mPreviousReaction = in.readInt();
    }

    /**
     * Header row at the top of the feed with the current user's picture; it holds no data of its
     * own.
     */
    public static class HeaderPost extends AbstractItem<HeaderPost, HeaderPost.ViewHolder> {

        @Override
        public void bindView(ViewHolder holder, List<Object> payloads) {
            super.bindView(holder, payloads);

            Context context = holder.itemView.getContext();
            String profile_pic = "";

            // Checks three stored picture keys in a fixed order and uses the first non-empty one;
            // if all are empty, the anonymous drawable is shown.
            if (!GlobalApp.getPreferences().getString("bitmoji_avatar", "").isEmpty()) {
                profile_pic = GlobalApp.getPreferences().getString("bitmoji_avatar", "");
            } else if (!GlobalApp.getPreferences().getString("thumbnail_photo_shared", "").isEmpty()) {
                profile_pic = GlobalApp.getPreferences().getString("thumbnail_photo_shared", "");
            } else if (!GlobalApp.getPreferences().getString("photo_shared", "").isEmpty()) {
                profile_pic = GlobalApp.getPreferences().getString("photo_shared", "");
            }

            if (!profile_pic.isEmpty()) {

                    // The picture is center-cropped and shown without a fade animation.
                    Glide.with(context)
                            .load(profile_pic)
                            .centerCrop()
                            .dontAnimate()
                            .into(holder.mProfile_img_feed);
            } else {
                holder.mProfile_img_feed.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_anonymous));
            }
        }

        @Override
        public int getType() {
            return R.id.fastAdapter_feed_header_item_id;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.item_feed_header;
        }

        @Override
        public ViewHolder getViewHolder(View v) {
            return new ViewHolder(v);
        }

        /**
         * A non-static inner class, so each holder keeps a reference to the HeaderPost that
         * created it.
         */
        class ViewHolder extends RecyclerView.ViewHolder {

            private CircleImageView mProfile_img_feed;

            ViewHolder(View view) {
                super(view);

                mProfile_img_feed = view.findViewById(R.id.profile_pic_header_feed);
            }

        }
    }

}
