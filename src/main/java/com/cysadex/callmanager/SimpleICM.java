package com.cysadex.callmanager;

import android.content.Context;
import android.text.TextUtils;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.SIContactGroups;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a simple version of ICM settings.
 */
public class SimpleICM
{
  private final static Logger log = new Logger(SimpleICM.class);

  /////////////////// Useful strings

  private final static String PROFILE_SIMPLE_ICM = "ProfileECMAvailable";
  private final static String PROFILE_HIDDEN = "ProfileECMHidden";
  private final static String PROFILE_ADVANCED_CALLERS = "ProfileECMAdvanced";
  private final static String PROFILE_DND = "ProfileECMDoNotDisturb";
  private final static String PROFILE_FORWARDING = "ProfileECMForwardAllCalls";

  /** Prefix for rulesets which ring phones */
  private static final String RULESET_RING = "RuleSetRingPhones";

  /** Prefix for hidden rulesets */
  private static final String RULESET_HIDDEN = "RuleSetHidden";

  /** Ruleset with rule RULE_FORWARD */
  private static final String RULESET_FORWARD = "RuleSetForward";

  /** Ruleset with rule to send to voicemail */
  private static final String RULESET_VOICEMAIL = "RuleSetVoicemail";

  /** Ruleset which rejects the call */
  private static final String RULESET_REJECT = "RuleSetRejectCall";

  /** Personal destination for the global forwarding number */
  private static final String PERSONAL_DESTINATION_FORWARD = "PersonalDestinationForward";

  /** Prefix for personal destination phone numbers */
  private static final String PERSONAL_DESTINATION_PHONES = "PersonalDestinationRing";

  /** Destination group which goes to a chosen set of phone numbers */
  private static final String DESTINATION_GROUP = "DestinationGroup";

  /** Rule to make a hidden destination effective */
  private static final String RULE_FORWARD_HIDDEN = "ForwardingRuleHidden";

  /** Rule to make the destination group effective */
  private static final String RULE_RING_FORWARD = "ForwardingRuleRing";

  /** Rule to make the forward destination effective */
  private static final String RULE_FORWARD = "ForwardingRuleForward";

  /** Challenge rule which screens callers */
  private static final String RULE_SCREEN_CHALLENGE = "ChallengeRuleScreen";

  /** First-level profiles */
  private NotSimpleICMProfile[] mProfiles;

  /** Active profile */
  private NotSimpleICMProfile mActiveProfile;

  private final Context context;
  private boolean mECM;
  public boolean mBasic;
  private JSONObject mJson;

  /**
   * Creates an empty configuration whose normal action is to ring.
   */
  public SimpleICM(Context context)
    {
      this.context = context;
      // ECM until the JSON passed in says otherwise.
      mECM = true;
      mNormal = new SimpleICMAction();
      mNormal.mType = SimpleICMActionType.RING;
      mNormal.mInternalName = "normal";
    }

  public SimpleICM(final Context context,
                   final JSONObject json,
                   final SIContactGroups groups)
  {
    this(context);

    // Only the three ECM profile IDs that fetchConfig writes select the simple form. Anything else
    // is kept as raw JSON in mJson for fetchConfigICM to edit.
    if (isSimpleICM(json))
    {
      mECM = true;
      {
        String activeProfile = getActiveProfile(json);
        log.d("Active SimpleICM profile is ", activeProfile);

        if (PROFILE_DND.equals(activeProfile))
        {
          mProfile = SimpleICMProfile.DND;
        }
        else if (PROFILE_FORWARDING.equals(activeProfile))
        {
          mProfile = SimpleICMProfile.FORWARD;
        }
        else
        {
          mProfile = SimpleICMProfile.DEFAULT;
        }
      }

      {
        // Work out what the global forwarding number is.  This isn't part of
        // the profiles, but we do want to show it in the UI.
        JSONObject forward = findPersonalDestinationForId(json,
                                                       PERSONAL_DESTINATION_FORWARD);
        if (forward != null)
        {
          final String number = getString(forward, "Number.Number._");
          if (number != null)
          {
            log.d("Forwarding number is ", number);
            mForward = number;
            // The global forward has two bits, for on-busy and on-no-answer respectively.  Work out which ones are
            // on.
            final String presentationName = getString(forward, "PresentationName._");
            // The global forward's PresentationName holds two flag characters, written by
            // fetchConfig: the first is on-busy, the second on-no-answer, and '1' means on. For
            // example "01OK" sets only mForwardOnNoAnswer.
            mForwardOnBusy = (presentationName.charAt(0) == '1');
            mForwardOnNoAnswer = (presentationName.charAt(1) == '1');
          }
        }
      }

      final SimpleICMPhoneNumber[] numbers = new SimpleICMPhoneNumber[MAX_NUMBERS];

      {
        // Work out what the phone numbers are.  Again, this isn't part of the profiles, but we need them for the UI.
        int i = 0;
        JSONObject phone;
        // Phone destinations must be numbered from 0 without gaps. The probe tries
        // PersonalDestinationRing0, Ring1 and so on, and stops at the first missing one.
        do
        {
          phone = findPersonalDestinationForId(json,
                                               PERSONAL_DESTINATION_PHONES+i);
          if (phone != null)
          {
            final String number = getString(phone, "Number.Number._");
            final String name = getString(phone, "PresentationName._");
            numbers[i] = new SimpleICMPhoneNumber(name, number);
            log.d("Phone: ", name, " ", number);
            i++;
          }
        } while (phone != null);
        // mNumbers stays null when no numbers exist. Otherwise it is trimmed to the count found,
        // e.g. three destinations give length 3.
        if (i > 0)
        {
          mNumbers = new SimpleICMPhoneNumber[i];
          System.arraycopy(numbers, 0, mNumbers, 0, i);
        }
      }

      {
        // Go through each profile, seeing if it's one we understand:
        for (String profileId: new String[] {
                                             PROFILE_SIMPLE_ICM,
                                             PROFILE_ADVANCED_CALLERS,
            })
        {
          String actionClass;
          // Only the ECM Available and ECM Advanced profiles are read. The DND and forward
          // profiles are regenerated by fetchConfig.
          JSONObject profile = findById(json, "Profiles", profileId, null);
          if (profile != null)
          {
            log.d("Processing profile ", profileId);
            JSONArray ifs = getArray(profile, "Action.Ifs");
            int len = ifs.length();
            for (int i = 0; i < len; i++)
            {
              JSONObject ifObj = ifs.optJSONObject(i);
              // Work out what sort of action we're processing
              actionClass = getString(ifObj, "Condition._CLASS");
              // Work out what the displayed action will be
              SimpleICMActionType displayType = determineTypeFromRuleSetId(getString(ifObj,
                                                                                    "Action.RuleSetId._"));
              SimpleICMAction action = new SimpleICMAction();
              SimpleICMAction old = null;

              if ("ICM_IsAnonymousCall".equals(actionClass))
              {
                // The action has type "when the call is withheld"
                old = mWithheld;
                mWithheld = action;
                action.mInternalName = "withheld";
              }
              else if ("ICM_InContactGroup".equals(actionClass))
              {
                // Action is for a particular contact group
                JSONObject group = groups.findGroupFromId(getString(ifObj,
                                                                    "Condition.ContactGroupId._"));
                if (group != null)
                {
                  // The action could be for VIP callers or unwanted callers
                  if (isVIPGroup(group))
                  {
                    old = mVIP;
                    mVIP = action;
                    action.mInternalName = "vip";
                  }
                  else if (isUnwantedCallersGroup(group))
                  {
                    old = mUnwanted;
                    mUnwanted = action;
                    action.mInternalName = "unwanted";
                  }
                }
              }
              else
              {
                // It's for everyone else
                mNormal = action;
                action.mInternalName = "normal";
              }

              // addIf writes a NORMAL action as two clauses for the same caller class, the second
              // going to voicemail. A second clause found here is what marks the action as NORMAL.
              // setActionDetails then looks up its objects under the "-normal" suffix, e.g.
              // "vip-normal".
              if (old != null)
              {
                // There's already an action for this type of caller
                displayType = SimpleICMActionType.NORMAL;
              }

              setActionDetails(json, displayType, action);
            }

            // Only the ECM Available profile has its Otherwise clause read for normal callers,
            // which mirrors where fetchConfig writes it.
            if (PROFILE_ADVANCED_CALLERS.equals(profileId))
            {
              // This is an advanced profile.
              mBasic = true;
            }
            else
            {
              // Otherwise, we should look at the "Otherwise" clause for the
              // solo profile
              setActionDetails(json,
                            determineTypeFromRuleSetId(getString(profile,
                                                                 "Action.Otherwise.RuleSetId._")),
                            mNormal);
            }
          }
        }
      }

      // Null when DefaultRingTimeout is absent, and 0 when it exists without a "_" value. A null
      // timeout is omitted by fetchConfig, and ringers then use 30000.
      this.mRingTimeout = getInt(json,
                                   "MasterNarrative.DefaultRingTimeout._");
    }
    else
    {
      mECM = false;
      mJson = json;

      Iterator<?> it = mJson.keys();
      while (it.hasNext())
      {
        String key = (String)it.next();
        log.d(" key ",key);
      }

      String activeProfileId = getActiveProfile(json);
      // With no narrative condition set true, the time-based profile is taken as active.
      if (activeProfileId == null)
      {
        activeProfileId = "DummyProfileTimebased";
      }

      String forwardingNumber = null;

      try
      {
        log.d(mJson.getJSONObject("MasterNarrative").toString(2));
      }
      catch (JSONException e)
      {
        log.exception("oops", e);
      }

      try
      {
        JSONObject forward = findPersonalDestinationForId(json,
            PERSONAL_DESTINATION_FORWARD);
        if (forward != null)
        {
          forwardingNumber = forward.getJSONObject("Number")
                                    .getJSONObject("Number").getString("_");
          log.d("forward to ",forwardingNumber);
        }
      }
      catch (Exception e)
      {
        log.exception("Couldn't parse personaldestinations", e);
      }

      // Go through the profiles
      JSONArray profiles = getArray(json, "Profiles");
      int activeProfileIndex = 0;
      int count = profiles.length();
      // If there's a forwarding number, add on an extra profile for
      // forwarding to it.
      if (forwardingNumber != null)
      {
        count++;
      }

      // Add a timebased profile at the end.
      count++;

      // Layout: server profiles take slots 0..n-1, then the forward-to-number profile sits at
      // count-2 when a forwarding number exists, and the time-based profile is always last. With 3
      // server profiles and a forwarding number, count is 5 and slots 3 and 4 are synthetic.
      mProfiles = new NotSimpleICMProfile[count];
      if (forwardingNumber != null)
      {
        mProfiles[count-2] = new NotSimpleICMProfile("ProfileForward", context.getString(R.string.icm_forward_to, forwardingNumber));
        activeProfileIndex = count-2;
      }
      // else array is initialised to nulls

      mProfiles[count-1] = new NotSimpleICMProfile("DummyProfileTimebased", context.getString(R.string.icm_time_based));
      // Until a server profile matches activeProfileId, the time-based profile is the active one.
      activeProfileIndex = count-1;

      for (int ii = 0; ii < profiles.length(); ii++)
      {
        try
        {
          // A profile that fails to parse leaves its slot null, and the failure is logged.
          mProfiles[ii] = new NotSimpleICMProfile(profiles.getJSONObject(ii));
          log.d(mProfiles[ii]);
          if (activeProfileId.equals(mProfiles[ii].getId()))
          {
            log.d("Active profile is ", ii, " ", activeProfileId);
            activeProfileIndex = ii;
            log.d("Active choice is ", json.getJSONObject("MasterNarrative")
                  .getJSONArray("ActiveChoice").getJSONObject(0).getInt("_"));
          }
        }
        catch (JSONException e) {
          log.exception("Failed to parse ICM Profile", e);
        }
      }

      // The server's ProfileForward is presented as send-to-voicemail. If ForwardingRuleForward's
      // action is anything other than ICM_Voicemail, the forward-to-number profile at count-2 is
      // selected instead.
      if (mProfiles[activeProfileIndex].isForwarding())
      {
        try
        {
          JSONObject rule = findById(json, "Rules", RULE_FORWARD, null);// FIXME: is there only ever one of these?
          if (rule != null)
          {
            log.d("Forwarding rule:");
            log.d(rule.toString(2));
            String ruleClass = rule.getJSONObject("Action").getString("_CLASS");

            if ("ICM_Voicemail".equals(ruleClass))
            {
              log.d("Forwarding to voicemail");
            }
            else
            {
              log.d("Forward is not to voicemail");
              activeProfileIndex = count-2;
            }
          }
        }
        catch (JSONException e)
        {
          log.exception("Failed parsing rules", e);
        }
      }

      synchronized (this)
      {
        mActiveProfile = mProfiles[activeProfileIndex];
      }

      ICMHolder.simpleICM = this;
    }

    // Defaults for caller classes not found: normal rings, withheld defers to normal, VIP rings
    // and unwanted callers are rejected. These apply to both forms.
    if (mNormal == null)
    {
      log.d("No normal action");
      mNormal = new SimpleICMAction();
      mNormal.mType = SimpleICMActionType.RING;
      mNormal.mInternalName = "normal";
    }
    if (mWithheld == null)
    {
      log.d("No with-held action");
      mWithheld = new SimpleICMAction();
      mWithheld.mType = SimpleICMActionType.NORMAL;
      mWithheld.mInternalName = "withheld";
    }
    if (mVIP == null)
    {
      log.d("No VIP action");
      mVIP = new SimpleICMAction();
      mVIP.mType = SimpleICMActionType.RING;
      mVIP.mInternalName = "vip";
    }

    if (mUnwanted == null)
    {
      log.d("No unwanted action");
      mUnwanted = new SimpleICMAction();
      mUnwanted.mType = SimpleICMActionType.REJECT;
      mUnwanted.mInternalName = "unwanted";
    }
  }

