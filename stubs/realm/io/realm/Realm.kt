// Stand-in for the Realm database (io.realm): its native library is built for Android only and
// does not load on a JVM, so this keeps objects in memory with the members the app calls.
package io.realm

import android.content.Context

class Realm private constructor(private val configuration: RealmConfiguration) : java.io.Closeable {

    fun interface Transaction {
        fun execute(realm: Realm)
    }

    private val tables: MutableMap<Class<*>, MutableMap<Any?, RealmObject>>
        get() = stores.getOrPut(configuration.name) { HashMap() }

    private fun table(clazz: Class<*>) = tables.getOrPut(clazz) { LinkedHashMap() }

    fun executeTransaction(transaction: Transaction) = synchronized(stores) { transaction.execute(this) }

    /**
     * Stores a copy of the object, replacing the stored one with the same primary key.
     */
    fun <E : RealmObject> copyToRealmOrUpdate(obj: E): E {
        val table = table(obj.javaClass)
        val stored = RealmObject.copy(obj)
        val keyField = RealmObject.fields(obj.javaClass).firstOrNull { it.isAnnotationPresent(io.realm.annotations.PrimaryKey::class.java) }
            ?: throw IllegalArgumentException(obj.javaClass.simpleName + " has no primary key")
        stored.table = table
        table[keyField.get(obj)] = stored
        return stored
    }

    fun <E : RealmObject> copyToRealmOrUpdate(objects: Iterable<E>): List<E> = objects.map { copyToRealmOrUpdate(it) }

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> {
        @Suppress("UNCHECKED_CAST")
        return RealmQuery(table(clazz).values.toList() as List<E>)
    }

    fun delete(clazz: Class<out RealmObject>) {
        table(clazz).clear()
    }

    fun <E : RealmObject> copyFromRealm(obj: E): E = RealmObject.copy(obj)

    fun <E : RealmObject> copyFromRealm(objects: Iterable<E>): MutableList<E> = objects.map { copyFromRealm(it) }.toMutableList()

    private var closed = false

    override fun close() = synchronized(stores) {
        if (!closed) openInstances[configuration.name] = getGlobalInstanceCount(configuration) - 1
        closed = true
    }

    companion object {
        private val stores = HashMap<String, MutableMap<Class<*>, MutableMap<Any?, RealmObject>>>()
        private var defaultConfiguration: RealmConfiguration? = null
        private val openInstances = HashMap<String, Int>()

        /**
         * A new process starts with an empty store, as nothing here outlives the process.
         */
        @JvmStatic
        fun init(context: Context) {
            stores.clear()
        }

        @JvmStatic
        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            defaultConfiguration = configuration
        }

        @JvmStatic
        fun getDefaultConfiguration(): RealmConfiguration? = defaultConfiguration

        @JvmStatic
        fun getDefaultInstance(): Realm = synchronized(stores) {
            val configuration = defaultConfiguration ?: throw IllegalStateException("Call Realm.init and set a default configuration first")
            openInstances[configuration.name] = getGlobalInstanceCount(configuration) + 1
            return Realm(configuration)
        }

        /** How many instances of this configuration are open (got and not yet closed). */
        @JvmStatic
        fun getGlobalInstanceCount(configuration: RealmConfiguration): Int = synchronized(stores) { openInstances[configuration.name] ?: 0 }
    }
}
