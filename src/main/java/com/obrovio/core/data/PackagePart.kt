/*
 * Immutable value linking a numbered part to a package id and a path.
 */
package com.obrovio.core.data

data class PackagePart(
  val id: Int,
  val pkgId: String,
  val path: String,
)
