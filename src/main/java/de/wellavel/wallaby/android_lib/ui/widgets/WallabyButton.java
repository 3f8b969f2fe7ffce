/*
 * Button that, once configureInteraction runs, shows the interaction's "caption" text. Unless
 * android:clickable is false in XML, it also sends the interaction's "path" action when clicked.
 * Disabling the button fades it to the disabledAlpha attribute. When useFontTranslator is set,
 * captions containing font class tags are turned into spans by FontTranslator; otherwise the raw
 * caption text is used.
 */
package de.wellavel.wallaby.android_lib.ui.widgets;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.FontTranslator;
import de.wellavel.wallaby.android_lib.utils.IWallabyView;

/**
 * Custom Button element implementation.
 * All custom functionality of button elements should be implemented within this class.
 */
public class WallabyButton extends AppCompatButton implements IWallabyView {

  private Utils utils;
  /**
   * Captured at construction from android:clickable (default true); only configureInteraction
   * reads it.
   */
  private boolean clickable;
  /**
   * Alpha used while disabled; the default of 1.0 leaves a disabled button looking unchanged.
   */
  private float disabledAlpha;
  private boolean useFontTranslator;

  @Override
  public Utils getUtils() {
    return utils;
  }

  public WallabyButton(Context context) {
    this(context, null);
  }

  public WallabyButton(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public WallabyButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    utils = new Utils(this, context, attrs);
    clickable = Resources.obtainAndroidBooleanAttr(context, attrs, android.R.attr.clickable, true);
    disabledAlpha =
        obtainResourceFloat(attrs, R.styleable.WallabyButton_disabledAlpha, 1.0f);
    useFontTranslator =
        obtainResourceBoolean(attrs, R.styleable.WallabyButton_useFontTranslator, false);
  }

  @Override
  public void setEnabled(boolean enabled) {
    // Enabling always restores full opacity, overriding any alpha set elsewhere.
    if (enabled) {
      setAlpha(1.0f);
    } else {
      setAlpha(disabledAlpha);
    }
    super.setEnabled(enabled);
  }

  @Override
  public void displayInteractionName(String name) {
    // Outside the layout editor the text comes from the caption in configureInteraction instead.
    if (!isInEditMode()) {
      return;
    }

    setText("Interaction: \"" + name + "\"");
  }

  @Override
  public void configurationChange(JsonData oldConfiguration, JsonData newConfiguration) {

  }

  @Override
  public void configureInteraction(JsonData screen, JsonData interaction) {
    // add onClick listener
    if (clickable) {
      // A non-clickable button gets no listener from this method.
      addOnClickListener(screen, interaction);
    }

    // interaction is dereferenced without a null check. A missing caption leaves the current text
    // as it is.
    String caption = interaction.obtainStringWithPath("caption");
    if (caption == null) {
      return;
    }
    // Both conditions must hold, so plain captions skip translation even when the flag is on.
    if (useFontTranslator && FontTranslator.containsClassTags(caption)) {
      // translate caption font tags into span tags
      SpannableStringBuilder htmlText = FontTranslator.translateTags(caption);

      // check just in case
      if (caption != null) {
        setText(htmlText, TextView.BufferType.SPANNABLE);
      }
    } else {
      setText(caption);
    }
  }

  protected void addOnClickListener(final JsonData screen, JsonData interaction) {
    // Read once, when configureInteraction runs, not on each click.
    final String actionName = interaction.obtainStringWithPath("path");
    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Handler values and the interaction name are written into the screen before the action is
        // sent, so the action finds them in the context.
        utils.writeHandlerValuesToContext(screen);
        screen.writeValue("_local.value", utils.getInteractionName());
        utils.sendActionMessage(actionName);
      }
    });
  }

  private float obtainResourceFloat(AttributeSet attrs, int attr, float defaultValue) {
    // attr is an index into the WallabyButton styleable set.
    return Resources.obtainFloatAttr(attrs, R.styleable.WallabyButton, attr, defaultValue);
  }

  private boolean obtainResourceBoolean(AttributeSet attrs, int attr, boolean defaultValue) {
    return Resources.obtainBooleanAttr(attrs, R.styleable.WallabyButton, attr, defaultValue);
  }
}
