/*
 * Tests the runtime rules directly under Robolectric, without booting a machine: the call state
 * machine, number normalisation, line claims, the ring poll, consent, federation probes, canonical
 * JSON, a failed boot and sessions. createdHost builds AmbientActivity only to onCreate, so no
 * composition and no boot happen, and reads its private host by reflection. Hosts created in one
 * test share the activity's filesDir, so identity, grants and sessions written by one are read
 * back by the next. The shared Stubs servers are reused, except where a test starts its own line
 * service or a server that is already stopped.
 */
package com.daldavex.mobile

import com.daldavex.mobile.android.AmbientActivity
import com.daldavex.mobile.runtime.AndroidNetworkProbe
import com.daldavex.mobile.runtime.AppRegistry
import com.daldavex.mobile.runtime.AmbientPermission
import com.daldavex.mobile.runtime.CanonicalJson
import com.daldavex.mobile.runtime.Federation
import com.daldavex.mobile.runtime.GrantState
import com.daldavex.mobile.runtime.MachineController
import com.daldavex.mobile.runtime.MachineHost
import com.daldavex.mobile.runtime.NetworkProbe
import com.daldavex.mobile.runtime.PermissionRegistry
import com.daldavex.mobile.runtime.ProbeResult
import com.daldavex.mobile.runtime.SessionAuthority
import com.daldavex.mobile.runtime.device.Call
import com.daldavex.mobile.runtime.device.CallDirection
import com.daldavex.mobile.runtime.device.CallDisposition
import com.daldavex.mobile.runtime.device.CallEvent
import com.daldavex.mobile.runtime.device.CallMachine
import com.daldavex.mobile.runtime.device.CallState
import com.daldavex.mobile.runtime.device.CallTransitionError
import com.daldavex.mobile.runtime.line.AmbientLineClient
import com.daldavex.mobile.runtime.line.LineBinding
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.ActionBusStub
import stubs.Avm1Stub
import stubs.LineServiceStub

