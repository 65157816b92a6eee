package com.cysadex.callmanager;

import android.content.Context;
import android.content.SharedPreferences;

import com.cysadex.callmanager.SimpleICM.SimpleICMAction;
import com.cysadex.callmanager.SimpleICM.SimpleICMActionType;
import com.cysadex.callmanager.SimpleICM.SimpleICMPhoneNumber;
import com.cysadex.callmanager.SimpleICM.SimpleICMProfile;
import com.cysadex.common.MailboxId;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * External Call Manager (ECM) storage.
 *
 * This class abstracts the storage of ECM objects in a mailbox specific set of
 * SharedPreferences objects. Access should always be done via the update()
 * and retrieve() methods.
 * 
 * A change in the mailbox will result in new storage being created.
 */
public class ECMDataStorage {
	private static final Logger log = new Logger(ECMDataStorage.class);

	private ECMDataStorage() {
		// Prevent instantiation.
	}

	/**
	 * Updates the store from the supplied ICM object. 
	 * This is used to reflect a server side change 
	 * i.e. to keep in line with the server.
	 * 
	 * @param context  The context 
	 * @param icm  The icm object from which to set the values.
	 */
	public synchronized static void update(Context context, SimpleICM icm) {
		// Do not update data if client update is still waiting to be synced - 
		// doing so would result in reverting back to prior configuration.
		if (!isClientChangeWaiting(context)) {
			log.i("Updating ICM data");
			
			try {
				ResourceHelper rh = new ResourceHelper(context);
				// Editor.clear() is applied before the puts made on the same editor, so only the
				// keys written below survive. It also drops the client-change flag. That is
				// harmless only because this runs while the flag is false, and an absent flag
				// reads as false.
				rh.clear();

				// Global profile settings
				rh.put(R.string.ecm_key_profile, icm.mProfile.name());
				rh.put(R.string.ecm_key_forwardOnBusy, icm.mForwardOnBusy);
				rh.put(R.string.ecm_key_forwardOnNoAnswer, icm.mForwardOnNoAnswer);
				rh.put(R.string.ecm_key_ringTimeout, icm.mRingTimeout);
				rh.put(R.string.ecm_key_forward, icm.mForward);
				rh.put(R.string.ecm_key_numbers, icm.mNumbers);	

				// Mandatory normal setting
				rh.put(R.string.ecm_key_normal_type, actionToValue(icm.mNormal, SimpleICMActionType.RING));
				rh.put(R.string.ecm_key_normal_screen, icm.mNormal.mScreenFirst);
				rh.put(R.string.ecm_key_normal_ringers, icm.mNormal.mRingers);
				rh.put(R.string.ecm_key_normal_destination, icm.mNormal.mDestination);

				// Optional VIP setting
				if (icm.mVIP != null) {
					rh.put(R.string.ecm_key_vip_type, actionToValue(icm.mVIP, SimpleICMActionType.RING));
					rh.put(R.string.ecm_key_vip_screen, icm.mVIP.mScreenFirst);
					rh.put(R.string.ecm_key_vip_ringers, icm.mVIP.mRingers);
					rh.put(R.string.ecm_key_vip_destination, icm.mVIP.mDestination);
				}

				// Optional Unwanted setting
				if (icm.mUnwanted!= null) {
					rh.put(R.string.ecm_key_unwanted_type, actionToValue(icm.mUnwanted, SimpleICMActionType.REJECT));
					rh.put(R.string.ecm_key_unwanted_screen, icm.mUnwanted.mScreenFirst);
					rh.put(R.string.ecm_key_unwanted_ringers, icm.mUnwanted.mRingers);
					rh.put(R.string.ecm_key_unwanted_destination, icm.mUnwanted.mDestination);
				}

				// Optional Withheld setting
				if (icm.mWithheld != null) {
					rh.put(R.string.ecm_key_withheld_type, actionToValue(icm.mWithheld, SimpleICMActionType.NORMAL));
					rh.put(R.string.ecm_key_withheld_screen, icm.mWithheld.mScreenFirst);
					rh.put(R.string.ecm_key_withheld_ringers, icm.mWithheld.mRingers);
					rh.put(R.string.ecm_key_withheld_destination, icm.mWithheld.mDestination);
				}
				
				// Nothing is written until here. If an exception is thrown part-way, the editor is
				// discarded and the stored data is unchanged.
				rh.apply();
			} catch (Exception e) {
				log.exception("Error parsing data", e);
			}
		}
	}