  /**
   * A debug-friendly textual representation
   */
  @Override
  public String toString()
  {
    StringBuilder s = new StringBuilder();
    if (mECM)
    {
      s.append("Profile ");
      s.append(mProfile);
      if (mForward != null)
      {
        s.append(", Global forward number ");
        s.append(mForward);
      }
      s.append(", Normal: ");
      s.append(this.mNormal);
      if (mVIP != null)
      {
        s.append(", VIP: ");
        s.append(this.mVIP);
      }
      if (this.mUnwanted != null)
      {
        s.append(", Unwanted: ");
        s.append(this.mUnwanted);
      }
      if (this.mWithheld != null)
      {
        s.append(", Withheld: ");
        s.append(this.mWithheld);
      }

      if (mNumbers != null)
      {
        for (int i = 0; i < mNumbers.length; i++)
        {
          SimpleICMPhoneNumber number = mNumbers[i];
          if (number != null)
          {
            s.append(", Number ");
            s.append(i);
            s.append(": ");
            s.append(LogHasher.logHasher(number.mName));
            s.append(" ");
            s.append(LogHasher.logHasher(number.mNumber));
          }
        }
      }
    }
    else
    {
      s.append("Active Profile ");
      s.append(mActiveProfile);
      s.append(", Profiles ");
      s.append(Arrays.toString(mProfiles));
    }
    return s.toString();
  }

  /**
   * Work out which ringers we have for a particular action
   *
   * @param json
   * @param action
   * @param destinationGroupSuffix The suffix for the destination group of this action
   */
  private void setRingersForAction(JSONObject json,
                                   SimpleICMAction action,
                                   String destinationGroupSuffix)
  {
    JSONObject destinationGroup = findById(json,
                                           "DestinationGroups",
                                           DESTINATION_GROUP+"@"+destinationGroupSuffix,
                                           null);
    if (destinationGroup != null)
    {
      // The length follows mNumbers, read earlier in the constructor, which is the length
      // validateAction requires.
      action.mRingers = new boolean[mNumbers.length];
      for (int i = 0; i < action.mRingers.length; i++)
      {
        // Ringer flags are rebuilt from the ICM_ICMTry entries that innerAddRingers writes,
        // matched on their PersonalDestination ID. Flag i is set when PersonalDestinationRing<i>
        // is in the group.
        JSONObject ringerObject = findById(destinationGroup,
                                           "Pattern.Pattern.Args",
                                           PERSONAL_DESTINATION_PHONES +i,
                                           "PersonalDestination");
        action.mRingers[i] = (ringerObject != null);
      }
    }
  }

  /**
   * Look for an entry in an array with the right ID
   * @param json The JSON containing the array
   * @param path The path to the array
   * @param id The ID of the object being looked for
   * @param key An alternative ID key to search for: null for 'Id'
   */
  private JSONObject findById(JSONObject json,
                              String path,
                              String id,
                              String key)
  {
    // Matches on key+"._", so by default each entry's Id._ is compared. Returns the first match,
    // or null if the array is absent or holds none. id must not be null.
    if (key == null)
    {
      key = "Id";
    }
    JSONArray array = getArray(json, path);
    JSONObject result = null;

    if (array != null)
    {
      int len = array.length();
      for (int i = 0; i < len; i++)
      {
        JSONObject object = array.optJSONObject(i);
        if (id.equals(getString(object, key+"._")))
        {
          result = object;
          break;
        }
      }
    }
    return result;
  }

  /**
   * Look for a particular RuleSetId and return the corresponding SimpleICMActionType
   */
  private SimpleICMActionType determineTypeFromRuleSetId(String ruleSetId)
  {
    SimpleICMActionType result = null;
    // Voicemail and reject rulesets are shared and matched exactly. Ring and forward rulesets
    // carry an "@name" suffix and are matched by prefix, so "RuleSetRingPhones@vip" is RING. Any
    // other ID gives null.
    if (RULESET_VOICEMAIL.equals(ruleSetId))
    {
      result = SimpleICMActionType.VOICEMAIL;
    }
    else if (RULESET_REJECT.equals(ruleSetId))
    {
      result = SimpleICMActionType.REJECT;
    }
    else if (ruleSetId != null
             && ruleSetId.startsWith(RULESET_RING))
    {
      result = SimpleICMActionType.RING;
    }
    else if (ruleSetId != null
             && ruleSetId.startsWith(RULESET_FORWARD))
    {
      result = SimpleICMActionType.FORWARD;
    }

    return result;
  }

