/*
 * Runs a Google sign-in for a Unity game on Android and reports the result to a Unity GameObject
 * through UnitySendMessage. launch records the target object name and starts performSignIn, which
 * builds a one-option credential request and calls CredentialManager asynchronously, with
 * callbacks on the main thread. A first failure triggers one retry with the button-style option. A
 * second failure hands off to LegacyGoogleSignInActivity below API 30, or reports the error
 * otherwise. Every path ends in sendUnityMessage, with OnGoogleSignInSuccess carrying the ID token
 * or OnGoogleSignInFailed carrying a message.
 */
package co.vallalor.google

import android.app.Activity
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialOption
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.unity3d.player.UnityPlayer
import java.security.MessageDigest
import java.util.UUID

object GoogleSignInLauncher {

    /**
     * All later callbacks read this shared field, and each launch overwrites it, so a second
     * launch before the first finishes sends the first flow's messages to the new object.
     */
    private var unityObjectName: String = "UnityGoogleSignInBridge"

    /**
     * Exposes launch as a static Java method, so code outside Kotlin can call it directly on
     * GoogleSignInLauncher.
     */
    @JvmStatic
    fun launch(activity: Activity, webClientId: String, unityObjectName: String = "UnityGoogleSignInBridge") {
        this.unityObjectName = unityObjectName
        performSignIn(activity, webClientId)
    }

    private fun performLegacySignIn(activity: Activity, webClientId: String) {
        // Both callbacks send the same Unity messages as the Credential Manager path, so Unity
        // sees one result shape whichever flow ran. The integer error code is dropped here.
        LegacyGoogleSignInActivity.launch(
            activity,
            webClientId,
            { idToken -> sendUnityMessage("OnGoogleSignInSuccess", idToken) },
            { _, errorMessage ->
                Log.e("GoogleSignInLauncher", errorMessage)
                sendUnityMessage("OnGoogleSignInFailed", errorMessage)
            }
        )
    }

    // Tries the Google ID option first; on failure retries once with the "Sign in with Google" button option,
    // and below API 30 falls back to the legacy Google Sign-In activity.
    private fun performSignIn(activity: Activity, webClientId: String, fallback: Boolean = false) {
        val credentialManager = CredentialManager.create(activity)
        // Uses a main-thread executor so the callbacks, and any retry or activity launch they
        // start, run on the UI thread.
        val executor = ContextCompat.getMainExecutor(activity)
        // A fallback value of false picks GetGoogleIdOption, and true picks
        // GetSignInWithGoogleOption; each request carries exactly one option.
        val credentialOption = if (fallback) {
            createSignInWithGoogleButtonOption(webClientId)
        } else {
            createGoogleIdOption(webClientId)
        }
        val request = createCredentialRequest(credentialOption)
        credentialManager.getCredentialAsync(
            context = activity,
            request = request,
            cancellationSignal = null,
            executor = executor,
            callback = createCredentialCallback(
                onSuccess = {
                    if (fallback) {
                        Log.i("GoogleSignInLauncher", "Fallback sign-in successful")
                    }
                    handleSignInSuccess(it)
                },
                onError = {
                    if (fallback) {
                        // Build.VERSION_CODES.R is API 30, so a device on API 29 goes to the
                        // legacy activity, while one on API 33 reports the error to Unity.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                            Log.i("GoogleSignInLauncher", "Since Android version is less than 30 legacy sign-in is being used")
                            performLegacySignIn(activity, webClientId)
                        } else {
                            Log.e("GoogleSignInLauncher", "Fallback sign-in also failed", it)
                            sendUnityMessage("OnGoogleSignInFailed", it.message ?: "Sign-in failed")
                        }
                    } else {
                        Log.w("GoogleSignInLauncher", "Primary sign-in failed, trying fallback", it)
                        // The recursion stops after one level, because the nested call passes
                        // fallback true and its error branch never calls performSignIn again.
                        performSignIn(activity, webClientId, true)
                    }
                }
            )
        )
    }

    private fun createCredentialRequest(credentialOption: CredentialOption): GetCredentialRequest {
        return GetCredentialRequest.Builder()
            .addCredentialOption(credentialOption)
            .build()
    }

    private fun createGoogleIdOption(webClientId: String): GetGoogleIdOption {
        // With setFilterByAuthorizedAccounts(false), any Google account on the device can be
        // offered, not only those already authorized for this app. With auto-select off, the user
        // always chooses explicitly.
        return GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(webClientId)
            .setNonce(createHashedNonce())
            .setAutoSelectEnabled(false)
            .build()
    }

    private fun createSignInWithGoogleButtonOption(webClientId: String): GetSignInWithGoogleOption {
        // The button-style option takes the server client ID in its builder constructor instead of
        // through a setter.
        return GetSignInWithGoogleOption.Builder(webClientId)
            .setNonce(createHashedNonce())
            .build()
    }

    private fun createHashedNonce(): String {
        // Each request gets a fresh random value, sent as its SHA-256 in lowercase hex.
        val rawNonce = UUID.randomUUID().toString()
        val digest = MessageDigest.getInstance("SHA-256").digest(rawNonce.toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }

    private fun createCredentialCallback(
        onSuccess: (GetCredentialResponse) -> Unit,
        onError: (GetCredentialException) -> Unit
    ) = object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
        override fun onError(e: GetCredentialException) { onError(e) }
        override fun onResult(result: GetCredentialResponse) { onSuccess(result) }
    }

    private fun handleSignInSuccess(response: GetCredentialResponse) {
        // runCatching turns a wrong credential type or an unreadable token payload into an
        // OnGoogleSignInFailed message, so no exception escapes on the main thread.
        runCatching {
            val idToken = extractIdToken(response)
            sendUnityMessage("OnGoogleSignInSuccess", idToken)
        }.onFailure { throwable ->
            Log.e("GoogleSignInLauncher", "Failed to extract ID token", throwable)
            sendUnityMessage("OnGoogleSignInFailed", throwable.message ?: "Failed to extract ID token")
        }
    }

    private fun extractIdToken(response: GetCredentialResponse): String {
        val credential = response.credential
        // check throws IllegalStateException with this text, and handleSignInSuccess forwards that
        // text to Unity as the failure message.
        check(
            credential is CustomCredential &&
            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) { "Unexpected or unrecognized credential type" }
        // createFrom reads the Google ID token fields from the custom credential's Bundle data.
        return GoogleIdTokenCredential.createFrom(credential.data).idToken
    }

    private fun sendUnityMessage(method: String, message: String) {
        // A throw from UnitySendMessage is only logged, so in that case no result message reaches
        // Unity.
        runCatching {
            UnityPlayer.UnitySendMessage(unityObjectName, method, message)
        }.onFailure { throwable ->
            Log.e("GoogleSignInLauncher", "UnitySendMessage failed for $method", throwable)
        }
    }
}
