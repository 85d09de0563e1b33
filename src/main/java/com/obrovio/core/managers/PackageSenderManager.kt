/*
 * Packs an entity's rows into a JSON file zipped with its binary-column files, uploads that
 * archive to the server in parts, and polls until the server reports a processing result, which is
 * turned back into entity rows. `send` drives a fresh upload: it builds the archive, splits it if
 * it exceeds the size limit, and records the package's rows, state and parts through
 * `PackageStoreManager`. It then uploads the parts on a thread pool and polls with `getResponse`.
 * Each uploaded part is deleted from disk and from the store, so `sendPendingData` can resume an
 * interrupted package from the stored state and the remaining parts. `success` clears an entity's
 * stored state and rows once its result is handled, and `reset` wipes the cache folder and the
 * three tables.
 */
package com.obrovio.core.managers

import android.content.Context

import com.obrovio.core.data.CustomFile
import com.obrovio.core.data.PackageRow
import com.obrovio.core.data.PackageStatus
import com.obrovio.core.data.pkg.PkgSendEntityData
import com.obrovio.core.globals.Global
import com.obrovio.core.util.FilesUtil
import com.obrovio.data.Configuration
import com.obrovio.data.services.entities.EntityRow
import com.obrovio.data.services.entities.EntityVersion
import com.obrovio.data.services.users.UserContract
import com.obrovio.utils.DateTime
import com.obrovio.utils.Regex
import com.obrovio.utils.serializer.JsonHelper
import com.obrovio.webservice.responses.EntityDataResponse
import com.obrovio.webservice.responses.UploadStatusResponse

import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

internal class PackageSenderManager(private val context: Context) {

    /**
     * Receives the server's status id and its processed and total counts while `getResponse`
     * polls, on the thread that called `send` or `sendPendingData`.
     */
    interface SendDataListener {
        fun onDataProgress(statusId : Int, processed : Int, total : Int)
    }

    /**
     * Created on first use, so building this manager does not touch the package store.
     */
    private val dbMgr : PackageStoreManager by lazy { PackageStoreManager(context) }
    private var sendDataListener : SendDataListener? = null

    companion object {
        /**
         * Archives strictly larger than this are split into chunks of at most this size; a file of
         * exactly 5 MiB is sent whole.
         */
        private const val MAX_PKG_SIZE : Long = 5 * 1024 * 1024 //5Mb
        private const val PKG_DIR_NAME = "pkg"

        private const val LOG_TAG = "Paquete"

        /**
         * Number of parts uploaded at the same time.
         */
        private const val N_THREADS = 5
        /**
         * Attempts per part; only exceptions cause a retry, while a reply that lacks the part
         * fails at once.
         */
        private const val MAX_SEND_ATTEMPTS = 5

    }

    /**
     * Returns null when the entity has no rows, when any part fails to upload, or when the server
     * ends in an error or a non-result state. State and parts are stored before uploading, so a
     * failed run leaves enough for `sendPendingData` to resume.
     */
    fun send(entity : EntityVersion) : EntityVersion? {

        val pkgId = generatePackageId()
        AMPLogManager.info("$LOG_TAG - Id: $pkgId")

        val pkgFile = createPackageFile(entity, pkgId)

        if (pkgFile != null){

            val fileSize = FilesUtil.getFileSize(pkgFile)
            // Every later step works on `zipFiles`, so an unsplit package is simply a one-element
            // array.
            val zipFiles = if (fileSize > MAX_PKG_SIZE) FilesUtil.splitFile(pkgFile, MAX_PKG_SIZE) else arrayOf(pkgFile)

            AMPLogManager.info("$LOG_TAG - Tamaño: $fileSize Partes: ${zipFiles.size}")

            val entityId = entity.identity.long
            // Stores each row's operation id, row id and delete flag under this package. The flag
            // is true only when the `$delete` column equals "true" exactly.
            dbMgr.insertPackageRows(entity.rows.map { PackageRow(
                entityId,
                pkgId,
                it.getColumnValue("\$operation_id"),
                it.rowId,
                it.getColumnValue("\$delete").equals("true")
            ) }.toTypedArray())

            // The initial status is 0 and the part count is stored, so a resumed send can keep
            // naming parts against the original total.
            dbMgr.insertPackageState(context, pkgId, entityId, 0, zipFiles.size, pkgFile.path)
            // Part numbers are 1-based: three chunks become parts 1, 2 and 3.
            val filePackages : Array<FilePart> = zipFiles.mapIndexed { i, file -> FilePart(file.path, i+1) }.toTypedArray()

            filePackages.forEach { dbMgr.insertPackagePart(context, it.part, pkgId, it.path) }

            AMPLogManager.info("$LOG_TAG - Envío del fichero")
            val allChunkSent = sendPackages(pkgId, filePackages)
            AMPLogManager.info("$LOG_TAG - Envío del fichero: $allChunkSent")
            if (allChunkSent) {
                return getResponse(entity, pkgFile, pkgId)
            }
        }
        return null
    }

