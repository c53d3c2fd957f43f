/*
 * Checks link templates whose placeholders are written as {name} and fills them with data to
 * produce concrete links. On creation, parseAndValidateCreateModel rejects blank URIs, URIs with
 * unequal numbers of opening and closing braces, and placeholder names the attribute validator
 * refuses. It then passes the URI and description on unchanged. When building a link,
 * linkFromConfig substitutes values and returns null if any placeholder is left. Both paths find
 * placeholder names with the same regex.
 */
package de.braretix.people.business.externallink

import de.braretix.people.business.externallink.model.ExternalLinkConfig
import de.braretix.people.business.externallink.model.LinkConfigCreateModel
import de.braretix.people.business.externallink.model.ValidExternalLink
import de.braretix.people.business.externallink.model.ValidLinkInsertModel
import de.braretix.people.business.profile.AttributeNameValidator
import org.apache.commons.text.StringSubstitutor
import org.springframework.stereotype.Service
import java.util.ArrayList
import java.util.regex.Pattern

@Service
class ExternalLinkParser(
    private val attributeNameValidator: AttributeNameValidator
) {
    /**
     * The lookbehind and lookahead keep the braces out of the match, so "a/{name}/b" yields
     * "name". Only word characters count, so "{a-b}" or "{ x }" is not seen as a placeholder.
     */
    private val tokenMatchPattern = Pattern.compile("(?<=\\{)(\\w+)(?=})")

    fun parseAndValidateCreateModel(createModel: LinkConfigCreateModel): ValidLinkInsertModel {
        val uri = createModel.uri
        require(!uri.isBlank()) {
            "A uri can not be blank."
        }
        // Only the totals of '{' and '}' are compared, not their order or nesting.
        require(!uri.hasDanglingDelimiters()) {
            "The URI '$uri' contains dangling placeholder delimiters."
        }

        val placeholderAttributes = uri.getPlaceholderAttributes()
        require(attributeNameValidator.attributeNamesAreValid(placeholderAttributes)) {
            "The parsed list of placeholders '[${placeholderAttributes.joinToString(separator = ",")}]' contained invalid entries."
        }
        return ValidLinkInsertModel(uri, createModel.description)
    }

    fun linkFromConfig(linkConfig: ExternalLinkConfig, insertValues: Map<String, String>): ValidExternalLink? {
        val substitutor = StringSubstitutor(insertValues, TOKEN_START, TOKEN_END)
        // StringSubstitutor leaves a variable unchanged when the map has no value for it, so the
        // leftover "{key}" text is still there for the check below.
        val uri = substitutor.replace(linkConfig.placeholderUri)!!
        val unfilledPlaceholders = uri.getPlaceholderAttributes()
        // For example, "x/{id}" with an empty map stays "x/{id}". That yields null, which callers
        // use to skip the link.
        if (unfilledPlaceholders.isNotEmpty()) {
            return null
        }

        return ValidExternalLink(uri, linkConfig.description)
    }

    private fun String.getPlaceholderAttributes(): List<String> {
        val tokenMatcher = tokenMatchPattern.matcher(this)
        val result: MutableList<String> = ArrayList()
        while (tokenMatcher.find()) {
            result.add(tokenMatcher.group())
        }
        return result
    }

    private fun String.hasDanglingDelimiters(): Boolean {
        // chars() yields int code points, so each one is compared against the char's code.
        val startDelimitersCount = chars().filter { c -> c == '{'.code }.count()
        val endDelimitersCount = chars().filter { c -> c == '}'.code }.count()
        return startDelimitersCount != endDelimitersCount
    }

    companion object {
        private const val TOKEN_START = "{"
        private const val TOKEN_END = "}"
    }
}
