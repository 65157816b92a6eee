package com.cysadex.contacts;

import android.content.Context;
import android.text.TextUtils;

import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Superclass for contact information.
 * 
 * This class models all of the information that you might want to know about a
 * contact.
 */
public abstract class Contact {

	/**
	 * Class logger
	 */
	private static final Logger log = new Logger(Contact.class);

	/**
	 * The given (first) name of the contact.
	 */
	protected String mGivenName;

	/**
	 * The family (last) name of the contact.
	 */
	protected String mFamilyName;

	/**
	 * The raw contact ID for the contact, as used by Android.
	 */
	protected Long mRawContactId;

	/**
	 * 
	 * @return the UID for this contact
	 */
	public abstract String getUID();

	/**
	 * Should I use the name or display name for this contact, based on whether
	 * we have a given name or family name
	 * 
	 * @return true if we should use the name, false if we should use use the
	 *         display name
	 */
	public boolean isNamePreferred() {
		// True when either name part is non-empty, even if the other is missing.
		return !Strings.isEmpty(mGivenName) || !Strings.isEmpty(mFamilyName);
	}

	/**
	 * @return the family name
	 */
	public final String getFamilyName() {
		return mFamilyName;
	}

	/**
	 * @return the given name
	 */
	public final String getGivenName() {
		return mGivenName;
	}

	/**
	 * @return the full name calculated from the given and family names. Failing
	 *         that look in other fields to try and come up with a name
	 */
	public String getFullName() {
		// Names are joined with one space only when both are non-empty, e.g. "Ann" and "Lee" give
		// "Ann Lee", while "" and "Lee" give "Lee". After that, the nickname, the emails and the
		// home, work, cell and other phones are tried in that order. The fax is never used, and
		// the result can still be empty or null.
		String res = getGivenName();
		String f = getFamilyName();
		if (Strings.isEmpty(res)) {
			res = f;
		} else if (!Strings.isEmpty(f)) {
			res = res + " " + f;
		}
		if (Strings.isEmpty(res)) {
			res = getNickname();
		}
		if (Strings.isEmpty(res)) {
			res = getEmail1();
		}
		if (Strings.isEmpty(res)) {
			res = getEmail2();
		}
		if (Strings.isEmpty(res)) {
			res = getHomePhone();
		}
		if (Strings.isEmpty(res)) {
			res = getWorkPhone();
		}
		if (Strings.isEmpty(res)) {
			res = getCellPhone();
		}
		if (Strings.isEmpty(res)) {
			res = getOtherPhone();
		}
		return res;
	}

	/**
	 * @return the nickname for this contact
	 */
	public abstract String getNickname();

	/**
	 * @return the job title for this contact
	 */
	public abstract String getJobTitle();

	/**
	 * @return the organization for this contact
	 */
	public abstract String getOrganization();

	/**
	 * Possible phone type labels
	 */
	public static final String TYPE_HOME = "Home";
	public static final String TYPE_WORK = "Work";
	public static final String TYPE_MOBILE = "Cell";
	public static final String TYPE_OTHER = "Other";
	public static final String TYPE_FAX = "Fax";

	/**
	 * 
	 * @return the home phone number for this contact
	 */
	public abstract String getHomePhone();

	/**
	 * 
	 * @return the work phone number for this contact
	 */
	public abstract String getWorkPhone();

	/**
	 * 
	 * @return the cell phone number for this contact
	 */
	public abstract String getCellPhone();

	/**
	 * 
	 * @return the other phone number for this contact
	 */
	public abstract String getOtherPhone();

	/**
	 * 
	 * @return the fax number for this contact
	 */
	public abstract String getFax();

	/**
	 * Possible email type labels
	 */
	public static final String TYPE_EMAIL1 = "Email1";
	public static final String TYPE_EMAIL2 = "Email2";

	/**
	 * 
	 * @return the first email address for this contact
	 */
	public abstract String getEmail1();

	/**
	 * 
	 * @return the second email address for this contact
	 */
	public abstract String getEmail2();

	/**
	 * 
	 * @return the chat address for this contact
	 */
	public abstract String getChatAddress();

	/**
	 * 
	 * @return the preferred service to use for voice/SMS
	 */
	public abstract String getPreferredPhone();

	/**
	 * 
	 * @return the preferred service to use for email
	 */
	public abstract String getPreferredEmail();

	/**
	 * 
	 * @return true if this contact has been deleted
	 */
	public abstract boolean isDeleted();

	/**
	 * 
	 * @return this contact's photo
	 */
	public abstract byte[] getPhoto();

	/**
	 * 
	 * @return whether we have resolved that the contact has no photo
	 */
	public abstract boolean isPhotoResolved();

	/**
	 * 
	 * @return the home address for this contact
	 */
	public abstract CPContactAddress getHomeAddress();

	/**
	 * 
	 * @return the work address for this contact
	 */
	public abstract CPContactAddress getWorkAddress();

	/**
	 * 
	 * @return this contact's SMS address
	 */
	public abstract String getSms();