    fun isDataPending(entityId : Long) : Boolean = dbMgr.isDataPending(context, entityId)

    /**
     * At Merged or later the server already has every part, so it only resumes polling. Otherwise
     * it uploads the stored remaining parts but names them against the original part count.
     */
    fun sendPendingData(entity: EntityVersion): EntityVersion? {
        val entityOriginal = entity
        val pkgState = dbMgr.getEntityPackageState(context, entity.identity.long)
        if (pkgState != null){
            val pkgId = pkgState.id
            if (pkgState.status >= PackageStatus.Merged.status){
                return getResponse(entityOriginal, File(pkgState.path), pkgId)
            }
            val partsCount = pkgState.parts
            val packageParts = dbMgr.getPackageParts(context, pkgId)

            val fileParts = packageParts.map { FilePart(it.path, it.id) }.toTypedArray()

            if (sendPackages(pkgId, fileParts, partsCount)){
                return getResponse(entityOriginal, File(pkgState.path), pkgId)
            }
        }
        return null
    }

    fun setSendDataListener(sendDataListener: SendDataListener) {
        this.sendDataListener = sendDataListener
    }

    /**
     * Removes the stored state and rows of the entity's current package. Parts are removed one by
     * one as they upload.
     */
    fun success(entityId: Long){
        val state = dbMgr.getEntityPackageState(context, entityId)
        state?.let{
            dbMgr.deletePackageState(context, it.id)
            dbMgr.deletePackageRows(context, entityId, it.id)
        }
    }

    /**
     * Clears both the cached archives and the three package tables, dropping any package that was
     * still pending.
     */
    fun reset(){
        val rootDir = File(context.cacheDir, PKG_DIR_NAME)
        if (rootDir.exists()){
            FilesUtil.deleteDirectory(rootDir)
        }
        dbMgr.dropPackageStateTable()
        dbMgr.dropPackagePartsTable()
        dbMgr.dropPackageRowsTable()
    }

    /**
     * Polls the status and persists each value. Sleeps follow 100, 200, … 6400 ms; the next
     * doubling (12800) exceeds 10000, so the delay drops to 500 and then runs 500, 1000, 2000,
     * 4000, 8000 before resetting again.
     */
    private fun getResponse(entity: EntityVersion, pkgFile : File, pkgId : String) : EntityVersion? {
        var delay : Long = 100
        var statusResponse : UploadStatusResponse
        do {
            statusResponse = ServiceManager.getStatus(pkgId)
            dbMgr.updatePackageState(context, pkgId, statusResponse.statusId)
            // Merging failed, so no result will follow; the loop stops without deleting the local
            // archive.
            if (statusResponse.statusId == PackageStatus.MergingError.status) {
                break
            }
            // Once the server has merged the parts, the local archive is no longer needed for a
            // resend, so it is deleted.
            if (statusResponse.statusId >= PackageStatus.Merged.status){
                if (pkgFile.exists()) {
                    File(pkgFile.path).delete()
                }
                if (statusResponse.statusId == PackageStatus.PreProcessingError.status || statusResponse.statusId == PackageStatus.ProcessingError.status) {
                    break
                }
                // Progress is reported only for merged-or-later statuses that are not errors.
                sendDataListener?.onDataProgress(statusResponse.statusId, statusResponse.processed, statusResponse.totalRegs)
            }
            Thread.sleep(delay)
            delay *= 2
            if (delay > 10000){
                delay = 500
            }
        } while (statusResponse.statusId < PackageStatus.Processed.status)

        // Only these two outcomes fetch the result and return a rebuilt entity; any other exit
        // returns null.
        if (statusResponse.statusId == PackageStatus.Processed.status || statusResponse.statusId == PackageStatus.ProcessedWithErrors.status){
            //transformar respuesta a entity
            val response = ServiceManager.getResult(pkgId)
            return updateEntityWithPkgSendEntityData(entity, response)
        } else if (statusResponse.statusId == PackageStatus.MergingError.status || statusResponse.statusId == PackageStatus.PreProcessingError.status || statusResponse.statusId == PackageStatus.ProcessingError.status) {
            dbMgr.deletePackageState(context, pkgId)
            dbMgr.deletePackageRows(context, entity.identity.long, pkgId)
            AMPLogManager.warn("$LOG_TAG - Entidad: ${entity.name} Estado: ${statusResponse.statusId}")
        }
        return null
    }

