package com.lanmenix.account;

import android.app.Activity;

/**
 * Named by MainFragment for a menu position its grid does not have; it only needs to exist.
 */
public class RechargeRoad extends Activity {
}