	/**
	 * Converts the given {@link SimpleICMAction} type into a string value. If
	 * null then the default given is used.
	 * 
	 * @param action  The ICM action.
	 * @param defValue  The default type if null.
	 * 
	 * @return The value equivalent.  Never null.
	 */
	private static String actionToValue(SimpleICMAction action, SimpleICMActionType defValue) {
		String value = defValue.name();
		if (action != null && action.mType != null) {
			value = action.mType.name();
		}
		return value;
	}

	/** @return The shared preferences instance for the current mailbox. */
	public static SharedPreferences preferencesForMailbox(Context context) {
		return context.getSharedPreferences(preferencesNameForMailbox(), Context.MODE_PRIVATE);
	}

	/** @return The name of the shared preferences for the current mailbox. */
	public static String preferencesNameForMailbox() {
		// The file name depends on the current mailbox id, so a mailbox change reads and writes a
		// separate file. The old file is not removed here.
		return "Mailbox" + MailboxId.get();
	}

	/**
	 * Logs (to debug) the data currently holding in storage.
	 * 
	 * @param context  The context.
	 */
	public synchronized static void logData(Context context) {
		if (log.isLoggingDebug()) {
			SharedPreferences sp = preferencesForMailbox(context);

			// Use a TreeMap to sort the entries by key
			SortedMap<String, Object> settings = new TreeMap<String, Object>(sp.getAll());
			for (String key: settings.keySet()) {
				Object value = settings.get(key);
				log.d(key, ": ", (value != null ? value.toString() : "null"));
			}
		}
	}

	/** @return  True if DND is active. */
	public synchronized static boolean isDNDActive(Context context) {
		ResourceHelper rh = new ResourceHelper(context);
		return (rh.fetchProfile().equals(SimpleICMProfile.DND));
	}

	/** 
	 * Retrieves the MAX application Individual Call Management (ECM) settings from the cache.
	 *  
	 * @param context  The context 
	 *  
	 * @return A SimpleICM object instance with the retrieved values.
	 */
	public synchronized static SimpleICM retrieve(Context context) {
		ResourceHelper rh = new ResourceHelper(context);

		SimpleICM icm = new SimpleICM(context);
		icm.mProfile = rh.fetchProfile();
		icm.mForward = rh.fetchString(R.string.ecm_key_forward);
		icm.mForwardOnBusy = rh.fetchBoolean(R.string.ecm_key_forwardOnBusy);
		icm.mForwardOnNoAnswer = rh.fetchBoolean(R.string.ecm_key_forwardOnNoAnswer);
		icm.mRingTimeout = rh.fetchTimeout();
		icm.mNumbers = rh.fetchNumbers(icm);

		// Mandatory normal setting
		icm.mNormal.mType = rh.fetchType(R.string.ecm_key_normal_type);
		icm.mNormal.mRingers = rh.fetchRingers(R.string.ecm_key_normal_ringers);
		icm.mNormal.mScreenFirst = rh.fetchBoolean(R.string.ecm_key_normal_screen);
		icm.mNormal.mDestination = rh.fetchString(R.string.ecm_key_normal_destination);

		// Optional VIP rule
		SimpleICMActionType type = rh.fetchType(R.string.ecm_key_vip_type);
		if (type != null) {
			icm.mVIP = new SimpleICMAction();
			icm.mVIP.mType = type;
			icm.mVIP.mRingers = rh.fetchRingers(R.string.ecm_key_vip_ringers);
			icm.mVIP.mScreenFirst = rh.fetchBoolean(R.string.ecm_key_vip_screen);
			icm.mVIP.mDestination = rh.fetchString(R.string.ecm_key_vip_destination);
		}

		// Optional Unwanted rule
		type = rh.fetchType(R.string.ecm_key_unwanted_type);
		if (type != null) {
			icm.mUnwanted = new SimpleICMAction();
			icm.mUnwanted.mType = type;
			icm.mUnwanted.mRingers = rh.fetchRingers(R.string.ecm_key_unwanted_ringers);
			icm.mUnwanted.mScreenFirst = rh.fetchBoolean(R.string.ecm_key_unwanted_screen);
			icm.mUnwanted.mDestination = rh.fetchString(R.string.ecm_key_unwanted_destination);
		}

		// Optional Withheld rule
		type = rh.fetchType(R.string.ecm_key_withheld_type);
		if (type != null) {
			icm.mWithheld = new SimpleICMAction();
			icm.mWithheld.mType = type;
			icm.mWithheld.mRingers = rh.fetchRingers(R.string.ecm_key_withheld_ringers);
			icm.mWithheld.mScreenFirst = rh.fetchBoolean(R.string.ecm_key_withheld_screen);
			icm.mWithheld.mDestination = rh.fetchString(R.string.ecm_key_withheld_destination);
		}

		return icm;
	}

