/*
 * Builds, reads and fills office files with Apache POI and two template libraries. exportExcel
 * writes a bold header row and typed data rows into a streaming workbook, shares three styles from
 * getStyle, and sizes each column from calcLength estimates. Both public readExcel overloads check
 * the file name, pick the xls or xlsx reader from its suffix, and pass the parsed workbook to
 * readWorkBook, which turns the header and data rows into string maps through parseValue.
 * exportOffice sends a template by suffix to exportDocx or exportXlsx and returns the filled
 * bytes. Read failures are rethrown as RuntimeException and export failures as CustomException.
 */
package com.example.common.utils

import cn.afterturn.easypoi.excel.ExcelExportUtil
import cn.afterturn.easypoi.excel.entity.TemplateExportParams
import com.deepoove.poi.XWPFTemplate
import com.deepoove.poi.config.Configure
import com.deepoove.poi.plugin.table.LoopRowTableRenderPolicy
import com.example.common.exception.CustomException
import com.example.common.vo.ExcelData
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Date
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.apache.poi.hssf.usermodel.HSSFDataFormat
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.ss.usermodel.BorderStyle
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.CellStyle
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.DateUtil
import org.apache.poi.ss.usermodel.HorizontalAlignment
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.usermodel.Sheet
import org.apache.poi.ss.usermodel.VerticalAlignment
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.ss.usermodel.WorkbookFactory
import org.apache.poi.xssf.streaming.SXSSFWorkbook
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.web.multipart.MultipartFile

/**
 * Excel工具类
 */
object ExcelUtil {
    private val logger: Logger = LoggerFactory.getLogger(ExcelUtil::class.java)

    /**
     * Needs at least one character before a final ".xls" or ".xlsx"; the inline (?i) makes only
     * the suffix case-insensitive, so "a.XLSX" matches but ".xls" alone does not.
     */
    private const val REGEX_EXCEL = "^.+\\.(?i)((xls)|(xlsx))\$"

    private const val REGEX_XLSX = "^.+\\.(?i)xlsx\$"

    /**
     * Excel 导出
     */
    fun exportExcel(titles: List<String>, rows: List<List<Any?>>): Workbook {
        // A streaming workbook keeps only a window of recent rows in memory and flushes older
        // ones, so rows are written strictly in order and never revisited; writing and closing the
        // returned workbook is left to the caller.
        val wb = SXSSFWorkbook()

        val sheet = wb.createSheet("new sheet")

        var rowIndex = 0

        // Post-increment puts the header at row 0 and data from row 1.
        val headRow = sheet.createRow(rowIndex++)

        // One estimated width per title, so each data row may hold at most titles.size values or
        // the index at the width update goes out of range.
        val length = FloatArray(titles.size)

        val titleStyle = getStyle(wb, true)
        val cellStyle = getStyle(wb)
        val dateStyle = getStyle(wb, isDate = true)

        titles.forEachIndexed { i, str ->
            val cell = headRow.createCell(i)
            cell.setCellValue(str)
            cell.cellStyle = titleStyle

            length[i] = max(length[i], calcLength(str))
        }

        rows.forEach { list ->
            val curRow = sheet.createRow(rowIndex++)
            list.forEachIndexed { i, value ->
                val cell = curRow.createCell(i)
                cell.cellStyle = cellStyle
                // Numbers become doubles, as spreadsheet cells store them, so a Long above 2^53
                // loses precision; Float, Boolean and other types fall through to their text form.
                when (value) {
                    null -> cell.setCellValue("")
                    is String -> cell.setCellValue(value)
                    is Long -> cell.setCellValue(value.toDouble())
                    is Int -> cell.setCellValue(value.toDouble())
                    is BigDecimal -> cell.setCellValue(value.toDouble())
                    is Double -> cell.setCellValue(value)
                    is LocalDate -> {
                        // Date values replace the plain style set just above with dateStyle, so
                        // the cell shows a date instead of a serial number.
                        cell.setCellValue(value.toDate())
                        cell.cellStyle = dateStyle
                    }
                    is Date -> {
                        cell.setCellValue(value)
                        cell.cellStyle = dateStyle
                    }
                    is LocalDateTime -> {
                        cell.setCellValue(value.toDate())
                        cell.cellStyle = dateStyle
                    }
                    else -> cell.setCellValue(value.toString())
                }

                // A null cell is measured as an empty string, which calcLength counts as width 1.
                length[i] = max(length[i], calcLength(value ?: ""))
            }
        }

        // Widths are set in 1/256 of a character, with two characters of padding and a cap of 254
        // characters; e.g. width 10.0 gives 10*256+512 = 3072, while width 300 gives 77312 and is
        // cut to 65024.
        length.forEachIndexed { i, width ->
            sheet.setColumnWidth(
                i,
                min(
                    254 * 256,
                    (width * 256 + 512).roundToInt()
                )
            )
        }

        return wb
    }

