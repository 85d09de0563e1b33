/*
 * Immutable snapshot of a package; status is kept as a raw Int rather than a PackageStatus.
 */
package com.obrovio.core.data

data class PackageState (
  val id: String,
  val entityId: Long,
  val status: Int,
  val parts: Int,
  val path: String,
  val date: String
)
