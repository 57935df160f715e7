package cn.tortania.app

import androidx.activity.result.contract.ActivityResultContracts

/** BackupDialog's export target: the system picker creates a zip file the user names. */
internal class LocalBackupDestination : ActivityResultContracts.CreateDocument("application/zip")

/** BackupDialog's restore source: the system picker opens an existing backup file. */
internal class LocalBackupDocument : ActivityResultContracts.OpenDocument()
