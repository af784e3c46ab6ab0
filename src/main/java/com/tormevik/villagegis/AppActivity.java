package com.tormevik.villagegis;

import android.app.Activity;

/**
 * Base activity with typed access to the application instance.
 */
public class AppActivity extends Activity {

  /**
   * Valid only when the manifest's application class is VGISApplication; otherwise the cast
   * throws.
   */
  public VGISApplication getVgisApplication() {
    // The same process-wide instance comes back on each call, so its state outlives any one
    // screen.
    return (VGISApplication) getApplication();
  }

}
