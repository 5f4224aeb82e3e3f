package unnamed

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import it.fenvivo.generic.MyApplication
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.tep.R
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.FutureTask

/**
 * A screen that runs backend requests off the main thread and gets their answers back on it,
 * through the task hooks, under each request's tag.
 */
abstract class BaseFragment2 : Fragment() {
    private var loading: ProgressDialog? = null

    /** Where messages show. */
    abstract val coordinatorLayout: CoordinatorLayout?

    open fun getScreenTag(): String = javaClass.simpleName

    /** Whether the fragment is kept across configuration changes; null keeps the default. */
    open fun shouldRetainState(): Boolean? = null

    open fun showsBackButton(): Boolean = true

    open fun isNavigationVisible(): Boolean = true

    /** Called once the view is ready for data. */
    open fun onDataReady() {}

    open fun getAnalyticsName(): String? = null

    open fun onTaskStarted(taskTag: String) {}

    /** The answer of a task, null when the backend gave none. */
    open fun onTaskSuccess(taskTag: String, response: Response?, page: Int) {}

    open fun onTaskRetry(taskTag: String, page: Int) {}

    /** A task ended with an exception. */
    open fun onTaskFailed(taskTag: String, page: Int) {
        showError(true, taskTag)
    }

    open fun cancelPendingTasks() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        shouldRetainState()?.let { @Suppress("DEPRECATION") setRetainInstance(it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onDataReady()
    }

    override fun onResume() {
        super.onResume()
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(showsBackButton())
    }

    /**
     * Runs the task on a worker thread; its start (unless [background]) and its answer reach the
     * hooks on the main thread while this fragment is added. A cancelled task reports nothing.
     */
    fun executeTask(task: RestRequest, background: Boolean): Future<*> {
        val tag = task.getRequestTag()
        val future = object : FutureTask<Response?>(Callable { task.execute() }) {
            override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
                task.cancel()
                return super.cancel(mayInterruptIfRunning)
            }

            override fun done() {
                if (isCancelled) return
                val response = try {
                    get()
                } catch (e: Exception) {
                    LogUtils.error(e)
                    deliver(this) { onTaskFailed(tag, 0) }
                    return
                }
                deliver(this) { onTaskSuccess(tag, response, 0) }
            }
        }
        if (!background) deliver(future) { onTaskStarted(tag) }
        executor.execute(future)
        return future
    }

    private fun deliver(future: Future<*>, hook: () -> Unit) {
        Handler(Looper.getMainLooper()).post { if (isAdded && !future.isCancelled) hook() }
    }

    fun cancelTask(future: Future<*>?) {
        future?.cancel(true)
    }

    fun getSafeContext(): Context? = context ?: MyApplication.getInstance()

    /**
     * Shows an error; with [retry] its action repeats the task through onTaskRetry.
     */
    fun showError(retry: Boolean, taskTag: String) =
        showSnackbar(R.string.generic_error, if (retry) ({ onTaskRetry(taskTag, 0) }) else null)

    fun showGenericError(retry: Boolean) = showError(retry, "")

    protected fun showSnackbar(text: Int, retry: (() -> Unit)?) {
        val bar = Snackbar.make(coordinatorLayout ?: return, text, Snackbar.LENGTH_INDEFINITE)
        if (retry != null) bar.setAction(R.string.retry) { retry() }
        bar.show()
    }

    /**
     * A cancelable indicator cancels the pending tasks when dismissed.
     */
    @Suppress("DEPRECATION")
    fun showLoading(cancelable: Boolean) {
        hideLoading()
        loading = ProgressDialog.show(getDialogContext() ?: return, null, getString(R.string.loading), true, cancelable) {
            cancelPendingTasks()
        }
    }

    fun hideLoading() {
        loading?.dismiss()
        loading = null
    }

    fun canShowDialogs(): Boolean = isAdded && activity?.isFinishing == false

    fun getDialogContext(): Context? = activity

    /**
     * The token has expired: it is dropped and the user signs in again.
     */
    fun onSessionExpired() {
        UserSession.getInstance().clearToken()
        UserSession.getInstance().setLoggedIn(false)
        handleUnauthorized()
    }

    fun handleUnauthorized() {
        (activity as? BaseActivity)?.onUnauthorized()
    }

    fun withArguments(bundle: Bundle): Fragment {
        arguments = bundle
        return this
    }

    companion object {
        private val executor = Executors.newCachedThreadPool()
    }
}
