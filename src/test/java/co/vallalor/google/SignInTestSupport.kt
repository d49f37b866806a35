package co.vallalor.google

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import com.google.android.gms.auth.api.signin.internal.Storage
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers

// What the tests and the example share: a device without the framework's credential service (so
// Credential Manager asks the provider in stubs/), its Google accounts, and what reached Unity.

fun withoutFrameworkCredentialService() =
    ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)

fun addGoogleAccount(name: String) =
    shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(Account(name, "com.google"))

fun unityMessages(): List<String> = ShadowLog.getLogsForTag("UnityPlayer").map { it.msg }

/** Google Sign-In keeps its account storage in singletons that outlive a test in one sandbox. */
fun forgetGoogleSignInStorage() {
    ReflectionHelpers.setStaticField(Storage::class.java, "zab", null)
    ReflectionHelpers.setStaticField(Class.forName("com.google.android.gms.auth.api.signin.internal.zbn"), "zbd", null)
}
