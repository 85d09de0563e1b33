/*
 * Plain class, not a data class, so two instances are equal only when they are the same object.
 */
package com.obrovio.core.data

class PackageRow (
  val entityId: Long,
  val pkgId: String,
  val operationId: String,
  val rowId: Int,
  val delete: Boolean
)
