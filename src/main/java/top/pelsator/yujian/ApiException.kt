/*
 * Exception that pairs an integer status with its message.
 */
package top.pelsator.yujian

class ApiException(val status: Int, message: String) : IllegalStateException(message)
