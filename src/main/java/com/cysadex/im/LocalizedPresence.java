package com.cysadex.im;

import android.content.Context;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.EngineContextInterface;
import com.cysadex.global.App;
import com.cysadex.groupcontacts.GroupContactManager;
import com.cysadex.im.frontend.IMHelper;

import org.jivesoftware.smack.packet.Presence;

/**
 * Presence text, icon and level for one contact. Only the group-contact constructor sets a fixed
 * level of 0 and always marks the contact online.
 */
public class LocalizedPresence
{
  /**
   * The localized presence text
   */
  public final String status;

  /**
   * An id pointing to the icon resource for this presence
   */
  public final int icon;

  /**
   *  The presence level - higher for better presence
   */
  public final int level;

  /**
   *  The userType of this contact
   */
  private final int userType;

  /**
   * @return a new LocalizedPresence of this contact's presence, or null if IM is not signed in
   */
  public static LocalizedPresence derivePresence(Context context, int type, int mode,
                                                 String status, int userType)
  {
    EngineContextInterface engineContextInterface = App.getEngineContextInterface();

    if (engineContextInterface == null)
    {
      return null;
    }

    // Both the IM helper and the engine's processor must report a login, otherwise null is
    // returned as documented.
    if (!IMHelper.isEnabledAndSignedIn(false) ||
        !engineContextInterface.getIMProcessor().isLoggedIn())
    {
      return null;
    }

    // type and mode are ordinals of Smack's Presence.Type and Presence.Mode enums; a value outside
    // their range throws ArrayIndexOutOfBoundsException.
    PresenceLevel presence = IMUtils.mapPresence(Presence.Type.values()[type],
                                                 Presence.Mode.values()[mode],
                                                 status);
    return new LocalizedPresence(context, presence, status, userType);
  }

  /**
   * @return A new LocalizedPresence representing the presence of a group contact
   */
  public static LocalizedPresence deriveGroupContactPresence(Context context, int phoneBookId,
                                                             int contactId)
  {
    return new LocalizedPresence(GroupContactManager.getPresenceStatus(context,
                                                                      phoneBookId,
                                                                      contactId));
  }

  /**
   * Private constructor that does all the hard work to convert the arguments
   */
  private LocalizedPresence(Context context, PresenceLevel presence, String customPresence, int userType)
  {
    String localizedStatus = context.getString(presence.getTextId(userType));

    if (customPresence != null)
    {
      // Only the text after the first hyphen is appended, e.g. "away-At lunch" splits into "away"
      // and "At lunch". A status without a hyphen keeps the plain localized text.
      String[] parts = customPresence.split("-", 2);
      if (parts.length > 1)
      {
        localizedStatus =
          context.getString(R.string.im_presence_custom, localizedStatus, parts[1]);
      }
    }

    status = localizedStatus;
    icon = presence.getIconId(userType);
    level = presence.getLevel(userType);
    // Offline and undefined are the only levels treated as not online.
    isOnline = !presence.equals(PresenceLevel.PRESENCE_OFFLINE) &&
               !presence.equals(PresenceLevel.PRESENCE_UNDEFINED);

    this.userType = userType;
  }

  /**
   * Private constructor for creating group contact presence
   */
  private LocalizedPresence(String presenceText)
  {
    status = presenceText;
    // Group contacts use userType 0, so isImCapable always returns true for them.
    icon = PresenceLevel.PRESENCE_GROUP_CONTACT.getIconId(0);
    level = 0;
    isOnline = true;
    userType = 0;
  }

  /**
   * @return Whether this presence indicates that the contact can be sent IMs
   */
  public boolean isImCapable()
  {
    // Only user types 0 and 2 can be sent IMs.
    return ((userType == 0) ||
            (userType == 2));
  }

  public boolean canBeInvitedToMeeting()
  {
    // Group contacts always pass this check, because they are online and of user type 0.
    return isImCapable() && isOnline;
  }

  /**
   * Whether this presence is neither offline nor undefined
   */
  public final boolean isOnline;

  @Override public String toString()
  {
    return "status:"+status+", level:"+level;
  }
}
