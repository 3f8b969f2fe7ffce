package de.wellavel.wallaby.android_lib.module;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.ActivityMessageModule;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.interfaces.IRootLayoutProvider;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.util.Set;

/**
 * The keyboard container resize module removes the header and footer views from the root view while the keyboard is shown
 * and adds them again when the keyboard is hidden. The height of the root view is adapted to the reported height.
 */
public class KeyboardContainerResize extends ActivityMessageModule {

	//receive
	private final static String HEIGHT = "height";

	/**
	 * Header and footer detached while the keyboard is shown. They are non-null only between
	 * keyboardDidShow and keyboardDidHide.
	 */
	private View header;
	private View footer;

	/**
	 * Child positions in the root, taken just before each removal.
	 */
	private int headerIndex;
	private int footerIndex;

	/**
	 * Constructor
	 *
	 * @param activity
	 * @param moduleManager Manager of all registered modules. Used to communicate via messages
	 * @param initContext   The json data object with init values. The values are defined in the module's attributes at the layout file
	 */
	public KeyboardContainerResize(Activity activity, ModuleManager moduleManager, JsonData initContext) {
		super(activity, moduleManager, initContext);
	}

	@Override
	public Set<String> messageKeys(Set<String> keys) {
		keys.add("keyboardDidShow");
		keys.add("keyboardDidHide");
		return super.messageKeys(keys);
	}

	@Override
	public void message(String name, JsonData data) {
		if (name.equals("keyboardDidShow")) {
			handleKeyboardDidShow(data);
		} else if (name.equals("keyboardDidHide")) {
			handleKeyboardDidHide(data);
		}
	}

	/**
	 * Obtains the root view of the app
	 *
	 * @return the root view. null, if it is not possible to get the root view.
	 */
	private ViewGroup obtainRootView() {

		final IRootLayoutProvider rootLayoutProvider = (IRootLayoutProvider) this.moduleManager.obtainMessageModule(IRootLayoutProvider.class);
		if (rootLayoutProvider == null) {
			Logging.failed();
			return null;
		}

		final FrameLayout frameLayout = rootLayoutProvider.obtainRootLayout();
		if (frameLayout == null) {
			Logging.failed();
			return null;
		}

		return frameLayout;
	}

	/**
	 * Updates the view's height
	 *
	 * @param view   view to modify
	 * @param height new height
	 */
	private void updateView(View view, int height) {
		// The height is written into the existing params and reapplied, so the view is laid out
		// with the new height.
		final ViewGroup.LayoutParams params = view.getLayoutParams();
		params.height = height;
		view.setLayoutParams(params);
		//ensure layout update
		view.invalidate();
	}

	/**
	 * Handles keyboardDidShow message. Removes header/footer from the root view and remembers their positions.
	 * After that the height of the root view is set.
	 */
	private void handleKeyboardDidShow(JsonData data) {

		final ViewGroup root = obtainRootView();
		if (root == null) {
			return;
		}

		final View footer = this.activity.findViewById(R.id.footer);
		final View header = this.activity.findViewById(R.id.header);

		//remove from root view. they are added again in keyboardDidHide
		if (footer != null) {
			// The footer is removed before the header is indexed, so headerIndex refers to the
			// child list without the footer. Example: [header, content, footer] gives footerIndex
			// 2, then headerIndex 0.
			this.footer = footer;
			this.footerIndex = root.indexOfChild(footer);
			root.removeView(footer);
		}
		if (header != null) {
			this.header = header;
			this.headerIndex = root.indexOfChild(header);
			root.removeView(header);
		}


		//update height
		int height = data.obtainNonEmptyNumberWithPath(HEIGHT, root.getHeight()).intValue();
		// Without a height value the root keeps its current height.
		updateView(root, height);
	}

	/**
	 * Handle keyboardDidHide. Adds the removed header/footer to the root view at their previous positions
	 * and updates the height of the root view.
	 */
	private void handleKeyboardDidHide(JsonData data) {

		final ViewGroup root = obtainRootView();
		if (root == null) {
			return;
		}

		// Views are re-added in reverse order of removal so both indices stay valid. Header at 0
		// gives [header, content], then footer at 2 gives [header, content, footer].
		if (this.header != null) {
			root.addView(this.header, this.headerIndex);
			this.header = null;
		}
		if (this.footer != null) {
			root.addView(this.footer, this.footerIndex);
			this.footer = null;
		}

		//ensure that the correct root layout size is set
		int height = data.obtainNonEmptyNumberWithPath(HEIGHT, root.getHeight()).intValue();
		updateView(root, height);
	}
}
