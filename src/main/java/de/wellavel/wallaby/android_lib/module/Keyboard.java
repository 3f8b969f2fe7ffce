package de.wellavel.wallaby.android_lib.module;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import de.wellavel.wallaby.android_lib.core.ActivityMessageModule;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.core.WallabyApplication;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.interfaces.IRootLayoutProvider;
import de.wellavel.wallaby.android_lib.ui.widgets.WallabyInput;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.util.Set;

/**
 * The Keyboard module acts as interface to control the soft keyboard.
 * The module handles focus of input items.
 * Only one input item is allowed to have the focus at a given time.
 */
public class Keyboard extends ActivityMessageModule {

	/**
	 * Key under which keyboardShow carries the View to focus. A missing key or a value that is not
	 * a View is rejected as a missing parameter.
	 */
	private final static String FOCUS_VIEW = "focusView";

	/**
	 * Tracks keyboard visibility. It is set both by the layout listener and by the
	 * keyboardDidShow/keyboardDidHide messages, and the listener sends those same messages, so
	 * both paths agree.
	 */
	private boolean keyboardShown;
	/**
	 * Keeps applicationResume from adding another global layout listener each time it arrives.
	 */
	private boolean subscribed;

	/**
	 * Constructor
	 *
	 * @param activity
	 * @param moduleManager Manager of all registered modules. Used to communicate via messages
	 * @param initContext   The json data object with init values. The values are defined in the module's attributes at the layout file
	 */
	public Keyboard(Activity activity, ModuleManager moduleManager, JsonData initContext) {
		super(activity, moduleManager, initContext);
		this.keyboardShown = false;
		this.subscribed = false;
	}

	@Override
	public Set<String> messageKeys(Set<String> keys) {
		keys.add("applicationResume");
		keys.add("keyboardDidShow");
		keys.add("keyboardDidHide");
		keys.add("keyboardHide");
		keys.add("keyboardShow");
		return super.messageKeys(keys);
	}

	@Override
	public void message(String name, JsonData data) {
		if (name.equals("keyboardShow")) {
			handleKeyboardShow(data);
		} else if (name.equals("keyboardHide")) {
			handleKeyboardHide();
		} else if (name.equals("keyboardDidShow")) {
			handleKeyboardDidShow();
		} else if (name.equals("keyboardDidHide")) {
			handleKeyboardDidHide();
		} else if (name.equals("applicationResume")) {
			handleApplicationResume();
		}
	}

	/**
	 * Handles keyboardShow messages. Adds the keyboard to an input item (focus is set to this item).
	 * If focus is set to another input item before, its focus is cleared first (so that only one input item can have the focus).
	 * The method display the keyboard if possible.
	 *
	 * @param data json data with the focusView object which becomes the focused view
	 */
	private void handleKeyboardShow(JsonData data) {
		final Object obj = data.obtainCustomObject(FOCUS_VIEW);
		if (!(obj instanceof View)) {
			Logging.missingParameter(FOCUS_VIEW);
			return;
		}
		//show keyboard
		handleKeyboardShow((View) obj);
	}

	/**
	 * Shows the keyboard on a view, if possible
	 *
	 * @param view the view, which becomes the focused view
	 */
	private void handleKeyboardShow(final View view) {

		//request focus on view. if there has been another focusable view, it is "dismissed"
		//only one input has focus at one time --> because of this, keyboard display, and focus request are handled here because only the
		//input is much information about keyboard related things (the input decides which text keyboard!)
		final InputMethodManager manager = WallabyApplication.obtainInputMethodManager(this.activity);
		if (manager == null) {
			Logging.error("InputMethodManager is null. Abort request focus.");
			return;
		}

		final Window window = this.activity.getWindow();
		if (window == null) {
			Logging.error("Window is null. Abort request focus.");
			return;
		}

		//get current focus view, if available
		final View oldFocus = window.getCurrentFocus();

		// Clearing the previous focus first keeps at most one input focused.
		if (oldFocus != null) {
			if (Logging.hasDebugLogLevel()) {
				Logging.debug("Focus already set to another view. Clear focus.");
			}
			//clear old focus
			oldFocus.clearFocus();
		}
		//request focus for selected view
		//return value is false if view cannot be focused
		final boolean results = view.requestFocus();

		if (Logging.hasDebugLogLevel()) {
			if (view instanceof WallabyInput) {
				final WallabyInput input = (WallabyInput) view;
				Logging.debug("Focus for input with interactionname:" + input.getUtils().getInteractionName() + " requested. Result: " + results);
			} else {
				Logging.debug("Focus requested for non wallaby view. Result: " + results);
			}
		}

		//request to open the keyboard
		this.moduleManager.sendMessage("keyboardWillShow");
		//could not show keyboard for unknown reason --> try to set the soft input state visible
		if (!manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)) {
			// With SHOW_IMPLICIT, showSoftInput returns false when the IME did not open. Forcing
			// SOFT_INPUT_STATE_VISIBLE on the window is the fallback.
			Logging.warn("Keyboard does not show up. Set input soft input state visible");
			activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
	}

