package com.drasalio.zhineng.entity

/** A tapped suggested question, posted on EventBus to be sent. */
class TitleBean(val title: String)
