package com.drasalio.zhineng.entity.event

/** Asks MainActivity to show the tab at [index]. */
class MainViewPagerEvent(val index: Int)
