/*
 * Supplies the list of tutorial entries, built from seven fixed local entries and an online list
 * kept by `OnlineDataManager`. Until `onDataChanged` has run, the local defaults are served as
 * they are. Each data change rebuilds `onlineTutorials` from the manager's current list; for every
 * default, the online entry with the same id is filled in from it, or the default is appended when
 * no such entry exists. `register` subscribes to changes and builds the list at once, so readers
 * see merged data from that point on.
 */
package com.syneno.function.tutorial

import com.android.absbase.utils.ResourceUtils
import com.syneno.R
import com.syneno.bean.TutorialLocalDataBean
import com.syneno.function.store.OnlineDataManager
import java.util.concurrent.CopyOnWriteArrayList

object TutorialManager : OnlineDataManager.DataChangeListener {

    /**
     * Ids that link each default to an online entry in `mergeTutorial` and `getTutorialById`.
     */
    private const val idAgeCamera = "201"
    private const val idFilter = "202"
    private const val idGrid = "203"
    private const val idPrivateAlbum = "204"
    private const val idMakeup = "205"
    private const val idMuscle = "206"
    private const val idTattoo = "207"

    /**
     * All defaults share type 9 and a 576×640 video size; the colour is resolved once, when the
     * object is first accessed.
     */
    private val ageCameraBean = TutorialLocalDataBean().apply {
        id = idAgeCamera
        type = 9
        titleResId = R.string.guide_age_camera_title
        detailedResId = R.string.guide_age_camera_detailed
        color = ResourceUtils.getColor(R.color.fun_tone_theme)
        resIconId = R.drawable.icon_edit_theme
        resImgId = R.drawable.guide_age_camera
        videoWidth = 576
        videoHeight = 640
    }

    private val filterBean = TutorialLocalDataBean().apply {
        id = idFilter
        type = 9
        titleResId = R.string.guide_filter_title
        detailedResId = R.string.guide_filter_detailed
        color = ResourceUtils.getColor(R.color.fun_tone_crop)
        resIconId = R.drawable.icon_edit_size
        resImgId = R.drawable.guide_filter
        videoWidth = 576
        videoHeight = 640
    }

    private val gridBean = TutorialLocalDataBean().apply {
        id = idGrid
        type = 9
        titleResId = R.string.guide_grid_title
        detailedResId = R.string.guide_grid_detailed
        color = ResourceUtils.getColor(R.color.fun_tone_trim)
        resIconId = R.drawable.icon_edit_trim
        resImgId = R.drawable.guide_puzzle
        videoWidth = 576
        videoHeight = 640
    }

    private val privateAlbumBean = TutorialLocalDataBean().apply {
        id = idPrivateAlbum
        type = 9
        titleResId = R.string.guide_private_album_title
        detailedResId = R.string.guide_private_album_detailed
        color = ResourceUtils.getColor(R.color.fun_tone_music)
        resIconId = R.drawable.icon_edit_music
        resImgId = R.drawable.guide_album
        videoWidth = 576
        videoHeight = 640
    }

    private val makeupBean = TutorialLocalDataBean().apply {
        id = idMakeup
        type = 9
        titleResId = R.string.guide_sticker_makeup_title
        detailedResId = R.string.guide_sticker_makeup_detailed
        color = ResourceUtils.getColor(R.color.fun_tone_format)
        resIconId = R.drawable.icon_edit_size
        resImgId = R.drawable.guide_makeups
        videoWidth = 576
        videoHeight = 640
    }

    private val muscleBean = TutorialLocalDataBean().apply {
        id = idMuscle
        type = 9
        titleResId = R.string.guide_sticker_muscle_title
        detailedResId = R.string.guide_sticker_muscle_tetialed
        color = ResourceUtils.getColor(R.color.fun_tone_sticker)
        resIconId = R.drawable.icon_edit_sticker
        resImgId = R.drawable.guide_muscle
        videoWidth = 576
        videoHeight = 640
    }