    /**
     * Returns true only if every given part was confirmed within five minutes. It compares the
     * count with `zipFiles.size`, not `totalParts`, so a resumed send succeeds once all remaining
     * parts go through.
     */
    private fun sendPackages(pkgId : String, zipFiles : Array<FilePart>, totalParts : Int = zipFiles.size) : Boolean{
        // Parts are sent concurrently, so the counter must be thread-safe
        val sendedFiles = AtomicInteger()
        val pool = Executors.newFixedThreadPool(N_THREADS) as ThreadPoolExecutor
        zipFiles.forEach { partFile ->
            pool.execute {
                try {
                    // A confirmed part is deleted from disk and from the store before it is
                    // counted, so a later resume skips it.
                    if (sendPackage(pkgId, partFile, partFile.part, totalParts, MAX_SEND_ATTEMPTS)) {
                        partFile.delete()
                        dbMgr.deletePackagePart(context, partFile.part, pkgId)
                        sendedFiles.incrementAndGet()
                    }
                } catch (e: Exception) {
                    // An exception that outlasts all attempts is only logged, and the part is not
                    // counted.
                    AMPLogManager.error(Global.getStackTraceLog(LOG_TAG, e))
                }
            }
        }

        pool.shutdown()
        try {
            pool.awaitTermination(5, TimeUnit.MINUTES)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        // If the wait timed out, unfinished parts are not counted, and the result is false.
        return sendedFiles.get() == zipFiles.size
    }

    /**
     * Parts are named `<pkgId>.part#<part>.<total>`, so part 2 of 3 is `<pkgId>.part#2.3`. A null
     * reply or null part list counts as success; otherwise the reply must list this part.
     */
    private fun sendPackage(pkgId : String, file : File, part : Int, totalParts : Int, retries : Int) : Boolean{
        for (i in 1..retries) {
            try {
                val statusResponse = ServiceManager.upload("$pkgId.part#$part.$totalParts", file)
                return statusResponse?.parts?.contains(part) ?: true
            } catch (error: Exception) {
                if (i < retries) {
                    continue
                } else {
                    // The last attempt's exception propagates to the pool task in `sendPackages`.
                    throw error
                }
            }
        }
        return false
    }

    /**
     * Returns null for an entity without rows, which makes `send` store and upload nothing.
     */
    private fun convertToPkgSendEntityData(entity : EntityVersion) : PkgSendEntityData?{
        val pkgSendEntityData = PkgSendEntityData(entity.name, entity.identity.long, entity.idEntityVersion.long)
        if (entity.rows != null && entity.rows.size > 0){

            //MAP de campos
            val oplFields = HashMap<String, String>()

            // Lista de Campos BLOB
            val blobFieldNames = arrayListOf<String>()

            var fieldNameIndex = 0
            entity.columns.forEach {
                if (it.fieldType == "BINARY"){
                    blobFieldNames.add(it.name)
                }
                // Columns get aliases in order; with three columns they are a, b and c, and the
                // six hidden fields below then take d to i.
                oplFields.put(getAlias(fieldNameIndex), it.name)
                fieldNameIndex++
            }
            oplFields.put(getAlias(fieldNameIndex++), "\$HDN_DateTime")
            oplFields.put(getAlias(fieldNameIndex++), "\$HDN_XCoord")
            oplFields.put(getAlias(fieldNameIndex++), "\$HDN_YCoord")
            oplFields.put(getAlias(fieldNameIndex++), "\$PK")
            oplFields.put(getAlias(fieldNameIndex++), "\$action_operation")
            oplFields.put(getAlias(fieldNameIndex++), "\$operation_id")
            pkgSendEntityData.fieldNames = oplFields

            val nameFields = HashMap<String, String>()
            // Reverse map from field name to alias, used to key each row's values.
            oplFields.forEach { t, u -> nameFields.put(u, t) }

            val data = ArrayList<HashMap<String?, String>>()

            entity.rows.forEachIndexed { index, row ->
                           val valueHash = HashMap<String?, String>()
                            val operationId = row.getColumnValue("\$operation_id")
                            // `$delete` is left out of the payload; a column without an alias is
                            // stored under a null key.
                            row.columns.filter { it.name != "\$delete" }.forEach {
                                if (blobFieldNames.contains(it.name) && !it.value.isNullOrEmpty()){
                                    var fileExt = FilesUtil.getFileExtension(it.value)
                                    // A non-empty binary value is replaced by
                                    // `<operationId>_<column>.<ext>`, the same name `getBlobFiles`
                                    // gives the matching file inside the archive.
                                    valueHash.put(nameFields[it.name], "${operationId}_${it.name}.${fileExt}")
                                } else {
                                    valueHash.put(nameFields[it.name], it.value)
                                }
                            }
                            // Row states are read by row index. Added becomes "I" and Modified
                            // becomes "U"; other states keep whatever `$action_operation` the row
                            // already had.
                            val rowState = entity.xmlRowState[index] as String
                            if (rowState == "Added") {
                                valueHash.put(nameFields["\$action_operation"], "I")
                            } else if (rowState == "Modified") {
                                valueHash.put(nameFields["\$action_operation"], "U")
                            }
                            data.add(valueHash)
                        }
            @Suppress("UNCHECKED_CAST")
            pkgSendEntityData.rows = data.toTypedArray() as Array<HashMap<String, String>>
            return pkgSendEntityData
        }
        return null
    }

    /**
     * Bijective base-26 in lowercase: 0→"a", 25→"z", 26→"aa" (26/26−1=0 gives "a", 26%26=0 gives
     * "a"), 52→"ba".
     */
    private fun getAlias(i: Int): String {
        return if (i < 0) "" else getAlias(i / 26 - 1) + (i % 26 + 97).toChar()
    }

    private fun createPackageFile(entity : EntityVersion, pkgId : String) : File?{
        val pkgSendEntityData = convertToPkgSendEntityData(entity)
        pkgSendEntityData?.let {
            val tmpJson = JsonHelper.toJson(pkgSendEntityData)
            val rootDir = File(context.cacheDir, PKG_DIR_NAME)
            if (!rootDir.exists()){
                rootDir.mkdirs()
            }
            // The JSON is named after the entity's identity and lives only until compression
            // finishes.
            val jsonFile = File(rootDir, "${entity.identity.string}.json")
            val pkgFile = File(rootDir, "$pkgId.zip")
            try {
                FilesUtil.saveTextFile(jsonFile, tmpJson)
                FilesManager.compress(arrayOf(jsonFile, *getBlobFiles(entity)), pkgFile)
            } finally {
                if (jsonFile.exists()){
                    jsonFile.delete()
                }
            }
            return pkgFile
        }
        return null
    }

    private fun generatePackageId() : String{
        val user = Global.getCurrentUser()
        // Client, login and a random UUID joined by '#', so ids differ across users and calls.
        return  "${user.client}#${user.login}#${UUID.randomUUID()}"
    }

    /**
     * Collects existing files referenced by non-empty binary columns and renames them to match the
     * names written into the JSON rows. Missing files are left out of the archive.
     */
    private fun getBlobFiles(entity: EntityVersion): Array<File> {
        val data = arrayListOf<File>()
        val blobCols = getBlobNames(entity)
        if (entity.rows != null && entity.rows.size > 0) {
            entity.rows.forEach {
                val operationId = it.getColumnValue("\$operation_id")
                it.columns.forEach {
                    if (!it.value.isNullOrEmpty()){
                        if (blobCols.contains(it.name)) {
                            val fileVal = CustomFile(it.value)
                            if (fileVal.exists()){
                                fileVal.setName("${operationId}_${it.name}.${fileVal.extension}")
                                data.add(fileVal)
                            }
                        }
                    }
                }
            }
        }
        return data.toTypedArray()
    }
    private fun getBlobNames(entity : EntityVersion) : Array<String>{
        return entity.columns.filter { it.fieldType == "BINARY" }.map { it.name }.toTypedArray()
    }

    /**
     * Returns a clone whose rows are replaced by those built from the server result; `entity`
     * itself gets no rows added here.
     */
    private fun updateEntityWithPkgSendEntityData(entity : EntityVersion, pkgEntityData : EntityDataResponse) : EntityVersion{
        val clone = entity.clone()
        clone.clearRows()
        val entityData = clone.xmlDataSerialized.entity
        entityData.rows = convertToEntityRows(entity.name, pkgEntityData)
        return clone
    }

    private fun convertToEntityRows(entityName : String, pkgEntityData: EntityDataResponse): ArrayList<EntityRow> {
        val rows = arrayListOf<EntityRow>()
        pkgEntityData.rows.forEach {
            val entityRow = EntityRow(entityName)
            it.forEach {
                if (!it.value.isNullOrEmpty()){
                    // Empty values are skipped, and unknown keys are ignored.
                    when(it.key){
                        "SEI" -> {
                            val pk = it.value
                            // The prefix is added only once, so a key that already starts with it
                            // is kept as is.
                            entityRow.addColumn("\$PK", if (pk.startsWith("SYNCERROR_1SYNCERROR_")) pk else "SYNCERROR_1SYNCERROR_${pk}")
                        }
                        "OT" -> entityRow.addColumn("\$action_operation", it.value)

                        "OI" -> entityRow.addColumn("\$operation_id", it.value)

                        "EDR" -> {
                            // EDR holds a JSON object whose entries each become a column. Values
                            // shaped like yyyy-MM-ddTHH:mm:ss.fff+hh:mm are reformatted first, and
                            // the others are kept as they are.
                            val entityColumns = JsonHelper.fromJson(it.value, HashMap::class.java) as HashMap<*, *>
                            entityColumns.forEach {
                                val colValue = it.value.toString()
                                entityRow.addColumn(it.key.toString(), if (Regex.validate("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{1,3}\\+\\d{2}:\\d{2}\$", colValue)) convertDateTime(it.key.toString(), colValue) else it.value)
                            }
                        }
                        "PK" -> entityRow.addColumn("\$PK", it.value)
                    }
                }
            }
            rows.add(entityRow)
        }
        return rows
    }

    /**
     * `$HDN_DateTime` keeps milliseconds in dd/MM/yyyy form, while other fields drop them. The
     * offset-aware input pattern is used only when the configuration flag is set.
     */
    private fun convertDateTime(fieldName : String, value : String) : String{
        return if (fieldName == "\$HDN_DateTime"){
            DateTime.convertDateTime(value, "yyyy-MM-dd'T'HH:mm:ss.SSS", "dd/MM/yyyy HH:mm:ss.SSS")
        } else {
            if (Configuration.isUseDatetimeOffsetGet()){
                DateTime.convertDateTime(value, "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "dd/MM/yyyy HH:mm:ss")
            } else {
                DateTime.convertDateTime(value, "yyyy-MM-dd'T'HH:mm:ss.SSS", "dd/MM/yyyy HH:mm:ss")
            }
        }
    }

    /**
     * Restores each row's id and `$delete` flag from the stored package rows, matched by operation
     * id; the first match wins, and unmatched rows are left unchanged.
     */
    private fun fillEntityRowColumns(entity: EntityVersion, pkgId: String) {
        val rowsInfo = dbMgr.getPackageRows(context, entity.identity.long, pkgId)
        entity.rows.forEach {
            var rowToUpdate : PackageRow? = null
            for (row in rowsInfo){
                if (row.operationId == it.getColumnValue("\$operation_id")){
                    rowToUpdate = row
                    break
                }
            }
            if (rowToUpdate != null) {
                it.rowId = rowToUpdate.rowId
                it.setColumnValue("\$delete", rowToUpdate.delete.toString())
            }
        }
    }

    /**
     * A `File` that also carries its 1-based part number, used both in the upload name and to
     * delete the stored part.
     */
    private class FilePart(path: String, val part : Int) : File(path)
}
