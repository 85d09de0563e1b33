/*
 * Immutable value holding an app id, a guid string and an integer code.
 */
package com.obrovio.core.data

data class PackageInfo(
  val appId: Long,
  val guid: String,
  val code: Int,
)
