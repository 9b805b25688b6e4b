@file:JvmName("DateKt")

package com.example.common.utils

import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date

/**
 * LocalDate 转 Date（当天零点，系统默认时区）
 */
fun LocalDate.toDate(): Date = Date.from(atStartOfDay(ZoneId.systemDefault()).toInstant())

/**
 * LocalDateTime 转 Date（系统默认时区）
 */
fun LocalDateTime.toDate(): Date = Date.from(atZone(ZoneId.systemDefault()).toInstant())

/**
 * 按格式输出日期
 */
fun Date.format(pattern: String): String = SimpleDateFormat(pattern).format(this)
