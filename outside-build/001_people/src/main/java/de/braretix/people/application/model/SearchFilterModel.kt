/*
 * Parses a JSON string into a filter id with its list of values.
 */
package de.braretix.people.application.model

import tools.jackson.core.JacksonException
import tools.jackson.databind.json.JsonMapper

data class SearchFilterModel(val id: String, val values: List<String>){
    companion object {
        /**
         * One shared mapper serves every parse call.
         */
        private val JSON_OBJECT_MAPPER = JsonMapper()

        @JvmStatic
        fun parse(model: String): SearchFilterModel {
            try {
                return JSON_OBJECT_MAPPER.readValue(model, SearchFilterModel::class.java)
            } catch(exception: JacksonException) {
                // Jackson failures surface as IllegalArgumentException, keeping the parse error as
                // the cause.
                throw IllegalArgumentException(exception)
            }
        }
    }
}