	/**
	 * 
	 * @return this contact's sync 1 value
	 */
	public abstract String getSync1();

	/**
	 * 
	 * @return a full string representation of this contact. This is instead of
	 *         the other methods that obfuscate details of the contact for
	 *         security.
	 */
	public abstract String toFullString();

	/**
	 * @see Object#toString()
	 */
	@Override
	public String toString() {
		// Only a hash of the names goes into this string, and a null name is hashed as the text
		// "null". toFullString gives the unhashed form.
		return "<" + getClass().getName() + "(" + mRawContactId + ") '"
				+ LogHasher.logHasher(mGivenName + " " + mFamilyName)
				+ ": " + getUID() + ">";
	}

	/**
	 * @see Object#equals(Object)
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		try {
			// Casting null succeeds, so a null argument still reaches the null check below. Any
			// object that is not a Contact throws here and gives false.
			Contact that = (Contact) o;

			if (o == null) {
				result = false;
			} else if (this == o) {
				result = true;
			} else {
				// Preferred phone, preferred email and UID are checked here because
				// equalsIgnoreUIDAndPrefs skips them. Each pair counts as a match when
				// Strings.areEmptyOrEqual accepts it.
				result = Strings.areEmptyOrEqual(getPreferredPhone(),
						that.getPreferredPhone());
				if (result) {
					result = Strings.areEmptyOrEqual(getPreferredEmail(),
							that.getPreferredEmail());
					if (result) {
						result = Strings.areEmptyOrEqual(getUID(), that.getUID());
						if (result) {
							result = equalsIgnoreUIDAndPrefs(that, false);
						}
					}
				}
			}
		} catch (ClassCastException e) {
			result = false;
		}

		// Every equals call is logged, including those made by collections.
		log.d("contacts are equal?: ", result);
		return result;
	}

	/**
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// equals lets an empty field match any value and compares across
		// subclasses, so no field can feed the hash without splitting equal
		// contacts into different buckets.
		return 0;
	}

	/**
	 * Is this contact equal to another contact, ignoring UID and preferred
	 * telephone and email service
	 * 
	 * @param that
	 *            the other contact
	 * @param allowPrefixedNumbers
	 *            whether phone numbers should be checked for equality where one
	 *            is just a prefixed version of another
	 * @return true if the two contacts are equal
	 */
	public boolean equalsIgnoreUIDAndPrefs(Contact that,
			boolean allowPrefixedNumbers) {
		boolean result = false;

		if (that == null) {
			result = false;
		} else if (this == that) {
			result = true;
		} else {
			try {
				result = Strings.areEmptyOrEqual(mGivenName,
						that.getGivenName());
				result = result
						&& Strings.areEmptyOrEqual(mFamilyName,
								that.getFamilyName());
				result = result
						&& Strings.areEmptyOrEqual(getNickname(),
								that.getNickname());
				result = result
						&& Strings.areEmptyOrEqual(getJobTitle(),
								that.getJobTitle());
				result = result
						&& Strings.areEmptyOrEqual(getOrganization(),
								that.getOrganization());
				result = result
						&& Strings.areEmptyOrEqual(getEmail1(), that.getEmail1());
				result = result
						&& Strings.areEmptyOrEqual(getEmail2(), that.getEmail2());
				result = result && Strings.areEmptyOrEqual(getSms(), that.getSms());
			} catch (ClassCastException e) {
				return false;
			}

			// Once the name and email fields have matched, a ClassCastException
			// while comparing the remaining fields still counts as a match
			try {
				if (result) {
					// Prefix matching applies only to phone numbers. Names, emails and SMS above
					// always go through Strings.areEmptyOrEqual.
					if (allowPrefixedNumbers) {
						result = arePhonesNumbersConsideredEqual(getHomePhone(),
								that.getHomePhone());
						result = result
								&& arePhonesNumbersConsideredEqual(getWorkPhone(),
										that.getWorkPhone());
						result = result
								&& arePhonesNumbersConsideredEqual(getCellPhone(),
										that.getCellPhone());
						result = result
								&& arePhonesNumbersConsideredEqual(getFax(),
										that.getFax());
						result = result
								&& arePhonesNumbersConsideredEqual(getOtherPhone(),
										that.getOtherPhone());
					} else {
						result = Strings.areEmptyOrEqual(getHomePhone(),
								that.getHomePhone());
						result = result
								&& Strings.areEmptyOrEqual(getWorkPhone(),
										that.getWorkPhone());
						result = result
								&& Strings.areEmptyOrEqual(getCellPhone(),
										that.getCellPhone());
						result = result
								&& Strings.areEmptyOrEqual(getFax(), that.getFax());
						result = result
								&& Strings.areEmptyOrEqual(getOtherPhone(),
										that.getOtherPhone());
					}
				}
				if (result) {
					// The addresses must both be null or be equal by CPContactAddress.equals. One
					// null and one set counts as a mismatch.
					CPContactAddress addr = that.getHomeAddress();
					if (getHomeAddress() != null) {
						result = getHomeAddress().equals(addr);
					} else if (addr != null) {
						result = false;
					}
				}
				if (result) {
					CPContactAddress addr = that.getWorkAddress();
					if (getWorkAddress() != null) {
						result = getWorkAddress().equals(addr);
					} else if (addr != null) {
						result = false;
					}
				}
			} catch (ClassCastException e) {
				return true;
			}
		}

		return result;
	}

