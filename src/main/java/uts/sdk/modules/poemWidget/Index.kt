/*
 * Exposes top-level functions that obtain the Android app context from UTSAndroid and pass
 * availability checks, settings reads and writes, and preview reads to PoemWidgetBridge, while the
 * ByJs variants only delegate to them.
 */
package uts.sdk.modules.poemWidget

import io.dcloud.uts.UTSAndroid

fun isPoemWidgetAvailable(): Boolean {
    val context = UTSAndroid.getAppContext()
    // The && short-circuits, so the bridge is never called without a context, and the result is
    // then false.
    return context != null && PoemWidgetBridge.isAvailable(context)
}

fun readPoemWidgetSettings(): String {
    // Without a context this returns "{}" instead of calling the bridge, and the !! throws if the
    // bridge returns null.
    val context = UTSAndroid.getAppContext() ?: return "{}"
    return PoemWidgetBridge.readSettings(context)!!
}

fun writePoemWidgetSettings(json: String): Boolean {
    val context = UTSAndroid.getAppContext()
    return context != null && PoemWidgetBridge.writeSettings(context, json)
}

fun readPoemWidgetPreview(size: String): String {
    val context = UTSAndroid.getAppContext() ?: return "{}"
    return PoemWidgetBridge.readPreview(context, size)!!
}

fun isPoemWidgetAvailableByJs(): Boolean {
    return isPoemWidgetAvailable()
}

fun readPoemWidgetSettingsByJs(): String {
    return readPoemWidgetSettings()
}

fun writePoemWidgetSettingsByJs(json: String): Boolean {
    return writePoemWidgetSettings(json)
}

fun readPoemWidgetPreviewByJs(size: String): String {
    return readPoemWidgetPreview(size)
}

fun requestPoemWidgetNextByJs(token: String): Boolean {
    return requestPoemWidgetNext(token)
}

fun requestPoemWidgetNext(token: String): Boolean {
    return false
}
