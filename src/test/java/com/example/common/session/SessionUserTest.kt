/*
 * Tests SessionUser as a Spring Security principal and tests getCurrentUser. Every sign-in builds
 * a fresh DaoAuthenticationProvider around the shared user. The AfterEach hook clears the thread's
 * security context, so one test's authentication never leaks into another.
 */
package com.example.common.session

import com.example.common.enums.ValidStatus
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.springframework.security.authentication.DisabledException
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.authentication.dao.DaoAuthenticationProvider
import org.springframework.security.core.Authentication
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.core.userdetails.UserDetailsService
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder

class SessionUserTest {
    /**
     * Cost factor 4 keeps BCrypt hashing quick in tests.
     */
    private val encoder = BCryptPasswordEncoder(4)

    /**
     * JUnit 5 makes a new test instance for each test method, so status changes made in one test
     * do not carry into another.
     */
    private val user = SessionUser().apply {
        id = 7; name = "张三"; account = "zhangsan"; pwd = encoder.encode("123456")
        roleCodes = listOf("ADMIN", "WAREHOUSE"); status = ValidStatus.启用
    }

    private fun signIn(): Authentication {
        val provider = DaoAuthenticationProvider(UserDetailsService { user })
        provider.setPasswordEncoder(encoder)
        return provider.authenticate(UsernamePasswordAuthenticationToken("zhangsan", "123456"))
    }

    @AfterEach
    fun clear() = SecurityContextHolder.clearContext()

    @Test
    fun `启用的用户登录成功，权限即角色编码；禁用的被拒绝`() {
        val auth = signIn()
        assertSame(user, auth.principal)
        assertEquals(listOf("ADMIN", "WAREHOUSE"), auth.authorities.map { it.authority })

        // Both 禁用 and a null status are rejected, so only 启用 counts as enabled.
        user.status = ValidStatus.禁用
        assertThrows(DisabledException::class.java) { signIn() }
        user.status = null
        assertThrows(DisabledException::class.java) { signIn() }
    }

    @Test
    fun `getCurrentUser 返回脱敏副本，未登录时返回系统用户`() {
        SecurityContextHolder.getContext().authentication = signIn()
        val current = getCurrentUser()
        // The current user is a masked copy, while lines below confirm the original keeps its
        // roles and its real hash.
        assertEquals(listOf(7L, "张三", "zhangsan", "******"), listOf(current.id, current.name, current.account, current.pwd))
        assertEquals(listOf<String>(), current.roleCodes)
        assertEquals(listOf("ADMIN", "WAREHOUSE"), user.roleCodes)
        assertEquals(true, encoder.matches("123456", user.pwd))

        SecurityContextHolder.clearContext()
        val system = getCurrentUser()
        // These are the system fallback values returned when nothing is authenticated.
        assertEquals(listOf(-1L, "system", "定时任务/系统"), listOf(system.id, system.account, system.name))
    }
}
