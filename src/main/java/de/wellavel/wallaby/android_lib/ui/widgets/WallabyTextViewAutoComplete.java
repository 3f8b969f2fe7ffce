/*
 * Autocomplete text field with a fixed suggestion list taken from "values" and a hint taken from
 * "caption". After one typed character it offers matches from the list. Choosing one writes it to
 * "_local.value" and sends the action named by "enteraction"; without that action, choosing only
 * fills in the text.
 */
package de.wellavel.wallaby.android_lib.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.json.JsonDataArray;
import de.wellavel.wallaby.android_lib.utils.IWallabyView;
import de.wellavel.wallaby.android_lib.utils.Logging;

public class WallabyTextViewAutoComplete extends AppCompatAutoCompleteTextView implements IWallabyView {

    private IWallabyView.Utils utils;

    @Override
    public IWallabyView.Utils getUtils() {
        return this.utils;
    }

    public WallabyTextViewAutoComplete(Context context) {
        this(context, null);
    }

    public WallabyTextViewAutoComplete(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public WallabyTextViewAutoComplete(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        utils = new IWallabyView.Utils(this, context, attrs);

    }

    public void displayInteractionName(String name) {
        if (this.isInEditMode()) {

        }
    }

    public void configureInteraction(final JsonData screen, JsonData data) {

        // Get value
        String caption = data.obtainStringWithPath("caption");
        if (caption != null) {
            // The caption is shown as a hint, not as text, so it disappears once the user types.
            this.setHint(caption);
        } else {
            Logging.info("No caption given.");
        }

        // Get values
        JsonDataArray valuesArray = data.obtainNonEmptyArrayWithPath("values");
        // The adapter gets a plain String array copied entry by entry from the data array.
        String[] values = new String[valuesArray.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = valuesArray.obtainNonEmptyString(i);
        }

        // Populate list
        this.setDropDownBackgroundDrawable(Resources.obtainDrawable(R.drawable.background_white_border));
        // Each suggestion row uses the library's default drop-down item layout on a white bordered
        // background.
        this.setAdapter(new ArrayAdapter<String>(this.getContext(), R.layout.__default__textviewautocomplete_dropdown_item, values));
        // Suggestions appear from the first typed character on.
        this.setThreshold(1);

        // Click handler
        final String enterAction = data.obtainStringWithPath("enteraction");
        if (enterAction == null) {
            Logging.warn("No enteraction set.");
            // Returns before a click listener is set, so choosing a suggestion just fills the
            // field.
            return;
        }
        this.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is taken from the adapter, so position refers to the filtered list the
                // user actually saw.
                String value = (String) parent.getAdapter().getItem(position);
                // The choice is stored before the action message is sent, so the action can read
                // it.
                screen.writeValue("_local.value", value);
                utils.sendActionMessage(enterAction);
            }
        });
    }

    public void configurationChange(JsonData screen, JsonData data) {

    }
}
