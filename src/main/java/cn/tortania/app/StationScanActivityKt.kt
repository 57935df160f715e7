package cn.tortania.app

import com.journeyapps.barcodescanner.ScanOptions

/**
 * Scans QR codes only, with no prompt text or beep, in the themed StationScanActivity.
 */
fun stationScanOptions() =
    ScanOptions()
        .setCaptureActivity(StationScanActivity::class.java)
        .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
        .setPrompt("")
        .setBeepEnabled(false)
        .setOrientationLocked(true)
