package com.drasalio.zhineng.utils

import android.content.Context
import cn.jiguang.imui.commons.ImageLoader

/** The chat list's image loader; the message holders load their avatars with Glide themselves. */
class MyImageLoader(val context: Context) : ImageLoader
