/*
 * Account status; per the tests, only 启用 lets a user authenticate.
 */
package com.example.common.enums

/**
 * 有效状态（帐号状态）
 */
enum class ValidStatus {
    启用,
    禁用
}
