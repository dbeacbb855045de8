package app.domains

import org.json.JSONArray
import utils.JsonDomainParser

/**
 * The saved domains; toString() gives the JSON text that DomainList(String) reads back.
 */
class DomainList(private val entries: MutableList<DomainEntry>) {
    constructor(data: String) : this(JsonDomainParser.parse(JSONArray(data)).map {
        DomainEntry(it.getString("domain"), it.getString("addedBy"), it.getInt("score"), it.optLong("lastTested"))
    }.toMutableList())

    fun getInternalList(): MutableList<DomainEntry> = entries

    fun list(): List<DomainEntry> = entries

    fun indexOf(domain: String): Int = entries.indexOfFirst { it.domain == domain }

    fun get(index: Int): DomainEntry = entries[index]

    fun put(index: Int, entry: DomainEntry) {
        entries[index] = entry
    }

    fun put(entry: DomainEntry) {
        entries.add(entry)
    }

    override fun toString(): String = JSONArray(entries.map { JsonDomainParser.toJson(it) }).toString()
}