  /**
   * Set the details for an action
   */
  private void setActionDetails(JSONObject json,
                                SimpleICMActionType displayType,
                                SimpleICMAction action)
  {
    action.mType = displayType;
    // The action's objects are looked up under its internal name, plus "-normal" for a NORMAL
    // action, e.g. PersonalDestinationForward@vip-normal, DestinationGroup@vip-normal and
    // ChallengeRuleScreen@vip-normal. Screening is on when that challenge rule exists.
    String suffix = action.mInternalName
                    + ((displayType == SimpleICMActionType.NORMAL)?"-normal":"");

    JSONObject p = findPersonalDestinationForId(json,
                                             PERSONAL_DESTINATION_FORWARD+"@"+suffix);
    if (p != null)
    {
      action.mDestination = getString(p, "Number.Number._");
    }
    setRingersForAction(json, action, suffix);

    JSONObject rule = findById(json, "Rules", RULE_SCREEN_CHALLENGE+"@"+suffix, null);
    if (rule != null)
    {
      action.mScreenFirst = true;
    }

    log.d("Action ", action);

  }

  /**
   * Work out if a particular contact group contains unwanted callers
   */
  private boolean isUnwantedCallersGroup(JSONObject group)
  {
    return isSpecificGroup(group, CONTACT_GROUP_UNWANTED_TAG);
  }

  /**
   * Contact group string
   */
  private static final String CONTACT_GROUP_UNWANTED_TAG = "@EcmUnwantedCallers=true";

  /**
   * Work out if a particular contact group contains VIP callers
   */
  private boolean isVIPGroup(JSONObject group)
  {
    return isSpecificGroup(group, CONTACT_GROUP_VIP_TAG);
  }

  private boolean isSpecificGroup(JSONObject group, String tag)
  {
    boolean result = false;
    if (group != null)
    {
      JSONArray array = group.optJSONArray("ServiceTags");
      if (array != null)
      {
        // Only the first service tag is compared.
        result = tag.equals(array.optString(0));
      }
    }

    return result;
  }

  /**
   * Contact group string
   */
  private static final String CONTACT_GROUP_VIP_TAG = "@EcmVipCallers=true";

  /**
   * Look up the relevant personal destination
   */
  private JSONObject findPersonalDestinationForId(JSONObject json, String id)
  {
    return findById(json, "PersonalDestinations", id, null);
  }

  /**
   * Find the active profile object
   */
  private JSONObject getActiveProfileObject(JSONObject json)
  {
    JSONObject result = null;
    JSONArray array = getArray(json, "MasterNarrative.Action.Ifs");
    int len = array.length();
    for (int i = 0; i < len; i++)
    {
      JSONObject ifObj = array.optJSONObject(i);
      // The first If whose condition value is true decides the active profile. The result is null
      // if none is true.
      if (getBool(ifObj, "Condition.Value._"))
      {
        log.d("Active index is ", i);
        result = stepThroughStructure(ifObj, "Action.ProfileId._");
        break;
      }
    }

    return result;
  }


  /**
   * Find the active ID string
   */
  private String getActiveProfile(JSONObject json)
  {
    String result = null;
    JSONObject object = getActiveProfileObject(json);
    if (object != null)
    {
      result = getString(object, "_");
    }

    return result;
  }

  /**
   * Return an int at the given sub-path from a JSON object.
   * This method is flexible with regard to missing keys.
   */
  static Integer getInt(JSONObject json, String path)
  {
    // Null only when an intermediate object is missing. A missing or non-numeric leaf gives 0
    // through optInt.
    Integer result = null;
    json = stepThroughStructure(json, path);
    if (json != null)
    {
      result = json.optInt(path.substring(path.lastIndexOf('.')+1));
    }

    return result;
  }

  /**
   * Return a string at the given sub-path from a JSON object.
   * This method is flexible with regard to missing keys.
   */
  static String getString(JSONObject json, String path)
  {
    // Null when any step or the leaf is missing.
    String result = null;
    json = stepThroughStructure(json, path);
    if (json != null)
    {
      result = json.optString(path.substring(path.lastIndexOf('.')+1), null);
    }

    return result;
  }

  /**
   * Return an array at the given sub-path from a JSON object, or null if it
   * doesn't exist.
   * This method is flexible with regard to missing keys.
   */
  static JSONArray getArray(JSONObject json, String path)
  {
    JSONArray array = null;
    json = stepThroughStructure(json, path);
    if (json != null)
    {
      array = json.optJSONArray(path.substring(path.lastIndexOf('.')+1));
    }
    return array;
  }

  /**
   * Return a boolean at the given sub-path from a JSON object, or false if it
   * doesn't exist.
   * This method is flexible with regard to missing keys.
   */
  static boolean getBool(JSONObject json, String path)
  {
    boolean result = false;
    json = stepThroughStructure(json, path);
    if (json != null)
    {
      result = json.optBoolean(path.substring(path.lastIndexOf('.')+1));
    }

    return result;
  }

  /** Step through the structure for a given pathname */
  static JSONObject stepThroughStructure(JSONObject json, String pathname)
  {
    // Walks every segment except the last, which the caller reads itself. For "Number.Number._" it
    // returns the inner Number object. It returns null as soon as a step is missing or is not an
    // object.
    String[] parts = pathname.split("\\.");
    for (int i = 0; i < parts.length-1; i++)
    {
      if (json != null)
      {
        json = json.optJSONObject(parts[i]);
      }
    }

    return json;
  }

  private boolean isSimpleICM(JSONObject json)
  {
    String activeProfile = getActiveProfile(json);
    return (PROFILE_SIMPLE_ICM.equals(activeProfile)
            || PROFILE_DND.equals(activeProfile)
            || PROFILE_FORWARDING.equals(activeProfile));
  }

  private String fetchConfigICM() throws JSONException
  {
    log.d("fetchConfigICM - active profile  is ", mActiveProfile);

    // First set the ActiveProfile in json's MasterNarrative and also the ActiveChoice
    JSONObject jsonMasterNarrative = mJson.getJSONObject("MasterNarrative");
    JSONObject jsonActiveProfile = jsonMasterNarrative.getJSONObject("ActiveProfile");
    jsonActiveProfile.put("_", mActiveProfile.getId());
    // The choice index matches the position of the If clause: 0 ring your phone, 1 forward, 2 any
    // other profile loaded by ID, 3 time-based.
    int choice = mActiveProfile.getChoiceIndex();
    JSONArray jsonActiveChoice = new JSONArray();
    jsonMasterNarrative.put("ActiveChoice", jsonActiveChoice.put(0, new JSONObject().put("_", choice)));

    // Next, set the If clauses in MasterNarrative so they reflect the active profile
    JSONArray icmIfs = jsonMasterNarrative.getJSONObject("Action").getJSONArray("Ifs");
    int len = icmIfs.length();
    for (int i = 0; i < len; i++)
    {
      JSONObject ifObj = icmIfs.optJSONObject(i);
      // Only the chosen clause is set true. A choice past the last clause, such as 3 with three
      // clauses, leaves every condition false.
      ifObj.getJSONObject("Condition").getJSONObject("Value").put("_", i == choice);
      // The third clause loads the active profile by its ID.
      if (i == choice && choice == 2)
      {
        ifObj.getJSONObject("Action").getJSONObject("ProfileId").put("_", mActiveProfile.getId());
      }
    }

    if (mActiveProfile.isForwarding())
    {
      // Change the type and data in the "Call Forwarding" rule

      JSONObject rule = findById(mJson, "Rules", "ForwardingRuleForward", null); // FIXME: is there only ever one of these?
      if (rule != null)
      {
        // The server ProfileForward (mVm true) and the forward-to-number profile share the ID
        // ProfileForward. mVm decides whether the rule goes to voicemail or to
        // PersonalDestinationForward with forwarding permitted.
        if (mActiveProfile.isVm())
        {
          JSONObject action = new JSONObject().put("_CLASS", "ICM_Voicemail");
          rule.put("Action", action);
        }
        else
        {
          JSONObject action = new JSONObject()
            .put("_CLASS","ICM_Destination")
            .put("PersonalDestination",new JSONObject().put("_","PersonalDestinationForward"))
            .put("VoicemailOnBusy",new JSONObject().put("_",false))
            .put("RingTimeout",new JSONObject().put("_",0))
            .put("VoicemailOnNoAnswer",new JSONObject().put("_",false))
            .put("ForwardingPermitted",new JSONObject().put("_",true));
          rule.put("Action", action);
        }
      }
    }

    log.d("Master narrative is now:");
    log.d(mJson.getJSONObject("MasterNarrative").toString(2));
    return mJson.toString();
  }

