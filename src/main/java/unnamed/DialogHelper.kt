/*
 * Static helpers, callable from Java, that set activity or toolbar titles and show AlertDialogs
 * with one OK button or a yes/no pair. Each title setter does nothing when the activity is null.
 * Each dialog is built and shown at once on the given context.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.view.accessibility.AccessibilityManager
import androidx.appcompat.app.AlertDialog
import it.fenvivo.tep.R

/**
 * Titles and dialogs.
 */
object DialogHelper {
    @JvmStatic
    fun update(activity: Activity?, title: String) {
        activity?.title = title
    }

    /**
     * Titles the activity's own toolbar, or the activity where it has none.
     */
    @JvmStatic
    fun setToolbarTitle(activity: Activity?, title: Int) {
        val toolbar = (activity as? BaseActivity)?.toolbar
        // A BaseActivity whose toolbar is null, or any other activity, falls back to the window
        // title.
        if (toolbar != null) toolbar.setTitle(title) else setActivityTitle(activity, title)
    }

    @JvmStatic
    fun setActivityTitle(activity: Activity?, title: Int) {
        activity?.setTitle(title)
    }

    /**
     * Same dialog as showErrorDialog, titled with R.string.error and closed by OK.
     */
    @JvmStatic
    fun showError(context: Context, message: String) = showErrorDialog(context, message)

    @JvmStatic
    fun showErrorDialog(context: Context, message: String) {
        AlertDialog.Builder(context).setTitle(R.string.error).setMessage(message)
            .setPositiveButton(android.R.string.ok, null).show()
    }

    @JvmStatic
    fun showMessage(context: Context, message: String, cancelable: Boolean) =
        showMessageWithAction(context, message, cancelable, null)

    @JvmStatic
    fun showMessageWithAction(
        context: Context, message: String, cancelable: Boolean, listener: DialogInterface.OnClickListener?
    ) {
        // A null listener leaves OK to just dismiss the dialog; cancelable false keeps back
        // presses and outside taps from closing it.
        AlertDialog.Builder(context).setMessage(message).setCancelable(cancelable)
            .setPositiveButton(android.R.string.ok, listener).show()
    }

    @JvmStatic
    fun showAlert(context: Context, message: Int, cancelable: Boolean, listener: DialogInterface.OnClickListener?) {
        AlertDialog.Builder(context).setMessage(message).setCancelable(cancelable)
            .setPositiveButton(android.R.string.ok, listener).show()
    }

    @JvmStatic
    fun showQuestion(
        context: Context, title: Int, message: Int, cancelable: Boolean,
        yes: DialogInterface.OnClickListener?, no: DialogInterface.OnClickListener?
    ) {
        // Either listener may be null, and then that button only dismisses the dialog.
        AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(cancelable)
            .setPositiveButton(android.R.string.yes, yes).setNegativeButton(android.R.string.no, no).show()
    }

    /**
     * Whether a spoken-feedback service such as a screen reader is on.
     */
    @JvmStatic
    fun isScreenReaderEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        // A missing AccessibilityManager counts as off; touch exploration alone is not enough,
        // since the manager must also be enabled.
        return manager != null && manager.isEnabled && manager.isTouchExplorationEnabled
    }
}
