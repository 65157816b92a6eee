/*
 * Shows a list of favourite contacts over an activity and lets the user drag one onto the overlay
 * to pick it. init must be called first: it binds views, builds the adapter and an ItemTouchHelper
 * whose swipe drawing starts a platform drag carrying the Favourite as local state, and wires
 * drop, click and exit handlers to the FavsOverlayListener. show does nothing and returns false
 * while favCount, filled by the count query started in init, is zero; otherwise it stores the
 * listener, makes the overlay visible and loads filtered favourites into the adapter. The overlay
 * hides itself on a drop onto it, on exit and on the all-contacts button.
 */
package com.cysadex.call.frontend;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.DragEvent;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cysadex.avatar.IDContactImageLoader;
import com.cysadex.avatar.ImageSize;
import com.cysadex.contacts.ContactsAccountsHelper;
import com.cysadex.contacts.FavouriteViewModel;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.favourites.db.model.Favourite;
import com.cysadex.favourites.interactor.GetFavouritesSingleUseCase;
import com.cysadex.favourites.interactor.GetFavouritesUseCase;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import de.hdodenhof.circleimageview.CircleImageView;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FavsOverlay {
    /**
     * Null until show stores one; the click and drop handlers call it directly.
     */
    private FavsOverlayListener listener;
    private GetFavouritesUseCase getFavouritesUseCase;
    private GetFavouritesSingleUseCase getFavouritesSingleUseCase;
    private final Activity activity;
    private final ContactsAccountsHelper contactsAccountsHelper;
    private RecyclerView recyclerView;
    private View cancelDropArea;
    private View openAllContactsActivityButton;
    private View favouritesOverlay;
    private View exitFavOverlayButton;
    private DragItemsFromAdapter adapter;
    private ItemTouchHelper itemTouchHelper;
    /**
     * Size of the whole favourites list, groups included, so show can proceed even when filtering
     * later leaves nothing to display.
     */
    private int favCount;

    private static final Logger log = new Logger(FavsOverlay.class);

    public FavsOverlay(Activity activity, ContactsAccountsHelper contactsAccountsHelper) {
        this.activity = activity;

        this.contactsAccountsHelper = contactsAccountsHelper;
    }

    public void init() {
        recyclerView = activity.findViewById(R.id.recycler_view);
        cancelDropArea = activity.findViewById(R.id.cancel_drag_area);

        favouritesOverlay = activity.findViewById(R.id.favourites_overlay);
        exitFavOverlayButton = activity.findViewById(R.id.exit_fav_overlay);
        openAllContactsActivityButton = activity.findViewById(R.id.open_all_contacts_activity);


        adapter = new DragItemsFromAdapter(activity);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public boolean isItemViewSwipeEnabled() {
                return true;
            }

            @Override
            public boolean isLongPressDragEnabled() {
                // With long-press drag off, a horizontal swipe is the only way to start a drag.
                return false;
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Dragging is allowed left and right, and swiping towards start and end.
                return makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, ItemTouchHelper.START | ItemTouchHelper.END);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                //Force drag and drop when swiping in the list
                itemTouchHelper.startDrag(viewHolder);
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // The visibility check lets only the first draw of a row start a drag, because the
                // row is hidden straight away. The Favourite at the row's layout position is
                // passed as local state, which is what drop handlers read; the clip data is empty.
                // Versions below N use the older startDrag call.
                View view = recyclerView.getLayoutManager().findViewByPosition(viewHolder.getAdapterPosition());
                if (view != null && view.getVisibility() == View.VISIBLE) {
                    view.setVisibility(View.GONE);
                    ClipData clipData = ClipData.newPlainText("", "");
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        view.startDragAndDrop(clipData, shadowBuilder, ((DragItemsFromAdapter) recyclerView.getAdapter()).getItems()
                                .get(viewHolder.getLayoutPosition()), 0);
                    } else {
                        view.startDrag(clipData, shadowBuilder, ((DragItemsFromAdapter) recyclerView.getAdapter()).getItems()
                                .get(viewHolder.getLayoutPosition()), 0);
                    }

                }
            }
        });

        itemTouchHelper.attachToRecyclerView(recyclerView);

        openAllContactsActivityButton.setOnClickListener(view -> {
            favouritesOverlay.setVisibility(View.GONE);
            listener.openAllContacts();
        });

        exitFavOverlayButton.setOnClickListener(view -> {
            listener.overlayExited();
            favouritesOverlay.setVisibility(View.GONE);
        });

        // Returning true for every event keeps this view receiving the drag, so that it gets
        // ACTION_DROP; local state is cast to Favourite.
        favouritesOverlay.setOnDragListener((view, dragEvent) -> {
            if (dragEvent.getAction() == DragEvent.ACTION_DROP) {
                Favourite dragData = (Favourite) dragEvent.getLocalState();
                listener.onFavouriteSelected(dragData);
                favouritesOverlay.setVisibility(View.GONE);
            }
            return true;
        });

        // A tap on the overlay background goes through the activity's back handling.
        favouritesOverlay.setOnClickListener(view -> activity.onBackPressed());

        // A drop here makes this area visible and rebinds every row; onBindViewHolder sets each
        // root view visible again, bringing back the row hidden when the drag began.
        cancelDropArea.setOnDragListener((view, dragEvent) -> {
            if (dragEvent.getAction() == DragEvent.ACTION_DROP) {
                Log.e("Cancel Drag Area", "View Catched");
                view.setVisibility(View.VISIBLE);
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            return true;
        });

        getFavouritesSingleUseCase = new GetFavouritesSingleUseCase();
        getFavouritesUseCase = new GetFavouritesUseCase();

        getFavouritesSingleUseCase.execute().subscribe(favourites -> {
            favCount = favourites.size();
        }
        );


    }

    public boolean show(FavsOverlayListener listener) {
        if (favCount > 0) {
            this.listener = listener;
            favouritesOverlay.setVisibility(View.VISIBLE);
            // Loads on the io scheduler, takes only the first emission, filters it, and replaces
            // the adapter contents on the main thread; errors are only logged.
            getFavouritesUseCase.execute().subscribeOn(Schedulers.io())
                    .firstOrError()
                    .flatMap(this::filterContacts)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            contacts -> {
                                adapter.addItems(contacts);
                            },
                            error -> log.e(error, " Failed observing db favourites")
                    );

            return true;
        }
        return false;
    }

    /**
     * Group favourites are dropped first, then any contact that the account filter excludes.
     */
    private Single<List<Favourite>> filterContacts(List<Favourite> favourites) {
        return Flowable.fromIterable(favourites)
                .filter(fav -> !fav.isGroup())
                .filter(this::filterIfRemovedFromContactsToDisplay)
                .toList();
    }

    /**
     * When filtering is needed and the comma-separated id list is non-empty, a favourite is kept
     * only if its contact id string equals an entry; e.g. "12,40" keeps 40 and drops 7. An empty
     * list or no filtering keeps everything.
     */
    private boolean filterIfRemovedFromContactsToDisplay(Favourite favourite) {
        if (contactsAccountsHelper.needsFiltering()) {
            String contactsToDisplay = contactsAccountsHelper.getContactIdsToDisplay();
            if (!Strings.isEmpty(contactsToDisplay)) {
                List<String> contacts = Arrays.asList(contactsToDisplay.split(","));
                return contacts.contains(String.valueOf(favourite.getContactId()));
            }
        }
        return true;
    }

    /**
     * Both queries tolerate being called before init has bound the overlay view.
     */
    public boolean isShown() {
        return favouritesOverlay != null && favouritesOverlay.getVisibility() == View.VISIBLE;
    }

    public void hide() {
        if (favouritesOverlay == null) return;
        favouritesOverlay.setVisibility(View.GONE);
    }

    public interface FavsOverlayListener {
        void onFavouriteSelected(Favourite item);

        void overlayExited();

        void openAllContacts();
    }

    /**
     * Holds the favourites shown in the overlay; onChildDraw reads the same list through getItems
     * to choose the dragged item.
     */
    public static class DragItemsFromAdapter extends RecyclerView.Adapter<DragItemsFromAdapter.ItemViewHolder> {
        private final List<Favourite> items;
        private final IDContactImageLoader imageLoader;

        public DragItemsFromAdapter(Context context) {
            items = new ArrayList<>();
            imageLoader = new IDContactImageLoader(context, new Handler(), ImageSize.SMALL);
        }

        /**
         * Replaces the contents rather than appending, so each show starts from a fresh list.
         */
        public void addItems(List<Favourite> newItems) {
            items.clear();
            items.addAll(newItems);
            notifyDataSetChanged();
        }

        /**
         * Returns the live backing list, not a copy.
         */
        public List<Favourite> getItems() {
            return items;
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.favs_overlay_item, parent, false);
            return new ItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {

            Favourite favourite = items.get(position);
            FavouriteViewModel favouriteViewModel = new FavouriteViewModel
                    (
                            favourite.getContactId(),
                            favourite.getName(),
                            favourite.getPresence(),
                            Uri.parse(favourite.getLookupUri()),
                            false,
                            favourite.getPresenceLevel(),
                            favourite.getJid()
                    );

            holder.favouriteContactInitials.setText(favouriteViewModel.getInitials());
            imageLoader.setContactImage(favouriteViewModel.getContactId(), holder.favouriteContactAvatar);

            holder.favouriteContactName.setText(favouriteViewModel.getName());

            // A missing presence level leaves the indicator invisible but still taking its space.
            Integer presenceIconLevel = favouriteViewModel.getPresenceLevel();
            if (presenceIconLevel != null) {
                holder.favouritePresenceIndicator.setVisibility(View.VISIBLE);
                holder.favouritePresenceIndicator.setImageLevel(presenceIconLevel);
            } else {
                holder.favouritePresenceIndicator.setVisibility(View.INVISIBLE);
            }

            // Recycled views may be a row hidden at drag start, so binding always restores
            // visibility.
            holder.rootView.setVisibility(View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Caches the row's child views, looked up once per inflated row.
         */
        public static class ItemViewHolder extends RecyclerView.ViewHolder {
            final View rootView;
            final CircleImageView favouriteContactAvatar;
            final TextView favouriteContactName;
            final TextView favouriteContactInitials;
            final ImageView favouritePresenceIndicator;

            public ItemViewHolder(@NonNull View itemView) {
                super(itemView);
                rootView = itemView;
                favouriteContactAvatar = itemView.findViewById(R.id.iv_favourite_avatar);
                favouriteContactName = itemView.findViewById(R.id.tv_favourite_name);
                favouriteContactInitials = itemView.findViewById(R.id.tv_favourite_initials);
                favouritePresenceIndicator = itemView.findViewById(R.id.iv_favourite_presence_indicator);

            }
        }
    }
}
