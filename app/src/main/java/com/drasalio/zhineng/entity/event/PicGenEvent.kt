package com.drasalio.zhineng.entity.event

/** A picture task's state for MainActivity's badge: 0 running, 1 done, anything else failed. */
class PicGenEvent(val state: Int)
