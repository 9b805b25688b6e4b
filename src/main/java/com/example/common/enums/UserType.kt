/*
 * Two user kinds; SessionUser.userType holds one or stays null.
 */
package com.example.common.enums

enum class UserType {
    客商人员,
    仓库人员
}