    /**
     * Every call creates a new style in the workbook, so exportExcel creates each style once.
     */
    private fun getStyle(wb: SXSSFWorkbook, isTitle: Boolean = false, isDate: Boolean = false): CellStyle {
        // Every style is centered both ways with thin borders on all four sides; only the font and
        // the number format vary.
        val style = wb.createCellStyle()

        style.alignment = HorizontalAlignment.CENTER
        style.verticalAlignment = VerticalAlignment.CENTER
        style.borderTop = BorderStyle.THIN
        style.borderBottom = BorderStyle.THIN
        style.borderLeft = BorderStyle.THIN
        style.borderRight = BorderStyle.THIN

        if (isTitle) {
            val font = wb.createFont()
            font.bold = true
            style.setFont(font)
        }

        if (isDate) {
            // Uses the index of a built-in format, so no custom format is added to the workbook.
            style.dataFormat = HSSFDataFormat.getBuiltinFormat("m/d/yy h:mm")
        }

        return style
    }

    /**
     * Estimates display width in character units from the value's text; LocalDateTime is not
     * listed and is measured by toString.
     */
    private fun calcLength(o: Any): Float {
        val s = when (o) {
            is String -> o
            is Long -> "$o"
            is Int -> "$o"
            is BigDecimal -> o.setScale(6, RoundingMode.HALF_UP).toString()
            is Double -> "$o"
            is Date -> o.format("yyyy-M-d HH:mm")
            is LocalDate -> o.toDate().format("yyyy-M-d HH:mm")
            else -> "$o"
        }
        val cs = s.toCharArray()

        var len = 0f
        var numberCount = 0

        cs.forEach { ch ->
            len += when (ch) {
                in '\u4e00'..'\u9fa5' -> {
                    2f
                }
                in '0'..'9' -> {
                    numberCount++
                    1.1f
                }
                in 'A'..'Z', in 'a'..'z' -> {
                    1f
                }
                else -> {
                    1.1f
                }
            }
        }

        // Compares against o.toString(), not s, so only values that are all digits get room for
        // digit grouping; e.g. "1234567" gives 7*1.1 = 7.7, plus 1.1 for 7/3-1 = 1 group, plus 1 =
        // 9.8, while a BigDecimal never qualifies because s carries six decimals.
        if (o.toString().length == numberCount) {
            val count = numberCount / 3 - 1
            if (count > 0) {
                len += 1.1f * count
            }
        }

        // 右边加一个像素
        return len + 1
    }

    /**
     * 读入excel文件，解析后返回
     *
     * @param file MultipartFile
     * @param beginRow 开始读取数据行号
     * @param totalCol 读取最大列号
     */
    fun readExcel(file: MultipartFile, beginRow: Int, totalCol: Int): ExcelData? {
        // A file with no original name throws here, before the try below.
        val fileName = file.originalFilename!!
        // A name that is not an excel name gives null rather than an exception.
        if (!Regex(REGEX_EXCEL).matches(fileName)) {
            // 文件必须是excel格式
            return null
        }

        // 上传文件名后缀
        var isExcel2003 = true
        // A name ending in ".xlsx", in any case, is read as xlsx; any other excel name as the older
        // xls format.
        if (Regex(REGEX_XLSX).matches(fileName)) {
            isExcel2003 = false
        }

        // Any read or parse failure, such as content not matching the suffix, is logged and
        // replaced by a generic RuntimeException that does not carry the original as cause.
        return try {
            val inputStream = file.inputStream
            readExcel(inputStream, beginRow, totalCol, isExcel2003)
        } catch (exception: Exception) {
            logger.error(exception.message, exception)
            throw RuntimeException("读取excel失败！")
        }
    }

