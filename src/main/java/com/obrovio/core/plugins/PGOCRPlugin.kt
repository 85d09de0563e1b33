/*
 * Bridges a Cordova "GetTextFromImage" call to ML Kit text recognition. The image comes either
 * from a path in the JSON request or from a freshly taken camera photo. execute hands the request
 * to a pool thread. A non-empty existing path goes straight to recognition. Otherwise camera
 * permission is checked and requested if needed, then the system or custom camera is launched to
 * write into cameraImageFile. onRequestPermissionResult and onActivityResult resume the flow
 * through the shared fields textFromImageRequest, currentPermissionCode and cameraImageFile, so
 * these must be set before the prompt or launch, and results return as nested block, line and
 * element text.
 */
package com.obrovio.core.plugins

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import com.obrovio.core.globals.Global
import com.obrovio.core.globals.Path
import com.obrovio.core.managers.LanguageManager
import com.obrovio.core.util.FilesUtil
import com.obrovio.gui.camera.CameraActivity
import com.obrovio.utils.serializer.JsonHelper
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import org.apache.cordova.CallbackContext
import org.json.JSONArray
import java.io.File
import java.io.IOException

class PGOCRPlugin : BasePlugin() {

    /**
     * Request codes for startActivityForResult; onActivityResult routes on them, so these three
     * must stay distinct from each other.
     */
    private val CODE_SYSTEM_CAMERA = 1000
    private val CODE_CUSTOM_CAMERA = 1001
    private val CODE_APPLICATION_SETTINGS = 1002

    /**
     * Numeric codes passed to sendErrorResponse so the caller can tell a refused camera permission
     * from a missing input file.
     */
    enum class OCRError(val code: Int) {
        CameraPermissionDenied(100),
        FileNotFound(101)
    }

    /**
     * Tags which flow a permission prompt belongs to; it is stored in currentPermissionCode and
     * checked when the user returns from the settings screen.
     */
    private val CODE_PERMISSION_GET_IMAGE = 1000

    /**
     * Zero means no pending permission flow; it is set only when a camera permission request is
     * issued.
     */
    private var currentPermissionCode = 0
    /**
     * Assigned just before either camera is launched and read in onActivityResult, so it is
     * initialized by the time a camera result arrives.
     */
    private lateinit var cameraImageFile: File
    /**
     * Request saved while permission is asked, then replayed once it is granted; it is assigned
     * only on the branch where permission was missing.
     */
    private var textFromImageRequest: GetTextFromImageRequest? = null