  /**
   * Convert from the simple ECM to a full SimpleICM settings, returned as a
   * JSON string which can be passed to setConfig.
   *
   * @param groups are used to retrieve the contact groups for this
   * subscriber
   *
   * @throws SimpleICMError if some of the settings in this class are
   *         not configured to support the simplified version of ECM.
   */
  public String fetchConfig(SIContactGroups groups) throws JSONException, SimpleICMError
  {
    if (! mECM)
    {
      return fetchConfigICM();
    }

    // Sanity-check the settings
    validate();

    // validate() has run by now, so mNormal is set and every action carries the internal name that
    // the generated IDs are built from.
    JSONObject output = new JSONObject();

    final boolean doNotDisturb = (mProfile == SimpleICMProfile.DND);
    final boolean forwardAllCalls = (mProfile == SimpleICMProfile.FORWARD);
    // Three fixed clauses, of which only the third is true. It loads the ECM profile chosen by
    // mProfile, and isSimpleICM reads it back on the next load.
    JSONObject narrative = objectFromString("{\"Action\":{\"_CLASS\":\"ICM_Choose\",\"Ifs\":[{\"Condition\":{\"Value\":{\"_\":false},\"_CLASS\":\"ICM_Value\"},\"Action\":{\"_CLASS\":\"ICM_LoadProfile\",\"ProfileId\":{\"_\":\"ProfileRingYourPhone\"}},\"_CLASS\":\"ICM_ICMIf\"},{\"Condition\":{\"Value\":{\"_\":false},\"_CLASS\":\"ICM_Value\"},\"Action\":{\"_CLASS\":\"ICM_LoadProfile\",\"ProfileId\":{\"_\":\"ProfileForward\"}},\"_CLASS\":\"ICM_ICMIf\"},{\"Condition\":{\"Value\":{\"_\":true},\"_CLASS\":\"ICM_Value\"},\"Action\":{\"_CLASS\":\"ICM_LoadProfile\",\"ProfileId\":{\"_\":\""
                                                   + (doNotDisturb?PROFILE_DND:(forwardAllCalls?PROFILE_FORWARDING:PROFILE_SIMPLE_ICM))
                                                   + "\"}},\"_CLASS\":\"ICM_ICMIf\"}],\"Otherwise\":{\"_CLASS\":\"ICM_Choose\",\"Ifs\":[{\"Condition\":{\"ScheduleId\":{\"_\":\"schedulesSpecialDays\"},\"_CLASS\":\"ICM_InSchedule\"},\"Action\":{\"_CLASS\":\"ICM_LoadProfile\",\"ProfileId\":{\"_\":\"ProfileNormal\"}},\"_CLASS\":\"ICM_ICMIf\"}],\"Otherwise\":{\"_CLASS\":\"ICM_LoadProfile\",\"ProfileId\":{\"_\":\"ProfileNormal\"}}}},\"_CLASS\":\"ICM_MasterNarrative\",\"Id\":{\"_\":\"\"}}");
    output.put("MasterNarrative", narrative);

    if (mRingTimeout != null)
    {
      JSONObject rti = new JSONObject();
      rti.put("_", mRingTimeout);
      narrative.put("DefaultRingTimeout", rti);
    }

    log.v("MasterNarrative ", narrative);

    // Base template holding the fixed profiles, the default personal destination for this device,
    // and the default rules every generated ruleset refers to. Everything else is appended to its
    // arrays.
    JSONObject profilesObj = objectFromString("{\"Profiles\":[{\"Action\":{\"_CLASS\":\"ICM_LoadRuleSet\",\"RuleSetId\":{\"_\":\"RuleSetForward\"}},\"_CLASS\":\"ICM_Profile\",\"Id\":{\"_\":\"ProfileForward\"},\"PresentationName\":{\"_\":\"Forward all calls\"}},{\"Action\":{\"_CLASS\":\"ICM_Choose\",\"Ifs\":[],\"Otherwise\":{\"_CLASS\":\"ICM_LoadRuleSet\",\"RuleSetId\":{\"_\":\"RuleSetNormal\"}}},\"_CLASS\":\"ICM_Profile\",\"SpeedNumber\":{\"_\":\"2\"},\"Id\":{\"_\":\"ProfileNormal\"},\"PresentationName\":{\"_\":\"Normal\"}},{\"Action\":{\"_CLASS\":\"ICM_LoadRuleSet\",\"RuleSetId\":{\"_\":\"RuleSetRingYourPhone\"}},\"_CLASS\":\"ICM_Profile\",\"SpeedNumber\":{\"_\":\"1\"},\"Id\":{\"_\":\"ProfileRingYourPhone\"},\"PresentationName\":{\"_\":\"Ring your phone\"}},{\"Action\":{\"_CLASS\":\"ICM_Choose\",\"Ifs\":[ ], \"Otherwise\":{\"_CLASS\":\"ICM_LoadRuleSet\",\"RuleSetId\":{ \"_\" : \"\" }}},\"_CLASS\":\"ICM_Profile\",\"Id\":{\"_\":\"ProfileECMAvailable\"},\"PresentationName\":{\"_\": \"ECM Available\"}}],\"PersonalDestinations\":[{\"Action\":{\"Args\":[{\"DistinctiveRing\":{\"Value\":{\"_\":\"STANDARD\"},\"_CLASS\":\"ICM_DistinctiveRing\"},\"_CLASS\":\"ICM_SetRingType\"},{\"_CLASS\":\"ICM_SetNoCallScreening\"}],\"_CLASS\":\"ICM_ICMDo\"},\"_CLASS\":\"ICM_PersonalDestination\",\"Number\":{\"_CLASS\":\"ICM_ThisDevice\"},\"Id\":{\"_\":\"PersonalDestinationDefault\"},\"PresentationName\":{\"_\":\"My Phone\"}}],\"RuleSets\" : [{\"_CLASS\":\"ICM_RuleSet\",\"Id\":{\"_\":\"RuleSetNormal\"},\"Rules\":[{\"_\":\"RingbackRuleDefault\"},{\"_\":\"RejectionRuleDefault\"},{\"_\":\"ForwardingRuleDefault\"},{\"_\":\"ChallengeRuleDefault\"}]},{\"_CLASS\":\"ICM_RuleSet\",\"Id\":{\"_\":\"RuleSetForward\"},\"Rules\":[{\"_\":\"RingbackRuleDefault\"},{\"_\":\"RejectionRuleDefault\"},{\"_\":\"ForwardingRuleForward\"},{\"_\":\"ChallengeRuleDefault\"}]},{\"_CLASS\":\"ICM_RuleSet\",\"Id\":{\"_\":\"RuleSetRingYourPhone\"},\"Rules\":[{\"_\":\"RingbackRuleDefault\"},{\"_\":\"RejectionRuleDefault\"},{\"_\":\"ForwardingRuleDefault\"},{\"_\":\"ChallengeRuleDefault\"}]}],\"Rules\":[{\"Action\":{\"_CLASS\":\"ICM_RingbackDefault\"},\"_CLASS\":\"ICM_RingbackRule\",\"Id\":{\"_\":\"RingbackRuleDefault\"}},{\"Action\":{\"_CLASS\":\"ICM_Allow\"},\"_CLASS\":\"ICM_RejectionRule\",\"Id\":{\"_\":\"RejectionRuleDefault\"}},{\"Action\":{\"_CLASS\":\"ICM_Permit\"},\"_CLASS\":\"ICM_ChallengeRule\",\"Id\":{\"_\":\"ChallengeRuleDefault\"}},{\"Action\":{\"RingTimeout\":{\"_\":0},\"_CLASS\":\"ICM_Destination\",\"VoicemailOnBusy\":{\"_\":true},\"VoicemailOnNoAnswer\":{\"_\":true},\"PersonalDestination\":{\"_\":\"PersonalDestinationDefault\"},\"ForwardingPermitted\":{\"_\":false}},\"_CLASS\":\"ICM_ForwardingRule\",\"Id\":{\"_\":\"ForwardingRuleDefault\"}},{\"Action\":{\"_CLASS\":\"ICM_Voicemail\"},\"_CLASS\":\"ICM_ForwardingRule\",\"Id\":{\"_\":\"ForwardingRuleForward\"}}]};");
    JSONArray profiles = profilesObj.optJSONArray("Profiles");
    JSONObject profileObj = findById(profilesObj, "Profiles", PROFILE_SIMPLE_ICM, null);
    JSONObject action = profileObj.optJSONObject("Action");
    JSONArray ifs = action.optJSONArray("Ifs");

    if (mVIP != null)
    {
      // Clauses are appended in the order VIP, unwanted, withheld, each with its own generated
      // objects.
      addIf(ifs, mVIP, "vip", profilesObj, CONTACT_GROUP_VIP_TAG,groups);
    }
    if (mUnwanted != null)
    {
      addIf(ifs, mUnwanted, "unwanted", profilesObj, CONTACT_GROUP_UNWANTED_TAG, groups);
    }
    if (mWithheld != null)
    {
      addIf(ifs, mWithheld, "withheld", profilesObj, null,groups);
    }

    // We now add the action for normal callers.
    String ruleSetId = determineActionRuleSet(mNormal, "normal",profilesObj);

    JSONObject otherwise = action.optJSONObject("Otherwise").optJSONObject("RuleSetId");
    // Normal callers go in the Otherwise clause of the ECM Available profile.
    otherwise.put("_", ruleSetId);

    // We create a list of all of the personal destinations so things can ring when hidden.
    if (mNumbers != null)
    {
      // Null entries are skipped and the rest renumbered from 0. So [A, null, B] yields
      // PersonalDestinationRing0 for A and Ring1 for B, which matches the gap-free probe in the
      // constructor.
      JSONArray obj = profilesObj.optJSONArray("PersonalDestinations");
      boolean[] booleans = new boolean[mNumbers.length];
      int count = 0;
      for (SimpleICMPhoneNumber thisNumber: mNumbers)
      {
        if (thisNumber != null)
        {
          obj.put(formatPersonalDestination(PERSONAL_DESTINATION_PHONES+count, thisNumber.mNumber, thisNumber.mName));
          booleans[count] = true;
          count++;
          log.d("Personal destination ", LogHasher.logHasher(thisNumber.mName), " ", LogHasher.logHasher(thisNumber.mNumber));
        }
      }
      boolean[] numbers = new boolean[count];
      System.arraycopy(booleans, 0, numbers, 0, count);

      // Every flag in numbers is true, so DestinationGroup@hidden covers all the numbers.
      JSONObject topDestination = innerAddRingers("hidden", numbers, profilesObj); // Temporary code just aggregate all the numbers.
      addToHiddenProfile(topDestination, "numbers",profilesObj);
    }

    for (int onBusy = 0; onBusy < 2; onBusy++)
    {
      // Pass 0 builds the Do Not Disturb profile and pass 1 the Forward All Calls profile.
      boolean dnd = (onBusy==0);
      JSONObject profile = objectFromString("{\"_CLASS\":\"ICM_Profile\",\"PresentationName\":{\"_\": \""+(dnd?"ECM Do Not Disturb":"ECM Forward All Calls")+"\"},\"Id\":{\"_\" : \""+(dnd?PROFILE_DND:PROFILE_FORWARDING)+"\"},\"Action\":{\"_CLASS\":\"ICM_Choose\",\"Ifs\":[],\"Otherwise\":{\"_CLASS\":\"ICM_LoadRuleSet\",\"RuleSetId\":{ \"_\" : \""+(dnd?RULESET_VOICEMAIL:RULESET_FORWARD+"@forward")+"\"}}}}");
      profiles.put(profile);
      if (dnd)
      {
        addVoicemailRuleSet(profilesObj);
      }
      else
      {
        addForwardingRuleSet(RULESET_FORWARD+"@forward", RULE_FORWARD+"@forward", "forward",
                                 PERSONAL_DESTINATION_FORWARD,
                                 profilesObj);
      }
      // Clauses that load the reject ruleset in the ECM Available profile are copied into this
      // profile, so the same conditions reject calls here too.
      JSONArray profileIfsObj = profile.optJSONObject("Action").optJSONArray("Ifs");

      // Look for entries in 'if' clauses which refer to call rejection:
      for (int i = 0; i < ifs.length(); i++)
      {
        JSONObject ifObj = ifs.optJSONObject(i);
        final String id = getString(ifObj, "Action.RuleSetId._");
        if (RULESET_REJECT.equals(id))
        {
          profileIfsObj.put(ifObj);
        }
      }
    }

    // Packs the two forward flags into the presentation name that the constructor reads back by
    // position. Busy on and no-answer off gives "10OK".
    char[] busyOrAnswer= {mForwardOnBusy?'1':'0', mForwardOnNoAnswer?'1':'0', 'O', 'K'};
    // Written even when mForward is null, in which case formatPersonalDestination makes it an
    // ICM_ThisDevice destination.
    JSONObject forward = formatPersonalDestination(PERSONAL_DESTINATION_FORWARD,
                                                   mForward,
                                                   new String(busyOrAnswer));
    JSONArray personalDestinations = profilesObj.optJSONArray("PersonalDestinations");
    personalDestinations.put(forward);
    log.d("Forwarding number ", mForward);
    addToHiddenProfile(forward,"forward",profilesObj);

    // DestinationGroups exists only if some ringers were generated, so it is copied only when
    // present.
    String[] arrayNames = {"PersonalDestinations", "Rules", "RuleSets", "Profiles", "DestinationGroups"};

    for (String arrayName: arrayNames)
    {
      JSONArray bigArray = profilesObj.optJSONArray(arrayName);
      if (bigArray != null)
      {
        output.put(arrayName, bigArray);
      }
    }

    log.v("Returning ", output);

    return output.toString();
  }

