/*
 * A record of one tutorial whose fields can all be changed; because it is Serializable, every
 * field has to stay serializable. Text and colour are nullable so that either a string or a
 * resource id can be given. resImgId starts at -1, while the video strings start empty instead of
 * null.
 */
package com.syneno.bean

import java.io.Serializable

/**
 * One tutorial: texts (plain or as resource ids), tone colour, icon and preview image, and its video
 * (remote url, local path once downloaded into dir/fileNameMd5, and the video size).
 */
class TutorialLocalDataBean : Serializable {
    var id: String? = null
    var type: Int = 0
    var title: String? = null
    var detailed: String? = null
    var titleResId: Int? = null
    var detailedResId: Int? = null
    var color: Int? = null
    var resIconId: Int = 0
    var resImgId: Int = -1
    var videoWidth: Int = 0
    var videoHeight: Int = 0
    var defaultSmallImgUrl: String? = null
    var defaultBigImgUrl: String? = null
    var url: String = ""
    var path: String = ""
    var dir: String = ""
    var fileNameMd5: String = ""
}
