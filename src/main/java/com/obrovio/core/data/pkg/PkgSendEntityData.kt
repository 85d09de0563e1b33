/*
 * Carries an entity's name, ids, field-name map, rows of string maps and a KO string array, with
 * Gson mapping each property to its capitalized SerializedName key.
 */
package com.obrovio.core.data.pkg

import com.google.gson.annotations.SerializedName

class PkgSendEntityData (
  @SerializedName("Name")
  var name: String,
  @SerializedName("EntityId")
  var entityId: Long,
  @SerializedName("EntityVersionId")
  var entityVersionId: Long,
  @SerializedName("FieldNames")
  var fieldNames: HashMap<String, String> = hashMapOf(),
  @SerializedName("Rows")
  var rows: Array<HashMap<String, String>> = arrayOf(),
  @SerializedName("KO")
  var ko: Array<String> = arrayOf()
)
