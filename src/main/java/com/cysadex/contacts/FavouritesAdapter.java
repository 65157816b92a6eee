/*
 * Shows favourite contacts and groups as rows of a RecyclerView and reports taps on them. The
 * owner pushes a new list through onFavouritesUpdate, and each bind hands one model to a view
 * holder. Every holder forwards avatar clicks into one shared subject, which callers read,
 * throttled, through onItemClick. Long presses instead open the context menu of the attached
 * ContextMenuRecyclerView, and that menu's handlers can use getContactListData to convert the
 * model at a position.
 */
package com.cysadex.contacts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cysadex.avatar.IDContactImageLoader;
import com.cysadex.contacts.frontend.ContactsListData;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.util.frontend.ContextMenuRecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Adapter used to populate favourites data in a
 * {@link RecyclerView}.
 */
public final class FavouritesAdapter extends RecyclerView.Adapter<FavouritesAdapter.FavouriteViewHolder> {

    /**
     * Window for throttleFirst in onItemClick: with taps at 0, 100 and 350 ms, the taps at 0 and
     * 350 are emitted and the one at 100 is dropped.
     */
    private static final long CLICK_THROTTLE_WINDOW_MILLIS = 300L;

    private List<FavouriteViewModel> favouritesList = new ArrayList<>();
    /**
     * Set only in onAttachedToRecyclerView, so it stays null until the adapter is attached; each
     * bind passes it to the holder for long presses.
     */
    private ContextMenuRecyclerView recyclerView;
    /**
     * As a PublishSubject this does not replay earlier items, so a new subscriber to onItemClick
     * only gets clicks made after it subscribes. All view holders push into this one subject.
     */
    private final Subject<FavouriteViewModel> onItemClickSubject = PublishSubject.create();
    private final IDContactImageLoader imageLoader;

    public FavouritesAdapter(IDContactImageLoader contactImageLoader) {
        this.imageLoader = contactImageLoader;
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The cast requires the adapter to be attached to a ContextMenuRecyclerView; any other
        // RecyclerView makes it throw ClassCastException.
        this.recyclerView = (ContextMenuRecyclerView) recyclerView;
    }


    @Override
    public FavouriteViewHolder onCreateViewHolder(ViewGroup parent,
                                                  int position) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rv_favourite_item, parent, false);

        return new FavouriteViewHolder(itemView, onItemClickSubject, imageLoader);
    }

    @Override
    public void onBindViewHolder(FavouriteViewHolder holder, int position) {
        holder.setItem(favouritesList.get(position), recyclerView);
    }

    @Override
    public int getItemCount() {
        return favouritesList.size();
    }

    /**
     * Set new favourites list data in the adapter, and notify
     * the UI.
     */
    public void onFavouritesUpdate(List<FavouriteViewModel> newFavourites) {
        // The passed list is stored as is rather than copied, so later changes made by the caller
        // show through getItemCount and binding.
        favouritesList = newFavourites;
        // Expiring the loader's cache before notifyDataSetChanged means the rebinding that follows
        // runs after the expiry.
        imageLoader.expireCache();
        notifyDataSetChanged();
    }

    public Observable<FavouriteViewModel> onItemClick() {
        // hide() returns a plain Observable, so subscribers cannot cast it back to the Subject and
        // push clicks into it.
        return onItemClickSubject.hide().
                throttleFirst(CLICK_THROTTLE_WINDOW_MILLIS, TimeUnit.MILLISECONDS);
    }

    /**
     * The position must be within the current list or List.get throws; a null entry gives null.
     */
    public ContactsListData getContactListData(int position) {
        FavouriteViewModel favourite = favouritesList.get(position);
        if (favourite != null) {
            // Groups get only id and name; other entries also need a non-null lookup URI, since
            // toString is called on it.
            if (favourite.isGroup()) {
                return new ContactsListData(
                        favourite.getContactId(),
                        favourite.getName()
                );
            } else {
                return new ContactsListData(
                        favourite.getContactId(),
                        favourite.getLookupUri().toString(),
                        favourite.getName(),
                        favourite.getJid(),
                        favourite.isGroup()
                );
            }
        }
        return null;
    }

    /**
     * Holds the child views of one row and rebinds them through setItem each time the RecyclerView
     * reuses it.
     */
    static final class FavouriteViewHolder extends RecyclerView.ViewHolder {

        final CircleImageView favouriteContactAvatar;
        final TextView favouriteContactName;
        final FrameLayout favouriteAvatarContainer;
        final TextView favouriteContactInitials;
        final ImageView favouritePresenceIndicator;

        private final Subject<FavouriteViewModel> clickSubject;
        private final IDContactImageLoader imageLoader;

        public FavouriteViewHolder(View itemView,
                                   Subject<FavouriteViewModel> clickSubject,
                                   IDContactImageLoader imageLoader) {
            super(itemView);
            this.clickSubject = clickSubject;
            this.imageLoader = imageLoader;
            favouriteContactAvatar =
                    itemView.findViewById(R.id.iv_favourite_avatar);
            favouriteContactName =
                    itemView.findViewById(R.id.tv_favourite_name);
            favouriteAvatarContainer =
                    itemView.findViewById(R.id.favourite_avatar_container);
            favouriteContactInitials =
                    itemView.findViewById(R.id.tv_favourite_initials);
            favouritePresenceIndicator =
                    itemView.findViewById(R.id.iv_favourite_presence_indicator);
        }

        public void setItem(FavouriteViewModel favouriteItem,
                            ContextMenuRecyclerView recyclerView) {

            if (favouriteItem.isGroup()) {
                imageLoader.setContactImage(null, favouriteContactAvatar);
                // INVISIBLE rather than GONE keeps the indicator's space, so group and contact
                // rows lay out alike.
                favouritePresenceIndicator.setVisibility(View.INVISIBLE);
            } else {
                imageLoader.setContactImage(favouriteItem.getContactId(), favouriteContactAvatar);
                if (favouriteItem.getPresenceLevel() != null) {
                    favouritePresenceIndicator.setVisibility(View.VISIBLE);
                    // The presence level picks the level of the indicator drawable; a null level
                    // hides the indicator instead.
                    favouritePresenceIndicator.setImageLevel(favouriteItem.getPresenceLevel());
                } else {
                    favouritePresenceIndicator.setVisibility(View.INVISIBLE);
                }
            }

            favouriteContactInitials.setText(favouriteItem.getInitials());
            favouriteContactName.setText(favouriteItem.getName());

            // Listeners are set again on each bind because holders are reused; each lambda
            // captures the item bound now, so a click reports that row's current model.
            favouriteAvatarContainer.setOnClickListener((view -> clickSubject.onNext(favouriteItem)));
            favouriteAvatarContainer.setOnLongClickListener((view -> {
                recyclerView.openContextMenu(this.itemView);
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true;
            }));
        }
    }
}
