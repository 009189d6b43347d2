package com.drasalio.zhineng.entity

/** A finished picture in a list: its image and a smaller copy (cckImgPath) for thumbnails. */
data class PicDetailBean(
    val id: Int,
    val imagePath: String,
    val cckImgPath: String?,
    val prompt: String?
)

/** A page of pictures; a page shorter than [limit] is the last one. */
data class PicListBean(val list: List<PicDetailBean>, val limit: Int)

/** A square label (a tab of the picture square). */
data class PicLabelBean(val id: Int, val name: String)

/**
 * A generation task or a square picture. status: 0 queued, 2 drawing, 1 done (imagePath set).
 * type 2 is a picture of the square's own, shown without its style and prompt. ratio is the frame id.
 */
data class PicTaskBean(
    val id: Int,
    val status: Int,
    val imagePath: String?,
    val prompt: String,
    val ratio: Int,
    val type: Int,
    val styleBean: PicStyleBean
)
