/*
 * Runs one VPAID creative inside a page channel as a state machine that moves IDLE, LOADING,
 * HANDSHAKING, INITIALIZING, LOADED, STARTING, STARTED, STOPPING and then FINISHED. Calls from the
 * owner (load, start, stop, pause/resume, mute) send commands to the page. Page messages come back
 * through dispatch, and each one is acted on only in the states where it fits. A single step timer
 * guards each waiting state, and the helpers for progress and mute read the session's state flags
 * to decide when they act. Every terminal path goes through fail, finishStopped, stopNow or
 * destroy, and each of these cancels the timers and finishes the channel.
 */
package com.renlarix.sdk.vpaid

import android.content.Context
import android.graphics.Point
import android.view.View
import android.webkit.WebView
import com.renlarix.sdk.StabilityHelper
import com.renlarix.sdk.Utils
import com.renlarix.sdk.concurrency.globalHandler
import com.renlarix.sdk.logDebug
import com.renlarix.videoplayer.model.VastTrackingEventType
import org.json.JSONArray
import org.json.JSONObject

/**
 * Drives one VPAID creative through load, handshake, init and start over a [VpaidChannel],
 * with a timeout for each step, and reports the outcome to a [Listener].
 */
internal class VpaidSession(
    private val context: Context,
    scriptUrl: String,
    private val adParameters: String,
    private val viewMode: String,
    private val adSizeDp: Point?,
    private val desiredBitrateKbps: Int,
    private val vastDurationMillis: Long?,
    private val omid: VpaidOmidConfig?,
    private val listener: Listener,
    createChannel: (VpaidChannel.Events) -> VpaidChannel = { events ->
        VpaidWebPage(context, scriptUrl, omid, events)
    },
) {
    companion object {
        private const val LOG_TAG = "VPAID"

        /** How long `load()` may take to produce `Ready`. */
        const val LOAD_TIMEOUT_MS = 10_000L

        /** How long the handshake may take after `Ready`. */
        const val HANDSHAKE_TIMEOUT_MS = 2_000L

        /** How long `stopAd` may take to produce `AdStopped` before the stop finishes anyway. */
        const val STOP_TIMEOUT_MS = 3_000L

        /** How long `initAd` may take to produce `AdLoaded`. */
        const val INIT_TIMEOUT_MS = 10_000L

        /** How long `startAd` may take to produce `AdStarted`, and `AdStarted` to produce `AdVideoStart`. */
        const val START_TIMEOUT_MS = 5_000L

        /** How long `resumeAd` may take to produce `AdPlaying`. */
        const val RESUME_TIMEOUT_MS = 3_000L

        /** How long the creative may stay paused on its own before the listener is told. */
        const val CREATIVE_PAUSE_EXIT_MS = 5_000L

        /**
         * A timeout that sits alongside the others; the start path uses START_TIMEOUT_MS for the
         * wait between AdStarted and AdVideoStart.
         */
        const val VIDEO_START_TIMEOUT_MS = 5_000L

        const val VIEW_MODE_NORMAL = "normal"
        const val VIEW_MODE_FULLSCREEN = "fullscreen"
    }

    /**
     * The session's report to its owner. `onImpression` and `onVideoComplete` fire at most once
     * each, and only track-shaped VAST events (start/quartiles/complete/skip/pause/resume/mute/
     * unmute) flow through [onVideoEvent].
     */
    internal interface Listener {
        /**
         * Called once AdLoaded arrives while initializing, after the stored mute and volume have
         * been applied.
         */
        fun onLoaded()

        /**
         * Any failure — load/handshake/init timeouts and errors, creative errors, WebView death,
         * media stall. [VpaidFailure] says which.
         */
        fun onFailure(failure: VpaidFailure)

        /** `AdImpression` fired. */
        fun onImpression()

        /**
         * Called when AdStarted arrives after startAd, which may be before AdVideoStart.
         */
        fun onStarted()

        /** The session stopped; [userClosed] tells whether the user closed or skipped it. */
        fun onStopped(userClosed: Boolean)

        /**
         * Each event type here fires at most once, except pause, resume, mute and unmute.
         */
        fun onVideoEvent(eventType: VastTrackingEventType)

        /**
         * Follows the complete tracking event, and only the first AdVideoComplete triggers it.
         */
        fun onVideoComplete()

        fun onViewCreated(view: WebView)

        /**
         * Passed through from the progress tracker while playback is active.
         */
        fun onPlaybackTime(playingMillis: Long)

        fun onProgress(elapsedMillis: Long, durationMillis: Long)

        /** The creative's mute state changed. */
        fun onCreativeMuteChanged(muted: Boolean)

        /** A volume reported through [VpaidMute]. */
        fun onVolumeChanged(volume: Double)

        /** The creative paused itself and stayed paused for [CREATIVE_PAUSE_EXIT_MS]. */
        fun onCreativePauseTimeout()

        /** A click-through after a recent tap; [url] is null when missing or not http(s). */
        fun onClickThru(url: String?, playerHandles: Boolean)

        /** Inside-creative navigation: the page leaves to [url]. */
        fun onNavigation(url: String)
    }

    /** Lifecycle of the session; events that don't fit the current state are ignored. */
    private enum class State {
        /** Created, load() not yet called. */
        IDLE,

        /** load() called; awaiting `Ready`. */
        LOADING,

        /** `Ready` arrived; awaiting `Handshake`. */
        HANDSHAKING,

        /** A 2.x handshake arrived and `initAd` was sent. */
        INITIALIZING,

        /** `AdLoaded` arrived. */
        LOADED,

        /** `startAd` was sent; awaiting `AdStarted`. */
        STARTING,

        /** `AdStarted` arrived. */
        STARTED,

        /** `stopAd` or `skipAd` was sent; awaiting `AdStopped`. */
        STOPPING,

        /** Terminal: stopped, skipped, failed, destroyed. */
        FINISHED,
    }

    // A data class, so two sizes are equal when their width and height match; the resize after
    // start relies on this.
    private data class SizeDp(val width: Int, val height: Int)

    // Every public entry point and every page event checks this before acting, so late or repeated
    // calls do nothing.
    private var state = State.IDLE

    // Tracks progress and stalls. Its callbacks reach channel only when they are invoked, because
    // they are built before the init block assigns channel.
    private val videoProgress =
        VpaidVideoProgress(
            vastDurationMillis,
            object : VpaidVideoProgress.Events {
                // Progress counts only between AdStarted and video completion, so the tracker
                // ignores time before the start or after the complete.
                override fun isActive() = state == State.STARTED && !videoCompleted

                override fun onProgress(
                    elapsedMs: Long,
                    durationMs: Long,
                ) {
                    listener.onProgress(elapsedMs, durationMs)
                }

                override fun onPlaybackTime(ms: Long) {
                    listener.onPlaybackTime(ms)
                }

                // A stall ends the session as a playback failure from whichever state is current.
                override fun onStall(detail: String?) = fail(VpaidFailure.Step.PLAYBACK, VpaidFailure.Reason.STALL, detail)

                override fun readRemainingTime(callback: (Double?) -> Unit) {
                    channel.read("adRemainingTime", callback)
                }
            },
        )

    // Keeps the publisher mute, the off-screen mute and the creative volume together, and pushes
    // the result to the creative through setAdVolume.
    private val mute =
        VpaidMute(
            object : VpaidMute.Output {
                override fun readAdVolume(callback: (Double?) -> Unit) {
                    channel.read("adVolume", callback)
                }

                override fun setAdVolume(volume: Double) = channel.command("setAdVolume", volume)

                // Volume can be pushed to the creative from AdLoaded until stopping begins; before
                // initAd and after stop it is held back.
                override val canApply get() =
                    state == State.LOADED ||
                        state == State.STARTING ||
                        state == State.STARTED

                override fun isPlaying() = state == State.STARTED && videoStarted && !videoCompleted

                // Mute and unmute reach the owner as VAST tracking events.
                override fun onMuteChanged(muted: Boolean) = listener.onVideoEvent(if (muted) VastTrackingEventType.mute else VastTrackingEventType.unmute)

                override fun onCreativeMuteChanged(muted: Boolean) = listener.onCreativeMuteChanged(muted)

                override fun onVolumeChanged(volume: Double) = listener.onVolumeChanged(volume)
            },
        )

    // Holds the names of events already handled by once(), so repeated creative events are
    // dropped.
    private val firedOnce = mutableSetOf<String>()

    /** Last value of `AdSkippableStateChange`. */
    private var skippable = false
    // Set by AdPaused and cleared by AdPlaying; it tracks the creative's own paused state, apart
    // from pauses the SDK requests.
    private var creativePaused = false
    // Set by onAppPause and cleared by onAppResume. Progress stays paused while either this or
    // creativePaused is true.
    private var pausedBySdk = false
    private var videoStarted = false
    private var videoCompleted = false
    // Gates dispatchAfterStart and resizeAd: until startAd is sent, playback events are dropped.
    private var startAdSent = false
    private var stopAdSent = false
    // Read again when a stop finishes, so a user close recorded by awaitStopped survives into the
    // final onStopped.
    private var userClosed = false
    private var released = false
    // The size sent with initAd, compared at start to decide whether a resizeAd is needed.
    private var initAdSize: SizeDp? = null

    private var resumeTimeout: Runnable? = null
    private var pauseExitTimeout: Runnable? = null
    // One shared slot for the current step's timeout; scheduling a new step cancels the old one.
    private var stepTimeout: Runnable? = null

    // Gives the same shape of result as readStartInfo without asking the creative: the VAST
    // duration (or 0) and the volume the mute state chooses with no creative value.
    fun fallbackStartInfo(callback: (startSec: Float, startVolume: Float) -> Unit) {
        logAndIgnoreExceptions {
            callback(startSeconds(null), mute.startVolume(null).toFloat())
        }
    }

    /** Duration in seconds: the creative's, else the VAST one, else 0. */
    internal fun startSeconds(creativeDurationSec: Double?) =
        when {
            (creativeDurationSec ?: 0.0) > 0 -> creativeDurationSec!!.toFloat()
            // Example: a VAST duration of 15000 ms gives 15.0f, and a creative duration of 30.5 s
            // wins over it whenever it is positive.
            vastDurationMillis != null && vastDurationMillis > 0 -> (vastDurationMillis / 1000.0).toFloat()
            // unknown duration
            else -> 0f
        }

    val view: WebView? get() = channel.view

    // True after any terminal path, including a destroy.
    fun isFinished() = state == State.FINISHED

    // Enters STOPPING and arms the stop timer. When the timer fires, the session finishes as
    // stopped (not failed), using the userClosed value current at that moment.
    private fun awaitStopped(skip: Boolean) {
        userClosed = skip
        state = State.STOPPING
        videoProgress.stop()
        scheduleStepTimeout(STOP_TIMEOUT_MS) { finishStopped(userClosed) }
    }

    private fun cancel(runnable: Runnable?) {
        // Removing a callback that already ran or was never posted does nothing, so this is fine
        // to call more than once.
        runnable?.let { globalHandler.removeCallbacks(it) }
    }

    // Also finishes the channel, so every terminal path shuts down the channel's work along with
    // the timers.
    private fun cancelTimers() {
        cancel(stepTimeout)
        cancel(resumeTimeout)
        cancel(pauseExitTimeout)
        videoProgress.stop()
        channel.finish()
    }

    private val channel: VpaidChannel

    private val pageEvents =
        object : VpaidChannel.Events {
            override fun onMessage(
                event: String,
                params: JSONObject,
            ) = dispatch(event, params)

            override fun onLoadFailed(detail: String) {
                // Load errors count only while waiting for Ready; a late one during later steps is
                // ignored.
                if (state != State.LOADING) return
                fail(VpaidFailure.Step.LOAD, VpaidFailure.Reason.LOAD_FAILURE, detail)
            }

            // Losing the WebView fails the session from any state that isn't already finished.
            override fun onGone() = fail(VpaidFailure.Step.PLAYBACK, VpaidFailure.Reason.WEBVIEW_GONE)

            override fun onViewCreated(webView: WebView) = listener.onViewCreated(webView)

            override fun onResized(
                widthDp: Int,
                heightDp: Int,
            ) {
                // Before startAd, the size goes through initAd and resizeIfChangedSinceInit, so
                // resizeAd is sent only after start.
                if (!startAdSent || state == State.FINISHED) return
                sendResizeAd(SizeDp(widthDp, heightDp))
            }

            override fun onVisibilityChanged(
                page: WebView,
                changed: View,
            ) {
                // the whole window going hidden does not count as off-screen
                if (page.isShown || changed != page.rootView) {
                    // When the page is shown, it is marked visible. When the page is hidden
                    // because some view other than its root changed, it is marked off-screen. When
                    // the root itself changed, the update is skipped.
                    updateOffScreen(page.isShown)
                }
            }

            override fun onNavigation(url: String) = listener.onNavigation(url)
        }

    init {
        // All page callbacks go through pageEvents, so every creative message reaches dispatch.
        channel = createChannel(pageEvents)
    }

    private fun dispatch(
        event: String,
        params: JSONObject,
    ) {
        // a finished session ignores all events
        if (state == State.FINISHED) return
        // Lifecycle and error messages are handled before startAd; every other event is gated on
        // startAdSent.
        when (event) {
            "Handshake" -> {
                onHandshake(params.optString("version"))
            }

            "AdLoaded" -> if (state == State.INITIALIZING) {
                // Cancels the init timeout armed in onHandshake.
                cancel(stepTimeout)
                state = State.LOADED
                // Now that canApply is true, the stored mute and volume are pushed before the
                // owner learns the ad is loaded.
                mute.apply()
                listener.onLoaded()
            }

            "Ready" -> if (state == State.LOADING) {
                // The handshake timer replaces the load timer, because scheduleStepTimeout cancels
                // the pending one.
                state = State.HANDSHAKING
                scheduleStepTimeout(HANDSHAKE_TIMEOUT_MS) {
                    fail(VpaidFailure.Step.HANDSHAKE, VpaidFailure.Reason.TIMEOUT)
                }
            }

            "LoadFailed" -> {
                // Unlike onLoadFailed, this message fails the session in any unfinished state.
                fail(VpaidFailure.Step.LOAD, VpaidFailure.Reason.LOAD_FAILURE, params.optString("reason"))
            }

            "HandshakeFailed" -> {
                fail(VpaidFailure.Step.HANDSHAKE, VpaidFailure.Reason.VERSION, params.optString("reason"))
            }

            "AdError" -> {
                // The failure step is taken from the current state, as onAdError shows.
                onAdError(params.optString("message"))
            }

            "AdLog" -> {
                logDebug(
                    "AdLog: ${params.optString("message")}",
                    LOG_TAG,
                )
            }

            // read by userClose()
            "AdSkippableStateChange" -> {
                // A missing flag counts as not skippable.
                skippable = params.optBoolean("skippable", false)
            }

            else -> if (!startAdSent) {
                // The event is dropped without being recorded, so once() can still fire it if the
                // creative repeats it after start.
                logDebug("$event before startAd, ignored", LOG_TAG)
            } else {
                dispatchAfterStart(event, params)
            }
        }
    }

    // Handles the playback events that are accepted only after startAd has been sent.
    private fun dispatchAfterStart(
        event: String,
        params: JSONObject,
    ) {
        when (event) {
            "AdStarted" -> if (state == State.STARTING) {
                state = State.STARTED
                listener.onStarted()
                // Sets the off-screen mute from the view's current visibility as soon as playback
                // starts.
                updateOffScreen(channel.view?.isShown == true)
                // AdVideoStart may come before AdStarted. In that case progress starts at once;
                // otherwise the start timer keeps running until AdVideoStart arrives.
                if (videoStarted) {
                    cancel(stepTimeout)
                    videoProgress.start()
                } else {
                    scheduleStepTimeout(START_TIMEOUT_MS) {
                        fail(VpaidFailure.Step.START, VpaidFailure.Reason.TIMEOUT, "no AdVideoStart")
                    }
                }
            }

            "AdStopped" -> {
                // AdStopped finishes the session from any unfinished state, using the stored
                // userClosed flag.
                finishStopped(userClosed)
                return
            }

            "AdVideoStart" ->
                once(event) {
                    videoStarted = true
                    listener.onVideoEvent(VastTrackingEventType.start)
                    // The duration is read asynchronously. Example: 30.5 seconds becomes 30500 ms;
                    // a zero or null value leaves the duration the tracker already has.
                    channel.read("adDuration") { dur ->
                        dur?.takeIf { it > 0 }?.let {
                            videoProgress.setCreativeDurationMillis((it * 1000).toLong())
                        }
                    }
                    // If the state is still STARTING, AdStarted will later find videoStarted set
                    // and start progress itself.
                    if (state == State.STARTED) {
                        // AdStarted came first: its video-start timeout is pending
                        cancel(stepTimeout)
                        videoProgress.start()
                    }
                }

            "AdVideoFirstQuartile" ->
                once(event) { listener.onVideoEvent(VastTrackingEventType.firstQuartile) }

            "AdVideoMidpoint" ->
                once(event) { listener.onVideoEvent(VastTrackingEventType.midpoint) }

            "AdVideoThirdQuartile" ->
                once(event) { listener.onVideoEvent(VastTrackingEventType.thirdQuartile) }

            "AdVideoComplete" ->
                once(event) {
                    // Setting this first stops isActive and isPlaying from counting this moment as
                    // playback.
                    videoCompleted = true
                    videoProgress.complete()
                    listener.onVideoEvent(VastTrackingEventType.complete)
                    listener.onVideoComplete()
                }

            "AdImpression" ->
                once(event) { listener.onImpression() }

            // the creative's own duration, in seconds
            "AdDurationChange" -> {
                // A missing duration becomes -1, and it is dropped together with zero and negative
                // values. Example: 12.0 becomes 12000 ms.
                params
                    .optDouble("duration", -1.0)
                    .takeIf { it > 0 }
                    ?.let { videoProgress.setCreativeDurationMillis((it * 1000).toLong()) }
            }

            "AdVolumeChange" -> if (!params.optBoolean("echo")) {
                // Events flagged echo are skipped. A missing volume reaches the mute handler as
                // NaN.
                mute.onCreativeVolume(params.optDouble("volume", Double.NaN))
            }

            "AdPlaying" -> {
                // Any AdPlaying settles both a pending resume check and a pending pause notice,
                // even when no pause was recorded.
                cancel(resumeTimeout)
                cancel(pauseExitTimeout)
                if (creativePaused) {
                    creativePaused = false
                    // Progress stays paused when the app has also paused the SDK.
                    videoProgress.setPaused(pausedBySdk)
                    listener.onVideoEvent(VastTrackingEventType.resume)
                }
            }

            "AdPaused" -> if (!creativePaused) {
                creativePaused = true
                videoProgress.setPaused(true)
                listener.onVideoEvent(VastTrackingEventType.pause)
                // Only a pause the creative starts on its own arms the pause-exit notice; a pause
                // the SDK requested does not.
                if (!pausedBySdk) schedulePauseExit()
            }

            "AdUserClose" -> {
                // Closing from inside the creative takes the normal stop path as a user close.
                stop(userClosed = true)
                return
            }

            "AdClickThru" -> onClickThru(params)

            "AdSkipped" -> {
                once(event) { listener.onVideoEvent(VastTrackingEventType.skip) }
                // In STARTED, the skip came from the creative and the session stops. In STOPPING,
                // userClose sent skipAd, and stopAd follows only if it has not been sent yet.
                when (state) {
                    State.STARTED -> stop(userClosed = true)
                    // skipAd sent by userClose: stopAd follows
                    State.STOPPING ->
                        if (!stopAdSent) {
                            sendStopAd()
                        }

                    else -> Unit
                }
            }
        }
    }

    // The first failure wins: later failures, and stops after it, find FINISHED and return.
    private fun fail(
        step: VpaidFailure.Step,
        reason: VpaidFailure.Reason,
        detail: String? = null,
    ) {
        if (state == State.FINISHED) return
        state = State.FINISHED
        cancelTimers()
        // An empty detail is reported as null.
        val failure = VpaidFailure(step, reason, detail?.takeIf { it.isNotEmpty() })
        notifyFinished { listener.onFailure(failure) }
    }

    /**
     * Stops the ad: without `startAd` sent it finishes right away, otherwise it sends `stopAd`
     * and waits for `AdStopped` or the stop timeout.
     */
    fun stop(userClosed: Boolean) {
        // A return inside this inline block returns from stop itself.
        logAndIgnoreExceptions {
            // A second stop while one is already waiting does nothing.
            if (state == State.FINISHED || state == State.STOPPING) return
            if (!startAdSent) {
                // nothing played, nothing to undo
                finishStopped(userClosed)
                return
            }
            // STOPPING is entered and the stop timer armed before stopAd goes out, so a quick
            // AdStopped finds a consistent state.
            awaitStopped(userClosed)
            sendStopAd()
        }
    }

    /** A started, skippable ad gets `skipAd`; everything else takes the plain stop path. */
    fun userClose() {
        logAndIgnoreExceptions {
            // A skippable ad that has finished its video is stopped instead of skipped.
            if (state == State.STARTED && skippable && !videoCompleted) {
                awaitStopped(skip = true)
                // The AdSkipped reply then sends stopAd, and AdStopped or the stop timer finishes
                // the session.
                channel.command("skipAd")
            } else {
                stop(userClosed = true)
            }
        }
    }

    /** Finishes at once and reports [Listener.onStopped] directly. */
    fun stopNow() {
        // Reports synchronously rather than through notifyFinished, using the userClosed value
        // recorded so far.
        logAndIgnoreExceptions {
            if (state == State.FINISHED) return
            state = State.FINISHED
            cancelTimers()
            listener.onStopped(userClosed)
        }
    }

    fun onAppPause() {
        logAndIgnoreExceptions {
            // Pauses only a playing ad that the creative and the SDK have not already paused, so
            // each pauseAd is matched by one resumeAd.
            if (state != State.STARTED || !videoStarted || videoCompleted || creativePaused || pausedBySdk) return
            pausedBySdk = true
            videoProgress.setPaused(true)
            channel.command("pauseAd")
        }
    }

    fun onAppResume() {
        logAndIgnoreExceptions {
            if (!pausedBySdk || state != State.STARTED) return
            pausedBySdk = false
            // Progress stays paused if the creative paused itself in the meantime.
            videoProgress.setPaused(creativePaused)
            channel.command("resumeAd")
            // a creative-paused ad must report AdPlaying in time
            if (creativePaused) scheduleResumeTimeout()
        }
    }

    fun setMuted(muted: Boolean) {
        logAndIgnoreExceptions {
            // The mute helper holds the value and applies it once canApply allows.
            mute.setPublisherMuted(muted)
        }
    }

    /** In normal view mode, a view that is not shown counts as off-screen. */
    private fun updateOffScreen(visible: Boolean) {
        // In fullscreen the ad never counts as off-screen. In normal mode, a hidden view mutes it
        // through the mute helper.
        mute.setOffScreen(viewMode == VIEW_MODE_NORMAL && !visible)
    }

    fun start() {
        logAndIgnoreExceptions {
            // Start is accepted only after AdLoaded; any other state ignores it.
            if (state != State.LOADED) return
            state = State.STARTING
            // From here on, playback events pass dispatch and resizes are forwarded.
            startAdSent = true
            channel.command("startAd")
            // Covers layout changes between initAd and start. Example: init at 320x250 and a view
            // now at 320x480 sends resizeAd(320, 480, viewMode).
            resizeIfChangedSinceInit()
            // Fails with no detail if AdStarted does not arrive in time; the follow-up wait for
            // AdVideoStart reports "no AdVideoStart".
            scheduleStepTimeout(START_TIMEOUT_MS) { fail(VpaidFailure.Step.START, VpaidFailure.Reason.TIMEOUT) }
        }
    }

    /** Loads the page; the load step times out unless `Ready` arrives. */
    fun load() {
        logAndIgnoreExceptions {
            // Only the first call does anything; a session is loaded once.
            if (state != State.IDLE) return
            state = State.LOADING
            // The load timer is armed before the page load begins.
            scheduleStepTimeout(LOAD_TIMEOUT_MS) { fail(VpaidFailure.Step.LOAD, VpaidFailure.Reason.TIMEOUT) }
            channel.load()
        }
    }

    /** Forwards an OMID event to the page when OMID is configured. */
    fun fireOmid(
        event: String,
        vararg args: Any?,
    ) {
        logAndIgnoreExceptions {
            // The event name is JSON-quoted and the arguments become a JSON array. Example:
            // fireOmid("impression", 1, true) calls mfvpaid.omid("impression",[1,true]).
            if (omid != null) {
                channel.callJs(
                    "window.mfvpaid&&mfvpaid.omid(" + JSONObject.quote(event) + "," + JSONArray(args.toList()) + ")",
                )
            }
        }
    }

    // Like fail, this runs once: whichever comes first (AdStopped, the stop timer or an immediate
    // stop) reports, and the rest return.
    private fun finishStopped(userClosed: Boolean) {
        if (state == State.FINISHED) return
        state = State.FINISHED
        cancelTimers()
        notifyFinished { listener.onStopped(userClosed) }
    }

    /** Accepts VPAID 2.x only, then sends `initAd`. */
    private fun onHandshake(version: String) {
        // A handshake is also taken in LOADING, so it can proceed even if Ready never arrived.
        if (state != State.HANDSHAKING && state != State.LOADING) return
        // Example: "2.0" passes, while "1.1" or "20" fails as a version failure with the version
        // as detail.
        if (!version.startsWith("2.")) {
            fail(VpaidFailure.Step.HANDSHAKE, VpaidFailure.Reason.VERSION, version)
            return
        }
        state = State.INITIALIZING
        val size = initSize()
        // Remembered so that start can send resizeAd only when the layout has changed.
        initAdSize = size
        // The view mode and ad parameters are JSON-quoted so they reach the page as string
        // literals.
        channel.callJs(
            "window.mfvpaid&&mfvpaid.initAd(" +
                "${size.width},${size.height},${JSONObject.quote(viewMode)}," +
                "$desiredBitrateKbps,${JSONObject.quote(adParameters)})",
        )
        // This timer replaces the handshake or load timer and is cancelled by AdLoaded.
        scheduleStepTimeout(INIT_TIMEOUT_MS) { fail(VpaidFailure.Step.INIT, VpaidFailure.Reason.TIMEOUT) }
    }

    /** The view's size, else the given ad size, else the screen size. */
    private fun initSize(): SizeDp =
        viewSize()
            ?: adSizeDp
                ?.takeIf { it.x > 0 && it.y > 0 }
                ?.let { SizeDp(it.x, it.y) }
            ?: Utils.getScreenSizeAsPixels(context).let {
                // The screen size comes in pixels and is converted to dp for both dimensions.
                SizeDp(Utils.convertPxToDp(context, it[0]), Utils.convertPxToDp(context, it[1]))
            }

    /** Reports on the handler unless the session was destroyed meanwhile. */
    private fun notifyFinished(action: () -> Unit) {
        // The report is posted to the handler, so the owner is called after the current event
        // handling returns. A destroy() in between drops the report.
        globalHandler.post {
            logAndIgnoreExceptions {
                if (!released) action()
            }
        }
    }

    private fun onAdError(message: String) {
        // Example: an AdError while STARTED or STOPPING is reported as a playback failure; while
        // LOADED it counts as init.
        val step =
            when (state) {
                State.LOADING -> VpaidFailure.Step.LOAD
                State.HANDSHAKING -> VpaidFailure.Step.HANDSHAKE
                State.INITIALIZING, State.LOADED -> VpaidFailure.Step.INIT
                State.STARTING -> VpaidFailure.Step.START
                else -> VpaidFailure.Step.PLAYBACK
            }
        fail(step, VpaidFailure.Reason.AD_ERROR, message)
    }

    /** Passes `AdClickThru` on only when the user tapped the view recently. */
    private fun onClickThru(params: JSONObject) {
        // A click-through without a recent user tap is dropped entirely and the listener hears
        // nothing.
        if (!channel.wasTappedRecently()) {
            logDebug("AdClickThru without a tap, ignored", LOG_TAG)
            return
        }
        // only a non-empty http(s) url is passed on
        val url = params.optString("url").takeIf { it.isNotEmpty() }?.takeIf { isHttpUrl(it) }
        // A missing playerHandles flag is passed as false.
        listener.onClickThru(url, params.optBoolean("playerHandles"))
    }

    private fun once(
        event: String,
        action: () -> Unit,
    ) {
        // Set.add returns false for a name already present, which makes the action run only on the
        // first call for each event name.
        if (!firedOnce.add(event)) return
        action()
    }

    private fun resizeIfChangedSinceInit() {
        // Nothing is sent while the view has no size yet.
        val current = viewSize() ?: return
        if (current != initAdSize) sendResizeAd(current)
    }

    /** Fails playback if `resumeAd` produces no `AdPlaying` in time. */
    private fun scheduleResumeTimeout() {
        // Only one resume check is pending at a time; AdPlaying cancels it.
        cancel(resumeTimeout)
        val runnable =
            Runnable {
                logAndIgnoreExceptions {
                    fail(
                        VpaidFailure.Step.PLAYBACK,
                        VpaidFailure.Reason.TIMEOUT,
                        "no AdPlaying after resumeAd",
                    )
                }
            }
        // If AdPlaying does not come within RESUME_TIMEOUT_MS, the session fails as a playback
        // timeout.
        globalHandler.postDelayed(runnable, RESUME_TIMEOUT_MS)
        resumeTimeout = runnable
    }

    /** Tells the listener when the creative stays paused on its own. */
    private fun schedulePauseExit() {
        cancel(pauseExitTimeout)
        val runnable =
            Runnable {
                logAndIgnoreExceptions {
                    // The conditions are checked again when the timer fires, so a resume, an SDK
                    // pause, a completion or a stop in the meantime keeps the listener silent.
                    if (
                        state == State.STARTED &&
                        creativePaused &&
                        !pausedBySdk &&
                        !videoCompleted
                    ) {
                        listener.onCreativePauseTimeout()
                    }
                }
            }
        globalHandler.postDelayed(runnable, CREATIVE_PAUSE_EXIT_MS)
        pauseExitTimeout = runnable
    }

    // Each step's deadline replaces the previous one, so only the most recent step can time out.
    private fun scheduleStepTimeout(
        delayMs: Long,
        onTimeout: () -> Unit,
    ) {
        cancel(stepTimeout)
        // Exceptions thrown by the timeout action are logged instead of escaping the handler.
        val runnable = Runnable { logAndIgnoreExceptions { onTimeout() } }
        globalHandler.postDelayed(runnable, delayMs)
        stepTimeout = runnable
    }

    // Sends the new size in dp together with the session's view mode.
    private fun sendResizeAd(size: SizeDp) = channel.command("resizeAd", size.width, size.height, viewMode)

    /** Fire-and-forget: completion comes from the creative's own `AdStopped`, timeout-backed. */
    private fun sendStopAd() {
        // Recorded so that an AdSkipped during a skip-initiated stop sends stopAd only once.
        stopAdSent = true
        channel.command("stopAd")
    }

    // Null when there is no view yet or it has not been laid out, so callers fall back to other
    // sizes or skip the resize.
    private fun viewSize(): SizeDp? {
        val v = channel.view ?: return null
        return if (v.width <= 0 || v.height <= 0) {
            null
        } else {
            SizeDp(Utils.convertPxToDp(context, v.width), Utils.convertPxToDp(context, v.height))
        }
    }

    /** Releases the channel; no listener call follows. */
    fun destroy() {
        logAndIgnoreExceptions {
            // Set before anything else so that reports already posted through notifyFinished are
            // dropped.
            released = true
            state = State.FINISHED
            cancelTimers()
            channel.release()
        }
    }

    /**
     * Reads the creative's duration and volume, then calls back with the start duration in
     * seconds and the start volume.
     */
    fun readStartInfo(callback: (startSec: Float, startVolume: Float) -> Unit) {
        logAndIgnoreExceptions {
            // The volume is read only after the duration arrives. The creative volume seeds the
            // mute helper before the start volume is computed from it.
            channel.read("adDuration") { dur ->
                channel.read("adVolume") { vol ->
                    mute.seedVolume(vol)
                    callback(startSeconds(dur), mute.startVolume(vol).toFloat())
                }
            }
        }
    }
}

/** Runs [block], logging and swallowing anything it throws. */
private inline fun logAndIgnoreExceptions(block: () -> Unit) {
    // Catches Throwable, so errors as well as exceptions end the block. Because the function is
    // inline, a return inside the block returns from its caller.
    try {
        block()
    } catch (e: Throwable) {
        StabilityHelper.logException("[Automatically caught]", e)
    }
}
