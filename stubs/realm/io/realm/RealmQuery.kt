// Stand-in for the Realm database (io.realm): a query over the stored objects of one class.
package io.realm

/**
 * Conditions filter a snapshot taken at where(), not a live query, and an unknown field name
 * throws nothing, unlike Realm.
 */
class RealmQuery<E : RealmObject> internal constructor(private var items: List<E>) {

    private fun value(item: E, field: String): Any? {
        return RealmObject.fields(item.javaClass).firstOrNull { it.name == field }?.get(item)
    }

    private fun same(a: Any?, b: String, case: Case) = a is String && a.equals(b, case == Case.INSENSITIVE)

    fun equalTo(field: String, value: String): RealmQuery<E> = equalTo(field, value, Case.SENSITIVE)

    fun equalTo(field: String, value: String, case: Case): RealmQuery<E> {
        items = items.filter { same(value(it, field), value, case) }
        return this
    }

    fun equalTo(field: String, value: Boolean): RealmQuery<E> {
        items = items.filter { value(it, field) == value }
        return this
    }

    fun notEqualTo(field: String, value: String): RealmQuery<E> = notEqualTo(field, value, Case.SENSITIVE)

    fun notEqualTo(field: String, value: String, case: Case): RealmQuery<E> {
        items = items.filter { !same(value(it, field), value, case) }
        return this
    }

    fun isEmpty(field: String): RealmQuery<E> {
        items = items.filter { (value(it, field) as? CharSequence).isNullOrEmpty() }
        return this
    }

    fun findAll(): RealmResults<E> = RealmResults(items)

    fun findFirst(): E? = items.firstOrNull()
}
