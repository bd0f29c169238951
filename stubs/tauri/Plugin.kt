/*
 * Stand-in for the host's Tauri Android API (package app.tauri.plugin), which is not served by any
 * registry: Plugin, Invoke, JSObject and JSArray with only the members that the plug-in calls. In
 * the app, Tauri's core builds each Invoke from the WebView's message and carries its answer back
 * to JavaScript; here whoever builds the Invoke gets the answer through a function.
 */
package app.tauri.plugin

import android.app.Activity
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import org.json.JSONArray
import org.json.JSONObject

/** La base d'un plug-in, créée avec l'activité de l'application. */
open class Plugin(activity: Activity)

/** Un appel venu du JavaScript : ses arguments en texte JSON, et où rendre sa réponse (résultat ou rejet). */
class Invoke(
    private val arguments: String,
    private val repondre: (resultat: JSObject?, rejet: String?) -> Unit,
) {
    /** Les arguments lus sur une classe @InvokeArg ; ceux qu'elle n'a pas sont ignorés. */
    fun <T> parseArgs(classe: Class<T>): T = LECTEUR.readValue(arguments, classe)

    fun resolve(resultat: JSObject) = repondre(resultat, null)

    fun resolve() = resolve(JSObject())

    fun reject(message: String) = repondre(null, message)

    private companion object {
        val LECTEUR: ObjectMapper = ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    }
}

/** Un objet JSON dont les put s'enchaînent en gardant leur type. */
class JSObject : JSONObject() {
    override fun put(name: String, value: Any?): JSObject = apply { super.put(name, value) }

    override fun put(name: String, value: Boolean): JSObject = apply { super.put(name, value) }
}

/** Un tableau JSON. */
class JSArray : JSONArray()
