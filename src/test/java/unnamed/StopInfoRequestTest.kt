package unnamed

import backend.Backend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StopInfoRequestTest {
    private val backend = Backend().start()

    @After
    fun tearDown() = backend.stop()

    @Test
    fun knownStopSucceedsAndUnknownAnswersTheBackendsError() {
        System.setProperty("api.base.url", backend.url)
        val ctx = RuntimeEnvironment.getApplication()

        assertTrue(StopInfoRequest("S1", ctx).execute()!!.isSuccess())

        val unknown = StopInfoRequest("X9", ctx).execute()!!
        assertFalse(unknown.isSuccess())
        assertTrue(unknown.isError())
        assertEquals("This stop does not exist", unknown.getErrorMessage())
    }
}
