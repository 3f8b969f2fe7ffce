/*
 * Defines a view driven by named interactions in a JSON context, plus a helper, Utils, that each
 * implementing view keeps as a field. Utils reads an interaction name and a screen-interaction
 * flag from the view's XML attributes and holds the view weakly. It applies an interaction's
 * disabled, hidden and invisible flags to the Android view, then passes screen and interaction to
 * the view's own configureInteraction. It also sends "action" messages to the module manager.
 * Context writes go to the handler that IWallabyViewHandler.Utils sets when it registers the view.
 */
package de.wellavel.wallaby.android_lib.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.core.WallabyApplication;
import de.wellavel.wallaby.android_lib.error.UnexpectedError;
import de.wellavel.wallaby.android_lib.json.JsonData;

import java.lang.ref.WeakReference;
import java.util.UUID;

public interface IWallabyView {

    String LOCAL_VALUE = "_local.value";

    /***
     * Contains utile methods for all wallaby views.
     *
     * <b>This class should be used as
     * instance field.</b> WallabyView utils could be used as follows:
     *
     *<pre> public class CheckBox extends AppCompatCheckBox implements IWallabyView {
     *    private Utils utils;
     *
     *     {@literal @}Override
     *    public Utils getUtils() {
     *        return this.utils;
     *    }
     * </pre>
     *
     * <p>{@code utils = new Utils(this, context, attrs);}</p>
     */
    public static class Utils {

        private static final String NAME = "name";
        private static final String QUEUE_ID = "queueId";
        private static final String DISABLED = "disabled";
        private static final String HIDDEN = "hidden";
        private static final String INVISIBLE = "invisible";
        private static final String INTERACTION = "interaction";
        private static final String INTERACTION_NAME = "interactionName";


        /**
         * Read from the Wallaby_interactionName attribute. A view without it is not registered by
         * IWallabyViewHandler.Utils.
         */
        protected String interactionName;
        /**
         * Read from the Wallaby_screenInteraction attribute, with false passed as the default.
         */
        protected boolean screenInteraction;

        /** Overwrites the interaction for this view.
         *
         * @param interactionName Name of interaction in wallaby_context.json/interaction/{interaction_name}/
         */
        public void setInteractionName(String interactionName) {
            this.interactionName = interactionName;
        }

        public Context getContext() {
            return context;
        }

        public JsonData getScreen() {
            return screen;
        }

        public JsonData getInteraction() {
            return interaction;
        }

        public String getInteractionName() {
            return interactionName;
        }


        protected Context context;
        /**
         * Held weakly so this helper does not keep the view alive. Each use checks for null and
         * skips the view call once the view is gone.
         */
        protected WeakReference<IWallabyView> view;
        /**
         * Contains a reference to the handler, if there is any.
         */
        protected IWallabyViewHandler handler;


        protected JsonData screen;
        protected JsonData interaction;

        /**
         * Created on the first queued action and reused, so all queued actions from this view
         * carry the same id.
         */
        private String queueId;


        public Utils(IWallabyView view, Context context) {
            this(view, context, null);
        }

        public Utils(IWallabyView view, Context context, AttributeSet attrs) {
            this.view = new WeakReference<>(view);
            this.context = context;
            this.interactionName = obtainInteractionName(context, attrs);
            this.screenInteraction = obtainScreenInteraction(context, attrs);

            IWallabyView iWallabyView = this.view.get();
            // displayInteractionName is called only when the attribute supplied a name.
            if (iWallabyView != null) {
                if (this.interactionName != null) {
                    iWallabyView.displayInteractionName(this.interactionName);
                }
            }
        }

        public void configurationChange(JsonData wallabyContext, JsonData interactionJson) {
            IWallabyView iWallabyView = this.view.get();
            if (iWallabyView != null) {
                iWallabyView.configurationChange(wallabyContext, interactionJson);
            }
        }

