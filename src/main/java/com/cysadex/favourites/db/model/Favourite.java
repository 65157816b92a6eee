package com.cysadex.favourites.db.model;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.cysadex.common.Sha224Kt;
import com.cysadex.contacts.ContactDisplayUtils;

import java.util.Collection;
import java.util.HashMap;

import org.koin.java.KoinJavaComponent;

@Entity(tableName = "favourites")
public class Favourite {
  /**
   * Stays 0 until the row is inserted, when Room assigns the next key; setId is how Room writes a
   * stored key into a loaded object.
   */
  @PrimaryKey(autoGenerate = true)
  private int id;
  private final String name;
  private final Long contactId;
  private final String presence;
  private final String lookupUri;
  private final String jid;
  @ColumnInfo(name = "isGroupContact")
  private final boolean mIsGroup;
  @ColumnInfo(name = "group_name")
  private final String groupName;
  private final Long groupId;

  public Integer getPresenceLevel() {
    return presenceLevel;
  }

  @ColumnInfo(name = "presence_level")
  private final Integer presenceLevel;

  /**
   * All columns except id come from here, so Room must be able to match each parameter name to a
   * field.
   */
  public Favourite(String name, Long contactId, String presence, String lookupUri, String jid, boolean isGroup, String groupName, Long groupId, Integer presenceLevel) {
    this.name = name;
    this.contactId = contactId;
    this.presence = presence;
    this.lookupUri = lookupUri;
    this.jid = jid;
    mIsGroup = isGroup;
    this.groupName = groupName;
    this.groupId = groupId;
    this.presenceLevel = presenceLevel;
  }

  @NonNull
  @Override
  public String toString() {
    // Name, jid and groupName appear as their SHA-224 digests, or as an empty string when null, so
    // log lines built from this string don't show them in readable form.
    return "Favourite(" +
        "name=" + (name != null ? Sha224Kt.sha224(name) : "") +
        ", contactId=" + contactId +
        ", presence=" + presence +
        ", presenceLevel=" + presenceLevel +
        ", jid=" + (jid != null ? Sha224Kt.sha224(jid) : "") +
        ", mIsGroup=" + mIsGroup +
        ", groupName=" + (groupName != null ? Sha224Kt.sha224(groupName) : "") +
        ", groupId=" + groupId +
        ", lookupUri=" + lookupUri +
        ")";
  }

  public boolean isGroup(){
    return mIsGroup;
  }

  public String getGroupName(){
    return groupName;
  }

  public Long getGroupId(){
    return groupId;
  }

  public String getJid(){
    return jid;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public Long getContactId() {
    return contactId;
  }

  public String getPresence() {
    return presence;
  }

  public String getLookupUri() {
    return lookupUri;
  }

  public String getPhoneNumber() {
    // Uses ContactDisplayUtils here to obtain the phone numbers of the contact behind the lookup URI.
    ContactDisplayUtils util = KoinJavaComponent.get(ContactDisplayUtils.class);
    HashMap<String, String> phoneNumbersMap = util.getPhoneNumbersToDisplay(Uri.parse(lookupUri));
    // An empty map gives null, so callers must handle a contact with no displayable number.
    if(!phoneNumbersMap.isEmpty()){
      // Currently chooses the first element in the map.
      Collection<String> phoneNumbers = phoneNumbersMap.values();
      return phoneNumbers.iterator().next();
    }

    return null;
  }
}
