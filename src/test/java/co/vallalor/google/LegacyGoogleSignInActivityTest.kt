/*
 * Robolectric tests that start LegacyGoogleSignInActivity directly with a "web_client_id" extra.
 * They replace its companion's onSuccess and onError so each outcome is recorded as a string.
 * Google Sign-In storage is cleared before every test so a cached account can't leak in. The cases
 * cover a blank client ID, a cached account before and after its token expires, the three results
 * a sign-in screen can return, and back press. Each case checks the recorded outcomes, whether the
 * screen is finishing, and whether a sign-in intent was started.
 */
package co.vallalor.google

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.Storage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LegacyGoogleSignInActivityTest {

    /**
     * Entries are "success <token>" or "error <code> <message>", in the order the screen reported
     * them.
     */
    private val outcomes = mutableListOf<String>()

    @Before
    fun setUp() {
        forgetGoogleSignInStorage()
        // The companion callbacks are shared, so each test sets them again.
        LegacyGoogleSignInActivity.onSuccess = { outcomes += "success $it" }
        LegacyGoogleSignInActivity.onError = { code, message -> outcomes += "error $code $message" }
    }

    /** Starts the screen the way its companion's launch does. */
    private fun start(webClientId: String): Activity {
        val intent = Intent(RuntimeEnvironment.getApplication(), LegacyGoogleSignInActivity::class.java)
            .putExtra("web_client_id", webClientId)
        // setup runs the lifecycle through resume, so the screen has acted on the extra before
        // this returns.
        return Robolectric.buildActivity(LegacyGoogleSignInActivity::class.java, intent).setup().get()
    }

    /**
     * The time argument is epoch seconds plus expiresInSeconds, so the default 3600 is an hour
     * ahead and -60 a minute past. idToken may be null to reach the no-token path.
     */
    private fun account(idToken: String?, expiresInSeconds: Long = 3600) = GoogleSignInAccount.zaa(
        "1", idToken, "player@example.com", null, null, null, null,
        System.currentTimeMillis() / 1000 + expiresInSeconds, "player", emptySet<Any>()
    )

    @Test
    fun blankWebClientIdFailsWithoutStartingSignIn() {
        // A single space is blank but not empty, so the blank check rejects it with code -1.
        val activity = start(" ")

        assertEquals(listOf("error -1 Web Client ID is required"), outcomes)
        assertTrue(activity.isFinishing)
        // A null here means no sign-in intent was started.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun cachedAccountWithTokenSucceedsWithoutUiUntilItExpires() {
        val clientId = "123-abc.apps.googleusercontent.com"
        // The options request an ID token for the same client ID the screen gets, stored alongside
        // the account as the default.
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(clientId).requestEmail().build()
        Storage.getInstance(RuntimeEnvironment.getApplication())
            .saveDefaultGoogleSignInAccount(account("cached-token"), options)
        val activity = start(clientId)
        // The cached result arrives through the main looper, not during setup.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("success cached-token"), outcomes)
        assertTrue(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        // An expired token is not handed on: Google is asked for a fresh one, and when that
        // fails the sign-in UI shows.
        forgetGoogleSignInStorage()
        // Cleared so the second half checks only its own outcomes.
        outcomes.clear()
        Storage.getInstance(RuntimeEnvironment.getApplication())
            .saveDefaultGoogleSignInAccount(account("expired-token", expiresInSeconds = -60), options)
        val again = start(clientId)
        // Google's API client fails on a thread of its own, so the main thread hears of it later.
        var signIn: Intent? = null
        // Polls up to 50 times, 100 ms apart, so about five seconds at most.
        for (attempt in 1..50) {
            shadowOf(Looper.getMainLooper()).idle()
            signIn = shadowOf(again).nextStartedActivityForResult?.intent
            if (signIn != null) break
            Thread.sleep(100)
        }

        // An expired cached token is reported as neither success nor error.
        assertEquals(emptyList<String>(), outcomes)
        assertEquals("com.google.android.gms.auth.NO_IMPL", signIn?.action)
    }

    @Test
    fun googleSignInResultEndsTheScreen() {
        // Each result gets a fresh screen, so outcomes[i] belongs to results[i].
        val results = listOf(
            Activity.RESULT_OK to Intent().putExtra("googleSignInAccount", account("fresh-token")),
            Activity.RESULT_OK to Intent().putExtra("googleSignInAccount", account(null)),
            Activity.RESULT_CANCELED to null
        )
        for ((resultCode, data) in results) {
            val activity = start("123-abc.apps.googleusercontent.com")
            val signIn = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals("com.google.android.gms.auth.NO_IMPL", signIn.action)
            assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.component?.className)
            // The result is delivered to the screen's onActivityResult as if the sign-in screen
            // had returned.
            shadowOf(activity).receiveResult(signIn, resultCode, data)
            assertTrue(activity.isFinishing)
        }
        assertEquals("success fresh-token", outcomes[0])
        // An OK result whose account has a null token becomes an error with code -1.
        assertEquals("error -1 No ID token received", outcomes[1])
        // A cancelled result with no data reports the code carried by the result, 8, rather than
        // -1, and its message starts with that code.
        assertTrue(outcomes[2], outcomes[2].startsWith("error 8 8: "))
        // Exactly one outcome per result, so no result reports twice.
        assertEquals(3, outcomes.size)
    }

    @Test
    fun backCancelsSignIn() {
        val activity = start("123-abc.apps.googleusercontent.com")
        // Back before any result is reported as a cancellation with code -1.
        activity.onBackPressed()

        assertEquals(listOf("error -1 User cancelled sign-in"), outcomes)
        assertTrue(activity.isFinishing)
    }
}
