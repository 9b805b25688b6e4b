package com.example.common.vo

/**
 * Excel读取结果
 */
class ExcelData {
    /**
     * 表头（列号 -> 表头文字）
     */
    var headMap: Map<Any?, Any?> = mapOf()

    /**
     * 数据行（每行一个 表头文字 -> 值 的Map）
     */
    var dataList: List<Any?> = listOf()
}
