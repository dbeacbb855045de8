package utils

import app.domains.DomainEntry
import org.json.JSONArray
import org.json.JSONObject

object JsonDomainParser {
    fun toJson(entry: DomainEntry): JSONObject = JSONObject()
        .put("domain", entry.domain)
        .put("addedBy", entry.addedBy)
        .put("score", entry.score)
        .put("lastTested", entry.lastTested)

    fun parse(array: JSONArray): ArrayList<JSONObject> {
        val list = ArrayList<JSONObject>()
        for (i in 0 until array.length()) list.add(array.getJSONObject(i))
        return list
    }
}
