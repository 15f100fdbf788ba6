/*
 * Builds Realm queries for the app's stored records and exposes them as typed lookups, inserts and
 * deletes. Most lookups start from realm.where(className) and add equality conditions, where an
 * empty string argument means no condition on that field, so the same method serves both filtered
 * and unfiltered reads. Fixed field names such as selectType, requestedDate, isDeleted, isSync and
 * shipcode are built into the queries, so any class passed to them must declare those fields.
 * Records are hidden by setting isDeleted rather than being removed, and the attachment reads
 * filter them out. No state is shared between calls, so calls can come in any order.
 */
package com.ralviria.time_card_android.dao

import android.content.Context

import io.realm.Case
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.Sort

/**
 * Each method opens the default Realm instance itself and closes it, unless it hands back managed
 * objects. Reads mostly hand back detached copies made with copyFromRealm. Writes run inside executeTransaction, so a failure there rolls the whole
 * write back.
 */
class SyncDBTransaction<T: RealmObject>(private val context: Context) : DBTransaction<T>() {

    /**
     * copyToRealmOrUpdate inserts the object or overwrites the stored row with the same primary
     * key, so adding two objects with id "a" leaves one row holding the second one's values; it
     * throws for a class without a primary key.
     */
    override fun add(`object`: T): Boolean {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                it.copyToRealmOrUpdate(`object`)
            }
        }
        // A failed transaction throws instead of returning.
        return true
    }

    /**
     * All objects are written in one transaction, so if one of them fails to write, none of the
     * list is stored.
     */
    override fun add(objects: List<T>) : Boolean {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                it.copyToRealmOrUpdate(objects)
            }
        }
        return true
    }

    // Nothing is deleted here; the call always reports false.
    override fun delete(className: Class<T>, `object`: T): Boolean {
        val realm = Realm.getDefaultInstance()
        realm.close()
        return false
    }

    /**
     * Works the same as add: an object whose primary key is not stored yet is inserted rather than
     * rejected.
     */
    override fun update(`object`: T) : Boolean {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                it.copyToRealmOrUpdate(`object`)
            }
        }
        return true
    }

    // A String is looked up as the "id" key; any other value finds nothing.
    override fun isExisting(className: Class<T>, `object`: Any): Boolean {
        // For a non-String such as the Int 5, no query runs, result stays null and existing is 0 >
        // 0, which is false.
        var result: RealmResults<T>? = null
        val realm = Realm.getDefaultInstance()
        if(`object` is String) {
            result = realm.where(className).equalTo("id", `object`).findAll()
        }
        val existing = (result?.size ?: 0) > 0
        realm.close()
        return existing
    }

    /**
     * An empty table gives an empty detached list rather than null.
     */
    override fun getAll(className: Class<T>): MutableList<T>? {
        val realm = Realm.getDefaultInstance()
        val realmResult = realm.where(className).findAll()
        var objs: MutableList<T>? = null
        if(realmResult != null) {
            objs = copyRealmList(realmResult)
        }
        realm.close()
        return objs
    }

    /**
     * Removes every object of the class in one transaction, committed before the instance is
     * closed.
     */
    override fun deleteAll(className: Class<T>) {
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction { realm-> realm.delete(className) }
        realm.close()
    }

    /**
     * Takes the first match in Realm's stored order, because no sort is applied; an empty table
     * returns null.
     */
    fun getFirstObject(className: Class<T>): T? {
        val realm = Realm.getDefaultInstance()
        val result = realm.where(className).findFirst()
        var obj: T? = null
        if(result != null)
            obj = copyRealmObject(result)
        realm.close()
        return obj
    }

    /**
     * With id "" no condition is added, so every object of the class is returned; the results are
     * managed, so they can be passed on to a later delete transaction on this thread.
     */
    fun getDynamicRealmListObjectForDelete(className: Class<T>, key: String, id: String): MutableList<T>? {
        val realm = Realm.getDefaultInstance()
        val forCopy = realm.where(className)
        if (id != "") {
            forCopy.equalTo(key, id)
        }
        return forCopy.findAll()
    }

    /**
     * Only String and Boolean values add a condition; any other type, such as an Int, adds none,
     * so the first object of the class is returned. String matching is case-sensitive here.
     */
    fun getDynamicRealmObject(className: Class<T>, key: String, value: Any): T? {
        val realm = Realm.getDefaultInstance()
        val result = realm.where(className)
        when (value) {
            is String -> result.equalTo(key, value)
            is Boolean -> result.equalTo(key, value)
        }
        val objResult = result.findFirst()
        var obj: T? = null
        if(objResult != null) {
            obj = copyRealmObject(objResult)
        }
        realm.close()
        return obj
    }

    /**
     * Uses the same filter as getDynamicRealmObject but returns the managed object itself, so any
     * change to it must happen inside a write transaction on the same thread.
     */
    private fun getDynamicRealmObjectForUpdate(className: Class<T>, key: String, value: Any): T? {
        val realm = Realm.getDefaultInstance()
        val result = realm.where(className)
        when (value) {
            is String -> result.equalTo(key, value)
            is Boolean -> result.equalTo(key, value)
        }
        return result.findFirst()
    }


    /**
     * Both conditions must hold and both are case-sensitive; for example, key2 "status" with
     * value2 "Open" does not match a stored "open".
     */
    fun getDynamicRealmObject(className: Class<T>, key: String, id: String, key2: String, value2: String): T? {
        val realm = Realm.getDefaultInstance()
        val result = realm.where(className)
            .equalTo(key, id)
            .equalTo(key2, value2)
        val fResult = result.findFirst()
        var obj: T? = null
        if(fResult != null)
            obj = copyRealmObject(fResult)
        realm.close()
        return obj
    }

    /**
     * Matching ignores case, so an id of "abc" finds a stored "ABC"; an id of "" returns every
     * object of the class.
     */
    fun getDynamicRealmListObject(className: Class<T>, key: String, id: String): MutableList<T>? {
        val realm = Realm.getDefaultInstance()
        val forCopy = realm.where(className)
        if (id != "") {
            forCopy.equalTo(key, id, Case.INSENSITIVE)
        }
        val forCopyResult = forCopy.findAll()
        var objs: MutableList<T>? = null
        if(forCopyResult != null)
            objs = copyRealmList(forCopyResult)
        realm.close()
        return objs
    }

    /**
     * Each non-empty argument adds a condition. For example, id "" with type "Pre" returns every
     * object whose selectType is "pre" in any case.
     */
    fun getInspectionListByType(className: Class<T>, key: String, id: String, type: String): MutableList<T>? {
        val realm = Realm.getDefaultInstance()
        val forCopy = realm.where(className)
        if (id != "") {
            forCopy.equalTo(key, id, Case.INSENSITIVE)
        }
        if (type != "") {
            forCopy.equalTo("selectType", type, Case.INSENSITIVE)
        }
        val forCopyResult = forCopy.findAll()
        var objs: MutableList<T>? = null
        if(forCopyResult != null)
            objs = copyRealmList(forCopyResult)
        realm.close()
        return objs
    }

    fun getInspectionListByTypeByDate(className: Class<T>, key: String, id: String, type: String, date: String): MutableList<T>? {
        val realm = Realm.getDefaultInstance()
        val forCopy = realm.where(className)
        if (id != "") {
            forCopy.equalTo(key, id, Case.INSENSITIVE)
        }
        if (type != "") {
            forCopy.equalTo("selectType", type, Case.INSENSITIVE)
        }
        // requestedDate is compared as text, so the date string must use the same format as the
        // stored value.
        if (date != "") {
            forCopy.equalTo("requestedDate", date, Case.INSENSITIVE)
        }
        val forCopyResult = forCopy.findAll()
        var objs: MutableList<T>? = null
        if(forCopyResult != null)
            objs = copyRealmList(forCopyResult)
        realm.close()
        return objs
    }

    /**
     * Narrows the match by up to four optional fields and returns the first match as a managed
     * object, not a copy, or null if nothing matches.
     */
    fun getInspectionByDateAndTime(className: Class<T>, key: String, id: String, type: String, date: String, time: String): T? {
        val realm = Realm.getDefaultInstance()
        val forCopy = realm.where(className)
        if (id != "") {
            forCopy.equalTo(key, id, Case.INSENSITIVE)
        }
        if (type != "") {
            forCopy.equalTo("selectType", type, Case.INSENSITIVE)
        }
        if (date != "") {
            forCopy.equalTo("requestedDate", date, Case.INSENSITIVE)
        }
        if (time != "") {
            forCopy.equalTo("startTime", time, Case.INSENSITIVE)
        }
        return forCopy.findFirst()
    }

    fun getCeilingPermitForBinding(className: Class<T>, key: String, id: String): MutableList<T>? {
        val realm = Realm.getDefaultInstance()
        val forCopy = realm.where(className)
        if (id != "") {
            forCopy.equalTo(key, id, Case.INSENSITIVE)
        }
        // isEmpty matches a zero-length qrCode, so only permits that have no code yet are listed.
        forCopy.isEmpty("qrCode")
        val forCopyResult = forCopy.findAll()
        var objs: MutableList<T>? = null
        if(forCopyResult != null)
            objs = copyRealmList(forCopyResult)
        realm.close()
        return objs
    }

    fun getInspectionList(className: Class<T>, key: String, id: String, key2: String, value2: String, shipCode: String): MutableList<T>? {
        val realm = Realm.getDefaultInstance()
        val forCopy = realm.where(className)
        if (id != "") {
            forCopy.equalTo(key, id, Case.INSENSITIVE)
        }
        // This condition is always added. An empty shipCode therefore matches only objects whose
        // shipcode is empty, and does not widen the search.
        forCopy.equalTo("shipcode", shipCode, Case.INSENSITIVE)
        if (value2 != "") {
            forCopy.equalTo(key2, value2, Case.INSENSITIVE)
        }
        val forCopyResult = forCopy.findAll()
        var objs: MutableList<T>? = null
        if(forCopyResult != null)
            objs = copyRealmList(forCopyResult)
        realm.close()
        return objs
    }
    /**
     * Unlike the three-argument overload, this one has no empty-string skip and matches
     * case-sensitively, so an id of "" requires key to hold "".
     */
    fun getDynamicRealmListObject(className: Class<T>, key: String, id: String, key2: String, value: String): MutableList<T>? {
        val realm = Realm.getDefaultInstance()
        val forCopy = realm.where(className).equalTo(key, id).equalTo(key2, value)
        val forCopyResult = forCopy.findAll()
        var objs: MutableList<T>? = null
        if(forCopyResult != null)
            objs = copyRealmList(forCopyResult)
        realm.close()
        return objs
    }

    fun getUserByTeam(className: Class<T>, key: String, id: String, key2: String, value: String, team: String): MutableList<T>? {
        val realm = Realm.getDefaultInstance()
        // notEqualTo leaves out objects whose team equals the argument exactly and keeps all the
        // others.
        val forCopy = realm.where(className).equalTo(key, id).equalTo(key2, value).notEqualTo("team", team)
        val forCopyResult = forCopy.findAll()
        var objs: MutableList<T>? = null
        if(forCopyResult != null)
            objs = copyRealmList(forCopyResult)
        realm.close()
        return objs
    }

    fun getRoomValues(className: Class<T>, key: String, id: String, key2: String, value2: String, isWithDefault: Boolean): MutableList<T>? {
        val realm = Realm.getDefaultInstance()
        val forCopy = realm.where(className)
        if (id != "") {
            forCopy.equalTo(key, id, Case.INSENSITIVE)
        }
        if (value2 != "") {
            forCopy.equalTo(key2, value2, Case.INSENSITIVE)
        }
        // With isWithDefault false, objects whose statusTxt is "0" are dropped; with true they
        // stay in the list.
        if (!isWithDefault) {
            forCopy.notEqualTo("statusTxt", "0", Case.INSENSITIVE)
        }

        // The results are sorted by colName in ascending string order before copying, so "10"
        // sorts before "2".
        val forCopyResult = forCopy.findAll().sort("colName", Sort.ASCENDING)
        var objs: MutableList<T>? = null
        if(forCopyResult != null)
            objs = copyRealmList(forCopyResult)
        realm.close()
        return objs
    }

    fun getAttachmentList(className: Class<T>, key: String, id: String, key2: String, value2: String): MutableList<T>? {
        val realm = Realm.getDefaultInstance()
        val forCopy = realm.where(className)
        if (id != "") {
            forCopy.equalTo(key, id, Case.INSENSITIVE)
        }
        if (value2 != "" ) {
            forCopy.equalTo(key2, value2, Case.INSENSITIVE)
        }

        // Objects marked as deleted are left out whatever the other filters are.
        forCopy.equalTo("isDeleted", false)

        val forCopyResult = forCopy.findAll()
        var objs: MutableList<T>? = null
        if(forCopyResult != null)
            objs = copyRealmList(forCopyResult)
        realm.close()
        return objs
    }

    fun getCeilingListByStatus(
        className: Class<T>,
        projectId: String?,
        status: String?
    ): MutableList<T>? {
        // A null or empty projectId or status adds no condition for that field, so calling with
        // both null returns every object of the class.
        val realm = Realm.getDefaultInstance()
        val forCopy = realm.where(className)
        if (!projectId.isNullOrEmpty()) {
            forCopy.equalTo("projectId", projectId, Case.INSENSITIVE)
        }

        if (!status.isNullOrEmpty()) {
            forCopy.equalTo("status", status, Case.INSENSITIVE)
        }

        val forCopyResult = forCopy.findAll()
        var objs: MutableList<T>? = null
        if(forCopyResult != null)
            objs = copyRealmList(forCopyResult)
        realm.close()
        return objs
    }

    /**
     * copyFromRealm needs the object to belong to an open instance on this thread.
     * getDefaultInstance returns the thread's cached instance with its reference count raised, and
     * use lowers it again, so the caller's own instance stays open.
     */
    fun copyRealmObject(`object`: T): T {
        return Realm.getDefaultInstance().use { it.copyFromRealm(`object`) }
    }

    fun copyRealmList(objects: List<T>): MutableList<T> {
        return Realm.getDefaultInstance().use { it.copyFromRealm(objects) }
    }

    fun getUnsyncObjects(className: Class<T>): MutableList<T>? {
        val realm = Realm.getDefaultInstance()
        // Selects objects whose isSync flag is false.
        val forCopy = realm.where(className).equalTo("isSync", false)

        val forCopyResult = forCopy.findAll()
        var objs: MutableList<T>? = null
        if(forCopyResult != null)
            objs = copyRealmList(forCopyResult)
        realm.close()
        return objs
    }

    fun getUnsyncAttachments(className: Class<T>): MutableList<T>? {
        val realm = Realm.getDefaultInstance()
        // Also leaves out attachments marked as deleted, so an attachment that is both unsynced
        // and deleted is not returned.
        val forCopy = realm.where(className).equalTo("isSync", false).equalTo("isDeleted", false)

        val forCopyResult = forCopy.findAll()
        var objs: MutableList<T>? = null
        if(forCopyResult != null)
            objs = copyRealmList(forCopyResult)
        realm.close()
        return objs
    }

    fun getAttachmentList(className: Class<T>, key: String, id: String): MutableList<T>? {
        val realm = Realm.getDefaultInstance()
        val forCopy = realm.where(className)
        if (id != "") {
            // This comparison is case-sensitive, unlike the five-argument getAttachmentList.
            forCopy.equalTo(key, id)
        }
        forCopy.equalTo("isDeleted", false)
        val forCopyResult = forCopy.findAll()
        var objs: MutableList<T>? = null
        if(forCopyResult != null)
            objs = copyRealmList(forCopyResult)
        realm.close()
        return objs
    }

    fun getSignatureList(className: Class<T>, key: String, id: String): MutableList<T>? {
        val realm = Realm.getDefaultInstance()
        val forCopy = realm.where(className)
        if (id != "") {
            forCopy.equalTo(key, id)
        }
        val forCopyResult = forCopy.findAll()
        var objs: MutableList<T>? = null
        if(forCopyResult != null)
            objs = copyRealmList(forCopyResult)
        realm.close()
        return objs
    }

    fun getAttachmentItem(className: Class<T>, key: String, id: String): T? {
        val realm = Realm.getDefaultInstance()
        // Requires both an exact key match and isDeleted false; a soft-deleted match returns null.
        val forCopy = realm.where(className).equalTo(key, id).equalTo("isDeleted", false)

        val forCopyResult = forCopy.findFirst()
        var obj: T? = null
        if(forCopyResult != null)
            obj = copyRealmObject(forCopyResult)
        realm.close()
        return obj
    }

    fun deleteRealmObject(className: Class<T>, id: String, key: String) {
        val realm = Realm.getDefaultInstance()
        // The lookup and the delete run in the same transaction. A missing match does nothing, and
        // only the first match is removed.
        realm.executeTransaction { realm ->
            val forCopyResult = realm.where(className).equalTo(key, id).findFirst()
            forCopyResult?.deleteFromRealm()
        }
        realm.close()
    }

    fun deleteRealmList(className: Class<T>, list: RealmList<T>) {
        val realm = Realm.getDefaultInstance()
        // deleteAllFromRealm needs an open write transaction, which executeTransaction provides
        // here; the list must be managed by a Realm on this thread.
        realm.executeTransaction {
            list.deleteAllFromRealm()
        }
        realm.close()
    }

    fun getObjectCopy(className: Class<T>, key: String, id: String): T {
        val realm = Realm.getDefaultInstance()
        // The !! throws a NullPointerException when no object matches, so callers get a non-null
        // copy or an exception.
        val forCopyResult = realm.where(className).equalTo(key, id).findFirst()!!
        val objCopy = realm.copyFromRealm(forCopyResult)
        realm.close()
        return objCopy
    }

    fun getDeletedObjects(className: Class<T>): MutableList<T>? {
        val realm = Realm.getDefaultInstance()
        // Selects the objects marked with isDeleted true, the opposite of the filters in the
        // attachment reads.
        val forCopy = realm.where(className).equalTo("isDeleted", true)

        val forCopyResult = forCopy.findAll()
        var objs: MutableList<T>? = null
        if(forCopyResult != null)
            objs = copyRealmList(forCopyResult)
        realm.close()
        return objs
    }
}
