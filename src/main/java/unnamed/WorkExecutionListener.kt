/*
 * Receives lifecycle events for work identified by a WorkSpecId: start, stop request, retry,
 * finish and updated runtime extras.
 */
package unnamed

import androidx.work.WorkerParameters

interface WorkExecutionListener {
    fun onStopRequested(workSpecId: WorkSpecId, stopReason: Int)

    fun onWorkStarted(workSpecId: WorkSpecId)

    fun onWorkFinished(workSpecId: WorkSpecId)

    fun onWorkRetry(workSpecId: WorkSpecId, stopReason: Int)

    fun onExtrasUpdated(workSpecId: WorkSpecId, runtimeExtras: WorkerParameters.RuntimeExtras)
}
