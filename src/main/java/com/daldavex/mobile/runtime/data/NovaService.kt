package com.daldavex.mobile.runtime.data

import com.daldavex.mobile.runtime.AmbientPermission
import com.daldavex.mobile.runtime.AppRegistry
import com.daldavex.mobile.runtime.Clock
import com.daldavex.mobile.runtime.Federation
import com.daldavex.mobile.runtime.GrantState
import com.daldavex.mobile.runtime.IdGenerator
import com.daldavex.mobile.runtime.NetworkProbe
import com.daldavex.mobile.runtime.PermissionRegistry
import com.daldavex.mobile.runtime.device.BatteryProvider
import com.daldavex.mobile.runtime.device.MessagingProvider
import com.daldavex.mobile.runtime.device.TelephonyProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Nova's answer service.
 *
 * Machine-local requests (call, message, open an app, and state drawn from the
 * machine itself such as enum_id, network and battery) are answered here.
 * Anything else only checks whether Nova on the Ambient Network is reachable
 * and says plainly that a conversation with it is not possible yet.
 */
class NovaService(
    private val contacts: ContactStore,
    private val telephony: TelephonyProvider?,
    private val messaging: MessagingProvider?,
    private val battery: BatteryProvider?,
    private val probe: NetworkProbe,
    private val federation: Federation,
    private val machineState: () -> JsonObject?,
    private val permissions: PermissionRegistry?,
    private val clock: Clock,
    private val ids: IdGenerator,
) {
    /**
     * Machine-facing permissions are checked under this app id, not under the app that forwards
     * the request.
     */
    private companion object {
        /** Nova's machine-facing permissions are held by her app identity. */
        const val NOVA_APP = "com.daldavex.nova"
    }

    /**
     * Only an explicit refusal counts as denied. With no registry, or a permission never asked,
     * the action goes ahead.
     */
    private fun denied(permission: AmbientPermission): Boolean =
        permissions?.state(NOVA_APP, permission) == GrantState.DENIED

    private val _turns = MutableStateFlow<List<NovaTurn>>(emptyList())
    val turns: StateFlow<List<NovaTurn>> = _turns.asStateFlow()

    fun clear() { _turns.value = emptyList() }

    private fun say(text: String, source: NovaSource, action: NovaAction = NovaAction.None): NovaTurn {
        val turn = NovaTurn(ids.uuid4(), false, text, source, action, clock.nowUtcIso())
        _turns.value = _turns.value + turn
        return turn
    }

    /** Handle one request. Always returns the turn it produced. */
    suspend fun ask(input: String): NovaTurn {
        val text = input.trim()
        // Blank input gets a reply but records no user turn.
        if (text.isEmpty()) return say("I did not catch that.", NovaSource.MACHINE)
        // The user's turn is appended before any answer, so the list always reads question then
        // reply.
        _turns.value = _turns.value + NovaTurn(ids.uuid4(), true, text, NovaSource.MACHINE, NovaAction.None, clock.nowUtcIso())

        val lower = text.lowercase()

        // ---- MACHINE-LOCAL: always available, never needs the network ----

        matchAfter(lower, listOf("call ", "ring ", "dial "))?.let { who ->
            val contact = contacts.byName(who)
            // A name with no matching contact is dialled as typed if it holds any digit. For
            // example, "call 555 0100" dials "555 0100".
            val number = contact?.number ?: who.takeIf { it.any(Char::isDigit) }
            // The checks run in order: permission, then hardware, then number. A denied permission
            // is reported even when no telephone exists.
            return when {
                denied(AmbientPermission.PHONE) -> say(
                    "I have not been given permission to use the telephone. You can grant it in Settings.",
                    NovaSource.MACHINE,
                )
                telephony == null -> say("This machine has no telephone.", NovaSource.MACHINE)
                number == null -> say("I have no number for \"$who\".", NovaSource.MACHINE)
                else -> {
                    // The target came from the lower-cased input, so both the contact lookup and a
                    // typed number see lower-case text.
                    telephony.dial(number, contact?.name)
                    val name = contact?.name ?: number
                    say("Calling $name.", NovaSource.MACHINE, NovaAction.PlacedCall(number, contact?.name))
                }
            }
        }

        // The prefix checks include the trailing space, so "texting" or "messages" do not count as
        // commands.
        if (lower.startsWith("text ") || lower.startsWith("message ") || lower.startsWith("sms ")) {
            // Taken from the original text so the message body keeps its case.
            val rest = text.substringAfter(' ').trim()
            // The recipient and body are split from the original-case text. For example, "mum
            // saying Hi" gives ("mum", "Hi").
            val (who, body) = splitRecipientAndBody(rest)
            val contact = contacts.byName(who)
            val number = contact?.number ?: who.takeIf { it.any(Char::isDigit) }
            return when {
                denied(AmbientPermission.MESSAGES) -> say(
                    "I have not been given permission to send messages. You can grant it in Settings.",
                    NovaSource.MACHINE,
                )
                messaging == null -> say("This machine has no messaging.", NovaSource.MACHINE)
                number == null -> say("I have no number for \"$who\".", NovaSource.MACHINE)
                // A known recipient with an empty body asks for the message instead of sending
                // nothing.
                body.isBlank() -> say("What should I say to ${contact?.name ?: who}?", NovaSource.MACHINE)
                else -> {
                    // A provider that refuses the send is answered with its reason.
                    val refusal = try { messaging.send(number, body); null } catch (e: Exception) { e }
                    if (refusal != null) return say("I could not send that: ${refusal.message}.", NovaSource.MACHINE)
                    val name = contact?.name ?: number
                    say(
                        "Sent to $name: “$body”",
                        NovaSource.MACHINE,
                        NovaAction.SentMessage(number, contact?.name, body),
                    )
                }
            }
        }

        matchAfter(lower, listOf("open ", "launch ", "start "))?.let { target ->
            val apps = AppRegistry.apps
            // An exact name wins over a prefix match. Otherwise "open note" could pick an earlier
            // app whose name only starts with "note".
            val exact = apps.firstOrNull { it.name.lowercase() == target }
            val match = exact ?: apps.firstOrNull { it.name.lowercase().startsWith(target) }
            return when {
                match == null -> say("There is no application called \"$target\".", NovaSource.MACHINE)
                // An app that is not yet built still carries an OpenApplication action, so a
                // caller can show its entry.
                !match.implemented -> say(
                    "${match.name} is registered but not built yet — ${match.phase}.",
                    NovaSource.MACHINE,
                    NovaAction.OpenApplication(match.appId, match.name),
                )
                else -> say(
                    "Opening ${match.name}.",
                    NovaSource.MACHINE,
                    NovaAction.OpenApplication(match.appId, match.name),
                )
            }
        }

        // The keyword checks run only after the command prefixes fail. So "text mum battery is
        // low" is sent as a message.
        if (lower.contains("battery")) {
            val reading = battery?.battery?.value
            val answer = when {
                reading == null -> "There is no battery provider on this machine."
                // A provider that is present but has no percentage is reported apart from having
                // no provider at all.
                reading.percent == null -> "The battery cannot be read."
                else -> "Battery is ${reading.percent}%, ${reading.charging.name.lowercase()}."
            }
            return say(answer, NovaSource.MACHINE)
        }

        if (lower.contains("what machine") || lower.contains("who am i") || lower.contains("enumid") || lower.contains("enum id")) {
            // A null state or a missing field shows as "unknown" in each slot, never as an error.
            val m = machineState()
            return say(
                "This is ${m.str("machine_model")}, ${m.str("enum_id")} " +
                    "(${m.str("enum_id_state")}), generation ${m.str("generation")}, " +
                    "currently ${m.str("lifecycle_state")}.",
                NovaSource.MACHINE,
            )
        }

        if (lower.contains("ambient network") || lower.contains("am i online") || lower.contains("connected")) {
            val net = machineState()?.get("ambient_network") as? JsonObject
            val state = (net?.get("state") as? JsonPrimitive)?.content ?: "unknown"
            val detail = (net?.get("detail") as? JsonPrimitive)?.content.orEmpty()
            // The trim drops the trailing space when there is no detail.
            return say("Ambient Network is $state. $detail".trim(), NovaSource.MACHINE)
        }

        // ---- AMBIENT: verify reachability; the session is not built yet ----
        val reach = probe.get("${federation.ambientEndpoint}/api/assistant/status", 2_000)
        // Both a reachable probe and status 200 are needed. Any other status counts as
        // unreachable.
        return if (reach.reachable && reach.status == 200) {
            say(
                "Nova on the Ambient Network is reachable, but this machine cannot hold a " +
                    "conversation with it yet — the session handshake is Phase 7. Ask me to call " +
                    "someone, send a message, open an app, or report the machine, and I can do " +
                    "those here.",
                NovaSource.AMBIENT_NETWORK,
            )
        } else {
            say(
                "I can only do what this machine can do while the Ambient Network is " +
                    "unreachable: place a call, send a message, open an application, or tell " +
                    "you about the machine.",
                NovaSource.UNAVAILABLE,
            )
        }
    }

    /**
     * Keys that are missing or not primitive read as "unknown", the same as a null object.
     */
    private fun JsonObject?.str(key: String): String =
        (this?.get(key) as? JsonPrimitive)?.content ?: "unknown"

    /**
     * Extract whatever follows the first matching command phrase in the
     * lower-cased input, without a trailing "?" or ".", or null if nothing follows.
     */
    private fun matchAfter(lower: String, prefixes: List<String>): String? {
        for (prefix in prefixes) {
            if (lower.startsWith(prefix)) {
                // Only one trailing "?" and one "." are removed, in that order. So "call bob."
                // gives "bob", and "call bob?." gives "bob?".
                val rest = lower.removePrefix(prefix).trim()
                    .removeSuffix("?").removeSuffix(".").trim()
                // A bare prefix such as "call " gives null, so the request falls through to later
                // checks.
                return rest.ifEmpty { null }
            }
        }
        return null
    }

    /** "mum that I'll be late" → ("mum", "I'll be late"). */
    private fun splitRecipientAndBody(rest: String): Pair<String, String> {
        for (sep in listOf(" that ", " saying ", " to say ", ": ")) {
            val i = rest.indexOf(sep, ignoreCase = true)
            // The check is i > 0, not i >= 0, so a separator at the very start never yields an
            // empty recipient.
            if (i > 0) return rest.substring(0, i).trim() to rest.substring(i + sep.length).trim()
        }
        // No explicit separator: try the longest leading words as one name.
        val words = rest.split(" ").filter { it.isNotBlank() }
        // Longer names are tried first, up to three words. For "Mary Ann hello", "mary ann" is
        // picked over "mary" if both are contacts.
        for (n in minOf(3, words.size) downTo 1) {
            val name = words.take(n).joinToString(" ")
            if (contacts.byName(name) != null) return name to words.drop(n).joinToString(" ").trim()
        }
        // With no contact match, a typed number keeps all its leading digit groups, so "555 0100 hi"
        // gives ("555 0100", "hi"); otherwise the first word becomes the recipient. Empty input
        // gives ("", "").
        val n = words.takeWhile { w -> w.any(Char::isDigit) && w.all { it.isDigit() || it in "+()-" } }.size.coerceAtLeast(1)
        return words.take(n).joinToString(" ") to words.drop(n).joinToString(" ").trim()
    }
}
