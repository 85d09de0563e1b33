/* Stands in for the native library of the SQLite Android bindings (libsqliteX.so), which Init.initDB loads.
   The Java replacement in stubs/java/org/sqlite/database runs over android.database.sqlite and needs no native
   code: this library is empty, built for the machine at hand so that the load succeeds on any architecture. */
