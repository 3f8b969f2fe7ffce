/*
 * Keeps the rows of a table view in step with a JSON configuration. Template views handed to
 * Utils.addView register a template name with a layout resource. configureInteraction then walks
 * the "rows" and "raw" arrays of the configuration. It drops surplus rows, updates rows whose
 * layout still fits, replaces rows whose template changed, and appends new ones. After that it
 * attaches click handlers. The templates map, the currentShownRows list and the table's child
 * views are shared state, and currentShownRows must stay in data-row order. The parent handler
 * should be set before configuring, or row handlers are neither registered nor removed.
 */
package de.wellavel.wallaby.android_lib.ui.tables.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.json.JsonDataArray;
import de.wellavel.wallaby.android_lib.utils.IWallabyView;
import de.wellavel.wallaby.android_lib.utils.IWallabyViewHandler;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This interface provides all methods required to implement a custom table layout
 */
public interface IWallabyTableLayout extends IWallabyView {
    /**
     * Utils calls these view-group style methods to attach, insert and detach row views, and to
     * find where a row view sits among the table's children.
     */
    void addView(View child);
    void addView(View child, int index);
    void removeView(View view);
    int indexOfChild(View child);
    IWallabyTableLayout.Utils obtainTableUtils();
    /**
     * Only used by checkForValidLayoutType, which runs only with debug logging on.
     */
    Class[] validTableRowLayoutTypes();

    /**
     * This class provides all methods to configure row views
     */
    class Utils {
        private IWallabyTableLayout tableLayout;
        private IWallabyViewHandler parentHandler;

        /**
         * Without a parent handler, configureInteraction still builds rows, but each add or remove
         * of a handler only logs an error.
         */
        public void setParentHandler(IWallabyViewHandler parentHandler) {
            this.parentHandler = parentHandler;
        }

        /**
         * Maps a template name to a layout resource id; registering the same name again overwrites
         * the earlier id.
         */
        private HashMap<String, Integer> templates;
        /**
         * Position i holds the row built from data row i, so list order must match the rows array.
         */
        private ArrayList<ShownRow> currentShownRows;
        private LayoutInflater layoutInflater;

        public Utils(IWallabyTableLayout tableLayout, Context context) {
            this.tableLayout = tableLayout;
            this.templates = new HashMap<String, Integer>();
            this.currentShownRows = new ArrayList<ShownRow>();
            this.layoutInflater = LayoutInflater.from(context);
        }

        /**
         * Returns true for any WallabyTableRowTemplate, even when its layout id is 0 and nothing
         * is registered; returns false for every other view.
         */
        public boolean addView(View view) {
            if(view instanceof WallabyTableRowTemplate) {
                WallabyTableRowTemplate rowTemplate = (WallabyTableRowTemplate) view;

                String templateName = rowTemplate.getTemplateName();
                int layoutIdentifier = rowTemplate.getLayoutIdentifier();
                if(layoutIdentifier != 0) {
                    templates.put(templateName, layoutIdentifier);

                    // only log it on debug level
                    if(Logging.hasDebugLogLevel())
                        Logging.debug("registered row template \"" + templateName + "\"");
                }

                return true;
            }

            return false;
        }

        public void configureInteraction(JsonData context, JsonData config) {
            // The start time is taken only when debug logging is on, since it is used only for the
            // timing message at the end.
            long start = Logging.hasDebugLogLevel() ? System.currentTimeMillis() : 0;

            // The table must be a ViewGroup, because synthesizeRow casts it to one when inflating
            // row layouts.
            if (!(tableLayout instanceof ViewGroup)) {
                Logging.error("Invalid tablelayout. A tablelayout has to extend a ViewGroup.");
                return;
            }

            // rows and raw are read as parallel arrays: entry i of raw is the value handed to row
            // i's handler.
            JsonDataArray rows = config.obtainNonEmptyArrayWithPath("data.0.rows");
            JsonDataArray raws = config.obtainNonEmptyArrayWithPath("data.0.raw");
            final String interactionName = config.obtainStringWithPath("action.code");

            /*
            now we have to consider several cases:
            1. fewer rows than shown:     ------- remove them and remove handlers
            2. the templates match:       ------- update row
            3. different templates:       ------- replace row
             */

            // check to see if we lost some rows
            while (rows.length() < currentShownRows.size()) {
                // Removing at index rows.length() each time trims rows from the end; with 5 rows
                // shown and 3 in the data, indices 3 and then 3 again are removed.
                ShownRow shownRow = currentShownRows.remove(rows.length());
                tableLayout.removeView(shownRow.view);

                if(parentHandler == null)
                    Logging.error("No parent handler set.");
                else
                    parentHandler.removeHandler(shownRow.handler);
            }

            // now we step through all rows and check if we need to remove one
            for (int i = 0; i < rows.length(); ++i) {
                JsonData row = rows.obtainNonEmptyDictionary(i);
                Object raw = raws.obtainObject(i);
                // A row without a "template" entry uses the "cell" template.
                String mainTemplate = row.obtainNonEmptyStringWithPath("template", "cell");
                ShownRow shownRow;

                Integer mainTemplateId = templates.get(mainTemplate);

                // A data row beyond the currently shown rows is appended at the end.
                if (currentShownRows.size() <= i) {
                    shownRow = synthesizeRow(row, raw, interactionName, i, null);
                } else if (currentShownRows.get(i).resource == mainTemplateId) {
                    // update the row
                    shownRow = currentShownRows.get(i);
                    // A fallback row has a null resource, and an unknown template looks up as
                    // null, so such a row is updated in place while its template is still unknown.
                    shownRow.handler.updateRow(row, raw, interactionName);
                } else {
                    // if row no longer fits ===> delete it
                    ShownRow theShownRow = currentShownRows.get(i);
                    // The child index is read before removal so that the replacement view goes
                    // back into the same spot.
                    int insertAt = tableLayout.indexOfChild(theShownRow.view);
                    currentShownRows.remove(theShownRow);
                    tableLayout.removeView(theShownRow.view);

                    if(parentHandler == null)
                        Logging.error("No parent handler set.");
                    else
                        parentHandler.removeHandler(theShownRow.handler);

                    // insert it a the right location
                    shownRow = synthesizeRow(row, raw, interactionName, i, insertAt);
                }

                if(shownRow == null)
                    return;

                // Each row handler gets the current context together with its row data, whether
                // the row is new, updated or replaced.
                shownRow.handler.updateWallabyContext(context, row);
            }

            // Listeners are set after the loop so that every clickable row, reused ones included,
            // captures this call's context.
            updateClickListener(context);

            if(Logging.hasDebugLogLevel())
                Logging.debug("Table configuration took: " + String.valueOf(System.currentTimeMillis() - start));
        }

