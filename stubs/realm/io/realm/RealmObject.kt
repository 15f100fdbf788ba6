// Stand-in for the Realm database (io.realm): the base of stored classes.
package io.realm

import java.lang.reflect.Field
import java.lang.reflect.Modifier

/**
 * deleteFromRealm silently ignores unmanaged objects and needs no write transaction, while Realm
 * throws in both cases.
 */
open class RealmObject {
    @Transient
    internal var table: MutableMap<Any?, RealmObject>? = null

    fun deleteFromRealm() {
        table?.values?.removeAll { it === this }
        table = null
    }

    companion object {
        internal fun fields(clazz: Class<*>): List<Field> {
            val fields = ArrayList<Field>()
            var current: Class<*>? = clazz
            while (current != null && current != RealmObject::class.java) {
                current.declaredFields.filter { !Modifier.isStatic(it.modifiers) }.forEach { it.isAccessible = true; fields.add(it) }
                current = current.superclass
            }
            return fields
        }

        internal fun <E : RealmObject> copy(obj: E): E {
            val copy = obj.javaClass.getDeclaredConstructor().newInstance()
            fields(obj.javaClass).forEach { it.set(copy, it.get(obj)) }
            return copy
        }
    }
}
