/*
 * Tests ExcelUtil round trips. Writers are checked by reopening their output with POI, and readers
 * are fed workbooks built here. sheetWithGap writes a header, an empty row and a formula cell so
 * one fixture covers gap skipping and formula values for both xlsx and xls. Template tests load
 * docx and xlsx files from the test classpath root.
 */
package com.example.common.utils

import com.example.common.exception.CustomException
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.time.LocalDate
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.DateUtil
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.mock.web.MockMultipartFile

class ExcelUtilTest {
    /**
     * Closing the workbook after writing releases its resources; the bytes are already in the
     * stream.
     */
    private fun bytesOf(wb: Workbook): ByteArray = ByteArrayOutputStream().also { out -> wb.use { it.write(out) } }.toByteArray()

    /** 表头在第0行，数据在第1、3、4行（第2行空），第4行的数量是公式 1+2 */
    private fun sheetWithGap(wb: Workbook): ByteArray {
        val sheet = wb.createSheet()
        mapOf(0 to listOf("货品", "数量"), 1 to listOf("螺丝", "1"), 3 to listOf("螺母", "2"), 4 to listOf("垫片", "3"))
            .forEach { (r, values) -> val row = sheet.createRow(r); values.forEachIndexed { c, v -> row.createCell(c).setCellValue(v) } }
        // Every other cell holds text; this one holds a formula, to test that the reader returns
        // the computed value.
        sheet.getRow(4).getCell(1).cellFormula = "1+2"
        // Evaluating stores the result 3 in the file; expectedRows requires it to come back as
        // "3", in the same form as the text "1" and "2".
        wb.creationHelper.createFormulaEvaluator().evaluateAll()
        return bytesOf(wb)
    }

    /**
     * Rows are keyed by header text; the empty row 2 is absent, while row 4 after the gap is still
     * present.
     */
    private val expectedRows = listOf(mapOf("货品" to "螺丝", "数量" to "1"), mapOf("货品" to "螺母", "数量" to "2"), mapOf("货品" to "垫片", "数量" to "3"))

    @Test
    fun `exportExcel 写出表头和各类值，样式数不随行数增长`() {
        val date = LocalDate.of(2026, 12, 1)
        // With 50 rows after header row 0, sheet row 50 is the last data row.
        val rows = List(50) { listOf<Any?>("螺丝", 100L, BigDecimal("2.5"), date, null) }
        val wb = XSSFWorkbook(bytesOf(ExcelUtil.exportExcel(listOf("货品", "数量", "单价", "日期", "备注"), rows)).inputStream())
        val sheet = wb.getSheetAt(0)

        assertEquals(listOf("货品", "数量", "单价", "日期", "备注"), sheet.getRow(0).map { it.stringCellValue })
        assertTrue(wb.getFontAt(sheet.getRow(0).getCell(0).cellStyle.fontIndexAsInt).bold)
        val row = sheet.getRow(50)
        assertEquals("螺丝", row.getCell(0).stringCellValue)
        assertEquals(listOf(100.0, 2.5), listOf(row.getCell(1).numericCellValue, row.getCell(2).numericCellValue))
        assertTrue(DateUtil.isCellDateFormatted(row.getCell(3)))
        // toDate converts with the system default zone, so the comparison matches what exportExcel
        // wrote.
        assertEquals(date.toDate(), row.getCell(3).dateCellValue)
        assertEquals(CellType.STRING, row.getCell(4).cellType)
        // A null value becomes an empty string cell, not a missing cell.
        assertEquals("", row.getCell(4).stringCellValue)
        // Fifty rows of mixed types still need at most 4 styles, so styles are shared rather than
        // made per cell.
        assertTrue(wb.numCellStyles <= 4, "styles: ${wb.numCellStyles}")
    }

    @Test
    fun `readExcel 读取xlsx、xls和上传文件，跳过空行不丢后面的行，公式取计算值`() {
        // headMap is keyed by column index, starting at 0.
        val xlsx = ExcelUtil.readExcel(sheetWithGap(XSSFWorkbook()), "盘点.xlsx", 1, 2)!!
        assertEquals(mapOf<Any?, Any?>(0 to "货品", 1 to "数量"), xlsx.headMap)
        assertEquals(expectedRows, xlsx.dataList)

        // The .xls name makes the reader use the HSSF format.
        assertEquals(expectedRows, ExcelUtil.readExcel(sheetWithGap(HSSFWorkbook()), "盘点.xls", 1, 2)!!.dataList)

        // The upper-case extension is still recognised.
        val upload = MockMultipartFile("file", "盘点.XLSX", null, sheetWithGap(XSSFWorkbook()))
        assertEquals(expectedRows, ExcelUtil.readExcel(upload, 1, 2)!!.dataList)
    }

    @Test
    fun `readExcel 文件名不是excel或开始行为0时返回null`() {
        val bytes = sheetWithGap(XSSFWorkbook())
        // A .csv name gives null even though the bytes are a valid xlsx.
        assertNull(ExcelUtil.readExcel(bytes, "盘点.csv", 1, 2))
        assertNull(ExcelUtil.readExcel(bytes, "盘点.xlsx", 0, 2))
    }

    private fun template(name: String): ByteArray = javaClass.getResourceAsStream("/$name")!!.readBytes()

    @Test
    fun `exportOffice 填充docx和xlsx模板，其它模板报错`() {
        val items = listOf(mapOf("goods" to "螺丝", "qty" to 100), mapOf("goods" to "螺母", "qty" to 20))
        val docx = ExcelUtil.exportOffice(mapOf("name" to "某客户", "items" to items), template("template.docx"), "template.docx")
        XWPFDocument(docx.inputStream()).use { doc ->
            assertEquals("客户：某客户", doc.paragraphs[0].text)
            assertEquals(listOf(listOf("货品", "数量"), listOf("螺丝", "100"), listOf("螺母", "20")),
                doc.tables[0].rows.map { r -> r.tableCells.map { it.text } })
        }

        val xlsx = ExcelUtil.exportOffice(mapOf("name" to "某客户"), template("template.xlsx"), "template.xlsx")
        XSSFWorkbook(xlsx.inputStream()).use { assertEquals("客户：某客户", it.getSheetAt(0).getRow(0).getCell(0).stringCellValue) }

        // The .pdf name is rejected even though the bytes are a docx, so the format comes from the
        // name alone.
        assertThrows(CustomException::class.java) { ExcelUtil.exportOffice(mapOf(), template("template.docx"), "template.pdf") }
    }
}