        /**
         * Registers the handler before the view exists, then inflates the template's layout or, if
         * the name is unknown, a fallback layout. The view is passed to createRow, which attaches
         * it.
         */
        private ShownRow synthesizeRow(JsonData row, Object raw, String interactionName, int index, Integer insertAt) {
            WallabyTableRowHandler handler = new WallabyTableRowHandler(row, raw, index, interactionName);

            // register the handler
            if(parentHandler == null)
                Logging.error("No parent handler set.");
            else
                parentHandler.addHandler(handler);

            // get the template name
            String mainTemplate = row.obtainNonEmptyStringWithPath("template", "cell");

            final View theView;
            Integer resourceForTableRow = templates.get(mainTemplate);

            // check if the template exists
            if (resourceForTableRow == null) {
                // if not, use the fallback layout
                if (Logging.hasDebugLogLevel())
                    Logging.debug("Could not find template \"" + mainTemplate + "\" for row \"" + index + "\"");

                // The fallback layout can be overridden by a layout named "table_row_fallback";
                // otherwise the library default is used.
                int resource = Resources.obtainOverwritableLayoutId("table_row_fallback", R.layout.__default__table_row_fallback);
                theView = layoutInflater.inflate(resource, null, false);

                // set the text
                TextView textView = theView.findViewById(R.id.table_row_fallback_text);
                if (textView != null) {
                    textView.setText("Template \"" + mainTemplate + "\" for row \"" + index + "\" could not be found.");
                }
            } else {
                // Passing the table as parent with attachToRoot false lets the layout get the
                // table's layout params without being attached yet; createRow attaches it.
                theView = layoutInflater.inflate(resourceForTableRow, (ViewGroup) tableLayout, false);
            }

            // check if the type of the view is correct
            if (Logging.hasDebugLogLevel()) {
                if (!checkForValidLayoutType(theView))
                    Logging.warn("A table row layout has not the correct type.");
            }

            // create the row class
            return createRow(theView, handler, resourceForTableRow, insertAt, index);
        }

        /**
         * setOnClickListener replaces any listener from an earlier call, so rows kept across calls
         * get a listener holding the newest context.
         */
        private void updateClickListener(final JsonData context) {
            /*
                add the click listener to every clickable row
             */
            for (final ShownRow shownRow : currentShownRows)
                if (shownRow.view.isClickable())
                    shownRow.view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // transfer the context to the handler
                            shownRow.handler.writeValuesToContext(context, tableLayout.getUtils());

                            // send action to module
                            shownRow.handler.sendAction();
                        }
                    });
        }

        /**
         * insertAt is a child index in the table, while index is the position in currentShownRows;
         * they can differ when the table holds other children before the rows.
         */
        private ShownRow createRow(View theView, WallabyTableRowHandler handler, Integer resourceForTableRow, Integer insertAt, int index) {
            ShownRow shownRow = new ShownRow();
            shownRow.view = theView;
            shownRow.handler = handler;
            shownRow.resource = resourceForTableRow;

            if(insertAt == null) {
                tableLayout.addView(theView);
                currentShownRows.add(shownRow);
            } else {
                tableLayout.addView(theView, insertAt);
                currentShownRows.add(index, shownRow);
            }

            // The handler is told about the view only after it has been attached to the table.
            handler.onViewAdded(theView);

            return shownRow;
        }

        /**
         * Needs an exact class match, so a subclass of an allowed type fails the check.
         */
        private boolean checkForValidLayoutType(View view) {
            for(Class type : tableLayout.validTableRowLayoutTypes())
                if(view.getClass() == type)
                    return true;
            return false;
        }

        private class ShownRow {
            WallabyTableRowHandler handler;
            View view;
            /**
             * Null when the row was inflated from the fallback layout.
             */
            Integer resource;
        }
    }
}