        public void configureInteraction(JsonData screen, JsonData interaction) {
            // Compares the root objects by identity. Passing the same interaction again is skipped
            // even if its content changed, while an equal copy with a new root is applied.
            if (this.interaction != null && interaction.getRoot() == this.interaction.getRoot()) {
                if (Logging.hasDebugLogLevel()) {
                    Logging.debug("nothing to update for interaction: \"" + interactionName + "\"");
                }
                return;
            }

            if (Logging.hasDebugLogLevel()) {
                Logging.debug("setInteraction for interaction: \"" + interactionName + "\"");
            }
            // Stored before the view check, so the interaction is kept even after the view is
            // gone, and later calls with the same root return early.
            this.interaction = interaction;
            boolean disabled = interaction.obtainNonEmptyBooleanWithPath(DISABLED, false);
            boolean hidden = interaction.obtainNonEmptyBooleanWithPath(HIDDEN, false);
            boolean invisible = interaction.obtainNonEmptyBooleanWithPath(INVISIBLE, false);

            IWallabyView iWallabyView = this.view.get();
            if (iWallabyView == null) return;

            // The flags default to false when missing, and hidden wins over invisible. {"hidden":
            // true, "invisible": true} gives GONE, and {"disabled": true, "invisible": true} gives
            // a disabled, INVISIBLE view.
            if (iWallabyView instanceof View) {
                ((View) iWallabyView).setEnabled(!disabled);
                if (hidden) {
                    ((View) iWallabyView).setVisibility(View.GONE);
                } else if (invisible) {
                    ((View) iWallabyView).setVisibility(View.INVISIBLE);
                } else {
                    ((View) iWallabyView).setVisibility(View.VISIBLE);
                }
            }

            // screen is stored only for a live view, after the Android state is set, and the
            // view's own hook runs last.
            this.screen = screen;
            iWallabyView.configureInteraction(screen, interaction);
        }


        /**
         * When the application context is not a WallabyApplication, this shows the error, closes
         * the app and returns null, so callers must handle null.
         */
        public WallabyApplication obtainWallabyApplication(){
            Context applicationContext = context.getApplicationContext();
            if (!(applicationContext instanceof WallabyApplication)) {
                Logging.error("Application is no WallabyApplication");
                UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode21);
                return null;
            }

            return (WallabyApplication) applicationContext;
        }


        /**
         * Lets the handler, if there is any, write its values to the given context data.
         */
        public void writeHandlerValuesToContext(JsonData contextData) {
            if (handler != null) {
                handler.writeValuesToContext(contextData, this);
            }
        }


        public void sendActionMessage(String triggerName) {
            sendActionMessage(triggerName, false);
        }

        /**
         * Same message format as ActionSender: a name and, when createQueueId is true, this
         * helper's queueId.
         */
        public void sendActionMessage(String triggerName, boolean createQueueId) {
            JsonData sendJsonData = new JsonData();
            sendJsonData.writeValue(NAME, triggerName);
            if (createQueueId) {
                if (queueId == null) {
                    queueId = UUID.randomUUID().toString();
                }
                sendJsonData.writeValue(QUEUE_ID, queueId);
            }

            BaseApplication.obtainModuleManager().sendMessage("action", sendJsonData);
        }


        private static String obtainInteractionName(Context context, AttributeSet attrs) {
            return Resources.obtainStringAttr(context, attrs, R.styleable.Wallaby, R.styleable.Wallaby_interactionName);
        }

        private static boolean obtainScreenInteraction(Context context, AttributeSet attrs) {
            return Resources.obtainBooleanAttr(context, attrs, R.styleable.Wallaby, R.styleable.Wallaby_screenInteraction, false);
        }

        /**
         * Set by IWallabyViewHandler.Utils when the view is registered, and cleared to null when
         * it is removed.
         */
        public void setHandler(IWallabyViewHandler iWallabyViewHandler) {
            this.handler = iWallabyViewHandler;
        }
    }


    Utils getUtils();

    void displayInteractionName(String interactionName);


    void configurationChange(JsonData wallabyContext, JsonData interactionJson);

    void configureInteraction(JsonData screen, JsonData interaction);


}
