/*
 * Holds five values and, when invoked with no arguments, passes them unchanged and in constructor
 * order to MainActivity's sendMessageText, returning whatever that method
 * returns.
 */
package top.pelsator.yujian

import org.json.JSONObject

class SendMessageTextAction(
    val msgText: String?,
    val json: JSONObject?,
    val activity: MainActivity?,
    val chatJson: JSONObject?,
    val tag: String?
) : Function0<Any?> {
    override fun invoke(): Any? {
        return MainActivity.sendMessageText(msgText, json, activity, chatJson, tag)
    }
}
