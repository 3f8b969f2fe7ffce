package de.wellavel.wallaby.android_lib.module;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.ActivityMessageModule;
import de.wellavel.wallaby.android_lib.core.MessageModule;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.core.WallabyApplication;
import de.wellavel.wallaby.android_lib.error.UnexpectedError;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.interfaces.IRootLayoutProvider;
import de.wellavel.wallaby.android_lib.module.logic.layout.LayoutHandler;
import de.wellavel.wallaby.android_lib.module.logic.layout.view.ViewContainer;
import de.wellavel.wallaby.android_lib.ui.widgets.WallabyWebFallback;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The layout manager view module manages fragment and activity layout views.
 * The module uses the layout handler class to have access to all fragment related methods (views and interactions)
 */
public class LayoutManagerView extends ActivityMessageModule implements IRootLayoutProvider {

	//## Context Types ##########################################
	private static final String SCREEN_KEY = "ui.name";
	private static final String ANIMATION_KEY = "ui.animation";

	private static final String INITIAL_CACHE_SIZE = "initialCacheSize";
	/**
	 * Default initial cache size of the layout handler
	 */
	private static final int DEFAULT_SIZE = 20;

	/**
	 * Defines if the webFallback should be enabled
	 */
	private static final String ENABLE_WEB_FALLBACK = "enableWebFallback";

	private static final String DISABLE_LAYOUT_FALLBACKS = "disableLayoutFallbacks";

	/**
	 * Contains the webFallback class
	 */
	private static final String WEB_FALLBACK_CLASS = "webFallbackClass";

	/**
	 * The layout handler to manage fragments included in the layout
	 */
	private LayoutHandler layoutHandler;

	/**
	 * Indicates if a layout transaction is in progress or not
	 * If no transaction in in progress, the queued load to do commands are executed.
	 */
	private boolean transactionInProgress;

	/**
	 * load to do commands are pushed to this queue instead of managed at once, so that transactions do not overlap
	 */
	private ConcurrentLinkedQueue<JsonData> layoutCalls = new ConcurrentLinkedQueue<>();

	/**
	 * True if no screen transition animations should be executed. Set to true on configuration changes, backend restarts or reconnects
	 */
	private boolean suppressAnimation = false;

	/**
	 * Contains the root activity layout
	 */
	private ViewContainer activityLayout;

	/**
	 * The current context (includes ui.name and ui.animation (if set))
	 */
	private JsonData currentWallabyContext;
	private int initialCacheSize;
	private boolean disableLayoutFallbacks;
	/**
	 * Set only when enableWebFallback is true. While it is null, init uses the LayoutHandler's
	 * default fallback.
	 */
	private Class webFallbackClass;

	/**
	 * Constructor
	 *
	 * @param activity
	 * @param moduleManager Manager of all registered modules. Used to communicate via messages
	 * @param initContext   The json data object with init values. The values are defined in the module's attributes at the layout file
	 */
	public LayoutManagerView(Activity activity, ModuleManager moduleManager, JsonData initContext) throws MessageModule.InvalidModuleSettingsException {
		super(activity, moduleManager, initContext);
		// Falls back to 20 when the attribute is absent.
		this.initialCacheSize = initContext.obtainNonEmptyNumberWithPath(INITIAL_CACHE_SIZE, DEFAULT_SIZE).intValue();
		boolean enableWebFallback = initContext.obtainNonEmptyBooleanWithPath(ENABLE_WEB_FALLBACK, false);
		this.disableLayoutFallbacks = initContext.obtainNonEmptyBooleanWithPath(DISABLE_LAYOUT_FALLBACKS, false);
		// Defaults to WallabyWebFallback. The name is only loaded when enableWebFallback is set.
		String webFallbackClassName = initContext.obtainNonEmptyStringWithPath(WEB_FALLBACK_CLASS, WallabyWebFallback.class.getName());
		if (enableWebFallback) {
			//throws exception if not found
			try {
				this.webFallbackClass = Class.forName(webFallbackClassName);
			} catch (ClassNotFoundException e) {
				Logging.warn("Could not load defined webFallback: '" + webFallbackClassName);
				throw new MessageModule.InvalidModuleSettingsException("Could not load defined webFallback: '" + webFallbackClassName);
			}
			//check that the fallback is a valid class
			if (!WallabyWebFallback.class.isAssignableFrom(webFallbackClass)) {
				// A class outside the WallabyWebFallback hierarchy is rejected at construction, so
				// init can pass it to LayoutHandler without further checks.
				throw new MessageModule.InvalidModuleSettingsException("Invalid WallabyWebFallback class defined.");
			}
		}
	}

