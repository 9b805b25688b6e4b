/*
 * Declares six constants; a blank line sets 无 and 过户 apart from the rest.
 */
package com.example.common.enums

//账单计费策略明细类型
enum class BillStrategyDetailType {
    入库,
    出库,
    仓储,
    移库,

    无,
    过户
}
