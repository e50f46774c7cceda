/*
 * Switches the device's camera torch on and off, choosing the API by Android version. Below M,
 * initialize opens the legacy Camera and saves its current flash mode. flashOn and flashOff then
 * rewrite the parameters and start or stop the preview, and release puts the saved mode back
 * before freeing the camera. From M on, initialize picks a flash-capable camera id and the toggles
 * call CameraManager.setTorchMode. initialize must run first, and every public method synchronizes
 * on the instance.
 */
package com.dorderen.translator.jinh

import android.annotation.TargetApi
import android.content.ContentValues.TAG
import android.content.Context
import android.hardware.Camera
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.util.Log

open class FlashController {
    private var camera: Camera? = null
    private var parameters: Camera.Parameters? = null

    /**
     * Flash mode read at initialize on the legacy path, written back by release.
     */
    private var flashMode: String? = null
    /**
     * Stays null when no camera reports a flash, which makes both toggles do nothing on M and
     * above.
     */
    private var cameraId: String? = null
    private var cameraManager: CameraManager? = null

    /**
     * Does nothing on M and above, since camera is set only on the legacy path.
     */
    @Synchronized
    fun release() {
        if (camera != null) {
            parameters!!.flashMode = flashMode
            camera!!.parameters = parameters
            camera!!.release()
            camera = null
        }
    }

    @Synchronized
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Throws(CameraAccessException::class)
    fun initialize(context: Context) {
        // device < M
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            camera = Camera.open()

            camera?.let {
                parameters = it.parameters
                flashMode = parameters!!.flashMode
            }

            // Falls back to off so that release always has a mode to restore.
            if(flashMode==null) flashMode = Camera.Parameters.FLASH_MODE_OFF
        }
        // device >= M
        else {
            if (cameraManager == null)
                cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

            val manager = cameraManager!!

            // Breaks at the first id whose characteristics report a flash.
            for(id in manager.cameraIdList) {
                val cameraCharacteristics = manager.getCameraCharacteristics(id)
                val hasFlash = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)!!

                if (hasFlash) {
                    cameraId = id
                    break
                }
            }
        }
    }

    @Synchronized
    open fun flashOff() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (camera != null) {
                parameters!!.flashMode = Camera.Parameters.FLASH_MODE_OFF
                camera!!.parameters = parameters
                camera!!.stopPreview()
            }
        } else {
            if (cameraManager != null && cameraId != null) {
                try {
                    // Failures are only logged, so the caller gets no error.
                    cameraManager!!.setTorchMode(cameraId!!, false)
                } catch (e: CameraAccessException) {
                    Log.e(TAG, "flash off error")
                    e.printStackTrace()
                }
            }
        }
    }

    @Synchronized
    open fun flashOn() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (camera != null) {
                parameters!!.flashMode = Camera.Parameters.FLASH_MODE_TORCH
                camera!!.parameters = parameters
                camera!!.startPreview()
            }
        } else {
            if (cameraManager != null && cameraId != null) {
                try {
                    cameraManager!!.setTorchMode(cameraId!!, true)
                } catch (e: CameraAccessException) {
                    Log.e(TAG, "flash on error")
                    e.printStackTrace()
                }
            }
        }
    }

}