    /**
     * 读入excel文件，解析后返回
     *
     * @param bytes byte[]
     * @param fileOriginName 文件源名
     * @param beginRow 开始读取数据行号
     * @param totalCol 读取最大列号
     */
    fun readExcel(bytes: ByteArray, fileOriginName: String, beginRow: Int, totalCol: Int): ExcelData? {
        if (!Regex(REGEX_EXCEL).matches(fileOriginName)) {
            // 文件必须是excel格式
            return null
        }

        // 上传文件名后缀
        var isExcel2003 = true
        if (Regex(REGEX_XLSX).matches(fileOriginName)) {
            isExcel2003 = false
        }

        return try {
            // The whole file is already in memory, so this stream only reads from the byte array.
            val inputStream = DataInputStream(ByteArrayInputStream(bytes))
            readExcel(inputStream, beginRow, totalCol, isExcel2003)
        } catch (exception: Exception) {
            logger.error(exception.message, exception)
            throw RuntimeException("读取excel失败！")
        }
    }

    /**
     * 读入excel文件，解析后返回
     *
     * @param inputStream InputStream
     * @param beginRow 开始读取数据行号
     * @param totalCol 读取最大列号
     * @param isExcel2003 isExcel2003
     */
    private fun readExcel(inputStream: InputStream, beginRow: Int, totalCol: Int, isExcel2003: Boolean): ExcelData? {
        // use closes the input stream once the workbook is parsed, also when parsing throws.
        inputStream.use {
            /** 根据版本选择创建Workbook的方式  */
            val wb: Workbook = if (isExcel2003) HSSFWorkbook(it) else XSSFWorkbook(it)
            return readWorkBook(wb, beginRow, totalCol)
        }
    }

    private fun readWorkBook(wb: Workbook, beginRow: Int, totalCol: Int): ExcelData? {
        // Row 0 is always the header and beginRow is the zero-based first data row, so it must be
        // at least 1; totalCol 0 gives empty maps.
        if (beginRow < 1 || totalCol < 0) {
            return null
        }
        var sheet: Sheet? = null
        var totalRows = 0
        var headRow: Row? = null
        val headMap: MutableMap<Any?, Any?> = HashMap()
        val dataList: MutableList<Any?> = ArrayList()
        // 循环Excel的所有sheet
        for (k in 0 until wb.numberOfSheets) {
            sheet = wb.getSheetAt(k)
            totalRows = sheet.lastRowNum + 1
            // A sheet qualifies only if it reaches a row at or past beginRow (beginRow 2 needs
            // totalRows >= 3); once a non-blank header row has been read, later sheets are
            // skipped.
            if (totalRows >= beginRow + 1 && isEmpty(headRow)) {
                headRow = sheet.getRow(0)
                /** 循环当前行  */
                for (c in 0 until totalCol) {
                    val headCell: Cell? = headRow.getCell(c)
                    // Header names are keyed by column index; a missing header cell is named by
                    // its index, e.g. column 3 becomes "3".
                    headMap.put(c, if (headCell == null) c.toString() else parseValue(headCell))
                }
                // Rows run to the sheet's last row, so blank rows between data rows lose nothing.
                for (r in beginRow until totalRows) {
                    val currentRow = sheet.getRow(r)
                    // Missing rows and rows whose cells all parse to "" are skipped.
                    if (isEmpty(currentRow)) {
                        continue
                    }
                    val dataMap: MutableMap<Any?, Any?> = HashMap()
                    for (c in 0 until totalCol) {
                        val cell: Cell? = currentRow!!.getCell(c)
                        // Each row map is keyed by header text and missing cells give ""; when two
                        // headers share a name, the later column overwrites the earlier value.
                        dataMap[headMap[c]!!] = if (cell == null) "" else parseValue(cell)
                    }
                    dataList.add(dataMap)
                }
            }
        }
        // When no sheet qualifies, the result holds an empty header map and list rather than null.
        val excelData = ExcelData()
        excelData.headMap = headMap
        excelData.dataList = dataList
        return excelData
    }

    private fun isEmpty(row: Row?): Boolean {
        if (row == null) {
            return true
        }

        // Only cells that exist in the row are visited, and the row counts as blank when each of
        // them parses to "".
        row.forEach {
            val value = parseValue(it)
            if (value != "") {
                return false
            }
        }
        return true
    }

