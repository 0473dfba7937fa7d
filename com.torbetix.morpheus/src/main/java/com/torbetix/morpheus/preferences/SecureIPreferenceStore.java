/*
 * Preference store that keeps every value in the Equinox secure storage, encrypted, instead of the
 * plain scoped preferences it extends, while defaults still come from the scoped store's default
 * lookup. The constructor picks the secure node: the qualifier's child node, or the root node when
 * the qualifier is null or empty, which PreferenceInitializer uses to find older values. contains,
 * isDefault and setToDefault all work on whether the key is present in that node, and each getter
 * falls back to the registered default for absent keys. Storage errors never propagate: they are
 * logged through printMeaningfulMessage and the method carries on.
 */
package com.torbetix.morpheus.preferences;

import com.torbetix.morpheus.Activator;
import com.torbetix.morpheus.messages.Messages;

import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class SecureIPreferenceStore extends ScopedPreferenceStore {
	/**
	 * Format templates; %s is filled with the localized type name of the value being set or read.
	 */
	private static final String SET_EXCEPTION_MSG = "Exception setting %s in Secure Storage."; //$NON-NLS-1$
	private static final String GET_EXCEPTION_MSG = "Exception getting %s from Secure Storage."; //$NON-NLS-1$

	/**
	 * The secure node that every read and write goes to, fixed once in the constructor.
	 */
	private ISecurePreferences securePreferences;

	/**
	 * Constructor for SecureIPreferenceStore - instantiates the scoped preference store
	 * and the secure node. Defaults are looked up in the plug-in's own default node, which is
	 * what makes Eclipse run the PreferenceInitializer registered for the plug-in.
	 * @param context The IScopeContext (e.g., ConfigurationScope.INSTANCE)
	 * @param qualifier The qualifier (i.e., the secure node path; blank for the root node)
	 */
	public SecureIPreferenceStore(IScopeContext context, String qualifier) {
		super(context, qualifier, Activator.PLUGIN_ID);

		// Get the secure preferences store and a node for this profile
		this.securePreferences = SecurePreferencesFactory.getDefault();

		// An empty or null qualifier keeps the root node, so new SecureIPreferenceStore(scope, "")
		// reads keys stored directly under the root.
		if (qualifier != null && !qualifier.isEmpty()) {
			this.securePreferences = securePreferences.node(qualifier);
		}
	}

	@Override
	public boolean contains(String name) {
		try {
			// A key counts as present only if the secure node holds a value for it; a default
			// registered through setDefault does not count.
			if (securePreferences.get(name, null) != null) {
				return true;
			}
		} catch (StorageException e) {
			// On a storage error the key is treated as absent after logging.
			printMeaningfulMessage(e, Messages.SecureIPreferenceStore_errorWhileCheckingToSee + name);
		}
		return false;
	}

	@Override
	public boolean isDefault(String name) {
		// A key is default whenever it is absent from the secure node, even if the stored value
		// equals the default.
		return !this.contains(name);
	}

	@Override
	public void setToDefault(String name) {
		// Removing the key makes later getters return the registered default again; the migration
		// in PreferenceInitializer relies on this to clear the root node.
		securePreferences.remove(name);
	}

	@Override
	public void setValue(String name, boolean value) {
		try {
			// The third argument true asks secure storage to encrypt the value, and the other
			// setValue overloads do the same; none of these overrides sends a property change
			// event.
			securePreferences.putBoolean(name, value, true);
		} catch (StorageException e) {
			printMeaningfulMessage(e, String.format(SET_EXCEPTION_MSG, Messages.SecureIPreferenceStore_textBoolean));
		}
	}

	@Override
	public void setValue(String name, double value) {
		try {
			securePreferences.putDouble(name, value, true);
		} catch (StorageException e) {
			printMeaningfulMessage(e, String.format(SET_EXCEPTION_MSG, Messages.SecureIPreferenceStore_textDouble));
		}
	}

	@Override
	public void setValue(String name, float value) {
		try {
			securePreferences.putFloat(name, value, true);
		} catch (StorageException e) {
			printMeaningfulMessage(e, String.format(SET_EXCEPTION_MSG, Messages.SecureIPreferenceStore_textFloat));
		}
	}

	@Override
	public void setValue(String name, int value) {
		try {
			securePreferences.putInt(name, value, true);
		} catch (StorageException e) {
			printMeaningfulMessage(e, String.format(SET_EXCEPTION_MSG, Messages.SecureIPreferenceStore_textInt));
		}
	}

	@Override
	public void setValue(String name, long value) {
		try {
			securePreferences.putLong(name, value, true);
		} catch (StorageException e) {
			printMeaningfulMessage(e, String.format(SET_EXCEPTION_MSG, Messages.SecureIPreferenceStore_textLong));
		}
	}

	@Override
	public void setValue(String name, String value) {
		try {
			securePreferences.put(name, value, true);
		} catch (StorageException e) {
			printMeaningfulMessage(e, String.format(SET_EXCEPTION_MSG, Messages.SecureIPreferenceStore_textString));
		}
	}

	@Override
	public boolean getBoolean(String name) {
		// Starts at false so a storage error yields false rather than the registered default,
		// while an absent key yields getDefaultBoolean. The other getters follow the same pattern
		// with zero or an empty string.
		boolean result = false;
		try {
			result = securePreferences.getBoolean(name, getDefaultBoolean(name));
		} catch (StorageException e) {
			printMeaningfulMessage(e, String.format(GET_EXCEPTION_MSG, Messages.SecureIPreferenceStore_textBoolean));
		}
		return result;
	}

	@Override
	public double getDouble(String name) {
		double result = 0.0;
		try {
			result = securePreferences.getDouble(name, getDefaultDouble(name));
		} catch (StorageException e) {
			printMeaningfulMessage(e, String.format(GET_EXCEPTION_MSG, Messages.SecureIPreferenceStore_textDouble));
		}
		return result;
	}

	@Override
	public float getFloat(String name) {
		float result = 0.0f;
		try {
			result = securePreferences.getFloat(name, getDefaultFloat(name));
		} catch (StorageException e) {
			printMeaningfulMessage(e, String.format(GET_EXCEPTION_MSG, Messages.SecureIPreferenceStore_textFloat));
		}
		return result;
	}

	@Override
	public int getInt(String name) {
		int result = 0;
		try {
			result = securePreferences.getInt(name, getDefaultInt(name));
		} catch (StorageException e) {
			printMeaningfulMessage(e, String.format(GET_EXCEPTION_MSG, Messages.SecureIPreferenceStore_textInt));
		}
		return result;
	}

	@Override
	public long getLong(String name) {
		long result = 0L;
		try {
			result = securePreferences.getLong(name, getDefaultLong(name));
		} catch (StorageException e) {
			printMeaningfulMessage(e, String.format(GET_EXCEPTION_MSG, Messages.SecureIPreferenceStore_textLong));
		}
		return result;
	}

	@Override
	public String getString(String name) {
		// For example, with api_key absent and PreferenceInitializer's default of an empty string,
		// get returns that default; a decryption failure also returns an empty string, after
		// logging.
		String result = ""; //$NON-NLS-1$
		try {
			result = securePreferences.get(name, getDefaultString(name));
		} catch (StorageException e) {
			printMeaningfulMessage(e, String.format(GET_EXCEPTION_MSG, Messages.SecureIPreferenceStore_textString));
		}
		return result;
	}

	/**
	 * Generate a meaningful exception message describing any
	 * errors from the secure storage API and log it
	 * @param e StorageException
	 * @param defaultErrorMessage default error message
	 */
	private void printMeaningfulMessage(StorageException e, String defaultErrorMessage) {
		// The message is built by appending code-specific text; a null exception or an error code
		// not listed in the switch keeps the caller's message unchanged.
		String errorMessage = defaultErrorMessage;
		if (e != null) {
			switch (e.getErrorCode()) {
			case StorageException.INTERNAL_ERROR:
				errorMessage = errorMessage
				.concat(Messages.SecureIPreferenceStore_internalError);
				break;
			case StorageException.NO_SECURE_MODULE:
				errorMessage = errorMessage.concat(Messages.SecureIPreferenceStore_noAppropriatePasswordProvider);
				break;
			case StorageException.ENCRYPTION_ERROR:
				errorMessage = errorMessage
				.concat(Messages.SecureIPreferenceStore_encryptionFailed)
				.concat(Messages.SecureIPreferenceStore_errorUsingInappropriateKeys);
				break;
			case StorageException.DECRYPTION_ERROR:
				errorMessage = errorMessage
				.concat(Messages.SecureIPreferenceStore_decryptionFailed)
				.concat(Messages.SecureIPreferenceStore_errorIncorrectPasswordOrCorruptData);
				break;
			case StorageException.NO_PASSWORD:
				errorMessage = errorMessage.concat(Messages.SecureIPreferenceStore_unableToRetriewPassword);
				break;
			}
		}

		// Determine the location of the secure storage file
		String secureStorageLocation = null;
		String home = null;
		String osName = null;
		// Reading system properties can throw SecurityException; then home stays null and a
		// placeholder is used instead.
		try {
			home = System.getProperty("user.home"); //$NON-NLS-1$
			osName = System.getProperty("os.name"); //$NON-NLS-1$
		} catch (SecurityException se) {
			// don't do anything
		} finally {
			if (home == null) {
				// Case-insensitive match, e.g. os.name "Windows 11" gives %HOME%; if reading
				// user.home threw first, osName is still null and $HOME is chosen.
				if ((osName != null) && osName.toLowerCase().contains("win")) { //$NON-NLS-1$
					// We're running on a Windows machine
					home = "%HOME%"; //$NON-NLS-1$
				} else {
					// We're running on a non-Windows machine
					home = "$HOME"; //$NON-NLS-1$
				}
			}
		}
		// Path.toOSString converts the separators to the platform's form, so on Windows the
		// forward slashes become backslashes.
		secureStorageLocation = new Path(home + "/.eclipse/org.eclipse.equinox.security/secure_storage").toOSString(); //$NON-NLS-1$

		// Log the error to the logger
		Activator.logException(e, errorMessage
				.concat(" The Eclipse secure storage may be corrupt.") //$NON-NLS-1$
				.concat(" A possible solution is to close Eclipse, remove the file '" + secureStorageLocation //$NON-NLS-1$
				+ "', then restart Eclipse.")); //$NON-NLS-1$
	}
}
