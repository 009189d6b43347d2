package com.drasalio.zhineng.entity

/** A page of favourites. */
data class CollectListBean(val list: List<Collect>)