    override fun execute(action: String?, args: JSONArray?, callbackContext: CallbackContext?): Boolean {
        // Stored on the instance because the permission and activity-result callbacks reply
        // through this context, not through a parameter.
        this.callbackContext = callbackContext

        if (action != null) {
            Log.d("Plugin", action)
            // Only exceptions raised before the work is queued reach this catch, since parsing and
            // recognition run on the thread pool with their own handler; any other or null action
            // returns false.
            try {
                if (action == "GetTextFromImage") {
                    getTextFromImage(action, args, callbackContext)
                    return true
                }
            } catch (ex: Exception) {
                error(callbackContext, action, ex)
            }
        }

        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // Both camera paths write to cameraImageFile; a cancelled or failed capture replies with a
        // null result instead of an error.
        if (requestCode == CODE_SYSTEM_CAMERA || requestCode == CODE_CUSTOM_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                recognizeText(this.callbackContext, cameraImageFile)
            } else {
                sendNullResult(this.callbackContext)
            }
        } else if (requestCode == CODE_APPLICATION_SETTINGS) {
            if (currentPermissionCode == CODE_PERMISSION_GET_IMAGE) {
                if (hasCameraPermission()) {
                    getTextFromImage(textFromImageRequest)
                } else {
                    sendCameraPermissionError()
                }
            } else {
                sendNoResult(this.callbackContext)
            }
        }
    }

    override fun onRequestPermissionResult(requestCode: Int, permissions: Array<String?>?, grantResults: IntArray?) {
        if (permissions != null) {
            var i = 0
            // Only the CAMERA entry matters, and grantResults is read at the same index as
            // permissions.
            while (i < permissions.size) {
                if (permissions[i] == Manifest.permission.CAMERA) {
                    if (grantResults!![i] == PackageManager.PERMISSION_GRANTED) {
                        getTextFromImage(textFromImageRequest)
                    } else {
                        sendCameraPermissionError()
                    }
                }
                i++
            }
            Global.logPermission(permissions, grantResults)
        }
    }

    /**
     * An empty or missing first argument leaves request null, which the next overload treats as a
     * system camera capture; for example {"path":"","isCustomCamera":true} has an empty path, so
     * the custom camera opens once permission is held.
     */
    private fun getTextFromImage(action: String, args: JSONArray?, callbackContext: CallbackContext?) {
        cordova.threadPool.execute {
            try {
                var request: GetTextFromImageRequest? = null
                val strJson = args?.optString(0)
                if (!TextUtils.isEmpty(strJson)) {
                    request = JsonHelper.fromJson(strJson, GetTextFromImageRequest::class.java) as GetTextFromImageRequest
                }

                getTextFromImage(request)
            } catch (ex: Exception) {
                error(callbackContext, action, ex)
            }
        }
    }

    private fun getTextFromImage(request: GetTextFromImageRequest?) {
        // A non-empty path bypasses the camera and the permission check entirely; a path that
        // FilesUtil reports missing yields error code 101.
        if (request != null && !TextUtils.isEmpty(request.path)) {
            if (FilesUtil.exists(request.path)) {
                val file = File(request.path)
                recognizeText(this.callbackContext, file)
            } else {
                sendErrorResponse(this.callbackContext, OCRError.FileNotFound.code, "File not found")
            }
            return
        }

        if (!hasCameraPermission()) {
            // Ask permission
            textFromImageRequest = request
            currentPermissionCode = CODE_PERMISSION_GET_IMAGE
            requestCameraPermission(currentPermissionCode)
        } else {
            if (request != null && request.isCustomCamera) {
                getImageFromCustomCamera()
            } else {
                getImageFromSystemCamera()
            }
        }
    }

    private fun getImageFromSystemCamera() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The camera app is told through EXTRA_OUTPUT to write the photo to this file's URI; the
        // result intent is never read, only the file.
        cameraImageFile = createCameraImageFile()

        val context = this.activity.applicationContext
        val uri = FilesUtil.getUriForFile(context, cameraImageFile)
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        showProgressDialog(LanguageManager.getText("Camera"), LanguageManager.getText("OpeningCamera"))
        // startActivityForResult returns without waiting for the photo, so the progress dialog
        // only covers the launch; finally closes it even if launching throws.
        try {
            cordova.startActivityForResult(this, takePictureIntent, CODE_SYSTEM_CAMERA)
        } finally {
            dismissProgressDialog()
        }
    }

    private fun getImageFromCustomCamera() {
        showProgressDialog(LanguageManager.getText("Camera"), LanguageManager.getText("OpeningCamera"))
        val intent = Intent(this.activity, CameraActivity::class.java)
        cameraImageFile = createCameraImageFile()
        // The target path travels as the "imagePath" extra, and onActivityResult later reads
        // cameraImageFile rather than anything returned in an intent.
        intent.putExtra("imagePath", cameraImageFile.path)
        cordova.startActivityForResult(this, intent, CODE_CUSTOM_CAMERA)
        dismissProgressDialog()
    }

    /**
     * The name is the current millisecond clock value, such as 1234567890123.jpg, inside the
     * temporary directory, which is created first; two calls in the same millisecond produce the
     * same name.
     */
    private fun createCameraImageFile(): File {
        val parent = Path.getTemporaryDir()
        FilesUtil.createDirectory(parent, false)
        val time = System.currentTimeMillis().toString()
        val fileName = "$time.jpg"
        return File(parent, fileName)
    }

    /**
     * The image is decoded through a content URI from FilesUtil rather than the raw path;
     * InputImage.fromFilePath can throw IOException if the file cannot be read.
     */
    private fun recognizeText(callbackContext: CallbackContext, file: File) {
        val context = this.activity.applicationContext
        val uri = FilesUtil.getUriForFile(context, file)
        val image = InputImage.fromFilePath(context, uri)
        recognizeText(callbackContext, image)
    }

    @Throws(IOException::class)
    private fun recognizeText(callbackContext: CallbackContext, uri: Uri) {
        val context = this.activity.applicationContext
        val image = InputImage.fromFilePath(context, uri)
        recognizeText(callbackContext, image)
    }

    /**
     * process returns a Task at once, and its listeners, which Play services Tasks run on the main
     * thread by default, send the reply and close the progress dialog. A new Latin-script
     * recognizer is created per call and closed in the complete listener, which fires after either
     * success or failure.
     */
    private fun recognizeText(callbackContext: CallbackContext, image: InputImage) {
        cordova.threadPool.execute {
            val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
            val title = LanguageManager.getText("RecognizeTextTitle")
            val message = LanguageManager.getText("RecognizeTextMessage")
            showProgressDialog(title, message)
            val task: Task<Text> = recognizer.process(image)
            task.addOnSuccessListener { result ->
                val response = GetTextFromImageResponse(result.text)
                // Each TextBlock and TextLine receives its list before the list is filled; because
                // the same list instance is shared, later adds to blockLines and elements populate
                // the objects already built.
                for (block in result.textBlocks) {
                    val blockText: String = block.text
                    val blockLines = ArrayList<TextLine>()
                    val textBlock = TextBlock(blockText, blockLines)
                    for (line in block.lines) {
                        val lineText: String = line.text
                        val elements = ArrayList<String>()
                        val textLine = TextLine(lineText, elements)
                        for (element in line.elements) {
                            val elementText: String = element.text
                            elements.add(elementText)
                        }
                        blockLines.add(textLine)
                    }
                    response.blocks.add(textBlock)
                }
                val objResponse = getJsonObject(response)
                callbackContext.success(objResponse)

                dismissProgressDialog()
            }.addOnFailureListener { e ->
                error(callbackContext, "GetTextFromImage", e)
                dismissProgressDialog()
            }.addOnCompleteListener {
                recognizer.close()
            }
        }
    }

    private fun hasCameraPermission(): Boolean {
        return hasPermission(Manifest.permission.CAMERA)
    }

    /**
     * Runs on the UI thread; the never-ask dialog carries CODE_APPLICATION_SETTINGS so its return
     * lands in the settings branch of onActivityResult.
     */
    private fun requestCameraPermission(requestCode: Int) {
        activity.runOnUiThread {
            requestPermission(Manifest.permission.CAMERA, requestCode, null,
                getNeverAskPermissionDialog(
                    LanguageManager.getText("NeverAskCameraPermissionTitle"),
                    LanguageManager.getText("NeverAskCameraPermissionMessage"),
                    CODE_APPLICATION_SETTINGS
                )
            )
        }
    }

    private fun sendCameraPermissionError() {
        sendErrorResponse(this.callbackContext, OCRError.CameraPermissionDenied.code, "Camera permission denied")
    }

    /**
     * Deserialized from the first JS argument; a non-empty path selects file mode, and
     * isCustomCamera picks CameraActivity over the system camera app.
     */
    data class GetTextFromImageRequest(val path: String, val isCustomCamera: Boolean)

    /**
     * Serialized by getJsonObject: text is the full recognized string and blocks holds its block,
     * line and element breakdown.
     */
    data class GetTextFromImageResponse(val text: String, val blocks: MutableList<TextBlock> = ArrayList())

    data class TextBlock(val text: String, val lines: MutableList<TextLine>)

    data class TextLine(val text: String, val elements: MutableList<String>)
}