/** The rules, branches and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    /** AmbientActivity created (not yet composed, so not booted), with its line service at [lineBase]. */
    private fun createdHost(lineBase: String = Stubs.lines.baseUrl): Pair<AmbientActivity, MachineHost> {
        // The properties are set before create(), because onCreate builds the host that reads
        // these endpoints; setting them afterwards would leave the host on the previous test's
        // URLs.
        System.setProperty("ambient.avm1", Stubs.avm1.baseUrl)
        System.setProperty("ambient.actionBus", Stubs.bus.baseUrl)
        System.setProperty("ambient.line", lineBase)
        val activity = Robolectric.buildActivity(AmbientActivity::class.java).create().get()
        val host = AmbientActivity::class.java.getDeclaredField("host").let { it.isAccessible = true; it.get(activity) as MachineHost }
        return activity to host
    }

    /**
     * A fixed call that starts at 0, so each duration below depends only on the connect and end
     * times passed to transition.
     */
    private fun call(state: CallState, direction: CallDirection = CallDirection.INBOUND) =
        Call("c1", "+15550100", null, direction, state, startedAtMs = 0)

    @Test
    fun callMachineMovesThroughLegalStatesAndRefusesTheRest() {
        // Answering at 100 moves INCOMING to ACTIVE and stamps connectedAtMs with that time, 100.
        val active = CallMachine.transition(call(CallState.INCOMING), CallEvent.Answered, 100)
        assertEquals(CallState.ACTIVE to 100L, active.state to active.connectedAtMs)
        val held = CallMachine.transition(active, CallEvent.Held(true), 200)
        assertEquals(CallState.HELD, held.state)
        // Holding an already held call is refused, and so is a DTMF digit while held.
        assertThrows(CallTransitionError::class.java) { CallMachine.transition(held, CallEvent.Held(true), 210) }
        assertThrows(CallTransitionError::class.java) { CallMachine.transition(held, CallEvent.Dtmf('1'), 220) }
        val resumed = CallMachine.transition(held, CallEvent.Held(false), 300)
        // Digits accumulate in order after the call is resumed: '1' then '2' gives "12".
        assertEquals("12", CallMachine.transition(CallMachine.transition(resumed, CallEvent.Dtmf('1'), 0), CallEvent.Dtmf('2'), 0).dtmf)
        assertThrows(CallTransitionError::class.java) { CallMachine.transition(resumed, CallEvent.Answered, 310) }
        // Remote ringing on an inbound call fails a precondition (IllegalArgumentException) rather
        // than raising a CallTransitionError; on an outbound DIALLING call it gives RINGING.
        assertThrows(IllegalArgumentException::class.java) { CallMachine.transition(call(CallState.INCOMING), CallEvent.RemoteRinging, 0) }
        assertEquals(CallState.RINGING, CallMachine.transition(call(CallState.DIALLING, CallDirection.OUTBOUND), CallEvent.RemoteRinging, 0).state)
        val ended = CallMachine.transition(resumed, CallEvent.RemoteEnded(CallDisposition.COMPLETED, "far end left"), 400)
        assertEquals(Triple(CallState.ENDED, 400L, "far end left"), Triple(ended.state, ended.endedAtMs, ended.detail))
        // The duration is end minus connect, 400 − 100 = 300, not now minus connect, because the
        // call has already ended by 1 000.
        assertEquals(300L, ended.durationMs(1_000))
        assertThrows(CallTransitionError::class.java) { CallMachine.transition(ended, CallEvent.Muted(true), 500) }
        // A local hangup is COMPLETED once the call was connected, REJECTED while still incoming
        // and CANCELLED while still dialling out.
        assertEquals(CallDisposition.COMPLETED, CallMachine.dispositionForLocalHangup(held))
        assertEquals(CallDisposition.REJECTED, CallMachine.dispositionForLocalHangup(call(CallState.INCOMING)))
        assertEquals(CallDisposition.CANCELLED, CallMachine.dispositionForLocalHangup(call(CallState.DIALLING, CallDirection.OUTBOUND)))
    }

    @Test
    fun lineNumbersNormaliseToE164() {
        // The shown cases: ten digits gain a +1, eleven digits that start with 1 gain only the +,
        // and a number with a + keeps its country code; text without digits and null both give
        // null.
        assertEquals("+19185550100", LineBinding.normalise("(918) 555-0100"))
        assertEquals("+19185550100", LineBinding.normalise("1 918 555 0100"))
        assertEquals("+442079460000", LineBinding.normalise("+44 20 7946 0000"))
        assertNull(LineBinding.normalise("no digits"))
        assertNull(LineBinding.normalise(null))
    }

    @Test
    fun claimRefusalsMapToTheAppsOwnMessages() {
        // One line holds a single machine and the other refuses claims, so each refusal can be
        // reached with a correct code.
        val service = LineServiceStub(
            LineServiceStub.Line("+1 555 010 0001", "1111", capacity = 1),
            LineServiceStub.Line("+1 555 010 0002", "2222", claimingOpen = false),
        )
        service.start()
        try {
            val (activity, host) = createdHost(service.baseUrl)
            runBlocking {
                // Each refusal comes back as a message string, and a successful claim returns
                // null.
                assertEquals("that is not a number", host.claimLine("none", "1111"))
                assertEquals("no such line on this deployment", host.claimLine("+1 555 010 0009", "1111"))
                assertEquals("that claim code is not right", host.claimLine("+1 555 010 0001", "9999"))
                assertEquals("this line is not accepting machines", host.claimLine("+1 555 010 0002", "2222"))
                assertNull(host.claimLine("+1 555 010 0001", "1111"))
                // The binding stores the normalised form, not the spaced text that was claimed.
                assertEquals("+15550100001", host.lineBinding.line.value)
                // A repeat claim by the same machine does not use up the line's single place.
                assertNull("a second claim by the same machine is accepted", host.claimLine("+1 555 010 0001", "1111"))
                // Another machine: a fresh identity is minted once this one's is gone.
                File(activity.filesDir, "ambient/state/${MachineController.IDENTITY_FILE}").delete()
                // The new host shares filesDir, but with the identity file gone it counts as a
                // different machine.
                val (_, other) = createdHost(service.baseUrl)
                assertEquals("this line already has its 1 machines", other.claimLine("+1 555 010 0001", "1111"))
            }
            // With the service stopped, the next host's claim cannot connect, which maps to its
            // own message.
            service.stop()
            val (_, offline) = createdHost(service.baseUrl)
            assertEquals("cannot reach the line service", runBlocking { offline.claimLine("+1 555 010 0001", "1111") })
        } finally {
            // Stops the service when an assertion above throws before the first stop is reached.
            service.stop()
        }
    }

    @Test
    fun theRingPollReadsAWaitingFlagWithNoCallAsNobodyWaiting() = runBlocking {
        // The probe always replies 200 with waiting set and call null.
        val replies = object : NetworkProbe {
            override suspend fun get(url: String, timeoutMs: Long) =
                ProbeResult(true, 200, """{"ok":true,"waiting":true,"call":null}""", 1, null)
        }
        // A waiting flag without a call is read as Ok(null), the same as nobody waiting.
        assertEquals(AmbientLineClient.Answer.Ok(null), AmbientLineClient(replies).waiting("+19185550100", "ENUM-1"))
    }

    @Test
    fun permissionsAreGrantedDeniedDeferredAndRevoked() {
        val (activity, host) = createdHost()
        val registry = host.permissions
        val phone = AppRegistry.byId("com.daldavex.phone")!!
        val files = AppRegistry.byId("com.daldavex.files")!!
        registry.request(files)
        // The pending request is for files, so an answer naming phone changes nothing.
        registry.resolve("com.daldavex.phone", true)
        assertEquals("an answer for another app is ignored", GrantState.UNSET, registry.state(files.appId, AmbientPermission.FILES))
        registry.resolve(files.appId, true)
        assertTrue(registry.isGranted(files.appId, AmbientPermission.FILES))
        registry.request(phone)
        // Dismissing leaves the state unset, so consent is still needed and the next request asks
        // again.
        registry.dismiss()
        assertTrue(registry.needsConsent(phone))
        registry.request(phone)
        // The pending request lists the app's permissions sorted by name.
        assertEquals(phone.permissions.sortedBy { it.name }, registry.pending.value?.permissions)
        registry.resolve(phone.appId, false)
        assertEquals(GrantState.DENIED, registry.state(phone.appId, AmbientPermission.PHONE))
        registry.request(phone)
        // After a denial, request() leaves nothing pending.
        assertNull("a denial is not asked again", registry.pending.value)
        registry.revoke(files.appId, AmbientPermission.FILES)
        // Revoking for an app that was never granted anything adds no entries for it.
        registry.revoke("com.daldavex.wallet", AmbientPermission.FILES)
        assertTrue(registry.forApp("com.daldavex.wallet").isEmpty())
        // A fresh registry over the same storage shows that the revoke and the one denial were
        // written out: both read as DENIED, the denial covering the microphone as well as the
        // phone permission.
        val reread = PermissionRegistry(com.daldavex.mobile.runtime.AndroidStateStorage(activity), com.daldavex.mobile.runtime.AndroidClock())
        assertEquals(GrantState.DENIED, reread.state(files.appId, AmbientPermission.FILES))
        assertEquals(GrantState.DENIED, reread.state(phone.appId, AmbientPermission.MICROPHONE))
    }

    @Test
    fun federationTellsConnectedFromDiscoveredFromUnavailable() = runBlocking {
        val probe = AndroidNetworkProbe()
        // Started then stopped, this server's base URL points at nothing that answers.
        val gone = Avm1Stub().apply { start(); stop() }
        val live = Federation(probe, Stubs.avm1.baseUrl, Stubs.bus.baseUrl)
        // The URLs are swapped, so each probe reaches a live server that gives the other service's
        // reply: DISCOVERED, not connected, with a latency measured.
        val crossed = Federation(probe, Stubs.bus.baseUrl, Stubs.avm1.baseUrl)
        val absent = Federation(probe, gone.baseUrl, gone.baseUrl)
        live.probeAmbientNetwork().let { assertEquals(Triple(Federation.CONNECTED, true, "AMBIENT-AVM1"), Triple(it.state, it.connected, it.peer)) }
        live.probeActionBus().let { assertEquals(Federation.CONNECTED to "EVM-BUS-0001", it.state to it.peer) }
        crossed.probeAmbientNetwork().let { assertEquals(Federation.DISCOVERED to false, it.state to it.connected); assertNotNull(it.latencyMs) }
        crossed.probeActionBus().let { assertEquals(Federation.DISCOVERED, it.state) }
        // Where nothing answers, the state is UNAVAILABLE and no latency is recorded.
        absent.probeAmbientNetwork().let { assertEquals("UNAVAILABLE" to null, it.state to it.latencyMs) }
        absent.probeActionBus().let { assertEquals("UNAVAILABLE", it.state) }
    }

    @Test
    fun canonicalJsonSortsKeysKeepsArraysAndRejectsNonObjects() {
        val doc = buildJsonObject {
            put("b", 1)
            put("a", buildJsonObject { put("z", true); put("y", JsonArray(listOf(JsonPrimitive(3), JsonPrimitive(1)))) })
        }
        // Keys are sorted at every depth, array order is kept ([3,1]) and stringify ends with a
        // newline.
        assertEquals("{\"a\":{\"y\":[3,1],\"z\":true},\"b\":1}\n", CanonicalJson.stringify(doc))
        // line is the same text without the final newline.
        assertEquals(CanonicalJson.stringify(doc).trimEnd('\n'), CanonicalJson.line(doc))
        assertEquals(doc, CanonicalJson.parse(CanonicalJson.stringify(doc)))
        // parse accepts only an object at the top level; an array fails the cast.
        assertThrows(ClassCastException::class.java) { CanonicalJson.parse("[1,2]") }
    }

    @Test
    fun aFailedBootLeavesTheMachineOfflineFailedWithItsError() {
        val (activity, host) = createdHost()
        // Writes the identity first, so it exists before its temporary path is blocked.
        host.controller.identity()
        // The identity can no longer be rewritten, so the boot fails after the BOOTING snapshot.
        File(activity.filesDir, "ambient/state/${MachineController.IDENTITY_FILE}.tmp").mkdirs()
        runBlocking { host.boot() }
        assertNotNull(host.bootError.value)
        val machine = host.machine.value!!
        // The failure is kept in bootError, and the machine snapshot reads OFFLINE with health
        // FAILED.
        assertEquals("OFFLINE" to "FAILED", (machine["lifecycle_state"] as JsonPrimitive).content to (machine["health"] as JsonPrimitive).content)
    }

    @Test
    fun sessionsEnrolOnlyValidOwnersAndSurviveARestart() {
        val (activity, host) = createdHost()
        // Refused: a passcode of two digits, a blank name and a passcode with letters; four digits
        // with a real name is accepted.
        assertFalse(host.enrol("SILO-ADA", "Ada", "12"))
        assertFalse(host.enrol("SILO-ADA", " ", "1234"))
        assertFalse(host.enrol("SILO-ADA", "Ada", "12ab"))
        assertTrue(host.enrol("SILO-ADA", "Ada", "1234"))
        host.lock()
        // A second authority over the same storage sees the lock the host made.
        val again = SessionAuthority(com.daldavex.mobile.runtime.AndroidStateStorage(activity), com.daldavex.mobile.runtime.AndroidClock())
        assertEquals(com.daldavex.mobile.runtime.SessionState.LOCKED, again.current()?.state)
        // A wrong passcode gives null; the right one returns an ACTIVE session.
        assertNull(again.unlock("4321"))
        assertEquals(com.daldavex.mobile.runtime.SessionState.ACTIVE, again.unlock("1234")?.state)
        host.signOut()
        // Signing out through the host clears the session that the other authority reads.
        assertNull(again.current())
    }
}
