/*
 * Sets up how the ProfileId, TenantId and UserGroupId types are turned into and read from text,
 * both in JSON bodies and in bound request values. A bean hands Spring Boot a customizer that adds
 * two modules to its Jackson JsonMapper builder. One holds serializers, deserializers and map-key
 * deserializers for the id types, and the other is a Kotlin module with several features turned
 * off. The @InitBinder method registers a property editor per type on each WebDataBinder, and the
 * companion's extension helpers do the wiring.
 */
package de.braretix.people.config

import com.fasterxml.jackson.annotation.JsonInclude
import de.braretix.people.application.model.SearchFilterModel
import de.braretix.people.model.ProfileId
import de.braretix.people.model.TenantId
import de.braretix.people.model.UserGroupId
import java.beans.PropertyEditorSupport
import kotlin.experimental.ExperimentalTypeInference
import org.springframework.boot.jackson.autoconfigure.JsonMapperBuilderCustomizer
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.web.bind.WebDataBinder
import org.springframework.web.bind.annotation.ControllerAdvice
import org.springframework.web.bind.annotation.InitBinder
import tools.jackson.databind.cfg.DateTimeFeature
import tools.jackson.databind.module.SimpleModule
import tools.jackson.module.kotlin.KotlinFeature
import tools.jackson.module.kotlin.KotlinModule

@Configuration
@ControllerAdvice
class RestConfiguration {
    // The web layer (Spring MVC 7) uses Boot's Jackson 3 JsonMapper, so the settings go there.
    @Bean
    fun jsonMapperBuilderCustomizer(): JsonMapperBuilderCustomizer {
        // Each call passes a function reference or lambda, and its type picks the matching
        // companion overload for that id type.
        val module = SimpleModule().apply {
            addSerializer(ProfileId::toCanonicalId)
            addDeserializer { s: String -> ProfileId.parse(s) }

            // Unlike the other two ids, TenantId is written with toString, not toCanonicalId.
            addSerializer(TenantId::toString)
            addDeserializer { s: String -> TenantId.parse(s) }

            addSerializer(UserGroupId::toCanonicalId)
            addDeserializer { s: String -> UserGroupId.parse(s) }
        }
        val kotlinModule = KotlinModule.Builder().apply {
            /*
                Null collections and maps stay null instead of being replaced by empty ones.
             */
            disable(KotlinFeature.NullToEmptyCollection)
            disable(KotlinFeature.NullToEmptyMap)

            /*
                Null values are kept instead of being replaced by the property's default value.
             */
            disable(KotlinFeature.NullIsSameAsDefault)

            /*
                Kotlin object singletons get no special handling.
             */
            disable(KotlinFeature.SingletonSupport)

            /*
                Null values are not checked strictly against non-nullable types.
             */
            disable(KotlinFeature.StrictNullChecks)
        }.build()
        // Boot applies this to its builder. NON_NULL leaves null properties out of written JSON.
        // With WRITE_DATES_AS_TIMESTAMPS off, dates are written as ISO-8601 text rather than
        // numbers.
        return JsonMapperBuilderCustomizer { builder ->
            builder.addModules(module, kotlinModule)
                .changeDefaultPropertyInclusion { it.withValueInclusion(JsonInclude.Include.NON_NULL) }
                .disable(
                    DateTimeFeature.WRITE_DATES_AS_TIMESTAMPS,
                    DateTimeFeature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS,
                    DateTimeFeature.READ_DATE_TIMESTAMPS_AS_NANOSECONDS,
                )
        }
    }

    @InitBinder
    fun initBinder(binder: WebDataBinder) {
        binder.registerEditor(ProfileId.Companion::parse, ProfileId::toCanonicalId)
        binder.registerEditor(UserGroupId.Companion::parse, UserGroupId::toCanonicalId)
        binder.registerEditor(TenantId.Companion::parse, TenantId::toString)
        // SearchFilterModel is parsed here but written back with the generic toString.
        binder.registerEditor(SearchFilterModel::parse, Any::toString)
    }

    companion object {
        /**
         * The three addSerializer overloads take function types that erase to the same JVM
         * parameter type, so each needs its own JVM name to avoid a signature clash.
         */
        @JvmName("addProfileIdSerializer")
        private fun SimpleModule.addSerializer(toText: (ProfileId) -> String): SimpleModule =
            addSerializer(ProfileId::class.java, ProfileIdJsonSerializer(toText))

        @JvmName("addTenantIdSerializer")
        private fun SimpleModule.addSerializer(toText: (TenantId) -> String): SimpleModule =
            addSerializer(TenantId::class.java, TenantIdJsonSerializer(toText))

        @JvmName("addUserGroupIdSerializer")
        private fun SimpleModule.addSerializer(toText: (UserGroupId) -> String): SimpleModule =
            addSerializer(UserGroupId::class.java, UserGroupIdJsonSerializer(toText))

        // The deserializers also read the id as a map key, e.g. in Map<ProfileId, …>.
        @OptIn(ExperimentalTypeInference::class)
        @OverloadResolutionByLambdaReturnType
        @JvmName("addProfileIdDeserializer")
        private fun SimpleModule.addDeserializer(fromText: (String) -> ProfileId): SimpleModule =
            addDeserializer(ProfileId::class.java, ProfileIdJsonDeserializer(fromText))
                .addKeyDeserializer(ProfileId::class.java, ProfileIdKeyDeserializer(fromText))

        /**
         * These overloads differ only in the lambda's return type, so a lambda argument would be
         * ambiguous without OverloadResolutionByLambdaReturnType; the JVM names keep the erased
         * signatures apart.
         */
        @OptIn(ExperimentalTypeInference::class)
        @OverloadResolutionByLambdaReturnType
        @JvmName("addTenantIdDeserializer")
        private fun SimpleModule.addDeserializer(fromText: (String) -> TenantId): SimpleModule =
            addDeserializer(TenantId::class.java, TenantIdJsonDeserializer(fromText))
                .addKeyDeserializer(TenantId::class.java, TenantIdKeyDeserializer(fromText))

        @OptIn(ExperimentalTypeInference::class)
        @OverloadResolutionByLambdaReturnType
        @JvmName("addUserGroupIdDeserializer")
        private fun SimpleModule.addDeserializer(fromText: (String) -> UserGroupId): SimpleModule =
            addDeserializer(UserGroupId::class.java, UserGroupIdJsonDeserializer(fromText))
                .addKeyDeserializer(UserGroupId::class.java, UserGroupIdKeyDeserializer(fromText))

        // Registers a property editor converting T from and to its text form
        private inline fun <reified T> WebDataBinder.registerEditor(
            noinline fromText: (String) -> T,
            noinline toText: T.() -> String
        ): WebDataBinder = apply {
            // T is reified, so T::class.java names the concrete type the editor is bound to.
            registerCustomEditor(T::class.java, object : PropertyEditorSupport() {
                override fun setAsText(text: String?) {
                    // A null text gives a null value without calling fromText.
                    value = text?.let { fromText(it) }
                }

                // The stored value is cast back to T so that toText can be applied.
                override fun getAsText(): String = (value as T).toText()
            })
        }
    }
}
