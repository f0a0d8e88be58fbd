package com.syneno.function.task

/** The download task of the download core, under this package's name. */
typealias DownloadTask = com.syneno.function.downloadcore.DownloadTask
