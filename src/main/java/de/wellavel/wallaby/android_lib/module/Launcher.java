package de.wellavel.wallaby.android_lib.module;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.util.Base64;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.ActivityMessageModule;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.Logging;
import de.wellavel.wallaby.android_lib.utils.ToastWriter;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Set;

/**
 * This class provides the ability to return to the android system launcher
 * <p>
 * The class provides the ability to define an password which is necessary to return to system
 */
public class Launcher extends ActivityMessageModule {

	/**
	 * If the string is not empty, it will be used to verify that only
	 * devices with the correct password can return to the android OS
	 */
	private final static String PASSWORD = "password";
	/**
	 * Stays null when no password is configured or below API 21. In that case close requests skip
	 * the password check.
	 */
	private String unlockPassword = null;
	/**
	 * Package name of the installed launcher package.
	 */
	private String launcherPackage = null;

	/**
	 * Only created when a password is configured. While it is null, checkPassword always returns
	 * false.
	 */
	private MessageDigest digest;

	public Launcher(Activity activity, ModuleManager moduleManager, JsonData data) {
		super(activity, moduleManager, data);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			Logging.error("This module is only supported on android versions >= 21");
			// Returning here leaves launcherPackage null, so every later close request stops at
			// "No launcher package defined".
			return;
		}

		this.unlockPassword = data.obtainStringWithPath(PASSWORD);
		// An empty password means none.
		if (this.unlockPassword != null && this.unlockPassword.isEmpty()) {
			this.unlockPassword = null;
		}
		this.launcherPackage = data.obtainStringWithPath("launcherPackage");

		if (this.unlockPassword != null) {
			try {
				this.digest = MessageDigest.getInstance("SHA-256");
			} catch (NoSuchAlgorithmException e) {
				Logging.error("Could not load SHA-256 digest");
			}
		}

	}

	@Override
	public void message(String name, JsonData data) {
		if (name.equals("closeApplicationOpenLauncher")) {
			final String password = data.obtainStringWithPath(PASSWORD);
			// A missing password is accepted only when no unlock password is configured.
			if (password == null && this.unlockPassword != null) {
				Logging.error("No password provided.");
				return;
			}
			handleMessageCloseApplicationOpenLauncher(password);
		}
	}

	private void handleMessageCloseApplicationOpenLauncher(String password) {


		if (this.launcherPackage == null) {
			Logging.error("No launcher package defined.");
			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			//password defined and not matching
			if (this.unlockPassword != null && !checkPassword(password)) {
				Logging.warn("Invalid unlock password.");
				ToastWriter.writeErrorMessage(Resources.obtainStringResource(R.string.backToLauncherInvalidPassword));
				return;
			}
			//no password defined or correct password provided
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				//open launcher
				final Intent launcherIntent = this.application.getPackageManager().getLaunchIntentForPackage(this.launcherPackage);
				if (launcherIntent == null) {
					Logging.error("No launch intent found for launcher package.");
					return;
				}
				// From API 23 the launcher is started and this activity stays. On API 21 and 22
				// the task is finished and removed from recents instead.
				activity.startActivity(launcherIntent);

			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					//remove from recents
					this.activity.finishAndRemoveTask();
				} else {
					//only finish
					this.activity.finish();
				}
			}
		} else {
			Logging.error("This module is only supported on android versions >= 21");
			return;
		}

	}

	@Override
	public Set<String> messageKeys(Set<String> keys) {
		keys.add("closeApplicationOpenLauncher");
		return super.messageKeys(keys);
	}


	//the unlock password has the form "<base64 hash>-<salt>"
	private boolean checkPassword(String password) {
		if (this.digest == null) {
			Logging.error("No digest available.");
			return false;
		}
		// unlockPassword must contain "-", or saltedPassword[1] throws. Example: password "abc"
		// with unlockPassword "<hash>-xyz" hashes "abcxyz" as UTF-8 with SHA-256 and compares the
		// result byte by byte with the decoded first part.
		String[] saltedPassword = this.unlockPassword.split("-");
		byte[] expectedHash = Base64.decode(saltedPassword[0], Base64.DEFAULT);
		password += saltedPassword[1];
		// digest() resets the MessageDigest, so the shared instance can be reused for the next
		// check.
		byte[] hashedPassword = this.digest.digest(password.getBytes(StandardCharsets.UTF_8));
		return Arrays.equals(expectedHash, hashedPassword);
	}
}