  private JSONObject objectFromString(String s)
  {
    // Returns null for text that does not parse, after logging the text.
    JSONObject result = null;
    try
    {
      result = new JSONObject(s);
    }
    catch (JSONException e)
    {
      log.w("Error in JSON ", s);
    }

    return result;
  }

  /** Format a new personal destination, with or without a number and optionally with a presentation name */
  private JSONObject formatPersonalDestination(String id, String number, String name)
  {
    String numberString;
    String numberClass;
    if (number != null)
    {
      numberString = ",\"Number\":{\"_\":"+JSONObject.quote(number)+"}";
      numberClass = "ICM_TelephoneNumber";
    }
    else
    {
      numberString = "";
      numberClass="ICM_ThisDevice";
    }

    // IDs are derived from id: "$Do"+id for the action, plus "$SetNoCallScreening"+id and
    // "$TelephoneNumber"+id. A null number makes the destination this device, and a null name
    // omits PresentationName.
    return objectFromString("{"+(name!=null?"\"PresentationName\":{ _ : "+JSONObject.quote(name)+"}," : "")+"\"_CLASS\":\"ICM_PersonalDestination\",\"Id\":{\"_\":\""
        +id+"\"},\"Action\":{\"_CLASS\":\"ICM_ICMDo\",\"Id\":{\"_\":\"$Do"+id+"\"},\"Args\":[{\"_CLASS\":\"ICM_SetNoCallScreening\",\"Id\":{\"_\":\"$SetNoCallScreening"+id+"\"}}]},\"Number\":{\"Id\":{\"_\":\"$TelephoneNumber"+id+"\"},\"_CLASS\":\""+numberClass+"\""+numberString+"}}");
  }

  /**
   * Add a 'when ...' clause to the ifs array for calls of the given type.  For a NORMAL action, a second clause
   * which goes to voicemail is added as well.
   */
  private void addIf(JSONArray ifs, SimpleICMAction action, String name, JSONObject json, String tag, SIContactGroups groups)
  {
    String ruleSetId = determineActionRuleSet(action, name, json);
    ifs.put(objectFromString("{\"_CLASS\":\"ICM_ICMIf\",\"Action\": {\"_CLASS\":\"ICM_LoadRuleSet\",\"RuleSetId\":{\"_\":\""+ruleSetId+"\"}},\"Condition\":"+(tag!=null? "{\"_CLASS\":\"ICM_InContactGroup\",\"ContactGroupId\":{\"_\":\""+groups.findGroupIdByTag(tag)+"\"}}" : "{\"_CLASS\":\"ICM_IsAnonymousCall\"}" )+"}"));

    // A NORMAL action gets a second clause with the same condition, loading the voicemail ruleset
    // under "<name>-normal". The action's own destination, ringers and screening are generated
    // under that name, so the constructor reads them back as overrides.
    if (action.mType == SimpleICMActionType.NORMAL)
    {
      // Add in a ruleSet which goes to voicemail
      String expandedName = name+"-normal";
      SimpleICMActionType old = action.mType;
      // mType is switched only for the nested call, which therefore cannot recurse again. It is
      // restored afterwards so the caller's action keeps NORMAL.
      action.mType = SimpleICMActionType.VOICEMAIL;
      addIf(ifs,
            action,
            expandedName,
            json,
            tag,
            groups);
      action.mType= old;
    }
  }

