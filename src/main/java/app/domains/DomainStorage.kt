/*
 * Stores domain entries as one serialized string under the key "domains" in private
 * SharedPreferences, parsing it anew on every load and writing it back with an asynchronous apply.
 * initialize must run before any other member, since prefs and editor are lateinit. The two
 * mutating calls each load, change and save inside one Mutex, so concurrent updates do not
 * overwrite each other; reads take no lock.
 */
package app.domains

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object DomainStorage {
    private lateinit var prefs : SharedPreferences
    private lateinit var editor : SharedPreferences.Editor
    private val mutex = Mutex();

    private fun load(): DomainList {
        // A missing key yields an empty list parsed from "[]".
        val data = prefs.getString("domains", null);
        return if (data != null) {
            DomainList(data);
        } else {
            DomainList("[]");
        }
    }

    private fun save(domains: DomainList) {
        Log.d("DomainStorage", domains.toString());
        editor.putString("domains", domains.toString());
        editor.apply();
    }

    fun initialize(applicationContext: Context) {
        prefs = applicationContext.getSharedPreferences("DomainStorage", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    fun hasSavedDomains(): Boolean {
        return prefs.contains("domains");
    }

    fun getDomainsByKey(): DomainList {
        val ret = load().getInternalList();

        if (ret.size > 1) {
            // The list is sorted in place before wrapping; lists of zero or one entry stay in
            // loaded order.
            ret.sortWith(DomainKeyComparator());
        }

        return DomainList(ret);
    }

    fun getDomainsByScore(): DomainList {
        val ret = load().getInternalList();

        if (ret.size > 1) {
            ret.sortWith(DomainScoreComparator());
        }

        return DomainList(ret);
    }

    suspend fun adjustScore(domain: String, newScore: Int) {
        mutex.withLock {
            val domains = load();
            val index = domains.indexOf(domain);
            // An unknown domain throws, and withLock still releases the mutex.
            if (index == -1) throw Exception("Domain not found");
            val currentEntry = domains.get(index);
            // The new result is averaged with the old score using integer division, so 50 and 81
            // give 65.
            currentEntry.score = (currentEntry.score + newScore) / 2;
            currentEntry.lastTested = System.currentTimeMillis();
            domains.put(index, currentEntry);
            save(domains);
        }
    }

    suspend fun addDomains(domainList: List<String>, addedBy: String): Int {
        return mutex.withLock {
            var count = 0;

            val domains = load();

            for (domain in domainList) {
                if (domains.indexOf(domain) < 0) { //Unknown domain, add it
                    // New domains start at score 50.
                    domains.put(DomainEntry(domain, addedBy, 50));
                    ++count;
                }
            }
            // Saves even when nothing was added.
            save(domains);

            count;
        }
    }

    class DomainKeyComparator : Comparator<DomainEntry> {
        override fun compare(a: DomainEntry, b: DomainEntry): Int {
            return compareValues(a.domain, b.domain);
        }
    }

    class DomainScoreComparator : Comparator<DomainEntry> {
        override fun compare(a: DomainEntry, b: DomainEntry): Int {
            // Arguments are swapped so higher scores sort first.
            return compareValues(b.score, a.score);
        }
    }
}