    private fun parseValue(cell: Cell): String {
        var value = ""
        // Formula cells are read by the type of their computed result, so they give that value.
        when (if (cell.cellType == CellType.FORMULA) cell.cachedFormulaResultType else cell.cellType) {
            CellType.NUMERIC -> {
                // Numeric cells with a date format are written with the pattern yyyy-MM-dd; a
                // missing date value gives "".
                value = if (DateUtil.isCellDateFormatted(cell)) {
                    cell.dateCellValue?.format("yyyy-MM-dd")
                        ?: ""
                } else {
                    val doubleVal = cell.numericCellValue
                    // Up to 11 fraction digits, no grouping or exponent, trailing zeros dropped,
                    // half-even rounding and default-locale separator: 3.0 gives "3", 1.0E12 gives
                    // "1000000000000", 0.5 gives ".5".
                    val df = DecimalFormat("#.###########")
                    df.format(doubleVal)
                }
            }
            CellType.STRING -> {
                value = cell.stringCellValue
            }
            CellType.BOOLEAN -> {
                value = cell.booleanCellValue.toString()
            }
            else -> {
            }
        }
        // Strips every character at or below the space on both ends, control characters included;
        // blank, error and error-result formula cells end up as "".
        return value.trim { it <= ' ' }
    }

    /**
     * 导出文档 doc|docx  excel xls|xlsx
     * @param data 数据
     * @param fileData 模板文件数据
     * @param fileName 模板文件名
     * @return 文件数据
     */
    fun exportOffice(data: Map<String, Any>, fileData: ByteArray, fileName: String): ByteArray {
        // The suffix includes the dot and is matched case-sensitively; a name without a dot is taken
        // whole, so it matches no template type.
        val suffix = fileName.substring(fileName.lastIndexOf(".").coerceAtLeast(0))
        // Only IOException is caught here; the CustomException thrown for an unknown suffix or a
        // null result passes out unchanged.
        return try {
            when (suffix) {
                ".doc", ".docx" -> exportDocx(fileData,data)
                ".xls", ".xlsx" -> exportXlsx(fileData,data)
                else -> throw CustomException("模板错误，支持此work 和 excel导出！")
            }.use {
                // Both helpers log the failure and return null, which is reported as CustomException.
                it?.toByteArray() ?: throw CustomException("导出失败")
            }
        } catch (e: IOException) {
            logger.error("模板导出", e)
            throw CustomException("导出失败")
        }
    }

    /**
     * easyPoi模板导出
     * @param fileData 模板文件数据
     * @param data 数据
     */
    private fun exportXlsx(fileData: ByteArray, data: Map<String, Any>): ByteArrayOutputStream? {
        try {
            val inputStream = ByteArrayInputStream(fileData)
            // The format is detected from the content, not the name, so either xls or xlsx
            // templates load.
            val book = WorkbookFactory.create(inputStream)
            val params = TemplateExportParams()
            params.templateWb = book
            // easypoi fills the template's placeholders from the data map.
            val workbook = ExcelExportUtil.exportExcel(params, data)
            val outputStream = ByteArrayOutputStream()
            workbook.write(outputStream)
            // The filled workbook is closed after writing, and the output stream is returned for
            // exportOffice to read.
            workbook.close()
            outputStream.flush()
            return outputStream
        } catch (e: Exception) {
            // Any failure is logged and swallowed, leaving null for exportOffice to report.
            logger.error("导出excel", e)
        }
        return null
    }

    private fun exportDocx(fileData: ByteArray, data: Map<String, Any>): ByteArrayOutputStream? {
        // 用于导出word
        try {
            val builder = Configure.builder()
            // Template tags are read with the default expression syntax instead of Spring EL.
            builder.useSpringEL(false)
            // Tags starting with '#' are rendered by LoopRowTableRenderPolicy, which repeats table
            // rows for list data.
            builder.addPlugin('#', LoopRowTableRenderPolicy(true))

            val inputStream = ByteArrayInputStream(fileData)
            // The template is compiled from the bytes and then filled from the data map.
            val template = XWPFTemplate.compile(inputStream, builder.build()).render(data)
            val outputStream = ByteArrayOutputStream()
            // writeAndClose also closes the output stream, which does not stop toByteArray from
            // reading it afterwards.
            template.writeAndClose(outputStream)
            inputStream.close()
            outputStream.flush()
            return outputStream
        } catch (e: Exception) {
            logger.error("导出docx", e)
        }
        return null
    }
}
