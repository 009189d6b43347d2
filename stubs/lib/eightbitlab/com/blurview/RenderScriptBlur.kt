// A small replacement for RenderScriptBlur of the BlurView library (not served by any registry
// here), written from this app's callers. RenderScript is not rebuilt: this only names the
// algorithm BlurView.setupWith takes; BlurView dims its area instead of blurring.
package eightbitlab.com.blurview

import android.content.Context

@Suppress("UNUSED_PARAMETER")
class RenderScriptBlur(context: Context)
