// Stand-in for the MES tracker (see README): the error code an ad load or get reports.
package com.almevia.mes.protos

enum class ErrorCode {
    NO_ERROR,
    NO_FILL,
    TIMEOUT,
    INTERNAL_ERROR
}
