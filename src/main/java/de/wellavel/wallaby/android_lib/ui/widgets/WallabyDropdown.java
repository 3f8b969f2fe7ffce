/*
 * Spinner that shows captions and, when the user picks one, writes the value at the same index of
 * a parallel value list into the screen under the interaction's key. configureInteraction reads
 * the caption, list, value, key and enteraction fields and rebuilds the adapter and listener only
 * when the lists change. It then selects the entry for the current value, offset by one for the
 * wrapping NothingSelectedSpinnerAdapter. The listener skips its first callback, maps the chosen
 * caption to its value, and, when an enter action is given, also writes "_local.value" and sends
 * that action.
 */
package de.wellavel.wallaby.android_lib.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.json.JsonDataArray;
import de.wellavel.wallaby.android_lib.ui.adapter.NothingSelectedSpinnerAdapter;
import de.wellavel.wallaby.android_lib.utils.IWallabyView;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.util.List;

public class WallabyDropdown extends AppCompatSpinner implements IWallabyView {

    private static final String CAPTION = "caption";
    private static final String LIST = "list";
    private static final String inputListType = "input-list";
    private static final String ENTERACTION = "enteraction";
    private Utils utils;
    private static final String KEY = "key";
    private static final String VALUE = "value";
    /**
     * Value last selected by configureInteraction; selection is only changed when a new value
     * differs from it.
     */
    private String currentValue;
    /**
     * Caption and value lists the current adapter was built from, compared on each
     * configureInteraction to decide whether to rebuild.
     */
    private List<String> currentDropDownList;
    private List<String> currentSendList;
    /**
     * Zero means the attribute was not set; the constructor swaps in the platform spinner layouts
     * or the library's nothing-selected layout.
     */
    private int dropDownItemLayoutId = 0;
    private int selectedItemLayoutId = 0;
    private int nothingSelectedLayoutId = 0;

    @Override
    public Utils getUtils() {
        return utils;
    }

    public WallabyDropdown(Context context) {
        this(context, null);
    }

    public WallabyDropdown(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.utils = new Utils(this, context, attrs);

        dropDownItemLayoutId = obtainResourceId(context, attrs, R.styleable.WallabyDropdown_dropDownItem);
        selectedItemLayoutId = obtainResourceId(context, attrs, R.styleable.WallabyDropdown_selectedItem);
        nothingSelectedLayoutId = obtainResourceId(context, attrs, R.styleable.WallabyDropdown_nothingSelected);
        if (dropDownItemLayoutId == 0) {
            dropDownItemLayoutId = android.R.layout.simple_spinner_dropdown_item;
        }
        if (selectedItemLayoutId == 0) {
            selectedItemLayoutId = android.R.layout.simple_spinner_item;
        }
        if (nothingSelectedLayoutId == 0) {
            nothingSelectedLayoutId = R.layout.spinner_layout_nothing_selected;
        }
    }


    @Override
    public void configurationChange(JsonData currentScreen, JsonData interaction) {
        // no-op
    }

    @Override
    public void displayInteractionName(String interactionName) {
        if (isInEditMode()) {
            // The layout editor shows the interaction name as the single entry instead of real
            // data.
            String[] items = new String[] { interactionName };
            setAdapter(new ArrayAdapter<String>(this.getContext(), dropDownItemLayoutId, items));
        }
    }

    @Override
    public void configureInteraction(JsonData currentScreen, JsonData interaction) {

        // May be null, in which case a selection only writes the key and sends no action.
        String enteraction = interaction.obtainStringWithPath(ENTERACTION);
        String sendValue = interaction.obtainNonEmptyStringWithPath(VALUE);
        String key = interaction.obtainNonEmptyStringWithPath(KEY);

        // Captions are optional; without them the values themselves are shown.
        JsonDataArray showList = interaction.obtainArrayWithPath(CAPTION);
        JsonDataArray list = interaction.obtainArrayWithPath(LIST);

        if (list == null) {
            Logging.error("No dropdown selection given.");
            return;
        }

        if (showList == null) {
            showList = list;
        }

        // Captions and values are matched by index, so both lists should have the same length.
        List<String> dropDownShowList = showList.toStringList();
        List<String> dropDownSendList = list.toStringList();

        Context context = getContext();
        // The adapter and listener are rebuilt only when the captions or values change. A rebuild
        // installs a fresh listener whose first callback is ignored again.
        if (currentDropDownList == null || !currentDropDownList.equals(dropDownShowList) || !currentSendList.equals(dropDownSendList)) {
            currentDropDownList = dropDownShowList;
            currentSendList = dropDownSendList;
            createSpinner(context, key, enteraction, dropDownSendList, dropDownShowList);
        }


        // The current value is looked up in the value list, not in the captions.
        int position = dropDownSendList.indexOf(sendValue);
        // An unknown value keeps whatever selection the spinner already had.
        if (position < 0) {
            Logging.error("Could not find entry for value in dropDownList.");
            return;
        }

        if (currentValue == null || !currentValue.equals(sendValue)) {
            // The +1 matches the position the wrapping adapter gives to the first real entry.
            setSelection(position + 1);
            this.currentValue = sendValue;
        }
    }

    private void createSpinner(Context context, String key, String enteraction, final List<String> dropDownSendList, final List<String> dropDownShowList) {

        // Initializing an ArrayAdapter
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(context, selectedItemLayoutId, currentDropDownList);
        // The adapter is built from currentDropDownList, which holds the same captions as
        // dropDownShowList after the assignment above.
        spinnerArrayAdapter.setDropDownViewResource(dropDownItemLayoutId);
        setAdapter(new NothingSelectedSpinnerAdapter(spinnerArrayAdapter, nothingSelectedLayoutId, context));

        setOnItemSelectedListener(new OnItemSelectedListener() {
            // The first selection callback after the listener is installed is ignored, so it does
            // not write or send anything.
            private boolean first = true;

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The item comes from the wrapping adapter, so it may be null for the
                // nothing-selected row.
                String item = (String) adapterView.getItemAtPosition(position);
                if (item != null && view instanceof TextView) {
                    ((TextView)view).setText(item);
                }

                if (first) {
                    first = false;
                    return;
                }

                // The caption is mapped back to its index, so with duplicate captions the first
                // one's value is used.
                int index = dropDownShowList.indexOf(item);
                if (index < 0) {
                    Logging.error("Could not find entry for value in dropDownList.");
                    return;
                }

                // Guards against a caption list that is longer than the value list.
                if (index >= dropDownSendList.size()) {
                    Logging.error("Invalid \"" + LIST +"\" size, "
                            + "\"" + CAPTION + "\" and \"" + LIST +"\" have not the same size in this screen.");
                    return;
                }

                // Handler values are written into the screen before the chosen value, and the key
                // is written only after the enter action has been sent.
                utils.writeHandlerValuesToContext(utils.getScreen());
                String value = dropDownSendList.get(index);

                if (enteraction != null) {
                    utils.getScreen().writeValue("_local.value", value);
                    utils.sendActionMessage(enteraction);
                }
                utils.getScreen().writeValue(key, value);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private int obtainResourceId(Context context, AttributeSet attrs, final int propId) {
        return Resources.obtainResourceId(attrs, R.styleable.WallabyDropdown, propId);
    }

}
