/*
 * Robolectric tests that call GoogleSignInLauncher.launch on a plain Activity and check two logs:
 * what reached Unity, through the UnityPlayer tag, and which options the credential provider was
 * asked with. Each test turns off the framework credential service before the activity is built.
 * Results are read only after the main looper is idled. With an account, one request yields a
 * token. Without one, a second request runs before failure is reported. Below API 30 the launcher
 * starts LegacyGoogleSignInActivity.
 */
package co.vallalor.google

import android.app.Activity
import android.os.Build
import android.os.Looper
import android.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import signin.GoogleAccountCredentialProvider

@RunWith(RobolectricTestRunner::class)
class GoogleSignInLauncherTest {

    private val clientId = "123-abc.apps.googleusercontent.com"
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        // With this off, Credential Manager asks the provider registered in the manifest instead
        // of the framework service.
        withoutFrameworkCredentialService()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    private fun launchAndIdle() {
        GoogleSignInLauncher.launch(activity, clientId, "SignInBridge")
        // Results are queued to the main looper, so without idling there would be no Unity
        // messages yet.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Each entry reads "Asked with <option class>", one per request in order.
     */
    private fun providerRequests() = ShadowLog.getLogsForTag(GoogleAccountCredentialProvider.TAG).map { it.msg }

    @Test
    fun accountOnDeviceSignsInWithTokenForTheClientId() {
        addGoogleAccount("player@example.com")
        launchAndIdle()

        val message = unityMessages().single()
        assertTrue(message, message.startsWith("SignInBridge.OnGoogleSignInSuccess("))
        // For "SignInBridge.OnGoogleSignInSuccess(h.p.)" this takes "h.p." and its second
        // dot-separated segment, the JWT payload.
        val payload = message.removeSuffix(")").substringAfter("(").split(".")[1]
        val claims = JSONObject(String(Base64.decode(payload, Base64.URL_SAFE)))
        assertEquals(clientId, claims.getString("aud"))
        // 64 lowercase hex characters, so 32 bytes written as hex.
        assertTrue(claims.getString("nonce").matches(Regex("[0-9a-f]{64}")))
        // One request means the first option succeeded and no retry ran.
        assertEquals(1, providerRequests().size)
    }

    @Test
    fun secondFailureIsReportedAfterOneButtonRetry() {
        launchAndIdle()

        // GetGoogleIdOption is tried first, then GetSignInWithGoogleOption, and only the second
        // failure's message reaches Unity.
        assertEquals(listOf("Asked with GetGoogleIdOption", "Asked with GetSignInWithGoogleOption"), providerRequests())
        assertEquals(listOf("SignInBridge.OnGoogleSignInFailed(No Google account on this device)"), unityMessages())
    }

    @Test
    fun buttonRetrySucceeds() {
        GoogleSignInLauncher.launch(activity, clientId, "SignInBridge")
        // The first answer, no account, is already queued when the account appears.
        addGoogleAccount("player@example.com")
        shadowOf(Looper.getMainLooper()).idle()

        // The first request's account lookup ran before the account was added, so only the retry
        // finds it.
        assertEquals(2, providerRequests().size)
        assertTrue(unityMessages().single().startsWith("SignInBridge.OnGoogleSignInSuccess("))
    }

    @Test
    fun belowApi30TheLegacyScreenTakesOverAndReportsToUnity() {
        // Cleared so an account cached by another test can't finish the legacy screen without UI.
        forgetGoogleSignInStorage()
        val sdk = Build.VERSION.SDK_INT
        // Only the launch sees level 29, and the finally block restores it so later tests keep the
        // real level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        try {
            launchAndIdle()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(LegacyGoogleSignInActivity::class.java.name, intent.component?.className)
        assertEquals(clientId, intent.getStringExtra("web_client_id"))
        // The screen is built from the captured intent, so the cancellation seen here travels
        // through the launcher's reporting to Unity.
        Robolectric.buildActivity(LegacyGoogleSignInActivity::class.java, intent).setup().get().onBackPressed()
        assertEquals(listOf("SignInBridge.OnGoogleSignInFailed(User cancelled sign-in)"), unityMessages())
    }
}
