package com.drasalio.zhineng.entity.event

/** Posted sticky when the role [id] (a RoleItemBean id) was added to the user's roles. */
class AddRoleEvent(val id: Int)