	@Override
	public Set<String> messageKeys(Set<String> keys) {
		keys.add("contextUpdate"); //refresh view data
		keys.add("newContext"); //as soon as it is possible to load the next layout
		keys.add("configurationChange"); //forward configuration change to the current layout
		keys.add("layoutReady"); //leave potential loading state
		keys.add("backendRestart"); //suppress animation of the next transition
		keys.add("interactionValueUpdate");
		keys.add("applicationResume");
		keys.add("applicationStart");
		keys.add("connected"); //suppress animation of the next transition
		keys.add("loadLayout");
		keys.add("moduleDidReload");
		return super.messageKeys(keys);
	}


	@Override
	public void message(String name, final JsonData data) {

		//==contextupdate. update the views of the current fragment==
		if (name.equals("contextUpdate")) {
			final String screenName = data.obtainStringWithPath(SCREEN_KEY);
			if (screenName == null) {
				Logging.warn("No screen name defined.");
				// An unusable update still advances the queue, so pending layouts are not held up.
				workLayoutCallQueue();
				return;
			}

			WallabyApplication.runOnUIThread(new Runnable() {
				@Override
				public void run() {
					//no load request, just an context update. do not change layout, but update the values of the layout/view
					updateViews(screenName, data);
				}
			});
			//only update views
			return;

		}
		//==new context message. queue the layout of the new context==
		else if (name.equals("newContext")) {

			//store for layout transition. as soon as the current layout is ready, the next queued layout is loaded.
			this.currentWallabyContext = data;
			// currentWallabyContext always holds the latest context, even while earlier ones are
			// still queued. configurationChange uses it.
			this.layoutCalls.add(data);

			// While a transaction runs, the queued context waits until layoutReady or
			// applicationResume drains the queue.
			if (transactionInProgress) {
				return;
			}
			workLayoutCallQueue();
			return;
		}

		//== message loadView==
		//view to load. the data (except ui.name and ui.transition) does not need to be equal to the current global context
		else if (name.equals("loadLayout")) {
			// Set before any check, so newContext messages arriving from here on only queue up
			// until this layout reports ready.
			transactionInProgress = true;
			final String screenName = data.obtainStringWithPath(SCREEN_KEY);
			final String transition = data.obtainStringWithPath(ANIMATION_KEY);

			if (screenName == null) {
				Logging.warn("No screen name defined.");
				transactionInProgress = false;
				workLayoutCallQueue();
				return;
			}

			// The screen is loaded with the polled queue entry, not currentWallabyContext, so each
			// layout shows the context it was queued with.
			this.layoutHandler.handleLoadView(screenName, transition, disableLayoutFallbacks);

			//execute in ui thread
			WallabyApplication.runOnUIThread(new Runnable() {
				@Override
				public void run() {
					updateViews(screenName, data);
				}
			});
		}
		//message to set a single interaction value
		else if (name.equals("interactionValueUpdate")) {

			WallabyApplication.runOnUIThread(new Runnable() {
				@Override
				public void run() {
					updateSingleInteraction(data);
				}
			});
		}
		//leave loading state
		else if (name.equals("layoutReady")) {
			//only handle when layout has been changed before
			if (transactionInProgress) {
				// handleLayoutReady polls the queue itself.
				handleLayoutReady();
			} else {
				// A layoutReady without a pending transaction still polls the queue.
				workLayoutCallQueue();
			}
			return;
		} else if (name.equals("configurationChange")) {
			// suppressAnimation stays set until the next handleLayoutReady consumes it.
			this.suppressAnimation = true;
			handleMessageConfigurationChange(this.currentWallabyContext);
		} else if (name.equals("backendRestart") || name.equals("connected")) {
			this.suppressAnimation = true;
		} else if (name.equals("applicationResume")) {
			//resume pending transitions
			if (this.transactionInProgress) {
				// A transaction still open on resume is completed here, which also starts the next
				// queued call.
				handleLayoutReady();
			}
		} else if (name.equals("applicationStart")) {
			// layoutHandler is only created in init. Every other handler relies on
			// applicationStart or moduleDidReload having run first.
			init();
		} else if (name.equals("moduleDidReload")) {
			init();
		}

	}

