/*
 * Keeps the search history as one JSON string under HISTORY_KEY in the default MMKV store. Every
 * read decodes the list afresh, and search rewrites the whole list. historyKeywordList is set only
 * by getHistory and search.
 */
package com.drasalio.zhineng.viewmodel

import androidx.lifecycle.MutableLiveData
import com.drasalio.zhineng.base.BaseViewModel
import com.drasalio.zhineng.base.IView
import com.drasalio.zhineng.entity.KeywordBean
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV

/** Role search: the search history kept on this device (newest first) and the server's hot keywords. */
class SearchViewModel(view: IView) : BaseViewModel(view) {
    val historyKeywordList = MutableLiveData<MutableList<KeywordBean>>()

    private val kv get() = MMKV.defaultMMKV()

    /**
     * When the key is missing, the result is an empty ArrayList. The TypeToken names ArrayList, so
     * Gson builds a list that search can edit in place.
     */
    private fun readHistory(): MutableList<KeywordBean> =
        kv.decodeString(HISTORY_KEY)?.let {
            Gson().fromJson<MutableList<KeywordBean>>(it, object : TypeToken<ArrayList<KeywordBean>>() {}.type)
        } ?: ArrayList()

    fun getHistory() {
        historyKeywordList.value = readHistory()
    }

    /** Records [keyword] first in the history, once. */
    fun search(keyword: String) {
        // Trimming first makes " 奶茶 " and "奶茶" the same entry. removeAll then drops any earlier
        // copy, so searching a, b, a leaves [a, b].
        val word = keyword.trim()
        if (word.isEmpty()) return
        val list = readHistory()
        list.removeAll { it.keyword == word }
        list.add(0, KeywordBean(word))
        kv.encode(HISTORY_KEY, Gson().toJson(list))
        historyKeywordList.value = list
    }

    fun clearHistory() {
        kv.remove(HISTORY_KEY)
    }

    fun getHotKeyword(callback: (List<KeywordBean>) -> Unit) =
        launch({ apiService.getHotKeyword() }, callback, false)

    companion object {
        private const val HISTORY_KEY = "role_search_history"
    }
}
