// A small replacement for CustomAdapt of the AndroidAutoSize library (not served by any registry
// here), written from this app's callers. Nothing rescales the screen here: an activity implementing
// it keeps the normal dp of its layout.
package me.jessyan.autosize.internal

interface CustomAdapt {
    fun isBaseOnWidth(): Boolean

    fun getSizeInDp(): Float
}
