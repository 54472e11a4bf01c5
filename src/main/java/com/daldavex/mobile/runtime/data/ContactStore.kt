/*
 * Keeps the contact list in memory, sorted by lower-cased name, and exposes it as a StateFlow. The
 * list is loaded once at construction and rewritten in full after every change. Each mutator first
 * swaps the flow's value for a new list and then calls persist. persist writes the whole list
 * together with a fresh updated_at timestamp. Lookups and searches read only the current in-memory
 * snapshot and never touch storage.
 */
package com.daldavex.mobile.runtime.data

import com.daldavex.mobile.runtime.CanonicalJson
import com.daldavex.mobile.runtime.Clock
import com.daldavex.mobile.runtime.IdGenerator
import com.daldavex.mobile.runtime.StateStorage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Local phone-book store.
 *
 * Persisted as a single canonical‑JSON file in the runtime's state root.
 */
class ContactStore(
    private val storage: StateStorage,
    private val clock: Clock,
    private val ids: IdGenerator,
) {
    private val _contacts = MutableStateFlow<List<Contact>>(emptyList())
    val contacts: StateFlow<List<Contact>> = _contacts.asStateFlow()

    /**
     * Runs during construction, after _contacts is initialised, so building a store performs a
     * storage read and parse.
     */
    init { load() }

    private fun load() {
        val text = storage.read(FILE) ?: return
        // A missing or non-array "contacts" key leaves the list empty rather than failing.
        val root = CanonicalJson.parse(text)
        val arr = (root["contacts"] as? JsonArray) ?: return
        // Elements that are not JSON objects are skipped silently.
        val loaded = arr.mapNotNull { (it as? JsonObject)?.let(Contact::fromJson) }
        // Sorting ignores case, so "amanda" sorts before "Robert".
        _contacts.value = loaded.sortedBy { it.name.lowercase() }
    }

    private fun persist() {
        val root = buildJsonObject {
            put("contacts", buildJsonArray {
                // Entries are written in the current sorted order.
                _contacts.value.forEach { add(it.toJson()) }
            })
            put("updated_at", clock.nowUtcIso())
        }
        storage.write(FILE, CanonicalJson.stringify(root))
    }

    /** Add a contact and persist. Returns the created row. */
    fun add(name: String, number: String?, company: String? = null, favourite: Boolean = false): Contact {
        val c = Contact(ids.uuid4(), name.trim(), number?.trim(), company?.trim(), favourite = favourite)
        // Duplicate names are allowed; each entry still gets its own uuid4 id.
        _contacts.value = (_contacts.value + c).sortedBy { it.name.lowercase() }
        persist()
        return c
    }

    fun remove(id: String) {
        // An unknown id leaves the list unchanged, but the file is still rewritten.
        _contacts.value = _contacts.value.filterNot { it.id == id }
        persist()
    }

    fun setFavourite(id: String, favourite: Boolean) {
        _contacts.value = _contacts.value.map { if (it.id == id) it.copy(favourite = favourite) else it }
        persist()
    }

    fun getFavourites(): List<Contact> = _contacts.value.filter { it.favourite }

    /** Find a contact by phone number (compares the last 10 digits only). */
    fun byNumber(number: String?): Contact? {
        if (number.isNullOrBlank()) return null
        // For example, "+1 (918) 555-0142" becomes "19185550142", and its last 10 digits are
        // "9185550142", so a stored number without the country code still matches.
        val digits = number.filter { it.isDigit() }.takeLast(10)
        if (digits.isEmpty()) return null
        // Returns the first match in name order.
        return _contacts.value.firstOrNull { it.number?.filter(Char::isDigit)?.takeLast(10) == digits }
    }

    /** Find a contact by name. Exact, then prefix, then contains (case-insensitive). */
    fun byName(query: String): Contact? {
        val q = query.trim().lowercase()
        if (q.isEmpty()) return null
        // For example, the query "rob" has no exact match but matches "Robert Williams" by prefix.
        return _contacts.value.firstOrNull { it.name.lowercase() == q }
            ?: _contacts.value.firstOrNull { it.name.lowercase().startsWith(q) }
            ?: _contacts.value.firstOrNull { it.name.lowercase().contains(q) }
    }

    /** Search across name, company, and number. */
    fun search(query: String): List<Contact> {
        val q = query.trim().lowercase()
        if (q.isEmpty()) return _contacts.value
        return _contacts.value.filter {
            it.name.lowercase().contains(q) ||
                (it.company?.lowercase()?.contains(q) == true) ||
                (it.number?.contains(q) == true)
        }
    }

    /**
     * Seed a small demo address book. No-ops if any contacts already exist.
     */
    fun seedIfEmpty() {
        // Each add persists on its own, so seeding rewrites the file three times.
        if (_contacts.value.isNotEmpty()) return
        add("Robert Williams", "+1 (918) 555-0142", "Williams Joinery", favourite = true)
        add("Smith Dental", "+1 (918) 555-0177", "Smith Dental Practice", favourite = true)
        add("Amanda Reyes", "+1 (415) 555-0199")
    }

    companion object { const val FILE = "contacts.json" }
}