    private val tattooBean = TutorialLocalDataBean().apply {
        id = idTattoo
        type = 9
        titleResId = R.string.guide_sticker_tattoo_title
        detailedResId = R.string.guide_sticker_tattoo_desc
        color = ResourceUtils.getColor(R.color.fun_tone_text)
        resIconId = R.drawable.icon_edit_font
        resImgId = R.drawable.guide_tattoo
        videoWidth = 576
        videoHeight = 640
    }

    /**
     * Order here sets the order in which missing defaults are appended after the online entries.
     */
    private val defaultTutorials = CopyOnWriteArrayList(
            arrayOf<TutorialLocalDataBean>(
                    ageCameraBean,
                    filterBean,
                    gridBean,
                    privateAlbumBean,
                    makeupBean,
                    muscleBean,
                    tattooBean
            ))
    /**
     * Replaced on each data change; stays empty before the first change.
     */
    private val onlineTutorials: MutableList<TutorialLocalDataBean> = CopyOnWriteArrayList()


    /**
     * Adds the listener and then rebuilds immediately, so data already present before registering
     * is used too.
     */
    fun register() {
        OnlineDataManager.getInstance().addDataChangeListener(this)
        onDataChanged()
    }

    /**
     * Falls back to the defaults only while the online list is empty; after any rebuild it holds
     * at least one entry per default id.
     */
    fun getTutorials(): List<TutorialLocalDataBean> = if (onlineTutorials.size == 0)
        defaultTutorials
    else
        onlineTutorials


    fun getTutorialById(id: String): TutorialLocalDataBean? {
        // Returns the first entry with a matching id, or null if none matches.
        return getTutorials().firstOrNull { it.id == id }
    }

    /**
     * Fills gaps in the online entry from the default with the same id, changing the online object
     * in place; mismatched ids leave it untouched.
     */
    private fun mergeTutorial(localGuide: TutorialLocalDataBean, defaultGuide: TutorialLocalDataBean) {
        if (localGuide.id != defaultGuide.id) {
            return
        }
        // Text and colour are copied only when missing, so values supplied online win.
        if (localGuide.title.isNullOrEmpty()) {
            localGuide.title = defaultGuide.title
        }
        if (localGuide.detailed.isNullOrEmpty()) {
            localGuide.detailed = defaultGuide.detailed
        }
        if (localGuide.titleResId == null) {
            localGuide.titleResId = defaultGuide.titleResId
        }
        if (localGuide.detailedResId == null) {
            localGuide.detailedResId = defaultGuide.detailedResId
        }
        if (localGuide.color == null) {
            localGuide.color = defaultGuide.color
        }
        // Video size from the default overrides the online size whenever the default is positive,
        // which holds for all seven defaults.
        if (defaultGuide.videoWidth > 0) {
            localGuide.videoWidth = defaultGuide.videoWidth
        }
        if (defaultGuide.videoHeight > 0) {
            localGuide.videoHeight = defaultGuide.videoHeight
        }
        // Icon and image are always taken from the default, whatever the online entry holds.
        localGuide.resIconId = defaultGuide.resIconId
        localGuide.resImgId = defaultGuide.resImgId
    }

    override fun onDataChanged() {
        onlineTutorials.clear()

        // The list is copied before use, but its elements are shared, so the merge below modifies
        // the manager's objects.
        val tutorialList = OnlineDataManager.getInstance().localTutorialList
        val tutorials = tutorialList.toList()
        if (!tutorials.isEmpty()) {
            onlineTutorials.addAll(tutorials)
        }
        defaultTutorials.forEach {
            // Only the first online entry with a matching id is merged; e.g. with online entries
            // 202 and 999, 202 is filled from the filter default, and 201 and 203–207 are appended
            // after 999.
            onlineTutorials.firstOrNull { bean -> bean.id == it.id }.let { onlineItem ->
                if (onlineItem != null) {
                    mergeTutorial(onlineItem, it)
                } else {
                    onlineTutorials.add(it)
                }
            }
        }
    }
}
