/*
 * A File whose getName returns a name set in memory, or the path's own name when that name is
 * empty.
 */
package com.obrovio.core.data

import java.io.File

class CustomFile(path: String) : File(path) {
  private var name = ""

  fun setName(name: String) {
    this.name = name
  }

  override fun getName(): String {
    return name.ifEmpty { super.getName() }
  }
}