	/**
	 * Determines whether an ICM change is waiting. Such a change indicates that
	 * the users setting have been modified local, and the server is waiting to
	 * be updated accordingly.
	 * 
	 * There should only ever be at most one change waiting since the client 
	 * should disallow editing of settings until the current change has been
	 * synced.
	 * 
	 * @param context  The context.
	 * 
	 * @return  True if a change is waiting.
	 */
	public synchronized static boolean isClientChangeWaiting(Context context) {
		ResourceHelper rh = new ResourceHelper(context);
		return (rh.fetchBoolean(R.string.ecm_key_clientChange));
	}

	/**
	 * Notifies a client change has been made and is waiting to be synced.
	 * 
	 * @param context  The context.
	 */
	public synchronized static void notifyICMClientChange(Context context) {
		ResourceHelper rh = new ResourceHelper(context);
		rh.put(R.string.ecm_key_clientChange, true);
		rh.apply();
	}

	/**
	 * Notifies the data is in-sync (no ECM client changes waiting).
	 * 
	 * @param context  The context
	 */
	public synchronized static void notifyClientChangeSent(Context context) {
		ResourceHelper rh = new ResourceHelper(context);
		rh.put(R.string.ecm_key_clientChange, false);
		rh.apply();
	}

	/** Simple helper class that hides much of the logic involved with 
	 * retrieving objects from Android shared preferences. */
	public static class ResourceHelper {
		private final Context context;
		private final SharedPreferences sp;
		private final SharedPreferences.Editor editor;

		ResourceHelper(Context context) {
			this.context = context;
			this.sp = preferencesForMailbox(context);
			// Each helper holds its own editor. Puts are not seen by reads through sp until
			// apply() is called.
			this.editor = sp.edit();
		}

		/** Clears the shared preferences instance. */
		public void clear() {
			editor.clear();
		}

		/** Retrieves the key from settings with the given resource string id. */
		public String retrieveKey(int id) {
			return context.getString(id);
		}

		/** Retrieves a string setting.
		 * 
		 * @param id  The key id.
		 * 
		 * @return The string value for this setting or null if not set.
		 */
		public String fetchString(int id) {
			return sp.getString(retrieveKey(id), null);
		}

		/** Retrieves a boolean setting.
		 * 
		 * @param id  The key id.
		 * 
		 * @return The boolean value for this setting. False by default.
		 */
		public boolean fetchBoolean(int id) {
			return sp.getBoolean(retrieveKey(id), false);
		}

		/** Retrieves an action type setting.
		 * 
		 * @param id  The key id.
		 * 
		 * @return The action type for this setting or null if not set.
		 */
		public SimpleICMActionType fetchType(int id) {
			String type = fetchString(id);
			// valueOf throws IllegalArgumentException for a stored name that matches no constant.
			return (type == null) ? null : SimpleICMActionType.valueOf(type);
		}

		/** Retrieves the current Individual Call Management profile.
		 * 
		 * @return The profile - defaults to Default.
		 */
		public SimpleICMProfile fetchProfile() {
			String profile = fetchString(R.string.ecm_key_profile);
			// An absent profile reads as DEFAULT, so isDNDActive is false for an empty store.
			return (profile == null) ? SimpleICMProfile.DEFAULT : SimpleICMProfile.valueOf(profile);
		}

		/** Retrieves the current Individual Call Management ring timeout setting.
		 * 
		 * @return The timeout or null if not set.
		 */
		public Integer fetchTimeout() {
			// -1 marks an absent key, so a stored -1 also reads back as null.
			int timeout = sp.getInt(retrieveKey(R.string.ecm_key_ringTimeout), -1);
			return (timeout == -1) ? null : timeout;
		}

