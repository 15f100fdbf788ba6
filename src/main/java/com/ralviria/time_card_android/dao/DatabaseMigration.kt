/*
 * Supplies the migration hook that Realm calls with a dynamic realm plus the old and new schema
 * version numbers.
 */
package com.ralviria.time_card_android.dao

import io.realm.DynamicRealm
import io.realm.RealmMigration

class DatabaseMigration : RealmMigration {
    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        realm.schema
    }
}
