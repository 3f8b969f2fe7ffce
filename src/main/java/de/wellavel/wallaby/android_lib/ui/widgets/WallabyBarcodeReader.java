package de.wellavel.wallaby.android_lib.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.BarcodeResult;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.ui.views.barcode.BarcodeReader;
import de.wellavel.wallaby.android_lib.utils.ICachedView;
import de.wellavel.wallaby.android_lib.utils.IWallabyView;

/**
 * Custom BarcodeReader implementation.
 * This Barcode reader can be used to trigger the scan action after a barcode scan or to write
 * the barcode result into the current interaction context and trigger its action.
 */
public class WallabyBarcodeReader extends BarcodeReader implements IWallabyView, ICachedView {

  private static final String SCAN = "scan";
  private static final String BARCODE = "barcode";
  private static final String ENTERACTION = "enteraction";

  private IWallabyView.Utils utils;
  private JsonData currentScreen;
  private String currentEnteraction;

  /**
   * Starts empty so the equals check in onBarcode never sees null.
   */
  private String previousResult = "";
  private boolean noRescan = false;

  @Override
  public Utils getUtils() {
    return utils;
  }

  public WallabyBarcodeReader(Context context) {
    this(context, null);
  }

  public WallabyBarcodeReader(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public WallabyBarcodeReader(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    // noRescan defaults to false, so by default every read is reported, even a repeat of the same
    // barcode.
    noRescan = Resources.obtainBooleanAttr(attrs, R.styleable.BarcodeReader,
        R.styleable.BarcodeReader_noRescan, false);

    utils = new Utils(this, context, attrs);
  }

  @Override
  public void displayInteractionName(String name) {
    // this tag is not visualized directly
  }

  @Override
  public void configurationChange(JsonData oldConfiguration, JsonData newConfiguration) {

  }

  @Override
  public void configureInteraction(JsonData screen, JsonData interaction) {
    currentScreen = screen;
    if (interaction != null) {
      currentEnteraction = interaction.obtainStringWithPath(ENTERACTION);
    }

    // Configuring an interaction resumes scanning. Scanning is paused on detach, on screen change
    // and when the screen is destroyed.
    resume();
  }

  @Override
  public void onScreenWillShow() {

  }

  @Override
  public void onScreenShow() {

  }

  @Override
  public void onScreenChanged() {

  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    pause();
  }

  @Override
  protected void onBarcode(BarcodeResult barcode) {
    // With noRescan set, a result equal to the last reported one is dropped. Only consecutive
    // repeats are suppressed, since previousResult holds just the latest result.
    if (noRescan && previousResult.equals(barcode.toString())) {
      return;
    }

    // Without an interaction name, the result goes to the barcode key and the fixed scan action is
    // sent. With one, the result fills the local value and the configured enteraction is sent.
    if (utils.getInteractionName() == null) {
      // no interaction specified use the scan queue
      currentScreen.writeValue(BARCODE, barcode.toString());
      utils.sendActionMessage(SCAN);
    } else {
      // set value in current interaction context
      currentScreen.writeValue("_local.value", barcode.toString());

      // trigger action on interaction
      utils.sendActionMessage(currentEnteraction);
    }

    // Updated only for results that were reported, after the action has been sent.
    previousResult = barcode.toString();
  }

  @Override
  public void onScreenChange() {
    // pause scanning on screen change
    pause();
  }

  @Override
  public void onScreenDestroyed() {
    // pause scanning when the screen is destroyed
    pause();
  }
}
