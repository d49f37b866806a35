/*
 * Stand-in for Google's credential provider, the sign-in service that answers Credential Manager
 * through Play services on a device and can't run here. stubs/AndroidManifest.xml registers it the
 * way a provider library registers itself. It answers a Google ID option with the first Google
 * account on the device, whose ID token it builds from the request: an unsigned JWT whose audience
 * is the option's server client ID and whose nonce is the option's nonce.
 */
package signin

import android.accounts.AccountManager
import android.content.Context
import android.os.CancellationSignal
import android.util.Base64
import android.util.Log
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.ClearCredentialUnsupportedException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialUnsupportedException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.Executor

class GoogleAccountCredentialProvider(private val context: Context) : CredentialProvider {

    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>
    ) {
        val option = request.credentialOptions.first()
        Log.i(TAG, "Asked with ${option.javaClass.simpleName}")
        val (serverClientId, nonce) = when (option) {
            is GetGoogleIdOption -> option.serverClientId to option.nonce
            is GetSignInWithGoogleOption -> option.serverClientId to option.nonce
            else -> {
                executor.execute { callback.onError(GetCredentialUnsupportedException("Unsupported option ${option.type}")) }
                return
            }
        }
        val account = AccountManager.get(this.context).getAccountsByType("com.google").firstOrNull()
        // The answer always comes through the executor, never within this call.
        executor.execute {
            if (account == null) {
                callback.onError(NoCredentialException("No Google account on this device"))
            } else {
                val payload = JSONObject()
                    .put("aud", serverClientId)
                    .put("nonce", nonce)
                    .put("sub", UUID.nameUUIDFromBytes(account.name.toByteArray()).toString())
                    .put("email", account.name)
                val idToken = "${base64Url("""{"alg":"none"}""")}.${base64Url(payload.toString())}."
                val credential = GoogleIdTokenCredential.Builder().setId(account.name).setIdToken(idToken).build()
                callback.onResult(GetCredentialResponse(credential))
            }
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>
    ) = callback.onError(CreateCredentialUnsupportedException())

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>
    ) = callback.onError(ClearCredentialUnsupportedException())

    private fun base64Url(text: String) =
        Base64.encodeToString(text.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    companion object {
        const val TAG = "GoogleAccountProvider"
    }
}