  /** Generate any additional JSON required for the action, including the ongoing ringers.
   * Add a ruleset to add the action to, and return the ruleset ID (which may be a default ruleset).
   * @param action - action to be used.
   * @param name - suffix to use for any generated data.
   * @param json - json to append to.
   * @return RuleSetId to be attached to any 'if'-clause which applies to this action.
   */
  private String determineActionRuleSet(SimpleICMAction action, String name, JSONObject json)
  {
    // A NORMAL action uses the normal callers' settings, overridden by any
    // set on the action itself.
    // TODO Some ruleSets in here could be re-used

    String ruleSetId;
    if (action.mType == SimpleICMActionType.NORMAL)
    {
      // A NORMAL action is built from a copy of the normal callers' settings. The action's own
      // destination, name and ringers are laid over it when set, while mScreenFirst always comes
      // from the action. mNormal's fields are left unchanged.
      SimpleICMAction normalDup = new SimpleICMAction();

      normalDup.mDestination = mNormal.mDestination;
      normalDup.mInternalName = mNormal.mInternalName;
      normalDup.mScreenFirst = mNormal.mScreenFirst;
      normalDup.mRingers = mNormal.mRingers;
      normalDup.mType = mNormal.mType;

      if (action.mDestination != null)
      {
        normalDup.mDestination = action.mDestination;
      }
      if (action.mInternalName != null)
      {
        normalDup.mInternalName = action.mInternalName;
      }
      normalDup.mScreenFirst = action.mScreenFirst;
      if (action.mRingers != null)
      {
        normalDup.mRingers = action.mRingers;
      }
      action = normalDup;
    }

    SimpleICMActionType type = action.mType;

    String destinationId = action.mDestination;

    String forwardDestination = PERSONAL_DESTINATION_FORWARD+"@"+name;

    JSONObject destinationGroup = addRingers(name, action, json);
    String throughRuleId = null;

    boolean screenFirst = action.mScreenFirst;

    String challengeId = RULE_SCREEN_CHALLENGE;

    // Generated IDs take "@name". For name vip this gives ChallengeRuleScreen@vip,
    // DestinationGroup@vip, ForwardingRuleRing@vip and RuleSetRingPhones@vip.
    if (screenFirst)
    {
      challengeId += "@"+name;
    }
    else
    {
      challengeId = "ChallengeRuleDefault";
    }

    // Generate the challenge rule, the ringers and the ruleset for this
    // action, which rings, forwards, goes to voicemail or rejects.

    if (screenFirst)
    {
      JSONObject challengeRule = addToArray(json, "Rules",
          "{\"_CLASS\":\"ICM_ChallengeRule\",\"Id\":{\"_\":\""+challengeId+"\"},\"Action\":{\"_CLASS\":\"ICM_AnnouncedCaller\"}}");
      // A RING ruleset refers to the challenge rule and destination group directly. For other
      // types each goes into its own hidden profile instead.
      if (type != SimpleICMActionType.RING)
      {
        addToHiddenProfile(challengeRule, name+"1", json);
      }
    }

    if (destinationGroup != null)
    {
      if (type != SimpleICMActionType.RING)
      {
        // The "2" keeps this group's ForwardingRuleHidden ID apart from the one made under the
        // plain name for a per-action destination.
        addToHiddenProfile(destinationGroup, name + "2", json); //append a 2 because we might have added a 1 above
      }
    }

    if (type == SimpleICMActionType.RING)
    {
      ruleSetId = RULESET_RING + "@" + name;
      if (destinationGroup == null)
      {
        // If we're ringing this device, no other rules are needed
        throughRuleId = "ForwardingRuleDefault";
      }
      else
      {
        throughRuleId = RULE_RING_FORWARD + "@" + name;

        // Go to the destination group
        addToArray(json, "Rules",
                   "{\"_CLASS\":\"ICM_ForwardingRule\",\"Id\":{\"_\":\""
                       + throughRuleId + "\"},\"Action\":{\"_CLASS\":\"ICM_Group\",\"Id\":{\"_\":\"$Group@" + name
                       + "\"},\"DestinationGroup\":{\"_\":\"" + getString(destinationGroup, "Id._")
                       + "\"}}}");
      }
      // Every generated ruleset lists the ringback, rejection, forwarding and challenge rules in
      // that order.
      addToArray(json, "RuleSets",
                 "{\"_CLASS\":\"ICM_RuleSet\",\"Rules\":[{\"_\":\"RingbackRuleDefault\"},{\"_\":\"RejectionRuleDefault\"},{\"_\":\""
                     + throughRuleId
                     + "\"},{\"_\":\""
                     + challengeId
                     + "\"}],\"Id\":{\"_\":\""
                     + ruleSetId
                     + "\"}}");
    }
    else
    {
      if (type == SimpleICMActionType.FORWARD)
      {
        ruleSetId = RULESET_FORWARD + "@" + name;
        addForwardingRuleSet(ruleSetId,
                                 RULE_FORWARD+"@"+name,
                                 name, destinationId != null ? forwardDestination : PERSONAL_DESTINATION_FORWARD,
                                 json);
      }
      else
      {
        if (type == SimpleICMActionType.VOICEMAIL)
        {
          addVoicemailRuleSet(json);
          ruleSetId = RULESET_VOICEMAIL;
        }
        else
        {
          if (type == SimpleICMActionType.REJECT)
          {
            ruleSetId = RULESET_REJECT;

            // The shared reject ruleset and its rule are added once, however many actions reject.
            if (!isRulesetPresent(RULESET_REJECT,json))
            {
              addToArray(json, "RuleSets",
                         "{\"_CLASS\":\"ICM_RuleSet\",\"Rules\":[{\"_\":\"RingbackRuleDefault\"},{\"_\":\"RejectionRuleReject\"},{\"_\":\"ForwardingRuleDefault\"},{\"_\":\"ChallengeRuleDefault\"}],\"Id\":{\"_\":\""
                             + RULESET_REJECT + "\"}}");
              addToArray(json, "Rules",
                         "{\"Action\":{\"_CLASS\":\"ICM_RejectAnnouncement\"},\"_CLASS\":\"ICM_RejectionRule\",\"Id\":{\"_\":\"RejectionRuleReject\"}}");
            }
          }
          else
          {
            log.d("Unexpected type ", type);
            // An unrecognised type, including null, produces no ruleset and returns null.
            ruleSetId = null;
          }
        }
      }
    }

    if (destinationId != null)
    {
      JSONObject forward = formatPersonalDestination(forwardDestination, destinationId, null);
      JSONArray personalDestinations = json.optJSONArray("PersonalDestinations");
      personalDestinations.put(forward);
      // A FORWARD ruleset already names this destination. Other types refer to it only through a
      // hidden profile.
      if (type != SimpleICMActionType.FORWARD)
      {
        addToHiddenProfile(forward, name, json);
      }
    }

    return ruleSetId;
  }

  /**
   * Add a new object to an array in the JSON array at the top level
   * @param name key to the array at the top level
   * @param value text description of object to be added
   * @return the added object
   */
  private JSONObject addToArray(JSONObject json, String name, String value)
  {
    JSONObject object = objectFromString(value);
    // The named array must already exist in json. The template holds Rules, RuleSets, Profiles and
    // PersonalDestinations, and innerAddRingers creates DestinationGroups.
    JSONArray array = json.optJSONArray(name);
    array.put(object);
    log.d(name, " are now ", array);
    return object;
  }

  /**
   * Add an ECM hidden profile, with its ruleset and (if needed) a forwarding rule, for the given fragment.
   *
   * @param fragment The challenge rule, destination group or personal destination to be made hidden
   * @param name Name for the view and associated objects.
   * @param json The overall JSON object into which we're putting the rule-sets and rules
   */
  private void addToHiddenProfile(JSONObject fragment,
                                  String name,
                                  JSONObject json)
  {
    log.d("Adding ", name, " with hidden data ", fragment);
    String targetId = getString(fragment, "Id._");
    // Hidden IDs follow the fragment's own ID, while the forwarding rule uses name.
    // DestinationGroup@vip gives RuleSetHidden@DestinationGroup@vip and
    // ProfileECMHidden@DestinationGroup@vip.
    String ruleSetId = "RuleSetHidden@"+targetId;
    String ruleId;
    String action;

    final String fragmentClass = fragment.optString("_CLASS");

    if ("ICM_ChallengeRule".equals(fragmentClass))
    {
        // The fragment is itself a rule, so we don't need to add any more rules through which to let calls go
        ruleId = "ForwardingRuleDefault";
        // The challenge rule fills the ruleset's challenge slot, so action holds a rule ID here
        // rather than JSON.
        action = targetId;
    }
    else
    {
      // The fragment is a destination group or destination, generate a rule which calls it.
      ruleId = "ForwardingRuleHidden@"+name;

      if ("ICM_DestinationGroup".equals(fragmentClass))
      {
        action = "{\"_CLASS\":\"ICM_Group\",\"Id\":{\"_\":\"$GroupHidden@"+name+"\"},\"DestinationGroup\":{\"_\":\""+targetId+"\"}}";
      }
      else
      {
        action = "{\"_CLASS\":\"ICM_Destination\",\"Id\":{\"_\":\"$DestinationHidden@"+name+"\"},\"PersonalDestination\":{\"_\":\""+targetId+"\"}}";
      }

      addToArray(json, "Rules", "{\"_CLASS\":\"ICM_ForwardingRule\",\"Id\":{\"_\":\""+ruleId+"\"},\"Action\":"+action+"}");
      // From here action is again a rule ID, for the ruleset's last slot.
      action = "ChallengeRuleDefault";
    }

    addToArray(json, "Profiles",
                      "{\"_CLASS\":\"ICM_Profile\",\"PresentationName\":{\"_\": \"ECM hidden:"+name+"\"},\"Id\":{\"_\":\"ProfileECMHidden@"
                      +targetId+"\"},\"Action\":{\"_CLASS\":\"ICM_Choose\",\"Ifs\":[],"
                      +"\"Otherwise\":{\"_CLASS\":\"ICM_LoadRuleSet\",\"RuleSetId\":{ \"_\" : \""+ruleSetId+"\"}}}}");

    addToArray(json, "RuleSets",
               "{\"_CLASS\":\"ICM_RuleSet\",\"Rules\":[{\"_\":\"RingbackRuleDefault\"},{\"_\":\"RejectionRuleDefault\"},{\"_\":\""
                   + ruleId + "\"},{\"_\":\"" + action + "\"}],\"Id\":{\"_\":\"" + ruleSetId + "\"}}");
  }

