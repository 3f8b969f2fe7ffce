/*
 * Keeps a registry of the views inside a view tree and pushes JSON context updates and screen
 * lifecycle calls down to them. Utils walks the tree when a view is added or removed. It files
 * each IWallabyView's helper under its interaction name, collects ICachedView instances and stops
 * at nested handlers, which it keeps in a set of its own. Context updates and lifecycle calls
 * reach a handler's own views first, then each nested handler, which repeats the same steps for
 * its part of the tree. Configuration changes reach only the handler's own views.
 * callOnScreenDestroyed ends a screen by clearing every registry.
 */
package de.wellavel.wallaby.android_lib.utils;

import android.view.View;
import android.view.ViewGroup;

import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.ui.tables.utils.IWallabyTableLayout;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public interface IWallabyViewHandler {


    public static class Utils implements IWallabyViewHandler {
        /**
         * Maps an interaction name to the helpers of every registered view with that name. Several
         * views may share a name, and all of them get the same interaction.
         */
        private HashMap<String, HashSet<IWallabyView.Utils>> interactionViewUtils = new HashMap<>();
        /**
         * All registered helpers in one set, used for configuration changes. Adding a helper
         * already in the set keeps one entry.
         */
        private Set<IWallabyView.Utils> iWallabyViewsUtils = new HashSet<>();
        private Set<ICachedView> iCachedViews = new HashSet<>();
        /**
         * Nested handlers, added explicitly or found during a tree walk. This handler does not
         * scan their subtrees.
         */
        private Set<IWallabyViewHandler> handlers = new HashSet<>();

        @Override
        public void addHandler(IWallabyViewHandler iWallabyViewHandler) {
            handlers.add(iWallabyViewHandler);
        }

        @Override
        public void removeHandler(IWallabyViewHandler iWallabyViewHandler) {
            handlers.remove(iWallabyViewHandler);
        }

        /**
         * Not part of the interface, so callers need a Utils reference to remove views.
         */
        public void onViewRemoved(View view) {
            removeRecursively(view);
        }

        @Override
        public void onViewAdded(View view) {
            addRecursively(view);
        }

        private void addRecursively(View view) {
            // A view can match several of the checks below, and each check adds it to its own
            // registry.
            Class<?> viewClass = view.getClass();
            if (ICachedView.class.isAssignableFrom(viewClass)) {
                iCachedViews.add((ICachedView) view);
            }

            if (IWallabyView.class.isAssignableFrom(viewClass)) {
                IWallabyView.Utils utils = ((IWallabyView) view).getUtils();

                if (utils == null) {
                    Logging.error("Utils of IWallabyView is null. Class: " + view.getClass().getName());
                } else {
                    String interactionName = utils.getInteractionName();
                    // Only views with an interaction name are registered and linked to this
                    // handler, so views without one receive no context updates.
                    if (interactionName != null) {
                        if (Logging.hasDebugLogLevel()) {
                            Logging.debug("Add interaction: " + interactionName);
                        }
                        obtainViews(interactionName).add(utils);
                        iWallabyViewsUtils.add(utils);
                        utils.setHandler(this);
                    } else {
                        Logging.warn("No interaction name given.");
                    }
                }

            }

            // Table layouts get this handler as parent but are still scanned below, unless they
            // are handlers themselves.
            if (IWallabyTableLayout.class.isAssignableFrom(viewClass)) {
                IWallabyTableLayout tableLayout = (IWallabyTableLayout) view;
                tableLayout.obtainTableUtils().setParentHandler(this);
            }

            // Recursion stops at a nested handler. Its children are left to it, and it gets
            // updates through the handlers set instead.
            if (IWallabyViewHandler.class.isAssignableFrom(viewClass)) {
                handlers.add((IWallabyViewHandler) view);
            } else if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    addRecursively(viewGroup.getChildAt(i));
                }
            }
        }

        /**
         * Mirrors addRecursively. Removing a name not yet in the map creates an empty set for it
         * through obtainViews.
         */
        private void removeRecursively(View view) {
            Class<?> viewClass = view.getClass();
            if (ICachedView.class.isAssignableFrom(viewClass)) {
                iCachedViews.remove(view);
            }

            if (IWallabyView.class.isAssignableFrom(viewClass)) {
                IWallabyView.Utils utils = ((IWallabyView) view).getUtils();
                if (utils == null) {
                    Logging.error("Utils of IWallabyView is null. Class: " + view.getClass().getName());
                } else {
                    String interactionName = utils.getInteractionName();
                    if (interactionName != null) {
                        if (Logging.hasDebugLogLevel()) {
                            Logging.debug("Remove interaction: " + interactionName);
                        }
                        obtainViews(interactionName).remove(utils);
                        iWallabyViewsUtils.remove(utils);
                        utils.setHandler(null);
                    } else {
                        Logging.warn("No interaction name given.");
                    }
                }
            }

            if (IWallabyViewHandler.class.isAssignableFrom(viewClass)) {
                handlers.remove(view);
            } else if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    removeRecursively(viewGroup.getChildAt(i));
                }
            }
        }

        /**
         * Does nothing by default. Handlers that have to write values to the context override this.
         */
        @Override
        public void writeValuesToContext(JsonData contextData, IWallabyView.Utils utils) {
        }

        @Override
        public void updateWallabyContext(JsonData screen, JsonData wallabyContext) {
            // Own views are configured before nested handlers receive the same screen and context.
            configureViews(screen, wallabyContext);
            for (IWallabyViewHandler iWallabyViewHandler : handlers) {
                iWallabyViewHandler.updateWallabyContext(screen, wallabyContext);
            }
        }

        @Override
        public void updateSingleInteraction(JsonData interaction) {
            // The interaction's own "name" entry selects the views. screen is passed as null, so
            // those views store a null screen. Without a name no view is selected.
            String name = interaction.obtainStringWithPath("name");
            if (name == null) {
                Logging.error("No interaction name given.");
                return;
            }
            updateInteraction(null, interaction, name);
        }

        /**
         * Reads the "interaction" dictionary of the context and configures every registered name
         * found in it. Names missing from it keep their last state.
         */
        public void configureViews(JsonData screen, JsonData wallabyContext) {
            JsonData interactions = wallabyContext.obtainDictionaryWithPath("interaction");

            if (interactions == null) {
                Logging.error("No interactions object in wallaby context.");
                return;
            }

            updateInteractions(screen, interactions);
        }

        /**
         * Reaches only the views registered directly with this handler; nested handlers are not
         * called here.
         */
        public void configurationChange(JsonData wallabyContext) {
            if (wallabyContext == null) {
                Logging.error("No wallaby context set.");
                return;
            }
            JsonData interactions = wallabyContext.obtainDictionaryWithPath("interaction");
            if (interactions == null) {
                Logging.error("No interactions object in wallaby context.");
                return;
            }

            for (IWallabyView.Utils utils : iWallabyViewsUtils) {
                utils.configurationChange(wallabyContext, interactions);
            }
        }

        @Override
        public void callOnScreenWillShow() {
            // Cached views of this handler are notified before nested handlers, so the calls go
            // depth-first along the handler tree.
            for (ICachedView iCachedView : iCachedViews) {
                iCachedView.onScreenWillShow();
            }
            for (IWallabyViewHandler iWallabyViewHandler : handlers) {
                iWallabyViewHandler.callOnScreenWillShow();
            }
        }

        @Override
        public void callOnScreenShow() {
            for (ICachedView iCachedView : iCachedViews) {
                iCachedView.onScreenShow();
            }
            for (IWallabyViewHandler iWallabyViewHandler : handlers) {
                iWallabyViewHandler.callOnScreenShow();
            }
        }

        @Override
        public void callOnScreenChange() {
            for (ICachedView iCachedView : iCachedViews) {
                iCachedView.onScreenChange();
            }
            for (IWallabyViewHandler iWallabyViewHandler : handlers) {
                iWallabyViewHandler.callOnScreenChange();
            }
        }

        @Override
        public void callOnScreenChanged() {
            for (ICachedView iCachedView : iCachedViews) {
                iCachedView.onScreenChanged();
            }
            for (IWallabyViewHandler iWallabyViewHandler : handlers) {
                iWallabyViewHandler.callOnScreenChanged();
            }
        }

        @Override
        public void callOnScreenDestroyed() {
            for (ICachedView iCachedView : iCachedViews) {
                iCachedView.onScreenDestroyed();
            }
            for (IWallabyViewHandler iWallabyViewHandler : handlers) {
                iWallabyViewHandler.callOnScreenDestroyed();
            }
            // After notifying, all four registries are emptied, so the handler holds no views
            // until onViewAdded runs again.
            interactionViewUtils.clear();
            iWallabyViewsUtils.clear();
            iCachedViews.clear();
            handlers.clear();
        }

        /**
         * Creates and stores an empty set for an unknown name, so the returned set can always be
         * added to.
         */
        private HashSet<IWallabyView.Utils> obtainViews(String name) {
            HashSet<IWallabyView.Utils> views;
            if (interactionViewUtils.containsKey(name)) {
                views = interactionViewUtils.get(name);
            } else {
                views = new HashSet<>();
                interactionViewUtils.put(name, views);
            }
            return views;
        }

        private void updateInteractions(JsonData screen, JsonData interactions) {
            // The names are copied into an array first, so the loop works on a snapshot of the
            // keys. With views under "login" and "logout" and a context holding only "login", only
            // the login views are configured.
            int length = interactionViewUtils.size();
            String[] names = new String[length];
            names = interactionViewUtils.keySet().toArray(names);

            for (int i = 0; i < length; i++) {
                String name = names[i];
                if (name == null) {return;}
                JsonData interaction = interactions.obtainDictionaryWithPath(name);
                if (interaction != null) {
                    updateInteraction(screen, interaction, name);
                }
            }
        }

        private void updateInteraction(JsonData screen, JsonData contextInteraction, String name) {
            // Each view's configureInteraction skips the update when the interaction root is the
            // one it already holds.
            for (IWallabyView.Utils utils : obtainViews(name)) {
                utils.configureInteraction(screen, contextInteraction);
            }
        }
    }

    void onViewAdded(View view);

    void addHandler(IWallabyViewHandler iWallabyViewHandler);

    void removeHandler(IWallabyViewHandler iWallabyViewHandler);

    void updateWallabyContext(JsonData screen, JsonData wallabyContext);

    void updateSingleInteraction(JsonData interaction);

    void callOnScreenWillShow();
    void callOnScreenShow();
    void callOnScreenChange();
    void callOnScreenChanged();
    void callOnScreenDestroyed();

    void writeValuesToContext(JsonData contextData, IWallabyView.Utils utils);

    void configurationChange(JsonData wallabyContext);



}
