// Stand-in for the Realm database (io.realm): marks the key of a stored class.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey
