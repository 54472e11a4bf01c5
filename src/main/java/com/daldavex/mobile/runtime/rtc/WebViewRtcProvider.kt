/*
 * Runs a media call through a JavaScript client in a WebView: native methods become JavaScript
 * snippets evaluated in an inline page, and the page sends its whole status back as a JSON string
 * through a bridge object, which rewrites the state flows. Snippets wait until the page's script
 * signals it has run. join sets CONNECTING, queues the join snippet, then suspends on a deferred
 * that only the bridge completes, when a report says connected or failed, or until the timeout.
 * Every other method queues its snippet and returns without waiting for the page.
 */
package com.daldavex.mobile.runtime.rtc

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.daldavex.mobile.runtime.device.AudioRoute
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Media provider that drives the LiveKit JavaScript client inside a `WebView`
 * and bridges the room events back to native (`addJavascriptInterface`).
 */
class WebViewRtcProvider(
    private val context: Context,
    private val scope: CoroutineScope,
    /** URL of the LiveKit JavaScript client script loaded by the media page. */
    private val sdkUrl: String = DEFAULT_SDK,
) : RtcProvider {

    /**
     * Written by join when it starts or times out, by leave, and by every report from the page.
     */
    private val _state = MutableStateFlow(RtcState.IDLE)
    override val state: StateFlow<RtcState> = _state.asStateFlow()

    private val _peers = MutableStateFlow<List<RtcPeer>>(emptyList())
    override val peers: StateFlow<List<RtcPeer>> = _peers.asStateFlow()

    /**
     * Cleared at the start of each join and set on a join timeout or on a report whose state is
     * failed; other reports leave it unchanged.
     */
    private val _failure = MutableStateFlow<RtcFailure?>(null)
    override val failure: StateFlow<RtcFailure?> = _failure.asStateFlow()

    /**
     * Only reports from the page change this, so after setMicrophoneEnabled it updates once the
     * page confirms the new microphone state.
     */
    private val _mic = MutableStateFlow(false)
    override val microphoneEnabled: StateFlow<Boolean> = _mic.asStateFlow()

    /**
     * Holds the gate of the join in progress; join replaces it, and it is cleared by a timeout or
     * by the first connected or failed report.
     */
    private var joinAwait: CompletableDeferred<Boolean>? = null
    /** Completed once the page's script has run, so its functions exist. */
    private val pageReady = CompletableDeferred<Unit>()

    private val json = Json { ignoreUnknownKeys = true }

    // The WebView and its JavaScript interface must be created and touched on the
    // main thread.
    @Volatile private var web: WebView? = null

    /**
     * Returns the existing WebView or builds one on the calling thread, so callers must be on the
     * main thread.
     */
    fun view(): WebView = web ?: create()

    @SuppressLint("SetJavaScriptEnabled")
    private fun create(): WebView {
        // JavaScript runs the page, and lifting the user-gesture rule lets remote audio play
        // without a tap.
        val w = WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            webChromeClient = object : WebChromeClient() {
                // Grants audio capture only: a request for audio and video gets audio alone, while
                // a video-only or null request is denied.
                override fun onPermissionRequest(request: PermissionRequest?) {
                    val wanted = request?.resources
                        ?.filter { it == PermissionRequest.RESOURCE_AUDIO_CAPTURE }
                        ?.toTypedArray()
                    if (wanted.isNullOrEmpty()) request?.deny() else request?.grant(wanted)
                }
            }
            // This name must match the global object the page script calls for ready and report.
            addJavascriptInterface(Bridge(), "AmbientRadio")
            // The inline page is given this URL as its origin instead of an opaque data origin.
            loadDataWithBaseURL(PAGE_ORIGIN, page(), "text/html", "utf-8", null)
        }
        web = w
        return w
    }

    /** Run a snippet on the WebView's main thread once its page is ready, creating the WebView if needed. */
    private fun call(js: String) {
        // If the page never calls ready, the snippet never runs and this coroutine stays
        // suspended.
        scope.launch(Dispatchers.Main) { val w = web ?: create(); pageReady.await(); w.evaluateJavascript(js, null) }
    }

    /**
     * Escapes backslashes before quotes so the added escapes are not doubled; a"b\c becomes
     * "a\"b\\c" as a JavaScript string literal.
     */
    private fun quote(s: String): String =
        "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    override suspend fun join(ticket: RtcTicket): Boolean {
        // The old failure is cleared and CONNECTING is set before the snippet is queued, so the
        // page's own reports land afterwards.
        _failure.value = null
        _state.value = RtcState.CONNECTING
        // The gate is stored before the call so a report arriving at any time can complete it.
        val gate = CompletableDeferred<Boolean>().also { joinAwait = it }
        // The call is launched on the main thread, runs once the page is ready, and returns at once;
        // the outcome comes back only through Bridge.report.
        call("AmbientJoin(${quote(ticket.url)}, ${quote(ticket.token)}, ${quote(ticket.room)});")
        // Null means 20 seconds passed with no connected or failed report; otherwise the value is
        // what the bridge completed the gate with.
        val ok = withTimeoutOrNull(JOIN_TIMEOUT_MS) { gate.await() }
        if (ok == null) {
            // Tells a room that was slow to connect apart from a page that never ran its script,
            // which selects the failure code and message.
            val ready = pageReady.isCompleted
            joinAwait = null
            _failure.value = RtcFailure(
                if (ready) "join_timeout" else "radio_not_ready",
                if (ready) "the room did not connect in time" else "the media page never loaded — check the network",
            )
            _state.value = RtcState.FAILED
            return false
        }
        return ok
    }

    /**
     * State and peers are reset at once, without waiting for the page's closing report, which
     * carries closed and an empty list anyway.
     */
    override suspend fun leave() {
        call("AmbientLeave();")
        _state.value = RtcState.CLOSED
        _peers.value = emptyList()
    }

    override suspend fun setMicrophoneEnabled(enabled: Boolean) {
        // The Boolean is inserted as a true or false JavaScript literal.
        call("AmbientMic($enabled);")
    }

    /**
     * Always reports success and changes nothing.
     */
    override suspend fun setAudioRoute(route: AudioRoute): Boolean = true

    override suspend fun sendDtmf(digit: Char): Boolean {
        // Returns true once the snippet is queued, not once the digit has been published.
        if (_state.value != RtcState.CONNECTED) return false
        call("AmbientDtmf(${quote(digit.toString())});")
        return true
    }

    /** Inline media page with the SDK script URL filled in. */
    private fun page(): String = """
        <!doctype html>
        <html><head><meta charset="utf-8"></head><body style="margin:0;background:transparent">
        <script src="$sdkUrl"></script>
        <script>
        var LKC = window.LivekitClient || window.LiveKitClient || null;
        var room = null, st = 'idle', err = '', det = '';
        function peerList(){
          if(!room) return [];
          var out = [];
          room.remoteParticipants.forEach(function(p){
            out.push({identity:p.identity, name:p.name||p.identity, speaking:!!p.isSpeaking});
          });
          return out;
        }
        function report(){
          try {
            AmbientRadio.report(JSON.stringify({
              state: st,
              mic: room ? !!room.localParticipant.isMicrophoneEnabled : false,
              peers: peerList(), error: err, detail: det
            }));
          } catch (e) {}
        }
        async function AmbientJoin(url, token, name){
          if(!LKC){ st='failed'; err='no_sdk'; det='the LiveKit client did not load'; report(); return; }
          if(room) await AmbientLeave();
          var r = null;
          try{
            st='connecting'; err=''; det=''; report();
            room = r = new LKC.Room({adaptiveStream:false, dynacast:false});
            room.on(LKC.RoomEvent.ParticipantConnected, report);
            room.on(LKC.RoomEvent.ParticipantDisconnected, report);
            room.on(LKC.RoomEvent.ActiveSpeakersChanged, report);
            room.on(LKC.RoomEvent.Disconnected, function(){ st='closed'; report(); });
            await room.connect(url, token);
            await room.localParticipant.setMicrophoneEnabled(true);
            st='connected'; report();
          }catch(e){
            if(r){ try{ await r.disconnect(); }catch(x){} }
            if(room!==r) return;
            st='failed'; err='connect_failed'; det=String(e && e.message ? e.message : e);
            room=null; report();
          }
        }
        async function AmbientLeave(){
          var r = room; room = null; st='closed';
          if(r){ try{ await r.disconnect(); }catch(e){} }
          report();
        }
        async function AmbientMic(on){
          if(!room) return;
          try{ await room.localParticipant.setMicrophoneEnabled(!!on); }catch(e){}
          report();
        }
        async function AmbientDtmf(c){
          if(!room) return;
          var map = {'0':0,'1':1,'2':2,'3':3,'4':4,'5':5,'6':6,'7':7,'8':8,'9':9,'*':10,'#':11};
          var code = map[c] === undefined ? 0 : map[c];
          try{ await room.localParticipant.publishDtmf(code, c); }catch(e){}
        }
        try { AmbientRadio.ready(); } catch (e) {}
        report();
        </script></body></html>
    """.trimIndent()

    /**
     * The page calls these methods through the AmbientRadio object; the state flows they write can
     * be updated from any thread.
     */
    private inner class Bridge {
        // Completing an already completed deferred has no effect, so a repeated ready call is
        // harmless.
        @JavascriptInterface fun ready() { pageReady.complete(Unit) }

        @JavascriptInterface
        fun report(payload: String) {
            // A payload that is not a JSON object, or has no state, is ignored entirely.
            val obj = runCatching { json.parseToJsonElement(payload).jsonObject }.getOrNull() ?: return
            val s = obj["state"]?.jsonPrimitive?.content ?: return
            // Any unrecognised state, such as the page's initial idle, maps to IDLE.
            val st = when (s) {
                "connected" -> RtcState.CONNECTED
                "connecting" -> RtcState.CONNECTING
                "failed" -> RtcState.FAILED
                "closed" -> RtcState.CLOSED
                else -> RtcState.IDLE
            }
            _state.value = st
            // A missing or non-Boolean mic field counts as false.
            _mic.value = obj["mic"]?.let { runCatching { it.jsonPrimitive.boolean }.getOrDefault(false) } ?: false
            // The error code falls back to join_failed when the page sends none; the detail may be
            // null.
            if (st == RtcState.FAILED) _failure.value = RtcFailure(
                obj["error"]?.jsonPrimitive?.content ?: "join_failed",
                obj["detail"]?.jsonPrimitive?.content,
            )
            // Reflect the room's own participant map. The local participant is
            // excluded by LiveKit's remoteParticipants.
            val list = obj["peers"]?.jsonArray?.mapNotNull { e ->
                val o = e as? JsonObject ?: return@mapNotNull null
                // Entries without an identity are dropped; a missing name falls back to the
                // identity.
                val id = o["identity"]?.jsonPrimitive?.content ?: return@mapNotNull null
                // An identity with the sip_ prefix sets the flag and passes the rest, so sip_abc
                // gives true and abc, while any other identity gives false and null.
                RtcPeer(
                    id,
                    o["name"]?.jsonPrimitive?.content ?: id,
                    id.startsWith("sip_"),
                    if (id.startsWith("sip_")) {
                        id.removePrefix("sip_")
                    } else {
                        null
                    },
                    o["speaking"]?.let { runCatching { it.jsonPrimitive.boolean }.getOrDefault(false) } ?: false,
                )
            } ?: emptyList()
            // The list is replaced as a whole on every report, so peers who left disappear.
            _peers.value = list
            // Only connected or failed complete the gate; connecting, closed and idle reports
            // leave join waiting.
            joinAwait?.let {
                if (st == RtcState.CONNECTED) { joinAwait = null; it.complete(true) }
                if (st == RtcState.FAILED) { joinAwait = null; it.complete(false) }
            }
        }
    }

    private companion object {
        const val DEFAULT_SDK = "https://rtc.example/vendor/livekit-client.umd.min.js"
        const val PAGE_ORIGIN = "https://rtc.example/"
        /**
         * Upper bound in milliseconds, 20 seconds, that join waits for a connected or failed
         * report.
         */
        const val JOIN_TIMEOUT_MS = 20_000L
    }
}
