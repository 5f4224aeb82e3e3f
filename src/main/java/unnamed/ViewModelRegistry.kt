/*
 * Holds view models keyed by string, in insertion order, behind a read-only Map type.
 */
package unnamed

import androidx.lifecycle.ViewModel
import java.util.LinkedHashMap

internal class ViewModelRegistry : BaseViewModel() {
    val viewModels: Map<String, ViewModel> = LinkedHashMap()
}
