/*
 * A user record that Jackson fills from JSON, that passes between Android components as a
 * Parcelable, and that FastAdapter shows as one list row. bindView tunes the row by the type of
 * its context: on the comments screen the avatar is forced to 40dp and the unblock button is
 * hidden, and on the search and follower/following screens the button is hidden. UnblockImgClick
 * attaches to that button and sends an unblock request with the session token. When the server
 * answers 200, it shows a toast and posts a MessageHolder on the default EventBus.
 */
package com.elvalio.objects;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.koushikdutta.ion.Ion;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.mikepenz.fastadapter.listeners.ClickEventHook;
import com.mikepenz.fastadapter.utils.EventHookUtil;
import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.elvalio.events.MessageHolder;
import com.elvalio.main.activities.CommentsActivity;
import com.elvalio.main.activities.FollowerFollowingActivity;
import com.elvalio.main.activities.SearchActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.greenrobot.eventbus.EventBus;

/**
 * Keys in the server JSON that have no matching property are skipped instead of failing the parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User extends AbstractItem<User, User.ViewHolder> implements Parcelable {


    /**
     * Every field starts at an empty or zero value, so a user built with the no-argument
     * constructor never holds null until a setter or the Parcel constructor puts one there.
     */
    @JsonProperty("photos")
    private List<String> photos = new ArrayList<>();
    @JsonProperty("totalFollowers")
    private Integer totalFollowers = 0;
    @JsonProperty("totalFollowing")
    private Integer totalFollowing = 0;
    @JsonProperty("_id")
    private String id = "";
    @JsonProperty("displayName")
    private String displayName = "";
    @JsonProperty("thumbnail")
    private String thumbnail = "";
    @JsonProperty("username")
    private String username = "";
    @JsonProperty("bitmojiAvatarUrl")
    private String bitmojiAvatar = "";
    /**
     * Carried through the parcel as a three-state byte, so null survives separately from false.
     */
    @JsonProperty("isBlocked")
    private Boolean isBlocked = false;

    private static final String TAG = User.class.getSimpleName();

    public String getBitmojiAvatar () { return this.bitmojiAvatar; }

    public void setBitmojiAvatar (String bitmojiAvatar) { this.bitmojiAvatar = bitmojiAvatar; }

    @JsonProperty("displayName")
    public String getDisplayName() {
        return displayName;
    }

    @JsonProperty("displayName")
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @JsonProperty("_id")
    public String getId() {
        return id;
    }

    @JsonProperty("_id")
    public void setId(String id) {
        this.id = id;
    }

    @JsonProperty("photos")
    public List<String> getPhotos() {
        return photos;
    }

    @JsonProperty("photos")
    public void setPhotos(List<String> photos) {
        this.photos = photos;
    }

    @JsonProperty("thumbnail")
    public String getThumbnail() {
        return thumbnail;
    }

    @JsonProperty("thumbnail")
    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    @JsonProperty("totalFollowers")
    public Integer getTotalFollowers() {
        return totalFollowers;
    }

    @JsonProperty("totalFollowers")
    public void setTotalFollowers(Integer totalFollowers) {
        this.totalFollowers = totalFollowers;
    }

    @JsonProperty("totalFollowing")
    public Integer getTotalFollowing() {
        return totalFollowing;
    }

    @JsonProperty("totalFollowing")
    public void setTotalFollowing(Integer totalFollowing) {
        this.totalFollowing = totalFollowing;
    }

    public String getUsername() { return username; }

    public void setUsername(String username){ this.username = username; }

    /*** PARCELABLE METHODS ***/

    public User() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side makes
     * every later field read the wrong bytes. Each nullable Integer is preceded by a marker byte:
     * totalFollowers = 5 is written as 0x01 then 5 and read back as 5, while null is written as
     * 0x00 alone and read back as null.
     */
    protected User(Parcel in) {
        this.id = in.readString();
        this.photos = in.createStringArrayList();
        if (in.readByte() == 0) {
            this.totalFollowers = null;
        } else {
            this.totalFollowers = in.readInt();
        }
        if (in.readByte() == 0) {
            this.totalFollowing = null;
        } else {
            this.totalFollowing = in.readInt();
        }
        this.displayName = in.readString();
        this.thumbnail = in.readString();
        this.username = in.readString();
        this.bitmojiAvatar = in.readString();
        // 0 = null, 1 = true, 2 = false
        byte isBlockedVal = in.readByte();
        // Byte 0x02 gives false because it fails the comparison with 0x01; any byte other than
        // 0x00 and 0x01 also reads as false.
        this.isBlocked = isBlockedVal == 0x00 ? null : isBlockedVal == 0x01;
    }



    /**
     * The write order here must mirror the Parcel constructor field for field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
	      dest.writeString(this.id);
        dest.writeStringList(this.photos);
        if (this.totalFollowers == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(this.totalFollowers);
        }
        if (this.totalFollowing == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(this.totalFollowing);
        }
        dest.writeString(this.displayName);
        dest.writeString(this.thumbnail);
		    dest.writeString(this.username);
        dest.writeString(this.bitmojiAvatar);
		    // Encodes null as 0x00, true as 0x01 and false as 0x02, matching the decoding in the
		    // constructor.
		    dest.writeByte((byte) (this.isBlocked == null ? 0x00 : this.isBlocked ? 0x01 : 0x02));
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no special content flags are reported.
        return 0;
    }

    /**
     * Parcelable requires this static CREATOR; Android uses it to rebuild users and arrays of
     * users from a Parcel.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * Only the listed activity types change the row; in any other context the avatar size and the
     * button's visibility stay as the layout defines them.
     */
    @Override
    public void bindView(final ViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);

        Context ctx = holder.itemView.getContext();

        if (ctx instanceof CommentsActivity) {
            // Writing the LayoutParams fields directly does not trigger a new layout pass, which
            // is why requestLayout follows.
            holder.img_profile_picture.getLayoutParams().height = ((int) GlobalApp.dpToPx(ctx, 40.0F));
            holder.img_profile_picture.getLayoutParams().width = ((int) GlobalApp.dpToPx(ctx, 40.0F));
            holder.img_profile_picture.requestLayout();
            // INVISIBLE keeps the button's space in the row, so text alignment matches rows where
            // it shows.
            holder.img_unblock_user.setVisibility(View.INVISIBLE);
        }

        if (ctx instanceof SearchActivity || ctx instanceof FollowerFollowingActivity)
            holder.img_unblock_user.setVisibility(View.INVISIBLE);

        Glide.with(ctx)
                .load(GlobalApp.getAvatarUrl(this))
                .into(holder.img_profile_picture);

        // The display name goes into the view with id details_user_username, and the username into
        // details_user_snap.
        holder.txt_username.setText(this.displayName);
        holder.txt_fullname.setText(this.username);
    }

    @Override
    public ViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }

    /**
     * Looks up the row's views once per inflated row, so bindView can reuse the references on
     * every rebind.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        private CircleImageView img_profile_picture;
        private ImageButton img_unblock_user;
        private TextView txt_username, txt_fullname;

        ViewHolder(View view) {
            super(view);
            this.img_profile_picture = view.findViewById(R.id.profile_img_details_user);
            this.img_unblock_user = view.findViewById(R.id.unblock_user);
            // Both text views are searched inside the linear_details_user container rather than
            // from the row root.
            LinearLayout linear_view = view.findViewById(R.id.linear_details_user);
            this.txt_username = linear_view.findViewById(R.id.details_user_username);
            this.txt_fullname = linear_view.findViewById(R.id.details_user_snap);
        }
    }

    /**
     * FastAdapter click hook that ties the unblock button of each User row to a server call.
     */
    public static class UnblockImgClick extends ClickEventHook<User> {

        /**
         * Index 0 of UNBLOCK_USER_ENDPOINT is passed as the HTTP method and index 1 as the URL
         * base. The user id and "/blocks" are appended to that base, so id "abc" gives base +
         * "abc/blocks". The error is checked first, so result is only read when the request
         * completed.
         */
        private void doUnBlock(Context ctx, String userId) {
            // UnBlock User
            Ion.with(ctx).load(GlobalApp.UNBLOCK_USER_ENDPOINT[0], GlobalApp.UNBLOCK_USER_ENDPOINT[1].concat(userId).concat("/blocks"))
                    .setHeader("token", GlobalApp.getToken())
                    .asJsonObject()
                    .withResponse()
                    .setCallback((e, result) -> {
                        // The toast and the refresh event wait for the server's answer; a failure
                        // leaves the user blocked and says so.
                        if (e == null && result.getHeaders().code() == 200) {
                            GlobalApp.showToast(ctx, ctx.getString(R.string.user_unblocked));
                            // The posted MessageHolder carries no data; it only signals
                            // subscribers on the default bus.
                            EventBus.getDefault().post(new MessageHolder());
                        } else {
                            GlobalApp.showToast(ctx, ctx.getString(R.string.unknown_error));
                        }
                    });
        }

        /**
         * Marks the unblock button as the view that triggers the click event.
         */
        @Override
        public List<View> onBindMany(RecyclerView.ViewHolder viewHolder) {
            // Rows with other holder types get the default view binding instead of the unblock
            // button.
            if (viewHolder instanceof ViewHolder) {
                return EventHookUtil.toList(((ViewHolder) viewHolder).img_unblock_user);
            }
            return super.onBindMany(viewHolder);
        }

        /**
         * Called for every view defined in onBindMany; unblocks the clicked user.
         *
         * @param v        the view we clicked
         * @param position the position in the adapter
         * @param adapter  the fast adapter
         * @param user     the original item
         */
        @Override
        public void onClick(View v, int position, com.mikepenz.fastadapter.FastAdapter<User> adapter, User user) {
            // With no item at the clicked position, no request is sent.
            if (user != null) {
                doUnBlock(v.getContext(), user.getId());
            }
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_any_user;
    }

    @Override
    public int getType() {
        // FastAdapter uses this id to tell this item type apart from others in the same adapter.
        return R.id.fastAdapter_details_follow_id;
    }

}
