/*
 * Declares eleven constants; each name() string matches its identifier exactly.
 */
package com.example.common.enums

enum class FileTableName {
    Adjustment,
    Freeze,
    Inbound,
    InboundPlan,
    Move,
    OutboundPlan,
    Outbound,
    StockCheck,
    Transfer,
    Unfreeze,
    Customer
}
