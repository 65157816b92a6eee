package com.cysadex.contacts.frontend;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.cysadex.avatar.IDContactImageLoader;
import com.cysadex.common.Utils;
import com.cysadex.common.frontend.ArrayAlphabetIndexer;
import com.cysadex.contacts.ContactsAccountsHelper;
import com.cysadex.contacts.FavouriteViewModel;
import com.cysadex.contacts.FavouritesAdapter;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.favourites.db.model.Favourite;
import com.cysadex.favourites.interactor.GetFavouritesUseCase;
import com.cysadex.im.LocalizedPresence;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;
import com.cysadex.util.frontend.ContextMenuRecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Lists contacts for an alphabetical, section-indexed list. When favourites are shown, position 0
 * holds a FAVOURITES placeholder whose row hosts a horizontal favourites strip, and contacts
 * follow it.
 */
public class ContactsListDataArrayAdapter extends ArrayAdapter<ContactsListData>
       implements SectionIndexer, ArrayAlphabetIndexer.InitialChecker {

  private static final Logger log = new Logger(ContactsListDataArrayAdapter.class);
  private ContextMenuRecyclerView favouritesRecycler;
  private View emptyFavouritesText;
  private View favouritesHeader;
  private static final int FAVOURITE_HEADER_TYPE = 0;
  private static final int REGULAR_CONTACT_TYPE = 1;
  /**
   * Holds the contacts from the last setContents call, without the favourites placeholder. The
   * number-only favourites filter checks against it.
   */
  private List<ContactsListData> contactsListData = new ArrayList<>();
  private final AbstractContactsListFragment fragment;
  private final LayoutInflater inflater;
  private final IDContactImageLoader contactImageLoader;
  private final ArrayAlphabetIndexer mAlphabetIndexer;
  private final GetFavouritesUseCase getFavouritesUseCase;
  private final FavouritesAdapter favouritesAdapter;
  private final ContactsAccountsHelper contactsAccountsHelper;
  private final CompositeDisposable compositeDisposable = new CompositeDisposable();
  /**
   * Starts with a value, so subscribing runs the favourites query once straight away without
   * waiting for refreshFavourites().
   */
  private final BehaviorSubject<Boolean> refreshSubject = BehaviorSubject.createDefault(true);

  private static class Tag {
    LinearLayout mRow;
    TextView mFirstNameInitial;
    TextView mDisplayName;
    CircleImageView mContactPicture;
    ImageView mPresenceIndicator;
    TextView mPresenceStatus;
    TextView mContactInitials;
    CircleImageView mMergeMarker;
    CircleImageView mBGContactMarker;
  }

  public ContactsListDataArrayAdapter(Context context,
                                      IDContactImageLoader contactImageLoader,
                                      int textViewResourceId,
                                      AbstractContactsListFragment fragment) {
    super(context, textViewResourceId);
    this.fragment = fragment;
    inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.contactImageLoader = contactImageLoader;

    // Builds 27 sections: a leading space section, then A to Z.
    mAlphabetIndexer = new ArrayAlphabetIndexer(this, " ABCDEFGHIJKLMNOPQRSTUVWXYZ");

    getFavouritesUseCase = new GetFavouritesUseCase();
    favouritesAdapter = new FavouritesAdapter(contactImageLoader);

    contactsAccountsHelper = new ContactsAccountsHelper(context);

    // Stops add() and clear() from each redrawing the list; callers call notifyDataSetChanged()
    // once after a batch.
    setNotifyOnChange(false);
  }

  /**
   * clear() disposes the favourites subscription but leaves the container usable for a later add.
   */
  protected void destroy() {
    compositeDisposable.clear();
  }

  public FavouritesAdapter getFavouritesAdapter() {
    return favouritesAdapter;
  }

  /**
   * Get a View that displays the data at the specified position in the data set.
   * @param     position    The position of the item within the adapter's data set of the item whose view we want.

   * @param convertView   The old view to reuse, if possible. Note: You should check that this view
   *      is non-null and of an appropriate type before using. If it is not possible to convert this
   *      view to display the correct data, this method can create a new view.
   *      Heterogeneous lists can specify their number of view types, so that this View is
   *      always of the right type (see getViewTypeCount() and getItemViewType(int)).

   * @param     parent      The parent that this view will eventually be attached to
   *
   * @return    A View corresponding to the data at the specified position.
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ContactsListData contactsListData = getItem(position);
    Tag tag;

    if (convertView == null) {
      // No view to re-use, make a new one
      if (getItemViewType(position) == FAVOURITE_HEADER_TYPE) {
        // Header rows carry no Tag. They are only ever reused for header positions, because
        // getItemViewType keeps the two layouts apart. The list drops its row views when it has no
        // rows, so the first header row is handed back again rather than a new one inflated.
        if (favouritesHeader == null) {
          favouritesHeader = inflater.inflate(R.layout.contacts_favourites_list_entry, null);
        }
        convertView = favouritesHeader;
        tag = null;
      } else {

        convertView = inflater.inflate(R.layout.contacts_list_entry, null);

        tag = new Tag();
        tag.mRow = (LinearLayout) convertView;
        tag.mFirstNameInitial = (TextView)convertView.findViewById(R.id.contact_first_name_initial);
        tag.mDisplayName = (TextView)convertView.findViewById(R.id.contact_name_text);
        tag.mContactPicture = (CircleImageView) convertView.findViewById(R.id.contact_picture);
        tag.mPresenceIndicator = (ImageView) convertView.findViewById(R.id.presence_indicator);
        tag.mPresenceStatus = (TextView) convertView.findViewById(R.id.contact_presence_text);
        tag.mContactInitials = (TextView) convertView.findViewById(R.id.contact_item_initials);
        tag.mMergeMarker = (CircleImageView) convertView.findViewById(R.id.contactMergeMarker);
        tag.mBGContactMarker = (CircleImageView)convertView.findViewById(R.id.bgContactMarker);
        convertView.setTag(tag);
      }
    } else {
      // Re-use the old view
      tag = (Tag) convertView.getTag();
    }

    // Now set whatever is different for this position
    if (getItemViewType(position) == REGULAR_CONTACT_TYPE) {
      String displayName = contactsListData.getDisplayName();
      tag.mDisplayName.setText(displayName);

      String initials = Utils.initialsFromName(displayName);
      tag.mContactInitials.setText(initials);

      // Mark large BG contacts
      ContactsListData.Type type = contactsListData.getType();
      tag.mBGContactMarker.setVisibility(ContactsListData.Type.LARGE_BG_CONTACT.equals(type) ?
                                         View.VISIBLE : View.INVISIBLE);

      // Only show the contact's name initial if this is:
      // - The first visible contact in the list
      // - OR if the first visible contact in the list is a favourite
      // - OR if this contact is the start of a new contact group
      boolean shouldShowInitial = true;
      // Position 0, or position 1 just after the favourites header, always shows the letter.
      // Otherwise the letter shows when the previous name is empty or starts a different group, so
      // "Anna" after "Adam" hides it.
      if ( position != 0 && !(position == 1 && getItem(position - 1).getType() == ContactsListData.Type.FAVOURITES)) {
        String prevDisplayName =  getItem(position - 1).getDisplayName();
        shouldShowInitial = Strings.isEmpty(prevDisplayName) || !isSameGroup(prevDisplayName, displayName);
      }
      tag.mFirstNameInitial.setText(String.valueOf(initials.charAt(0)));
      tag.mFirstNameInitial.setVisibility(shouldShowInitial ?
                                          View.VISIBLE :
                                          View.INVISIBLE);

      //Load contact image for this contact
      switch (type) {
        case ANDROID_CONTACT:
          contactImageLoader.setContactImage(contactsListData.getId(), tag.mContactPicture);
          break;
        case GROUP_CONTACT:
          // Clears the picture so a recycled row does not keep the previous contact's image.
          tag.mContactPicture.setImageBitmap(null);
          break;
        default:
          break;
      }

      LocalizedPresence localizedPresence = contactsListData.getPresence();
      // With no presence the old text stays, but the visibility update below hides it.
      if (localizedPresence != null) {
        tag.mPresenceStatus.setText(localizedPresence.status);
        tag.mPresenceIndicator.setImageLevel(localizedPresence.level);
      }

      // Show or hide the presence status and indicator. Hide the indicator for group contacts.
      tag.mPresenceStatus.setVisibility(localizedPresence != null ?
                                        View.VISIBLE : View.INVISIBLE);
      tag.mPresenceIndicator.setVisibility(localizedPresence != null && !contactsListData.isGroupContact() ?
                                           View.VISIBLE :View.INVISIBLE);

      // Set the row background and show the merge marker for merged contacts.
      boolean showMergeMarker = contactsListData.isMarkedMerged();
      tag.mRow.setBackgroundResource(R.drawable.voicemailbgnd_read);
      tag.mMergeMarker.setVisibility(showMergeMarker ? View.VISIBLE : View.GONE);
    } else if (getItemViewType(position) == FAVOURITE_HEADER_TYPE) {
      // The favourites strip is set up only once, from the only header row ever inflated.
      if (favouritesRecycler == null) {
        favouritesRecycler = convertView.findViewById(R.id.rv_contacts_favourites);
        emptyFavouritesText = convertView.findViewById(R.id.tv_empty_favourites);
        favouritesRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        favouritesRecycler.setOnTouchListener((v, event) -> {
          // Stops the enclosing list from taking over horizontal swipes. Returning false lets the
          // strip still handle the event.
          v.getParent().requestDisallowInterceptTouchEvent(true);
          return false;
        });
      }

      // Attaches the adapter and starts the favourites subscription only once. Favourites are not
      // loaded until the header is first bound.
      if (favouritesRecycler.getAdapter() == null) {
        fragment.registerForContextMenu(favouritesRecycler);
        favouritesRecycler.setAdapter(favouritesAdapter);
        compositeDisposable.add(refreshSubjectDisposable());
      }
    }

    return convertView;
  }

  private Disposable refreshSubjectDisposable() {
    // switchMap drops an unfinished query whenever a new refresh arrives, so only the newest
    // result is rendered. Queries run on the IO scheduler, and results come back on the main
    // thread because rendering touches views.
    return refreshSubject.hide()
        .toFlowable(BackpressureStrategy.BUFFER)
        .switchMap(__ -> getFavouritesUseCase.execute()
          .flatMapSingle(this::filterIfRemovedFromContactsToDisplay)
          .flatMapSingle(this::filterWithSmartFilter)
          .flatMapSingle(this::sortByName))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(favourites -> {
          renderFavourites(favourites);
          // Shows either the strip or the empty-favourites text, never both.
          if (favourites.size() > 0) {
            favouritesRecycler.setVisibility(View.VISIBLE);
            emptyFavouritesText.setVisibility(View.GONE);
          } else {
            favouritesRecycler.setVisibility(View.GONE);
            emptyFavouritesText.setVisibility(View.VISIBLE);
          }
        }, throwable -> log.exception("Failed to load favourites", throwable));
  }

  /**
   * When filtering is needed, keeps only favourites whose contact id is in the comma-separated id
   * list. For example, "12,40" keeps contact 40 and drops 41. An empty list keeps none.
   */
  private Single<List<Favourite>> filterIfRemovedFromContactsToDisplay(List<Favourite> favourites) {
    return Flowable.fromIterable(favourites)
        .filter(favourite -> {
          if (contactsAccountsHelper.needsFiltering()) {
            String contactsToDisplay = contactsAccountsHelper.getContactIdsToDisplay();
            if (!Strings.isEmpty(contactsToDisplay)) {
              List<String> contactIds = Arrays.asList(contactsToDisplay.split(","));
              return contactIds.contains(String.valueOf(favourite.getContactId()));
            }
            return false;
          } else {
            return true;
          }
        })
        .toList();
  }

  /**
   * When only contacts with numbers are shown, keeps a favourite only if its contact id matches a
   * contact in the current list. This scans the whole list for each favourite.
   */
  private Single<List<Favourite>> filterWithSmartFilter(List<Favourite> favourites) {
    return Flowable.fromIterable(favourites)
        .filter(favourite -> {
          if (fragment.onlyShowContactsWithNumbers()) {
            for (ContactsListData item : contactsListData) {
              if (item.getId() == favourite.getContactId()) {
                return true;
              }
            }
            return false;
          } else {
            return true;
          }
        })
        .toList();
  }

  /**
   * Sorts by group name for groups and by contact name otherwise, ignoring case under the default
   * locale.
   */
  private Single<List<Favourite>> sortByName(List<Favourite> favourites) {
    return Flowable.fromIterable(favourites)
        .sorted((favourite1, favourite2) -> {
          String name1 = favourite1.isGroup() ? favourite1.getGroupName() : favourite1.getName();
          String name2 = favourite2.isGroup() ? favourite2.getGroupName() : favourite2.getName();
          return name1.toLowerCase(Locale.getDefault()).compareTo(name2.toLowerCase(Locale.getDefault()));
        })
        .toList();
  }

  /**
   * Return true if item1 and item2 should be in the same group.
   *
   * This will be true if the first letters of both item1 and item2 are alphabetical and both the
   * same letter (case-insensitive).  Alternatively it will be true if the first letters of both
   * item1 and item2 are non-alphabetical.  Otherwise it will be false.
   * @param item1 The first contact name to be compared.
   * @param item2 The second contact name to be compared.
   * @return True if contact with name "item1" should be in the same group as contact with name "item2".
   */
  private boolean isSameGroup(String item1, String item2) {
    // Both names must be non-empty, or charAt(0) throws.
    char c1 = item1.charAt(0);
    char c2 = item2.charAt(0);

    // If both item1 and item2 start with numeric/symbol characters
    // then we'll group them together. Of course, this doesn't apply to
    // any other non-latin alphabets, but if we need to add grouping for
    // those, we can do that here.
    if (!Character.isLetter(c1) && !Character.isLetter(c2)) {
      return true;
    }

    // Letters match ignoring case, so "alex" and "Anna" share a group.
    return Character.isLetter(c1) &&
          Character.isLetter(c2) &&
          (Character.toLowerCase(c1) == Character.toLowerCase(c2));
  }

  private void renderFavourites(List<Favourite> favourites) {
    List<Favourite> filteredFavourites = favourites;

    // Group favourites are dropped while group contacts are disabled.
    if (!IMHelper.isGroupContactsEnabled()) {
      filteredFavourites = filterGroupContacts(filteredFavourites);
    }

    favouritesAdapter.onFavouritesUpdate(mapToViewModel(filteredFavourites));
  }

  private List<Favourite> filterGroupContacts(List<Favourite> favourites) {
    List<Favourite> result = new ArrayList<>();
    for (Favourite favourite : favourites) {
      if (!favourite.isGroup()) {
        result.add(favourite);
      }
    }
    return result;
  }

  private List<FavouriteViewModel> mapToViewModel(List<Favourite> favourites) {
    List<FavouriteViewModel> favouriteViewModels = new ArrayList<>(favourites.size());
    for (Favourite favourite : favourites) {
      if (!favourite.isGroup()) {
        favouriteViewModels.add(new FavouriteViewModel(favourite.getContactId(), favourite.getName(),
                favourite.getPresence(),
                Uri.parse(favourite.getLookupUri()), false, favourite.getPresenceLevel(),
                favourite.getJid()));
      } else {
        // Group entries use the group id and group name, with no status, URI or presence level,
        // and are flagged as groups.
        favouriteViewModels.add(new FavouriteViewModel(favourite.getGroupId(), favourite.getGroupName(),
                null /*status*/, null /*uri*/, true, null /*level*/,
                favourite.getJid()));
      }
    }
    return favouriteViewModels;
  }

  @Override
  public int getViewTypeCount()
  {
    // Must stay in step with the two type constants, 0 and 1.
    return 2;
  }

  @Override
  public int getItemViewType(int position)
  {
    if(getItem(position).getType() == ContactsListData.Type.FAVOURITES) {
      return FAVOURITE_HEADER_TYPE;
    } else {
      return REGULAR_CONTACT_TYPE;
    }
  }

  /**
   * Return the position within the list that begins with the same sort key as the
   * specified section index. For example, if the selected section index is 'P',
   * and the array contains something like [Ada, Bonnie, Chris, Frank, Mavis,
   * Pete, Tony, Tiffany], then it should return 5 since "P" is the first letter
   * of "Pete".
   *
   * @param sectionIndex the section index for which you want the corresponding
   *      position.
   * @return the position that corresponds to the section.
   */
  @Override
  public int getPositionForSection(int sectionIndex) {
    return mAlphabetIndexer.getPositionForSection(sectionIndex);
  }

  /**
   * Return the section index for the item at the specified position.
   * For example, if the specified position is that of Pete, this should return
   * the section index for the letter "P".
   *
   * @param position the position for which you want the corresponding section
   * index.
   * @return the section index for the specified item.
   */
  @Override
  public int getSectionForPosition(int position) {
    return mAlphabetIndexer.getSectionForPosition(position);
  }

  /**
   * Return an array of objects to be displayed in the user-visible list
   * of sections/letters. For example, an alphabetical list may return A-Z,
   * while a list of categories may simply return the category names.
   *
   * @return the displayable section array.
   */
  @Override
  public Object[] getSections() {
    return mAlphabetIndexer.getSections();
  }

  /**
   * Returns the 'initial' for a given element in the list.
   * This is used to determine the boundaries of each
   * alphabetical section.
   *
   * <p>In this case the display name of the item is returned.
   *
   * @param position the position of the element in the list (0 to list.size()-1)
   * @return String the contents of the item which provide the alphabetical
   *      information.
   */
  @Override
  public String getInitialForPosition(int position) {
    // Returns the whole display name; the indexer takes the section boundary from it.
    return getItem(position).getDisplayName();
  }

  public void refreshFavourites() {
    // Re-runs the favourites pipeline if it is subscribed. Before that, the emission is kept as
    // the latest value.
    refreshSubject.onNext(true);
  }

  /**
   * Set an entirely new set of contacts into the adapter.
   */
  public void setContents(Collection<ContactsListData> contactListData, boolean showFavourites) {
    // Copied so later changes to the caller's collection do not affect the favourites filter.
    contactsListData = new ArrayList<>(contactListData);

    // Set again because notifyDataSetChanged() on ArrayAdapter turns automatic notification back
    // on.
    setNotifyOnChange(false);
    clear();

    // The placeholder is added before the contacts so it sits at position 0.
    if (showFavourites) {
      add(new ContactsListData(ContactsListData.Type.FAVOURITES));
    }

    for (ContactsListData contact : contactListData) {
      add(contact);
    }

    // Expire cached contact images.
    contactImageLoader.expireCache();

    // The indexer is updated after the items change so section positions match the new list.
    notifyDataSetChanged();
    mAlphabetIndexer.dataUpdated();
  }

  /**
   * Controlling whether this adapter has favourites or not
   */
  public void showFavourites(boolean showFavourites) {

    // If the list is empty, add a favourites item only when favourites are shown
    if (getCount() == 0) {
      if (showFavourites) {
        add(new ContactsListData(ContactsListData.Type.FAVOURITES));
      } else {
        return;
      }
    }

    // Adds or removes the header
    ContactsListData firstEntry = getItem(0);
    if (!showFavourites) {
      // Removes or inserts only when the header state differs, so repeated calls never duplicate
      // or remove a contact.
      if (firstEntry != null && firstEntry.getType() == ContactsListData.Type.FAVOURITES) {
        remove(firstEntry);
      }
    } else {
      if (firstEntry != null && firstEntry.getType() != ContactsListData.Type.FAVOURITES) {
        insert(new ContactsListData(ContactsListData.Type.FAVOURITES), 0);
      }
    }

    notifyDataSetChanged();
  }
}
