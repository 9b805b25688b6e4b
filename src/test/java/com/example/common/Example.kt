/*
 * Demonstrates how a caller uses this module, in three parts. It signs in a SessionUser through
 * Spring Security's DaoAuthenticationProvider, puts the result in SecurityContextHolder, reads it
 * back with getCurrentUser, then shows a disabled user being rejected and the fallback once the
 * context is cleared. Next it exports an Excel workbook to bytes and reads it back, both from raw
 * bytes and as an upload. Last it fills docx and xlsx templates loaded from the classpath.
 */
package com.example.common

import com.example.common.enums.ValidStatus
import com.example.common.session.SessionUser
import com.example.common.session.getCurrentUser
import com.example.common.utils.ExcelUtil
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.time.LocalDate
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.springframework.mock.web.MockMultipartFile
import org.springframework.security.authentication.DisabledException
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.authentication.dao.DaoAuthenticationProvider
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.core.userdetails.UserDetailsService
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder

/**
 * 示例：业务服务调用本模块的方式
 */
fun main() {
    // 登录：Spring Security 通过 UserDetailsService 取得 SessionUser 并校验密码
    val encoder = BCryptPasswordEncoder()
    val user = SessionUser().apply {
        id = 1; account = "zhangsan"; name = "张三"; pwd = encoder.encode("123456")
        roleCodes = listOf("ADMIN", "WAREHOUSE"); status = ValidStatus.启用
    }
    // The lambda ignores the username and returns this same instance each time, so changing
    // user.status below changes what the next authenticate sees.
    val provider = DaoAuthenticationProvider(UserDetailsService { user })
    provider.setPasswordEncoder(encoder)
    // The raw "123456" is checked against the BCrypt hash set above, using the same encoder.
    val auth = provider.authenticate(UsernamePasswordAuthenticationToken("zhangsan", "123456"))
    // getCurrentUser reads from this context, so the context must be set before the call.
    SecurityContextHolder.getContext().authentication = auth
    println("权限: ${auth.authorities}")
    val current = getCurrentUser()
    // Per SessionUserTest, this prints a copy whose pwd is "******" and whose roleCodes is empty.
    println("当前用户: ${current.account} ${current.name} ${current.pwd} ${current.roleCodes}")
    user.status = ValidStatus.禁用
    try {
        provider.authenticate(UsernamePasswordAuthenticationToken("zhangsan", "123456"))
    } catch (e: DisabledException) {
        println("禁用用户登录: $e")
    }
    // With no authentication present, getCurrentUser falls back to the system user, id -1.
    SecurityContextHolder.clearContext()
    val system = getCurrentUser()
    println("未登录: ${system.id} ${system.account} ${system.name}")

    // Excel 导出后再读回
    val rows = listOf(
        listOf<Any?>("螺丝", 100L, LocalDate.of(2026, 12, 1), null),
        listOf<Any?>("螺母", BigDecimal("2.5"), LocalDate.of(2026, 12, 2), "备注")
    )
    val out = ByteArrayOutputStream()
    // exportExcel returns a Workbook; use closes it after it is written to the stream.
    ExcelUtil.exportExcel(listOf("货品", "数量", "日期", "备注"), rows).use { it.write(out) }
    val bytes = out.toByteArray()
    // Row 0 holds the headers, so data starts at row 1; the result is null for a non-Excel name or
    // start row 0, hence the !!.
    val data = ExcelUtil.readExcel(bytes, "货品.xlsx", 1, 4)!!
    println("表头: ${data.headMap}")
    println("数据: ${data.dataList}")
    val upload = ExcelUtil.readExcel(MockMultipartFile("file", "货品.xlsx", null, bytes), 1, 4)!!
    println("上传读取: ${upload.dataList}")

    // 模板导出
    val items = listOf(mapOf("goods" to "螺丝", "qty" to 100), mapOf("goods" to "螺母", "qty" to 20))
    // The file name selects the format; the "items" list becomes table rows under the template's
    // header row.
    val docx = ExcelUtil.exportOffice(mapOf("name" to "某客户", "items" to items), template("template.docx"), "template.docx")
    XWPFDocument(docx.inputStream()).use { doc ->
        println("docx 段落: ${doc.paragraphs.joinToString { it.text }}")
        println("docx 表格: ${doc.tables[0].rows.map { r -> r.tableCells.map { it.text } }}")
    }
    val xlsx = ExcelUtil.exportOffice(mapOf("name" to "某客户"), template("template.xlsx"), "template.xlsx")
    XSSFWorkbook(xlsx.inputStream()).use { println("xlsx A1: ${it.getSheetAt(0).getRow(0).getCell(0).stringCellValue}") }
}

/**
 * An anonymous object supplies a Class from this top-level function; a missing resource fails at
 * the !!.
 */
private fun template(name: String): ByteArray = object {}.javaClass.getResourceAsStream("/$name")!!.readBytes()
