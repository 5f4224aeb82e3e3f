package unnamed

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import it.fenvivo.generic.activities.LoginActivity

/**
 * An activity showing its screens as fragments in [containerId].
 */
abstract class BaseActivity : AppCompatActivity() {
    abstract val containerId: Int

    /** The activity's own toolbar; none by default, where the action bar shows the title. */
    open val toolbar: Toolbar? = null

    /** Whether a bar shows; true by default. */
    open fun useToolbar(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!useToolbar()) supportActionBar?.hide()
    }

    fun showFragment(fragment: Fragment, addToBackStack: Boolean) {
        val transaction = supportFragmentManager.beginTransaction()
            .replace(containerId, fragment, (fragment as? BaseFragment2)?.getScreenTag())
        if (addToBackStack) transaction.addToBackStack(null)
        transaction.commit()
    }

    /**
     * The session is no longer valid: the user signs in again.
     */
    open fun onUnauthorized() {
        LoginActivity.startForResult(this, false, 501, true)
    }
}
