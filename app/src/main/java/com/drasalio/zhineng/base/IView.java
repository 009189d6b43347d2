package com.drasalio.zhineng.base;

import kotlinx.coroutines.CoroutineScope;

/** What a view model needs of its screen: a scope for its work, the loading dialog and failures. */
public interface IView {
    CoroutineScope getLife();

    boolean isActive();

    void showLoading(String msg);

    void showLoading();

    void hideLoading();

    void onRequestFailed(int code, String msg);
}
