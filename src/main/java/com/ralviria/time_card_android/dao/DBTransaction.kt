/*
 * Declares a generic contract over Realm objects of one type T: add one or many, update, delete,
 * check existence, list all, and clear all.
 */
package com.ralviria.time_card_android.dao

import io.realm.RealmObject

abstract class DBTransaction<T : RealmObject> {
    abstract fun add(obj: T): Boolean

    abstract fun add(objects: List<T>): Boolean

    abstract fun update(obj: T): Boolean

    abstract fun delete(clazz: Class<T>, obj: T): Boolean

    abstract fun isExisting(clazz: Class<T>, obj: Any): Boolean

    abstract fun getAll(clazz: Class<T>): List<T>?

    abstract fun deleteAll(clazz: Class<T>)
}