	/**
	 * Whether two phone numbers are treated as equal, also when one is just a
	 * prefixed version of the other
	 * 
	 * @param phone1
	 *            first phone number
	 * @param phone2
	 *            second phone number
	 * @return whether the two numbers are treated as equal
	 */
	private boolean arePhonesNumbersConsideredEqual(final String phone1,
			final String phone2) {
		boolean result = Strings.areEmptyOrEqual(phone1, phone2);
		if (!result) {
			if (phone1 != null && phone2 != null) {
				// endsWith("") is true for any string, so the length checks stop an empty number
				// from matching everything. Example: "+15551234567" and "5551234567" count as
				// equal, as do "5551234567" and "1234567".
				result = (phone1.endsWith(phone2) && phone2.length() != 0)
						|| (phone2.endsWith(phone1) && phone1.length() != 0);
				if (result) {
					log.i("Assumed equal since one is prefixed version of other ",
							phone1, " vs ", phone2);
				}
			}
		}
		return result;
	}

	/**
	 * Get the raw contact id for this object.
	 * 
	 * @return the raw contact id, or null if it is not set.
	 */
	public Long getRawContactID() {
		Long rawId = null;
		if (mRawContactId != null) {
			rawId = mRawContactId;
		}
		return rawId;
	}

	/**
	 * Determine if this contact is "equal" to another contact. The primary
	 * difference between isEquivalentToServerContact and the equals method is
	 * how the preferred telephone and email service are processed
	 * 
	 * @param otherContact
	 *            the server contact to compare against
	 * @return true if this contact is equal to the other contact
	 */
	public boolean isEquivalentToServerContact(final Contact otherContact) {
		log.d("isEquivalentToServerContact");
		boolean isEquivalent = false;

		// With a null otherContact the result stays false and every later step is skipped, so
		// otherContact is never dereferenced.
		if (otherContact != null) {
			if (this == otherContact) {
				log.d("Refer to the same object, must be equivalent");
				isEquivalent = true;
			} else {
				log.d("check preferred phone mappings");
				// Prove false
				if (Strings.isEmpty(this.getPreferredPhone())) {
					log.d("this phone preference is empty");
					// set it to true as we will only fail if the server
					// includes a preferred service and that has a value
					isEquivalent = true;
					if (!Strings.isEmpty(otherContact.getPreferredPhone())) {
						if (!TextUtils.equals(otherContact.getPreferredPhone(), TYPE_HOME)) {
							isEquivalent = false;
						}
					}
				} else {
					log.d("this phone preference is not empty");
					// otherwise check they are the same
					isEquivalent = this.getPreferredPhone().equals(
							otherContact.getPreferredPhone());
				}
			}
		} else {
			log.d("only server is null");
		}

		// Check the preferred email
		if (isEquivalent) {
			log.d("check preferred email mappings");
			// Prove false
			if (Strings.isEmpty(this.getPreferredEmail())) {
				log.d("this email preference is empty");
				// set it to true as we will only fail if the server includes a
				// preferred service and that has a value
				isEquivalent = true;
				if (!Strings.isEmpty(otherContact.getPreferredEmail())) {
					if (!TextUtils.equals(otherContact.getPreferredEmail(),
							TYPE_EMAIL1)) {
						isEquivalent = false;
					}
				}
			} else {
				log.d("this email preference is not empty");
				// other wise check they are the same
				isEquivalent = this.getPreferredEmail().equals(
						otherContact.getPreferredEmail());
			}
		}

		// check all the other fields
		if (isEquivalent) {
			log.d("check all the other fields");
			// Unlike equals, the UID is never compared on this path, only the preferences above
			// and the fields checked there.
			isEquivalent = this.equalsIgnoreUIDAndPrefs(otherContact, false);
		}

		log.d("contacts are equal?: ", isEquivalent);
		return isEquivalent;
	}

	/**
	 * Obtains the list of all the addresses which can potentially be used as
	 * part of the chat service.
	 * 
	 * @param context
	 *            Context that can be used to get resources from.
	 * @return Set of the lower-cased addresses for this contact.
	 */
	public Set<String> getPotentialChatAddresses(final Context context) {
		Set<String> set = new HashSet<String>();
		if (!Strings.isEmpty(getChatAddress())) {
			// Locale.US keeps lower-casing independent of the device locale. The set keeps one
			// copy when the chat address and an email are the same apart from case.
			set.add(getChatAddress().toLowerCase(Locale.US));
		}
		if (!Strings.isEmpty(getEmail1())) {
			set.add(getEmail1().toLowerCase(Locale.US));
		}
		if (!Strings.isEmpty(getEmail2())) {
			set.add(getEmail2().toLowerCase(Locale.US));
		}
		return set;
	}
}
