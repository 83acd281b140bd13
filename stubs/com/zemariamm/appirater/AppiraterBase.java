// Small replacement for the appirater library's base activity: a plain Activity base.
package com.zemariamm.appirater;

import android.app.Activity;

public class AppiraterBase extends Activity {
}
