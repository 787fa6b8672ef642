/*
 * Holds one user's profile as read from JSON by Jackson, and also serves as a FastAdapter list
 * item that draws that profile into the item_profile layout. Follower and following counts are
 * filled for every item; the rest is filled only for an item tagged "Header", from the stored
 * preferences when its id is the signed-in user's and from the object's own fields otherwise. The
 * nested click hooks each pick their views from the ViewHolder in onBindMany and act on the
 * clicked item: they open follower or following lists, toggle following with a network request,
 * open the share dialog, or open an add link. The object can also be written to and rebuilt from a
 * Parcel, with both directions using one fixed field order.
 */
package com.elvalio.objects;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.mikepenz.fastadapter.utils.EventHookUtil;
import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.elvalio.dialogs2.ShareDialog;
import com.elvalio.main.activities.FollowerFollowingActivity;
import com.elvalio.main.activities.MainActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Unknown JSON keys are skipped rather than making deserialization fail, so the server can send
 * fields this class does not declare.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Profile extends AbstractItem<Profile, Profile.ViewHolder> implements Parcelable {

    @JsonProperty("_id")
    private String id;
    @JsonProperty("displayName")
    private String displayName;
    @JsonProperty("bitmojiAvatarUrl")
    private String bitmojiAvatarUrl;
    @JsonProperty("thumbnail")
    private String thumbnail;
    @JsonProperty("username")
    private String username;
    @JsonProperty("age")
    private int age;
    @JsonProperty("region")
    private String region;
    @JsonProperty("birthdate")
    private String birthdate;
    @JsonProperty("isGold")
    private boolean isGold;
    @JsonProperty("bio")
    private String bio;
    @JsonProperty("isBlocked")
    private boolean isBlocked;
    @JsonProperty("isFrozen")
    private boolean isFrozen;
    @JsonProperty("notificationsEnabled")
    private List<String> notificationsEnabled;
    @JsonProperty("isBisounours")
    private boolean isBisounours;
    @JsonProperty("photos")
    private List<String> photos;
    @JsonProperty("totalFollowers")
    private int totalFollowers;
    @JsonProperty("totalFollowing")
    private int totalFollowing;
    @JsonProperty("isFollowed")
    private boolean isFollowed;
    @JsonProperty("isAdmin")
    private boolean isAdmin;

    /**
     * Starts every String empty, both lists empty, numbers at zero and flags false, so Jackson,
     * which builds through this constructor, leaves these values in place for any key missing from
     * the JSON; bindView relies on bio not being null here.
     */
    public Profile(){
        notificationsEnabled = new ArrayList<String>();
        isBisounours = false;
        photos = new ArrayList<String>();
        totalFollowers = 0;
        totalFollowing = 0;
        id = "";
        displayName = "";
        thumbnail = "";
        username = "";
        bitmojiAvatarUrl = "";
        age = 0;
        birthdate = "";
        region = "";
        isGold = false;
        isFollowed = false;
        bio = "";
        isAdmin = false;
        isBlocked = false;
        isFrozen = false;
    }

    @JsonProperty("displayName")
    public String getDisplayName() {
        return displayName;
    }

    @JsonProperty("displayName")
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @JsonProperty("thumbnail")
    public String getThumbnail() {
        return thumbnail;
    }

    @JsonProperty("thumbnail")
    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public boolean getGold() {
        return isGold;
    }

    public void setGold(boolean gold) {
        isGold = gold;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }


    public String getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(String birthdate) {
        this.birthdate = birthdate;
    }

    /**
     * Writes the given value into age, the same field setAge writes; birthdate is left unchanged.
     */
    public void setBirthday(int days) {
        this.age = days;
    }

    @JsonProperty("_id")
    public String getId() {
        return id;
    }

    @JsonProperty("_id")
    public void setId(String id) {
        this.id = id;
    }

    public String getBitmojiAvatarUrl() {
        return bitmojiAvatarUrl;
    }

    public void setBitmojiAvatarUrl(String bitmojiAvatarUrl) {
        this.bitmojiAvatarUrl = bitmojiAvatarUrl;
    }

    @JsonProperty("notificationsEnabled")
    public List<String> getNotificationsEnabled() {
        return notificationsEnabled;
    }

    @JsonProperty("notificationsEnabled")
    public void setNotificationsEnabled(List<String> notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }

    /**
     * This annotated pair maps the JSON key "isBisounours"; getBisounours and setBisounours below
     * read and write the same field, and passing null to either setter throws a
     * NullPointerException when it is unboxed to the primitive.
     */
    @JsonProperty("isBisounours")
    public Boolean getIsBisounours() {
        return isBisounours;
    }

    @JsonProperty("isBisounours")
    public void setIsBisounours(Boolean isBisounours) {
        this.isBisounours = isBisounours;
    }

    public Boolean getBisounours() {
        return isBisounours;
    }

    public void setBisounours(Boolean bisounours) {
        isBisounours = bisounours;
    }

    @JsonProperty("photos")
    public List<String> getPhotos() {
        return photos;
    }

    @JsonProperty("photos")
    public void setPhotos(List<String> photos) {
        this.photos = photos;
    }

    /**
     * The count is stored as an int and boxed on the way out; a null passed to the setter throws
     * when it is unboxed.
     */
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

    /**
     * isFollowed and getFollowed return the same flag, which bindView and FollowBtnClick both read
     * and write.
     */
    public boolean isFollowed() {
        return isFollowed;
    }

    public boolean getFollowed() {
        return isFollowed;
    }

    public void setFollowed(boolean followed) {
        isFollowed = followed;
    }

    public boolean getAdmin() {
        return isAdmin;
    }

    /**
     * Takes a Boolean but stores a primitive, so null throws on unboxing, as with setBlocked.
     */
    public void setAdmin(Boolean admin) {
        isAdmin = admin;
    }

    /**
     * Alias pair for bitmojiAvatarUrl; both names read and write the same field as
     * getBitmojiAvatarUrl and setBitmojiAvatarUrl.
     */
    public String getBitmojiAvatar() {
        return bitmojiAvatarUrl;
    }
    public void setBitmojiAvatar(String bitmojiAvatar) {
        this.bitmojiAvatarUrl = bitmojiAvatar;
    }

    public boolean isFrozen() {
        return isFrozen;
    }

    public void setFrozen(boolean frozen) {
        isFrozen = frozen;
    }

    public boolean getBlocked() {
        return isBlocked;
    }
    public void setBlocked(Boolean blocked) {
        isBlocked = blocked;
    }

    /**
     * Called by FastAdapter each time a row is bound to a holder; because only the "Header" branch
     * sets names, photos, bio and buttons, an item with any other tag shows just the two counts.
     */
    @Override
    public void bindView(ViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);
        Context ctx = holder.itemView.getContext();
        // A negative count is shown as 0, so totalFollowers of -1 displays "0" while the field
        // keeps -1.
        if (this.totalFollowers < 0) {
            holder.nbr_follower.setText(String.valueOf(0));
        } else {
            holder.nbr_follower.setText(String.valueOf(this.totalFollowers));
        }
        if (this.totalFollowing < 0) {
            holder.nbr_following.setText(String.valueOf(0));
        } else {
            holder.nbr_following.setText(String.valueOf(this.totalFollowing));
        }
        // The tag is compared as text, so any tag object whose String.valueOf gives "Header" takes
        // this branch, and a null tag skips it.
        Object tag = this.getTag();
        if (tag != null && String.valueOf(tag).equals("Header")) {
            // Own profile: use the values stored in the preferences
            if (Objects.equals(GlobalApp.getPreferences().getString("id_user_shared", ""), id)) {
                // For the user's own profile, the name, display name, avatar and bio come from
                // preferences, not from the fields of this object.
                holder.txt_username.setText(GlobalApp.getPreferences().getString("name", ""));
                holder.txt_fullname.setText(GlobalApp.getPreferences().getString("display_name", ""));
                // INVISIBLE rather than GONE, so the button keeps its space in the header layout
                // on the user's own profile.
                holder.btn_follow.setVisibility(View.INVISIBLE);
                // The avatar stored under "bitmoji_avatar" wins; if it is empty, "photo_shared" is
                // used; if both are empty, Glide is given an empty string.
                String photoToLoad = "";
                if (!GlobalApp.getPreferences().getString("bitmoji_avatar", "").isEmpty()) {
                    photoToLoad = GlobalApp.getPreferences().getString("bitmoji_avatar", "");
                } else if (!GlobalApp.getPreferences().getString("photo_shared", "").isEmpty()) {
                    photoToLoad = GlobalApp.getPreferences().getString("photo_shared", "");
                }
                Glide.with(ctx).load((photoToLoad))
                        .fitCenter()
                        .dontAnimate()
                        .into(holder.img_snap);
                // The large picture is loaded only when "photo_shared" is non-empty, so with no
                // stored photo the view keeps whatever it already shows.
                if (!GlobalApp.getPreferences().getString("photo_shared", "").isEmpty()) {
                    Glide.with(ctx).load((GlobalApp.getPreferences().getString("photo_shared", "")))
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .dontAnimate()
                            .into(holder.img_profile_picture);
                }
                // An empty bio hides the view entirely; otherwise the text is shown with leading
                // and trailing spaces trimmed.
                if (GlobalApp.getPreferences().getString("bio_shared", "").isEmpty()) {
                    holder.txt_bio.setVisibility(View.GONE);
                } else {
                    holder.txt_bio.setVisibility(View.VISIBLE);
                    holder.txt_bio.setText(GlobalApp.getPreferences().getString("bio_shared", "").trim());
                }
            } else {
                // Another user's profile: the text comes from this object, and img_snap is not
                // loaded in this branch.
                holder.txt_username.setText(this.username);
                holder.txt_fullname.setText(this.displayName);
                // Only the first entry of photos is shown; a null or empty list leaves the picture
                // untouched.
                if (this.photos != null && !this.photos.isEmpty()) {
                    Glide.with(ctx)
                            .load(this.photos.get(0))
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .dontAnimate()
                            .into(holder.img_profile_picture);
                }
                if (this.bio.isEmpty()) {
                    holder.txt_bio.setVisibility(View.GONE);
                } else {
                    holder.txt_bio.setVisibility(View.VISIBLE);
                    holder.txt_bio.setText(this.bio.trim());
                }
                // A blocked user gets the blocked button in place of the follow button, and the
                // follow state is not shown.
                if (this.isBlocked) {
                    holder.btn_follow.setVisibility(View.GONE);
                    holder.btn_blocked.setVisibility(View.VISIBLE);
                } else {
                    holder.btn_follow.setVisibility(View.VISIBLE);
                    // The tag set here is what FollowBtnClick reads to choose between a follow and
                    // an unfollow request, so the text and the tag must change together.
                    if (!isFollowed) {
                        holder.btn_follow.setText(R.string.follow);
                        holder.btn_follow.setTextColor(Color.WHITE);
                        holder.btn_follow.setTag("forFollow");
                    } else {
                        holder.btn_follow.setText(R.string.followed);
                        holder.btn_follow.setTextColor(ctx.getResources().getColor(R.color.colorAccent));
                        holder.btn_follow.setTag("forUnFollow");
                    }
                }
                // Checked after the blocked case, so a frozen profile hides both the follow and
                // blocked buttons even when it is also blocked.
                if (this.isFrozen) {
                    holder.btn_follow.setVisibility(View.GONE);
                    holder.btn_blocked.setVisibility(View.GONE);
                    holder.btn_frozen.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_profile;
    }

    /**
     * FastAdapter uses this id to tell item kinds apart when choosing view types and matching
     * holders, so it must differ from the ids of other item classes in the same adapter.
     */
    @Override
    public int getType() {
        return R.id.fastAdapter_user_item_id;
    }

    @Override
    public ViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }

    /**
     * Looks up every view once per created holder; the click hooks below reach these private
     * fields directly because they are nested in the same outer class.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView img_profile_picture;
        private RelativeLayout header_profile_info;
        private TextView nbr_follower;
        private TextView nbr_following;
        private TextView txt_follower;
        private TextView txt_following;
        private ImageButton btnShareSnap;
        private TextView txt_bio;
        private TextView txt_fullname;
        private Button btn_follow;
        private Button btn_blocked;
        private Button btn_frozen;
        private LinearLayout linear_snap;
        private TextView txt_username;
        private CircleImageView img_snap;

        ViewHolder(View view) {
            super(view);
            this.img_profile_picture = view.findViewById(R.id.img_profile_picture);
            this.header_profile_info = view.findViewById(R.id.header_profile_info);
            this.nbr_follower = view.findViewById(R.id.nbr_follower);
            this.nbr_following = view.findViewById(R.id.nbr_following);
            this.txt_follower = view.findViewById(R.id.txt_followers);
            this.txt_following = view.findViewById(R.id.txt_following);
            this.btnShareSnap = view.findViewById(R.id.btnShareSnap);
            this.txt_bio = view.findViewById(R.id.txt_bio);
            // These views are searched inside header_profile_info, and the next three inside
            // linear_img_snap, so those containers must exist in item_profile or the lookups on
            // them throw.
            this.txt_fullname = header_profile_info.findViewById(R.id.txt_fullname);
            this.btn_follow = header_profile_info.findViewById(R.id.btn_follow);
            this.btn_blocked = header_profile_info.findViewById(R.id.btn_blocked);
            this.btn_frozen = header_profile_info.findViewById(R.id.btn_frozen);
            this.linear_snap = header_profile_info.findViewById(R.id.linear_img_snap);
            this.txt_username = linear_snap.findViewById(R.id.txt_username);
            this.img_snap = linear_snap.findViewById(R.id.img_avatar_profile);

            // Lowercases the label text taken from the layout once, when the holder is created;
            // bindView never sets these two labels.
            this.txt_follower.setText(this.txt_follower.getText().toString().toLowerCase());
            this.txt_following.setText(this.txt_following.getText().toString().toLowerCase());
        }
    }

    /**
     * Makes both the followers label and its count clickable, and opens the follower list for the
     * profile in the clicked row.
     */
    public static class FollowerDetails extends com.mikepenz.fastadapter.listeners.ClickEventHook<IItem> {
        @Override
        public List<View> onBindMany(RecyclerView.ViewHolder viewHolder) {
            if (viewHolder instanceof ViewHolder) {
                return EventHookUtil.toList(((ViewHolder) viewHolder).txt_follower, ((ViewHolder) viewHolder).nbr_follower);
            }
            // Holders of other item types get the base result, so no views of theirs are bound to
            // this hook.
            return super.onBindMany(viewHolder);
        }

        @Override
        public void onClick(View view, int position, FastAdapter<IItem> fastAdapter, IItem item) {
            Intent intent = new Intent(view.getContext(), FollowerFollowingActivity.class);
            // The cast is valid because onBindMany only returns views from this item's ViewHolder;
            // the "for" extra is "followers" here and "followings" in FollowingDetails.
            intent.putExtra("id", ((Profile) item).getId());
            intent.putExtra("for", "followers");
            view.getContext().startActivity(intent);
        }
    }

    public static class FollowingDetails extends com.mikepenz.fastadapter.listeners.ClickEventHook<IItem> {
        @Override
        public List<View> onBindMany(RecyclerView.ViewHolder viewHolder) {
            if (viewHolder instanceof ViewHolder) {
                return EventHookUtil.toList(((ViewHolder) viewHolder).txt_following, ((ViewHolder) viewHolder).nbr_following);
            }
            return super.onBindMany(viewHolder);
        }

        @Override
        public void onClick(View view, int position, FastAdapter<IItem> fastAdapter, IItem item) {
            Intent intent = new Intent(view.getContext(), FollowerFollowingActivity.class);
            intent.putExtra("id", ((Profile) item).getId());
            intent.putExtra("for", "followings");
            view.getContext().startActivity(intent);
        }
    }

    /**
     * Acts as both the click hook and the Ion callback, so one instance receives the result of
     * every follow or unfollow request it starts.
     */
    public static class FollowBtnClick extends com.mikepenz.fastadapter.listeners.ClickEventHook<IItem> implements FutureCallback<Response<JsonObject>> {
        @Override
        public List<View> onBindMany(RecyclerView.ViewHolder viewHolder) {
            if (viewHolder instanceof ViewHolder) {
                return EventHookUtil.toList(((ViewHolder) viewHolder).btn_follow);
            }
            return super.onBindMany(viewHolder);
        }

        @Override
        public void onClick(View view, int position, FastAdapter<IItem> fastAdapter, IItem item) {
            // A button with no tag does nothing; bindView sets a tag on it whenever it shows the
            // follow button for another user.
            if (view.getTag() != null) {
                // The count view is looked up from the window's root view by id, which returns the
                // first match in that hierarchy rather than searching only the clicked row.
                View mainView = view.getRootView();
                TextView nbr_follower = mainView.findViewById(R.id.nbr_follower);
                if (String.valueOf(view.getTag()).equals("forFollow")) {
                    // The button and the count, and the profile they are bound from, are updated
                    // right away, before the request finishes, and are not rolled back if it fails.
                    // For example, a count of 12 becomes 13 on follow and goes back to 12 on
                    // unfollow. This parse throws if the text is not an integer.
                    launchTask(view.getContext(), GlobalApp.FOLLOW_USER_ENDPOINT[0], ((Profile) item).getId());
                    ((Profile) item).setFollowed(true);
                    ((Profile) item).setTotalFollowers(((Profile) item).getTotalFollowers() + 1);
                    ((Button) view).setText(R.string.followed);
                    ((Button) view).setTextColor(view.getContext().getResources().getColor(R.color.colorAccent));
                    view.setTag("forUnFollow");
                    if (nbr_follower != null) {
                        nbr_follower.setText(String.valueOf(Integer.valueOf(nbr_follower.getText().toString()) + 1));
                    }
                } else {
                    // Any non-null tag other than "forFollow" is treated as an unfollow; it sends
                    // the request method at index 1 and lowers the stored and displayed counts by
                    // one.
                    launchTask(view.getContext(), GlobalApp.FOLLOW_USER_ENDPOINT[1], ((Profile) item).getId());
                    ((Profile) item).setFollowed(false);
                    ((Profile) item).setTotalFollowers(((Profile) item).getTotalFollowers() - 1);
                    ((Button) view).setText(R.string.follow);
                    ((Button) view).setTextColor(Color.WHITE);
                    view.setTag("forFollow");
                    if (nbr_follower != null) {
                        nbr_follower.setText(String.valueOf(Integer.valueOf(nbr_follower.getText().toString()) - 1));
                    }
                }
            }
        }

        // Index 0/1 hold the request method for follow/unfollow, index 2 the URL prefix
        private void launchTask(Context ctx, String method, String id) {
            // The request URL is the prefix at index 2 followed by the profile id, and the token
            // header is read at the moment of the call.
            Ion.with(ctx).load(method, (GlobalApp.FOLLOW_USER_ENDPOINT[2]).concat(id))
                    .setHeader("token", GlobalApp.getToken())
                    .asJsonObject()
                    .withResponse()
                    .setCallback(this);
        }

        /**
         * Only a 204 status with no exception is logged; any exception or other status produces no
         * effect, and the values already changed in onClick remain as set.
         */
        @Override
        public void onCompleted(Exception e, Response<JsonObject> response) {
            if (e == null) {
                if (response.getHeaders().code() == 204) {
                    GlobalApp.logDebug(FollowBtnClick.class.getSimpleName(), "Task follow/unFollow ok");
                }
            }
        }
    }

    /**
     * Binds only the share button; the animation plays on every click, but the share dialog is
     * shown only inside MainActivity.
     */
    public static class SnapClick extends com.mikepenz.fastadapter.listeners.ClickEventHook<IItem> {
        @Override
        public List<View> onBindMany(RecyclerView.ViewHolder viewHolder) {
            if (viewHolder instanceof ViewHolder) {
                return EventHookUtil.toList(((ViewHolder) viewHolder).btnShareSnap);
            }
            return super.onBindMany(viewHolder);
        }

        @Override
        public void onClick(View v, int position, FastAdapter<IItem> fastAdapter, IItem item) {
            v.startAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.scale));
            // The share dialog opens only when the row sits in MainActivity (the profile tab).
            Context context = v.getContext();
            if (context instanceof MainActivity) {
                Dialog dialogShareSnap = new ShareDialog(context);
                if (!dialogShareSnap.isShowing()) {
                    dialogShareSnap.show();
                }
            }
        }
    }

    /**
     * Makes the avatar and username area open an add link for the profile's username.
     */
    public static class SnapAdd extends com.mikepenz.fastadapter.listeners.ClickEventHook<IItem> {
        @Override
        public List<View> onBindMany(RecyclerView.ViewHolder viewHolder) {
            if (viewHolder instanceof ViewHolder) {
                return EventHookUtil.toList(((ViewHolder) viewHolder).linear_snap);
            }
            return super.onBindMany(viewHolder);
        }

        @Override
        public void onClick(View v, int position, FastAdapter<IItem> fastAdapter, IItem item) {
            // The first attempt restricts the intent to one installed package; if starting it
            // throws, for example because no activity is found for it, the second attempt drops
            // the package so any app handling the scheme can open the link.
            try {
                Intent sIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("snapchat://add/".concat(((Profile) item).getUsername())));
                sIntent.setPackage("com.snapchat.android");
                v.getContext().startActivity(sIntent);
            } catch (Exception e) {
                // If this attempt also throws, a toast is shown instead, so a failed click never
                // ends in an uncaught exception; a null username makes concat throw in both
                // attempts and also ends in the toast.
                try {
                    Intent sIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("snapchat://add/".concat(((Profile) item).getUsername())));
                    v.getContext().startActivity(sIntent);
                } catch (Exception ex) {
                    GlobalApp.showToast(v.getContext(), v.getContext().getString(R.string.no_browser_to_open_link));
                }
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in a fixed order that the Parcel constructor must read in the same order;
     * changing one without the other shifts every later value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean is stored as one byte, 1 for true and 0 for false, and is read back as true
        // for any byte other than 0.
        dest.writeByte(this.isBisounours ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isGold ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isAdmin ? (byte) 1 : (byte) 0);
        // A null list or string is written with a marker that reads back as null, so nulls survive
        // the round trip.
        dest.writeStringList(this.notificationsEnabled);
        dest.writeStringList(this.photos);
        dest.writeString(this.region);
        dest.writeInt(this.totalFollowers);
        dest.writeInt(this.totalFollowing);
        dest.writeString(this.id);
        dest.writeString(this.displayName);
        dest.writeString(this.bitmojiAvatarUrl);
        dest.writeString(this.thumbnail);
        dest.writeString(this.username);
        dest.writeInt(this.age);
        dest.writeString(this.birthdate);
        dest.writeByte(this.isFollowed ? (byte) 1 : (byte) 0);
        dest.writeString(this.bio);
        dest.writeByte(this.isBlocked ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isFrozen ? (byte) 1 : (byte) 0);
    }

    /**
     * Mirrors writeToParcel field by field; it does not run the no-argument constructor, so no
     * defaults are applied here.
     */
    protected Profile(Parcel in) {
        this.isBisounours = in.readByte() != 0;
        this.isGold = in.readByte() != 0;
        this.isAdmin = in.readByte() != 0;
        this.notificationsEnabled = in.createStringArrayList();
        this.photos = in.createStringArrayList();
        this.region = in.readString();
        this.totalFollowers = in.readInt();
        this.totalFollowing = in.readInt();
        this.id = in.readString();
        this.displayName = in.readString();
        this.bitmojiAvatarUrl = in.readString();
        this.thumbnail = in.readString();
        this.username = in.readString();
        this.age = in.readInt();
        this.birthdate = in.readString();
        this.isFollowed = in.readByte() != 0;
        this.bio = in.readString();
        this.isBlocked = in.readByte() != 0;
        this.isFrozen = in.readByte() != 0;
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild Profile objects and arrays
     * from a Parcel.
     */
    public static final Parcelable.Creator<Profile> CREATOR = new Parcelable.Creator<Profile>() {
        @Override
        public Profile createFromParcel(Parcel source) {
            return new Profile(source);
        }

        @Override
        public Profile[] newArray(int size) {
            return new Profile[size];
        }
    };
}