  /**
   * Add a ringers array with the action's flags
   * @param action The action to be added to the file
   * @param json All the JSON
   * @return the destination group, or null if the action has no ringers
   */
  private JSONObject addRingers(String destinationGroupSuffix, SimpleICMAction action, JSONObject json)
  {
    JSONObject result;
    boolean[] ringers = action.mRingers;

    if (ringers == null)
    {
      result = null;
    }
    else
    {
      // Flags follow mNumbers, null entries included, while destinations are numbered without
      // gaps, so drop the flags of null entries before generating the group.
      boolean[] compact = new boolean[ringers.length];
      int count = 0;
      for (int i = 0; i < ringers.length; i++)
      {
        if (mNumbers[i] != null)
        {
          compact[count++] = ringers[i];
        }
      }
      result = innerAddRingers(destinationGroupSuffix, Arrays.copyOf(compact, count), json);
    }

    return result;
  }

  /**
   * Add a ringers array with given flags.
   * @param name to be used to generate unique IDs for the generated data.
   * @param ringers flags controlling which numbers or positions the ringers will ring
   * @param json All the JSON
   * @return JSON object corresponding to the destination group.
   */
  private JSONObject innerAddRingers(String name, boolean[] ringers, JSONObject json)
  {
    String destinationGroupId = DESTINATION_GROUP+"@"+name;
    JSONObject destinationGroup = objectFromString("{\"_CLASS\":\"ICM_DestinationGroup\",\"Pattern\":{\"_CLASS\":\"ICM_Pattern\",\"Pattern\":{\"Args\":[],\"_CLASS\":\"ICM_Par\"},\"CommitType\":{\"Value\":{\"_\":\"explicit\"},\"_CLASS\":\"ICM_DestinationCommitType\"}},\"Id\":{\"_\":\""+destinationGroupId+"\"},\"OnBusy\":"+ringerForward(mForwardOnBusy, "OnBusy", name)+",\"OnNoAnswer\":"+ringerForward(mForwardOnNoAnswer, "OnNoAnswer", name)+"}");
    JSONArray args = destinationGroup.optJSONObject("Pattern").optJSONObject("Pattern").optJSONArray("Args");
    // One ICM_ICMTry per set flag, pointing at PersonalDestinationRing<i>, all with start delay 0.
    // Flags [true, false, true] add Ring0 and Ring2.
    for (int i = 0; i < ringers.length; i++)
    {
      if (ringers[i])
      {
        // Duration is mRingTimeout, or 30000 when no timeout was read or set.
        args.put(objectFromString("{\"_CLASS\":\"ICM_ICMTry\",\"Duration\":{\"_\" : "+(mRingTimeout!=null?mRingTimeout.intValue():30000)+"},\"StartDelay\":{\"_\":0},\"PersonalDestination\":{\"_\":\""+PERSONAL_DESTINATION_PHONES+i+"\"},\"ForwardingPermitted\":{\"_\":false}}"));
      }
    }

    JSONArray destinationGroups = json.optJSONArray("DestinationGroups");
    // DestinationGroups is absent from the template and is created on first use.
    if (destinationGroups == null)
    {
      destinationGroups = new JSONArray();
      try
      {
        json.put("DestinationGroups", destinationGroups);
      }
      catch (JSONException e)
      {
      }
    }
    destinationGroups.put(destinationGroup);

    return destinationGroup;
  }

  /**
   * Generate the on-busy or on-no-answer section of a destination group
   * @param flag Forward to the global forwarding destination if true, otherwise go to voicemail
   * @return VM or personal destination fragment
   */
  private String ringerForward(boolean flag, String presentationFragment, String name)
  {
    return (flag)?
        ("{\"_CLASS\":\"ICM_Destination\",\"Id\":{\"_\":\"$Destination"+presentationFragment+"@"+name+"\"},\"VoicemailOnBusy\":{\"_\":false},\"VoicemailOnNoAnswer\":{\"_\":false},\"ForwardingPermitted\":{\"_\":false},\"PersonalDestination\":{\"_\":\""+PERSONAL_DESTINATION_FORWARD+"\"}}")
        :"{\"_CLASS\":\"ICM_Voicemail\"}";
  }

  /**
   * Add a simple ruleset which always goes to voicemail.
   * @param json
   */
  private void addVoicemailRuleSet(JSONObject json)
  {
    // RuleSetVoicemail
    if (!isRulesetPresent(RULESET_VOICEMAIL, json))
    {
      // Added once, so later calls find RuleSetVoicemail and add nothing.
      addToArray(json, "RuleSets",
                        "{\"_CLASS\":\"ICM_RuleSet\",\"Rules\":[{\"_\":\"RingbackRuleDefault\"},{\"_\":\"RejectionRuleDefault\"},{\"_\":\"ForwardingRuleVoicemail\"},{\"_\":\"ChallengeRuleDefault\"}],\"Id\":{\"_\":\""
                        + RULESET_VOICEMAIL + "\"}}");
      addToArray(json, "Rules", "{\"Action\":{\"_CLASS\":\"ICM_Voicemail\"},\"_CLASS\":\"ICM_ForwardingRule\",\"Id\":{\"_\":\"ForwardingRuleVoicemail\"}}");
    }
  }

  /**
   * Add a set of forwarding-type rule set.  Uses default call rejection and challenge rules.
   * @param ruleSetId The ID of the ruleset
   * @param ruleId The ID of the rule
   * @param name The name to be used for the destination object (which is created)
   * @param personalDestinationForward The personal destination ID to which calls go
   * @param json The JSON to which the content is added.
   */
  private void addForwardingRuleSet(String ruleSetId,
                                   String ruleId,
                                   String name,
                                   String personalDestinationForward,
                                   JSONObject json)
  {
    addToArray(json, "RuleSets",
               "{\"_CLASS\":\"ICM_RuleSet\",\"Rules\":[{\"_\":\"RingbackRuleDefault\"},{\"_\":\"RejectionRuleDefault\"},{\"_\":\""
                   + ruleId + "\"},{\"_\":\"ChallengeRuleDefault\"}],\"Id\":{\"_\":\"" + ruleSetId + "\"}}");
    addToArray(json, "Rules",
               "{\"Action\":{\"_CLASS\":\"ICM_Destination\",\"Id\":{\"_\":\"$Destination@" + name
                   + "\"},\"VoicemailOnBusy\":{\"_\":false},\"VoicemailOnNoAnswer\":{\"_\":false},\"ForwardingPermitted\":{\"_\":true},\"PersonalDestination\":{\"_\":\""
                   + personalDestinationForward + "\"}},\"_CLASS\":\"ICM_ForwardingRule\",\"Id\":{\"_\":\""
                   + ruleId + "\"}}");
  }

  /**
   * Determine whether a ruleset of the supplied ID is already in json
   * @return true unless the ruleset is not found.
   */
  private boolean isRulesetPresent(String ruleSetId,
                                   JSONObject json)
  {
    return isIdPresent("RuleSets", ruleSetId, json);
  }

  private boolean isIdPresent(String arrayId, String desiredId, JSONObject json)
  {
    boolean result = false;
    JSONArray ruleSets = json.optJSONArray(arrayId);
    int i = 0;

    if (ruleSets != null)
    {
      // Stops at the first entry whose Id._ equals desiredId. Non-object entries are skipped.
      while (!result && i < ruleSets.length())
      {
        JSONObject entry = ruleSets.optJSONObject(i);
        if (entry != null)
        {
          result = desiredId.equals(getString(entry, "Id._"));
        }
        i++;
      }
    }
    return result;
  }

  /**
   * Check that the settings can be converted, naming each action on the way.
   * @throws SimpleICMError if a setting is missing or invalid
   */
  public void validate() throws SimpleICMError
  {
    // Names are set before any check so error hints such as "vip.ringers" carry the right prefix.
    // The generated IDs use the same names.
    if (mNormal != null)
    {
      mNormal.mInternalName = "normal";
    }
    if (mVIP != null)
    {
      mVIP.mInternalName = "vip";
    }
    if (mUnwanted != null)
    {
      mUnwanted.mInternalName = "unwanted";
    }
    if (mWithheld != null)
    {
      mWithheld.mInternalName = "withheld";
    }

    if (mNormal == null)
    {
      throw new SimpleICMError(SimpleICMErrorType.ERROR_MISSING_NORMAL, "normal");
    }

    validateAction(mNormal);
    validateAction(mVIP);
    validateAction(mUnwanted);
    validateAction(mWithheld);

    if (mForward == null
        && (mForwardOnBusy || mForwardOnNoAnswer || SimpleICMProfile.FORWARD.equals(mProfile)))
    {
      // Hint priority is the no-answer flag, then the busy flag, then the FORWARD profile.
      String hint = mForwardOnNoAnswer ? "forwardOnNoAnswer" : (mForwardOnBusy ? "forwardOnBusy" : "profile");
      throw new SimpleICMError(SimpleICMErrorType.ERROR_REQUIRES_DESTINATION, hint);
    }
  }

