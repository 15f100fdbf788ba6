// Stand-in for the Realm database (io.realm): query results, plus the small types beside them.
package io.realm

/**
 * Results here are a mutable ArrayList snapshot that never updates, whereas Realm's are live and
 * reject add; RealmSchema and DynamicRealm here are empty.
 */
class RealmResults<E : RealmObject> internal constructor(items: List<E>) : ArrayList<E>(items) {
    fun sort(field: String, sortOrder: Sort): RealmResults<E> {
        val sorted = sortedWith(compareBy { item: E ->
            RealmObject.fields(item.javaClass).firstOrNull { it.name == field }?.get(item) as? Comparable<Any>
        })
        return RealmResults(if (sortOrder == Sort.ASCENDING) sorted else sorted.reversed())
    }
}

class RealmList<E : RealmObject> : ArrayList<E>() {
    fun deleteAllFromRealm() {
        forEach { it.deleteFromRealm() }
        clear()
    }
}

enum class Case { SENSITIVE, INSENSITIVE }

enum class Sort { ASCENDING, DESCENDING }

interface RealmMigration {
    fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long)
}

class RealmSchema

class DynamicRealm {
    val schema = RealmSchema()
}

class RealmConfiguration private constructor(val name: String, val schemaVersion: Int, val migration: RealmMigration?) {
    class Builder {
        private var name = "default.realm"
        private var schemaVersion = 0
        private var migration: RealmMigration? = null

        fun name(name: String) = apply { this.name = name }
        fun schemaVersion(schemaVersion: Int) = apply { this.schemaVersion = schemaVersion }
        fun migration(migration: RealmMigration) = apply { this.migration = migration }
        fun build() = RealmConfiguration(name, schemaVersion, migration)
    }
}
