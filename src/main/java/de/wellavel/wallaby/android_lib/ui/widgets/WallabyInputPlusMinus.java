/*
 * Builds a compound number stepper around a WallabyInput. The constructor inflates a layout
 * holding that input under id input, plus optional plus and minus views, and hands this view's
 * interaction name to the input. configureInteraction reads minValue (default 0) and maxValue
 * (default 3), adds a watcher that clamps typed numbers into that range and keeps the cursor at
 * the end, and makes plus and minus step the value by one within the range.
 */
package de.wellavel.wallaby.android_lib.ui.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.IWallabyView;
import de.wellavel.wallaby.android_lib.utils.Logging;

public class WallabyInputPlusMinus extends LinearLayout implements IWallabyView {

    private Utils utils;

    @Override
    public Utils getUtils() {
        return utils;
    }

    public WallabyInputPlusMinus(Context context) {
        this(context, null);
    }

    public WallabyInputPlusMinus(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WallabyInputPlusMinus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.utils = new Utils(this, context, attrs);
        // The layout is looked up by the name "wallabyinputplusminus", with the library's default
        // layout id as the fallback.
        int layoutId = Resources.obtainOverwritableLayoutId("wallabyinputplusminus", R.layout.__default__wallabyinputplusminus);
        LayoutInflater.from(context).inflate(layoutId, this, true);
        View input = findViewById(R.id.input);
        // Without a WallabyInput under id input, the error is logged and the interaction name is
        // not passed on; configureInteraction then returns early for the same reason.
        if (!(input instanceof WallabyInput)) {
            Logging.error("Input is no EditText.");
        } else {
            // set the interaction name
            ((WallabyInput) input).getUtils().setInteractionName(getUtils().getInteractionName());
        }
    }

    @Override
    public void configureInteraction(final JsonData screen, JsonData interaction) {
        final int minValue = interaction.obtainNonEmptyNumberWithPath("minValue", 0).intValue();
        final int maxValue = interaction.obtainNonEmptyNumberWithPath("maxValue", 3).intValue();

        View inputView = findViewById(R.id.input);
        if (!(inputView instanceof WallabyInput)) {
            Logging.error("Input is no wallabyInput.");
            return;
        }
        final WallabyInput input = (WallabyInput) inputView;

        // Each call adds another watcher. A clamping setText re-enters afterTextChanged, which
        // then finds the value in range; e.g. with max 3, typing 7 sets "3", the second pass
        // leaves it and moves the cursor to the end.
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable editable) {
                String text = input.getText().toString();
                try {
                    int number = Integer.parseInt(text);

                    // limit
                    if (number > maxValue) {
                        input.setText(String.valueOf(maxValue));
                    } else if (number < minValue) {
                        input.setText(String.valueOf(minValue));
                    }

                    // move cursor to end
                    input.setSelection(input.getText().length());
                } catch (NumberFormatException e) {
                    Logging.error("Could not parse number: " + e.getMessage());
                }
            }
        });

        View vPlus = findViewById(R.id.plus);
        if (vPlus != null) {
            vPlus.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text = input.getText().toString();
                    try {
                        int number = Integer.parseInt(text);
                        // Stepping stops at the bounds, e.g. plus on 3 with max 3 does nothing;
                        // unparseable text jumps to maxValue here, and to minValue on minus.
                        if (number < maxValue) {
                            input.setText(String.valueOf(number + 1));
                        }
                    } catch (NumberFormatException e) {
                        input.setText(String.valueOf(maxValue));
                    }
                }
            });
        }
        View vMinus = findViewById(R.id.minus);

        if (vMinus != null) {
            vMinus.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text = input.getText().toString();

                    try {
                        int number = Integer.parseInt(text);
                        if (number > minValue) {
                            input.setText(String.valueOf(number - 1));
                        }
                    } catch (NumberFormatException e) {
                        input.setText(String.valueOf(minValue));
                    }
                }
            });
        }
    }

    /**
     * The compound view shows no interaction name and saves nothing across configuration changes.
     */
    @Override
    public void displayInteractionName(String name) {
    }

    @Override
    public void configurationChange(JsonData screen, JsonData interaction) {
    }
}
