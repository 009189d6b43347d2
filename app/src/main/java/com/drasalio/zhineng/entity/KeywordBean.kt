package com.drasalio.zhineng.entity

/** A search keyword: a hot one from the server or one from the local search history. */
data class KeywordBean(val keyword: String = "")