	/**
	 * Clears the focus of an focusable view.
	 * The method clears the focus view and hides the used keyboard (if available)
	 */
	private void handleKeyboardHide() {

		//keyboard has not shown up yet
		if (!this.keyboardShown) {
			// A hide request while hidden does nothing, so keyboardWillHide is only sent after a
			// keyboard was reported shown.
			return;
		}
		//clear focus and dismiss keyboard
		final InputMethodManager manager = WallabyApplication.obtainInputMethodManager(this.activity);
		if (manager == null) {
			return;
		}

		final Window window = this.activity.getWindow();
		if (window == null) {
			Logging.error("Window is null. Abort request focus.");
			return;
		}

		//request end of keyboard
		this.moduleManager.sendMessage("keyboardWillHide");

		View viewWithFocus = window.getCurrentFocus();
		if (viewWithFocus == null) {
			//check if there is maybe another view with focus
			viewWithFocus = this.activity.getCurrentFocus();
		}
		//no focused view present --> toggle the keyboard
		if (viewWithFocus == null) {
			// Without a focused view there is no window token to hide from, so the IME is toggled
			// instead. HIDE_IMPLICIT_ONLY limits this to keyboards that were shown implicitly.
			manager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
		} else {
			//there is a focused view --> remove keyboard related to a input element
			if (Logging.hasDebugLogLevel()) {
				Logging.debug("Focus already set to another view. Clear focus.");
			}
			manager.hideSoftInputFromWindow(viewWithFocus.getWindowToken(), 0);
			viewWithFocus.clearFocus();
		}
	}

	/**
	 * Saves the information "keyboard is shown"
	 */
	private void handleKeyboardDidShow() {
		this.keyboardShown = true;
	}

	/**
	 * Saves the information "keyboard is hidden"
	 */
	private void handleKeyboardDidHide() {
		this.keyboardShown = false;
	}

	/**
	 * Subscribes the keyboard listener, if not done yet.
	 * The keyboard module checks the visible view height to detect the keyboard state
	 */
	private void handleApplicationResume() {
		// If the root layout is not available yet, subscribed stays false and the next
		// applicationResume tries again.
		if (!this.subscribed) {
			if (subscribeKeyboardListener()) {
				this.subscribed = true;
			}
		}
	}


	/**
	 * Subscribes the keyboard listener to the layout changes of the root layout.
	 *
	 * @return true if subscription was possible
	 */
	private boolean subscribeKeyboardListener() {


		IRootLayoutProvider rootLayoutProvider = (IRootLayoutProvider) this.moduleManager.obtainMessageModule(IRootLayoutProvider.class);
		if (rootLayoutProvider == null) {
			Logging.failed();
			return false;
		}

		final FrameLayout frameLayout = rootLayoutProvider.obtainRootLayout();
		if (frameLayout == null) {
			Logging.failed();
			return false;
		}

		final ViewTreeObserver treeObserver = frameLayout.getViewTreeObserver();
		// This runs on every layout pass of the root. The keyboardShown checks below make it send
		// a message only when the state changes.
		treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				final int totalHeight = frameLayout.getRootView().getHeight();
				frameLayout.getWindowVisibleDisplayFrame(r);
				// Example: root height 1920 with a visible frame from 0 to 1100 gives heightDiff
				// 820. That is above the threshold of 480, so the keyboard counts as shown.
				final int visibleHeight = (r.bottom - r.top);
				int heightDiff = totalHeight - visibleHeight;

				final JsonData rootData = new JsonData();
				// r.bottom is the lower edge of the visible frame. KeyboardContainerResize uses it
				// as the new root height.
				rootData.writeValue("height", r.bottom);

				//keyboard is assumed to be shown if it covers more than a quarter of the root view
				final int threshold = totalHeight / 4;
				if ((heightDiff > threshold) && !Keyboard.this.keyboardShown) {
					//keyboard now shown
					Keyboard.this.keyboardShown = true;
					Keyboard.this.moduleManager.sendMessage("keyboardDidShow", rootData);

				} else if ((heightDiff <= threshold) && Keyboard.this.keyboardShown) {
					//keyboard not shown
					Keyboard.this.keyboardShown = false;
					Keyboard.this.moduleManager.sendMessage("keyboardDidHide", rootData);
				}
			}
		});
		return true;
	}
}
