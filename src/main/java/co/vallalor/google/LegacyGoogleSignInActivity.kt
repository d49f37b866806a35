/*
 * Runs the older Google Sign-In client flow on devices where the Credential Manager path failed.
 * launch stores the result callbacks in companion fields, then starts this activity with the web
 * client ID as an intent extra. onCreate checks the ID and, if a cached account exists, asks for
 * its ID token silently. Otherwise, or if that fails, it starts the Google sign-in intent, whose
 * result goes to handleSignInResult. Each outcome calls one of the stored callbacks and then
 * finishes the activity.
 */
package co.vallalor.google

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

class LegacyGoogleSignInActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "LegacyGoogleSignInActivity"
        private const val EXTRA_WEB_CLIENT_ID = "web_client_id"

        /**
         * launch sets these before the activity starts, and every instance shares them. Because
         * they are lateinit, an instance started any other way throws
         * UninitializedPropertyAccessException at its first callback.
         */
        lateinit var onSuccess: (String) -> Unit
        lateinit var onError: (Int, String) -> Unit

        fun launch(
            activity: Activity,
            webClientId: String,
            onSuccess: (String) -> Unit = {},
            onError: (Int, String) -> Unit = { _, _ -> },
        ) {
            LegacyGoogleSignInActivity.onSuccess = onSuccess
            LegacyGoogleSignInActivity.onError = onError

            val intent = Intent(activity, LegacyGoogleSignInActivity::class.java)
            intent.putExtra(EXTRA_WEB_CLIENT_ID, webClientId)
            activity.startActivity(intent)
        }
    }

    /**
     * Registering in a property initializer means the launcher exists before onCreate, since
     * registerForActivityResult must be called before the activity reaches the started state.
     */
    private val signInLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // The task returned here is already complete, so handleSignInResult can read its
            // result synchronously.
            val task = GoogleSignIn.getSignedInAccountFromIntent(it.data)
            handleSignInResult(task)
        }

    private fun finishWithError(errorCode: Int, errorMessage: String) {
        onError(errorCode, errorMessage)
        finish()
    }

    private fun finishWithSuccess(idToken: String) {
        onSuccess(idToken)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val webClientId = intent.getStringExtra(EXTRA_WEB_CLIENT_ID)
        if (webClientId.isNullOrBlank()) {
            Log.e(TAG, "Web Client ID is required but not provided")
            // A code of -1 marks errors raised by this activity itself, as opposed to the status
            // codes that Google Play services reports through ApiException.
            finishWithError(-1, "Web Client ID is required")
            return
        }

        Log.d(TAG, "Initializing Google Sign-In with Web Client ID: $webClientId")

        // Combining DEFAULT_SIGN_IN with requestIdToken(webClientId) makes the returned account
        // carry an ID token issued for that server client ID.
        val signInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(webClientId)
            .requestEmail()
            .build()

        val googleSignInClient = GoogleSignIn.getClient(this, signInOptions)

        val lastAccount = GoogleSignIn.getLastSignedInAccount(this)
        // An account signed in earlier that still has a non-blank ID token skips the sign-in UI:
        // silentSignIn answers at once while that token is unexpired and for this server client ID,
        // else asks Google for a fresh one, and only if that fails does the sign-in UI show.
        if (lastAccount != null && !lastAccount.idToken.isNullOrBlank()) {
            Log.d(TAG, "User already signed in, refreshing ID token silently")
            googleSignInClient.silentSignIn().addOnCompleteListener(this) {
                if (it.isSuccessful) {
                    handleSignInResult(it)
                } else if (savedInstanceState == null) {
                    signInLauncher.launch(googleSignInClient.signInIntent)
                }
            }
            return
        }

        // A screen recreated while the sign-in UI shows gets that UI's result through
        // signInLauncher, so it starts no second one.
        Log.d(TAG, "Starting sign-in flow")
        if (savedInstanceState == null) signInLauncher.launch(googleSignInClient.signInIntent)
    }

    override fun onBackPressed() {
        @Suppress("DEPRECATION")
        super.onBackPressed()
        // Back press is reported as a cancellation with code -1, after the superclass has handled
        // it.
        finishWithError(-1, "User cancelled sign-in")
    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount?>) {
        try {
            // getResult rethrows a failed task's ApiException into the catch block, and a null
            // account falls through to the no-token branch.
            val account = completedTask.getResult(ApiException::class.java)
            val idToken = account?.idToken

            if (!idToken.isNullOrBlank()) {
                Log.d(TAG, "Sign in successful, ID token obtained")
                finishWithSuccess(idToken)
            } else {
                Log.e(TAG, "Sign in successful but no ID token received")
                finishWithError(-1, "No ID token received")
            }
        } catch (e: ApiException) {
            Log.e(TAG, "Sign in failed with code: ${e.statusCode}", e)
            // The Google Play services status code becomes the error code passed to onError.
            finishWithError(e.statusCode, e.message ?: "Sign in failed")
        }
    }
}
