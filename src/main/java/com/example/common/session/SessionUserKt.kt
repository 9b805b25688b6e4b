/*
 * Returns a copy of the authenticated SessionUser with pwd masked and roleCodes cleared. With no
 * SessionUser principal, it returns a placeholder with id -1 and account "system". Either way the
 * result is non-null.
 */
@file:JvmName("SessionUserKt")

package com.example.common.session

import org.springframework.security.core.context.SecurityContextHolder

/**
 * 取当前登录用户信息
 */
fun getCurrentUser(): SessionUser {
    return if (SecurityContextHolder.getContext().authentication != null && SecurityContextHolder.getContext().authentication.principal is SessionUser) {
        val principal = SecurityContextHolder.getContext().authentication.principal
        // Editing a clone leaves the principal stored in the security context unchanged.
        val sessionUser = (principal as SessionUser).clone()
        sessionUser.pwd = "******"
        sessionUser.roleCodes = listOf()
        sessionUser
    } else {
        val sessionUser = SessionUser()
        sessionUser.id = -1
        sessionUser.name = "定时任务/系统"
        sessionUser.account = "system"
        sessionUser
    }
}
