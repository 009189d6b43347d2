package com.drasalio.zhineng.entity

/** What a login returns and UserManager keeps: the token and the user. */
data class LoginEntity(val token: String, var user: UserX)