  /**
   * Check a single action against the available numbers and destinations
   */
  private void validateAction(SimpleICMAction action) throws SimpleICMError
  {
    // An action with no type is not checked at all.
    if (action != null && action.mType != null)
    {
      // The normal action can't defer to itself
      if (action.mType.equals(SimpleICMActionType.NORMAL) && action == mNormal)
      {
        throw new SimpleICMError(SimpleICMErrorType.ERROR_INVALID_TYPE, action.mInternalName + ".type");
      }

      int numberCount = (mNumbers != null) ? mNumbers.length : 0;
      if (action.mRingers != null)
      {
        // Ringers must hold one flag per phone number, which is 0 when there are none, and at
        // least one flag must be set.
        if (action.mRingers.length != numberCount)
        {
          throw new SimpleICMError(SimpleICMErrorType.ERROR_INVALID_RINGERS, action.mInternalName + ".ringers");
        }

        boolean anyRinger = false;
        for (int i = 0; !anyRinger && i < action.mRingers.length; i++)
        {
          anyRinger |= action.mRingers[i];
        }
        if (!anyRinger)
        {
          throw new SimpleICMError(SimpleICMErrorType.ERROR_MISSING_RINGER, action.mInternalName + ".ringers");
        }
      }

      // FORWARD needs either the global forward number or a per-action destination.
      if (action.mType.equals(SimpleICMActionType.FORWARD) && mForward == null && action.mDestination == null)
      {
        throw new SimpleICMError(SimpleICMErrorType.ERROR_MISSING_DESTINATION, action.mInternalName + ".destination");
      }
    }
  }

  /**
   * Size of the scratch array the constructor fills with phone numbers.
   */
  private final static int MAX_NUMBERS = 5;

  /** The action for a class of callers */
  public static class SimpleICMAction
  {
    public SimpleICMActionType mType;
    public String mDestination;
    /**
     * Suffix for generated IDs and error hints. validate() resets it for the four actions.
     */
    private transient String mInternalName;
    public boolean mScreenFirst;
    public boolean[] mRingers;

    /**
     * Return a string representation which is useful for debugging and
     * log analysis
     */
    @Override
    public String toString()
    {
      StringBuilder s = new StringBuilder();
      if (mInternalName != null)
      {
        s.append(mInternalName);
        s.append(" ");
      }
      s.append("Type ");
      s.append(mType);
      if (mScreenFirst)
      {
        s.append(" screened");
      }
      if (this.mDestination != null)
      {
        s.append(" Forward to ");
        s.append(this.mDestination);
      }
      if (mRingers != null)
      {
        s.append(" rings ");
        for (boolean ringer: mRingers)
        {
          s.append(ringer?"y":"n");
        }
      }

      return s.toString();
    }
  }

  public enum SimpleICMActionType
  {
    RING,
    VOICEMAIL,
    FORWARD,
    REJECT,
    NORMAL;
  }

  public static class SimpleICMPhoneNumber
  {
    public String mName;
    public final String mNumber;

    public SimpleICMPhoneNumber(String name, String number)
    {
      this.mName = name;
      this.mNumber = number;
    }

    /**
     * Equal when name and number both match, with null matching null.
     */
    @Override
    public boolean equals(Object obj) {

        if((obj == null)) {
            return false;
        }

        if(this == obj) {
            return true;
        }

        try {
      	  SimpleICMPhoneNumber number = (SimpleICMPhoneNumber) obj;
          return (number != null
                    && TextUtils.equals(this.mName, number.mName)
                    && TextUtils.equals(this.mNumber, number.mNumber));
        }
        catch (ClassCastException ex) {
            return false;
        }
    }



  }

  /**
   * Inner class because names come from the outer context's resources. A server ProfileForward
   * gets the voicemail name and mVm set, while the two-argument constructor always leaves mVm
   * false.
   */
  public class NotSimpleICMProfile {

    public static final String PROFILE_ID_TIMEBASED = "DummyProfileTimebased";

    private final String mId;

    private final String mName;

    private final boolean mVm;

    public NotSimpleICMProfile(String id, String name) {
      mId = id;
      mName = name;
      mVm = false;
    }

    public NotSimpleICMProfile(JSONObject profileJson)
    {
      mId = getString(profileJson, "Id._");
      log.d("Profile ID: ", mId);

      if ("ProfileForward".equals(mId))
      {
        mName = context.getString(R.string.icm_send_to_voicemail);
        mVm = true;
      }
      else if ("ProfileNormal".equals(mId))
      {
        mName = context.getString(R.string.call_manager_normal);
        mVm = false;
      }
      else if ("ProfileRingYourPhone".equals(mId))
      {
        mName = context.getString(R.string.call_manager_ring_subscriber);
        mVm = false;
      }
      else
      {
        mName = SimpleICM.getString(profileJson, "PresentationName._");
        mVm = false;
      }
    }

    public String getName()
    {
      return mName;
    }

    public String getId()
    {
      return mId;
    }

    /**
     * Index of the MasterNarrative If clause that selects this profile, as used by fetchConfigICM.
     */
    public int getChoiceIndex()
    {
      if ("ProfileRingYourPhone".equals(mId))
      {
        return 0;
      }
      else if ("ProfileForward".equals(mId))
      {
        return 1;
      }
      else if (mId.equals(PROFILE_ID_TIMEBASED))
      {
        return 3;
      }
      else
      {
        return 2;
      }
    }

    public boolean isForwarding()
    {
      return "ProfileForward".equals(mId);
    }

    public boolean isVm()
    {
      return mVm;
    }

    @Override
    public String toString()
    {
      return "{Id="+mId
          +",mName="+mName
          +",mVm="+mVm+"}";
    }

    /**
     * Two profiles match only with the same ID and the same mVm, which separates the server
     * ProfileForward from the forward-to-number one.
     */
    public boolean equals(NotSimpleICMProfile other) {
      return this.mId.equals(other.getId())
          && this.mVm == other.isVm();
    }
  }

  /**
   * Accessors are synchronized to match the locked assignment of mActiveProfile in the
   * constructor.
   */
  public synchronized boolean isECM()
  {
    return mECM;
  }

  /**
   * @return the profiles
   */
  public synchronized NotSimpleICMProfile[] getProfiles()
  {
    return mProfiles;
  }

  /**
   * @return the active profile
   */
  public synchronized NotSimpleICMProfile getActiveProfile()
  {
    return mActiveProfile;
  }

  /**
   * @param activeProfile the active profile to set
   */
  public synchronized void setActiveProfile(NotSimpleICMProfile activeProfile)
  {
    mActiveProfile = activeProfile;
  }

  /**
   * Extends Throwable directly, so a catch of Exception does not catch it. Callers must declare or
   * catch it by name.
   */
  public static class SimpleICMError extends Throwable
  {
    final SimpleICMErrorType mError;
    final String mHint;

    SimpleICMError(SimpleICMErrorType error, String name)
    {
      super();
      mError = error;
      mHint = name;
    }

    @Override
    public String toString()
    {
      return mError + " on " + mHint;
    }
  }

  enum SimpleICMErrorType
  {
    ERROR_MISSING_NORMAL,
    ERROR_REQUIRES_DESTINATION,
    ERROR_INVALID_TYPE,
    ERROR_INVALID_RINGERS,
    ERROR_MISSING_RINGER,
    ERROR_MISSING_DESTINATION;
  }

  /** Selects the behaviour for a particular caller */
  public static enum SimpleICMProfile
  {
    DEFAULT, DND, FORWARD
  }

  /**
   * Subscriber-selected profile, corresponding to the main parts of basic ECM
   */
  public SimpleICMProfile mProfile;

  /**
   * Global forwarding destination.
   */
  public String mForward;

  /**
   * Set if global forwarding should be used when the user is already on a call
   * at the time the call comes in.
   */
  public boolean mForwardOnBusy;

  /**
   * Set if global forwarding should be used when the user failed to answer the
   * call within the ring timeout period.
   */
  public boolean mForwardOnNoAnswer;

  /**
   * Phone numbers available for ringing
   */
  public SimpleICMPhoneNumber[] mNumbers;

  /**
   * VIP contact group
   */
  public SimpleICMAction mVIP;

  /**
   * Unwanted call group
   */
  public SimpleICMAction mUnwanted;

  /**
   * Normal callers - default overall action
   */
  public SimpleICMAction mNormal;

  /**
   * With-held callers
   */
  public SimpleICMAction mWithheld;

  /**
   * Ring timeout
   */
  public Integer mRingTimeout;

}
