package unnamed

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.FrameLayout
import it.fenvivo.tep.R

/**
 * The trip assistant's floating button (fab_alert), which the service draws over other apps. A
 * Service context has no AppCompat theme, so the view inflates with AppTheme.
 */
class AssistantOverlayView(ctx: Context) : FrameLayout(ContextThemeWrapper(ctx, R.style.AppTheme)) {
    init {
        View.inflate(context, R.layout.layout_assistant_overlay, this)
    }
}
