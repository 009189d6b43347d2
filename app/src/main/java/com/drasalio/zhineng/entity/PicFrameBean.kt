package com.drasalio.zhineng.entity

/** A picture frame (aspect ratio); the server knows each id's pixel size. */
data class PicFrameBean(val id: Int, val name: String) {
    companion object {
        fun getList(): MutableList<PicFrameBean> = arrayListOf(
            PicFrameBean(1, "1:1"),
            PicFrameBean(2, "3:4"),
            PicFrameBean(3, "4:3"),
            PicFrameBean(4, "9:16"),
            PicFrameBean(5, "16:9")
        )
    }
}
