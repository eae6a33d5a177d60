/*
 * Builds ZXing-embedded scan settings and passes them to an ActivityResult launcher. That launcher
 * must already be registered with the contract from contract(), because launch only forwards the
 * options.
 */
package org.lorvitix.parksute.pda

import androidx.activity.result.ActivityResultLauncher
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

/**
 * Camera-based reading of ticket barcodes using ZXing-embedded. Calling code interacts only via
 * [contract] / [options] / [launch].
 */
object CameraScan {
    /** Barcode formats accepted by the camera scanner. */
    private val FORMATS = listOf(
        "CODE_128", "CODE_39", "CODE_93", "ITF",
        "EAN_13", "EAN_8", "UPC_A",
        "QR_CODE", "DATA_MATRIX",
    )

    /** Scanner configuration: prompt, beep on success, free orientation, no barcode image. */
    fun options(): ScanOptions = ScanOptions().apply {
        // Decoding is limited to the formats listed in FORMATS, so a ticket in any other symbology
        // is not reported.
        setDesiredBarcodeFormats(FORMATS)
        setPrompt("Point at the ticket")
        setBeepEnabled(true)
        setOrientationLocked(false)
        setBarcodeImageEnabled(false)
    }

    /** ActivityResult contract for launching the camera scanner. */
    fun contract(): ScanContract = ScanContract()

    /** Convenience: set up [options] and launch using the given [launcher]. */
    fun launch(launcher: ActivityResultLauncher<ScanOptions>) {
        // options() builds a new ScanOptions on every call, so nothing carries over between scans.
        launcher.launch(options())
    }
}