	@Override
	public void unload() {
		super.unload();
		// Relies on init having created layoutHandler.
		this.layoutHandler.clear();
	}

	/**
	 * Informs the fragment for which the configuration changed has been called.
	 *
	 * @param data The data of module keys of the activity layout
	 */
	private void handleMessageConfigurationChange(JsonData data) {
		//inform currently visible fragments
		this.layoutHandler.handleConfigurationChange(data);

		if (this.activityLayout != null) {
			this.activityLayout.configurationChange(data);
		}
	}

	/**
	 * Gets the fragment container and initialize the layout handler
	 */
	private void init() {
		View view = this.activity.findViewById(R.id.fragment_container);
		if (view instanceof FrameLayout) {
			if (webFallbackClass == null) {
				//init with default fallback
				this.layoutHandler = new LayoutHandler(((FrameLayout) view), this.initialCacheSize);
			} else {
				//init with class defined fallback
				this.layoutHandler = new LayoutHandler(((FrameLayout) view), this.initialCacheSize, webFallbackClass);
			}

			View viewActivity = this.activity.findViewById(R.id.rootLayout);
			if (viewActivity instanceof ViewContainer) {
				this.activityLayout = (ViewContainer) viewActivity;
			} else {
				Logging.error("Could not get root layout container.");
			}
		} else {
			Logging.error("Could not get fragment layout container. The fragment container must be a FrameLayout.");
			UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode13);
		}
	}

	/**
	 * Updates a single interaction of the current loaded fragment
	 */
	private void updateSingleInteraction(JsonData data) {
		this.layoutHandler.updateSingleInteraction(data);
	}

	/**
	 * Updates all views
	 *
	 * @param screenName name of the screen to store
	 * @param ui data object with the data from the screen file
	 */
	private void updateViews(String screenName, final JsonData ui) {
		//update global view
		if (this.activityLayout == null) {
			Logging.warn("No activity layout set.");
		} else {
			// The same data serves as both arguments.
			this.activityLayout.updateWallabyContext(ui, ui);
		}

		this.layoutHandler.updateViews(screenName, ui);
	}

	/**
	 * Handles the ready state of a changed layout.
	 * This method is executed if a new layout is successful loaded.
	 */
	private void handleLayoutReady() {
		// The suppress flag covers exactly one transition and is cleared right after use.
		this.layoutHandler.handleLayoutReady(this.suppressAnimation);
		this.suppressAnimation = false;
		this.transactionInProgress = false;
		// Any open keyboard is closed once a new screen is ready.
		this.moduleManager.sendMessage("keyboardHide");
		workLayoutCallQueue();
	}

	/**
	 * Polls the next queued layout call and loads it on the UI thread.
	 */
	private void workLayoutCallQueue() {
		//manage load to do transitions
		if (this.layoutCalls.size() > 0) {
			// Only one call is started per invocation. The next one is polled after that layout
			// reports ready.
			final JsonData nextCall = this.layoutCalls.poll();
			// Posting defers the load, so the caller returns before the next transaction begins.
			WallabyApplication.runOnUIThread(new Runnable() {
				@Override
				public void run() {
					message("loadLayout", nextCall);
				}
			});
		}
	}

	@Override
	public FrameLayout obtainRootLayout() {
		// Null until init finds a ViewContainer under R.id.rootLayout. Keyboard and
		// KeyboardContainerResize treat null as not available yet.
		return this.activityLayout;
	}
}
