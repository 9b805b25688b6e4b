/*
 * Holds a logged-in user's profile and exposes it to Spring Security through UserDetails. Role
 * codes become authorities, account is the username and pwd the password. Only status decides
 * whether the account is enabled, and the expiry and lock checks always pass. The lists start
 * empty rather than null. clone gives a shallow copy that getCurrentUser edits to hide fields.
 */
package com.example.common.session

import com.example.common.enums.UserType
import com.example.common.enums.ValidStatus
import org.springframework.security.core.GrantedAuthority
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.core.userdetails.UserDetails

/**
 * 登录用户信息对象
 */
class SessionUser: UserDetails, Cloneable{
    /**
     * 用户ID
     */
    var id: Long? = null

    /**
     * 用户名
     */
    var name: String? = null

    /**
     * 登录帐号
     */
    var account: String? = null

    /**
     * 手机号
     */
    var phone: String? = null

    /**
     * 登录密码
     */
    var pwd: String? = null

    /**
     * 帐号状态
     */
    var status: ValidStatus? = null

    /**
     * 删除标记
     */
    var deleteFlag: Boolean? = null

    /**
     * 角色编码集合
     */
    var roleCodes: List<String> = listOf()

    /**
     * 角色id集合
     */
    var roleIds: List<Long> = listOf()
    /**
     * 客户Id集合
     */
    var customerId :List<Long> = listOf()
    /**
     * 仓库id集合
     */
    var warehouseIds :List<Long> = listOf()

    /**
     * 用户类型(仓库人员,客商人员)
     */
    var userType: UserType? = null

    var token: String? = null

    /**
     * 用户操作的菜单
     */
    var menus: List<Node> = listOf()

    /**
     * 返回用户所有权限
     *
     * @return 权限信息
     */
    override fun getAuthorities(): Collection<GrantedAuthority> {
        // Each role code becomes one authority. Empty roleCodes yields none, as in every copy
        // getCurrentUser returns.
        val ret = ArrayList<GrantedAuthority>()
        ret.addAll(roleCodes.map { SimpleGrantedAuthority(it) })
        return ret
    }

    /**
     * 账户密码
     *
     * @return 密码
     */
    override fun getPassword(): String {
        // Throws NullPointerException if pwd was never set, as in getCurrentUser's placeholder
        // user.
        return this.pwd!!
    }

    /**
     * 账户名称
     *
     * @return 账户名称
     */
    override fun getUsername(): String {
        return this.account!!
    }

    /**
     * 账户是否未过期
     *
     * @return true-未过期
     */
    override fun isAccountNonExpired(): Boolean {
        return true
    }

    /**
     * 帐户是否被冻结
     *
     * @return true-未冻结，false-已冻结
     */
    override fun isAccountNonLocked(): Boolean {
        return true
    }

    /**
     * 密码是否过期
     *
     * @return true，密码未过期，否则反之
     */
    override fun isCredentialsNonExpired(): Boolean {
        return true
    }

    /**
     * 账户是否可用
     *
     * @return 状态为启用时返回true
     */
    override fun isEnabled(): Boolean {
        // A null status, or any value other than 启用, counts as disabled.
        return status == ValidStatus.启用
    }

    /**
     * This is public so outside callers can copy the user. The copy shares list instances with the
     * original until its fields are reassigned.
     */
    public override fun clone(): SessionUser {
        return super.clone() as SessionUser
    }
}
