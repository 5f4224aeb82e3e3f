package unnamed

import backend.Backend
import it.fenvivo.generic.model.planner.LatLng
import it.fenvivo.generic.rest.response.DataMessageResponse
import it.fenvivo.generic.rest.response.accounts.ConvertAccountResponse
import it.fenvivo.generic.rest.response.infomobile.PathResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class RestRequestTest {
    private val backend = Backend().start().seedDemo()
    private val ctx = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        System.setProperty("api.base.url", backend.url)
    }

    @After
    fun tearDown() = backend.stop()

    private fun login(password: String) = CredentialLoginTask("demo", password, ctx).execute() as ConvertAccountResponse

    @Test
    fun loginRefusedThenAcceptedAndItsTokenSentAfterwards() {
        val refused = login("wrong")
        assertFalse(refused.isSuccess() || refused.isUnauthorized())
        assertEquals("Wrong user name or password", refused.getErrorMessage())

        val ok = login("demo")
        assertTrue(ok.isSuccess())
        assertEquals(2, ok.getUserInfo().getFavouriteStops().size)
        assertFalse(FetchProfileTask(ctx).execute()!!.isSuccess())
        UserSession.getInstance().storeAccount(ok)
        assertTrue(FetchProfileTask(ctx).execute()!!.isSuccess())
    }

    @Test
    fun unknownTokenIsUnauthorizedAndExpiredTokenIsSessionExpired() {
        val unknown = DeleteAccountRequest("nope", "1", ctx).execute()!!
        assertTrue(unknown.isUnauthorized())
        assertFalse(unknown.isSessionExpired())

        val token = backend.login("demo", "demo")!!
        backend.expireSession(token)
        val expired = DeleteAccountRequest(token, "1", ctx).execute()!!
        assertTrue(expired.isSessionExpired() && expired.isUnauthorized())
    }

    @Test
    fun wrongCodeIsAnOtpFieldErrorAndTheSentCodeDeletesTheAccount() {
        UserSession.getInstance().storeAccount(login("demo"))
        val token = UserSession.getInstance().getAccessToken()!!
        assertEquals("We sent a code to demo@example.org", (OtpRequest(ctx).execute() as DataMessageResponse).getMessage())

        val wrong = DeleteAccountRequest(token, "wrong", ctx).execute()!!
        assertEquals("The code is not valid", wrong.getFieldError("otp"))
        assertFalse(wrong.hasErrorMessage())

        val done = DeleteAccountRequest(token, backend.sentCode("demo")!!, ctx).execute() as DataMessageResponse
        assertTrue(done.isSuccess())
        assertEquals("Your account has been deleted", done.getMessage())
        assertNull(backend.login("demo", "demo"))
    }

    @Test
    fun routeRidesALineWhereOneServesAndWalksElsewhere() {
        val at8 = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 8) }
        val bus = TripRouteRequest(ctx, LatLng(45.001, 9.0), LatLng(45.001, 9.028), at8, true).execute() as PathResponse
        val legs = bus.result.itineraries[0].legs
        assertEquals(listOf("WALK", "BUS", "WALK"), legs.map { it.mode })
        assertEquals("1", legs[1].route)
        assertEquals("AG1", legs[1].agencyId)
        assertTrue(legs[0].startTime >= at8.timeInMillis)

        val walk = TripRouteRequest(ctx, LatLng(45.1, 9.1), LatLng(45.101, 9.1), at8, true).execute() as PathResponse
        assertEquals(listOf("WALK"), walk.result.itineraries.single().legs.map { it.mode })
    }

    @Test
    fun noAnswerGivesNull() {
        backend.stop()
        assertNull(StopInfoRequest("S1", ctx).execute())
    }
}
