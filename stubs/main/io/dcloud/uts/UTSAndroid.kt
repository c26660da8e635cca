// Stand-in for the app runtime's UTSAndroid, which hands the module the app's context: here it is
// the running Android application (under Robolectric too). Not the runtime's own code.
package io.dcloud.uts

import android.app.ActivityThread
import android.content.Context

object UTSAndroid {
    fun getAppContext(): Context? = ActivityThread.currentApplication()
}
