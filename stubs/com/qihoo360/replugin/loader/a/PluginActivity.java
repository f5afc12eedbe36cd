/*
 * Stand-in for the RePlugin plug-in library's PluginActivity, which the host program brings at
 * run time and no registry serves. MainActivity uses only Activity's own members, so this is a
 * plain Activity.
 */
package com.qihoo360.replugin.loader.a;

import android.app.Activity;

public class PluginActivity extends Activity {
}
