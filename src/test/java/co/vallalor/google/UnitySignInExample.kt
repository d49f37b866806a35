package co.vallalor.google

import android.app.Activity
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: Unity can't run here, so this does Unity's part under Robolectric and prints each
 * message that reached Unity. Left out of the default test run; the README gives its command.
 */
@RunWith(RobolectricTestRunner::class)
class UnitySignInExample {

    @Test
    fun signIn() {
        withoutFrameworkCredentialService()
        System.getProperty("example.account")?.takeIf { it.isNotBlank() }?.let(::addGoogleAccount)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val clientId = System.getProperty("example.clientId", "123-abc.apps.googleusercontent.com")
        GoogleSignInLauncher.launch(activity, clientId, "SignInBridge")
        shadowOf(Looper.getMainLooper()).idle()
        unityMessages().forEach(::println)
    }
}
