/*
 * Handles one table row. It holds the row's JSON, its raw value, its index and the table-wide
 * action. On a click, the table writes these into the shared context and then calls sendAction.
 */
package de.wellavel.wallaby.android_lib.ui.tables.utils;

import android.view.View;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.IWallabyView;
import de.wellavel.wallaby.android_lib.utils.IWallabyViewHandler;
import de.wellavel.wallaby.android_lib.utils.Logging;

public class WallabyTableRowHandler extends IWallabyViewHandler.Utils {
    private static final String ROW_INDEX = "rowIndex";
    private static final String ROW = "row";
    private static final String LOCAL_TABLE = "_local.table";
    private static final String ACTION = "action";

    public WallabyTableRowHandler(JsonData row, Object raw, int rowIndex, String globalTableAction) {
        this.row = row;
        this.rowIndex = rowIndex;
        this.raw = raw;
        this.globalTableAction = globalTableAction;
    }

    private static final String NAME = "name";
    private String globalTableAction;

    /**
     * rowIndex stays unchanged, because a row updated in place keeps its position.
     */
    public void updateRow(JsonData row, Object raw, String globalTableAction) {
        this.row = row;
        this.raw = raw;
        this.globalTableAction = globalTableAction;
    }

    private JsonData row;
    private Object raw;
    private int rowIndex;

    /**
     * A row's own "action" wins over the table action. For example, a row with no action and a
     * table action "open" sends an "action" message whose name is "open". With neither, only an
     * error is logged.
     */
    public void sendAction() {
        String action = row.obtainStringWithPath(ACTION);

        if(action == null)
            action = globalTableAction;

        if(action == null) {
            Logging.error("Empty table action");
            return;
        }

        JsonData mutation = new JsonData();
        mutation.writeValue(NAME, action);
        BaseApplication.obtainModuleManager().sendMessage("action", mutation);
    }

    @Override
    public void writeValuesToContext(JsonData context, IWallabyView.Utils utils) {
        context.writeValue(ROW, raw);
        context.writeValue(ROW_INDEX, rowIndex);
        // Takes the interaction name from the utils passed in; the table's click listener passes
        // the table's own utils.
        context.writeValue(LOCAL_TABLE, utils.getInteractionName());
    }

    @Override
    public void onViewAdded(View view) {
        super.onViewAdded(view);
    }

    @Override
    public void onViewRemoved(View view) {
        super.onViewRemoved(view);
    }
}
