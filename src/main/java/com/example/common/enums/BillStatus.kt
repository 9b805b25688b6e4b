/*
 * Lists the six states a bill can move through.
 */
package com.example.common.enums

enum class BillStatus {
    待审核,
    已驳回,
    已审核,
    部分缴费,
    已缴费,
    已作废
}
