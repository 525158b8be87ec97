/*
 * Extracts chapter text with a property rule and trims it, then optionally passes it through a
 * script run in Rhino.
 */
package cn.valtatra.extensions.publish

import org.mozilla.javascript.Context
import org.mozilla.javascript.Function

data class ContentRule @JvmOverloads constructor(val request: Request, val contentRule: PropertyRule, val javascript: Javascript? = null) {

    fun find(target: Any): String? {
        var content = contentRule.find(target)?.trim()
        if (javascript != null) {
            val context = Context.enter()
            // Level -1 runs the script in Rhino's interpreted mode instead of compiling it.
            context.optimizationLevel = -1
            val scope = context.initSafeStandardObjects()
            val js = StringBuilder()
            // Module sources come first, so the main script can use what they define.
            javascript.modules.forEach { module ->
                js.append(module.value + "\n")
            }
            js.append(javascript.javascript)
            try {
                context.evaluateString(scope, js.toString(), null, 1, null)

                // The script must define a global function main; it receives the extracted
                // content, which may be null, and its result becomes the new content as a string.
                val main: Function = scope.get("main", scope) as Function
                content = main.call(context, scope, scope, arrayOf(content)).toString()
            } finally {
                // Runs even when evaluation throws, so the context entered above is always
                // released.
                Context.exit()
            }
        }
        return content
    }
}