		/** Retrieves the Individual Call Management numbers provided to the client.
		 * 
		 * @param icm  The ICM object.
		 * 
		 * @return The array of phone numbers. Null if none set.
		 */
		public SimpleICMPhoneNumber[] fetchNumbers(SimpleICM icm) {
			final String key = retrieveKey(R.string.ecm_key_numbers);
			final int count = sp.getInt(key + ".size", 0);
			SimpleICMPhoneNumber[] numbers = null;
			// Size 0 or a missing size gives null, not an empty array.
			if (count > 0) {
				numbers = new SimpleICMPhoneNumber[count];
				for (int i=0; i<count; i++) {
					String name = sp.getString(key + "[" + i + "].name", null);
					String number = sp.getString(key + "[" + i + "].number", null);
					numbers[i] = new SimpleICMPhoneNumber(name, number);
				}
			}
			return numbers;
		}

		/** Retrieves boolean array settings.
		 * 
		 * @param id  The key id.
		 * 
		 * @return Individual boolean values.
		 */
		public boolean[] fetchRingers(int id) {
			final String key = retrieveKey(id);
			final int count = sp.getInt(key + ".size", 0);
			boolean[] values = null;
			if (count > 0) {
				values = new boolean[count];
				for (int i=0; i<count; i++) {
					// Same flat layout as the numbers. A missing element reads as false.
					values[i] = sp.getBoolean(key + "[" + i + "]", false);
				}
			}
			return values;
		}

		/** Stores a string setting.
		 * 
		 * @param id  The key id.
		 * @param value  The string value.
		 */
		public void put(int id, String value) {
			put(id, "", value);
		}

		/**  Stores a string setting.
		 * 
		 * @param id  The key id.
		 * @param sub  A sub-string to append to the key.
		 * @param value  The value.
		 */
		public void put(int id, String sub, String value) {
			String key = retrieveKey(id) + sub;
			editor.putString(key, value);
		}

		/** Stores a boolean setting.
		 * 
		 * @param id  The key id.
		 * @param value  The boolean value.
		 */
		public void put(int id, boolean value) {
			put(id, "", value);
		}

		/** Stores a boolean setting.
		 * 
		 * @param id  The key id.
		 * @param sub  A sub-string to append to the key.
		 * @param value  The boolean value.
		 */
		public void put(int id, String sub, boolean value) {
			String key = retrieveKey(id) + sub;
			editor.putBoolean(key, value);
		}

		/** Stores an integer setting.
		 * 
		 * @param id  The key id.
		 * @param value  The integer value.
		 */
		public void put(int id, Integer value) {
			put(id, "", value);
		}

		/** Stores an integer setting
		 * 
		 * @param id  The key id.
		 * @param sub  A sub-string to append to the key.
		 * @param value  The integer value.
		 */
		public void put(int id, String sub, Integer value) {
			String key = retrieveKey(id) + sub;
			if (value == null) {
				// A null timeout removes the key instead of storing a value, matching the -1
				// absent case in fetchTimeout.
				editor.remove(key);
			} else {
				editor.putInt(key, value);
			}
		}

		/** Stores phone numbers setting.
		 * 
		 * @param id  The key id.
		 * @param numbers  The array of numbers.
		 */
		public void put(int id, SimpleICMPhoneNumber[] numbers) {
			// Stored flat, e.g. two numbers give "<key>.size"=2, "<key>[0].name",
			// "<key>[0].number", "<key>[1].name", "<key>[1].number". A null or empty array stores
			// size 0.
			final int count = (numbers != null) ? numbers.length : 0;
			put(id, ".size", count);
			for (int i=0; i<count; i++) {
				put(id, "[" + i + "].name", numbers[i].mName);
				put(id, "[" + i + "].number", numbers[i].mNumber);
			}
		}

		/**  Stores boolean array setting.
		 * 
		 * @param id  The key id.
		 * @param values  The array of values.
		 */
		public void put(int id, boolean[] values) {
			final int count = (values != null) ? values.length : 0;
			put(id, ".size", count);
			for (int i=0; i<count; i++) {
				put(id, "[" + i + "]", values[i]);
			}
		}

		/** Applies all changes. */
		public void apply() {
			// apply() updates the in-memory preferences at once and writes to disk asynchronously.
			editor.apply();
		}
	}
}
