/*
 * Configures JSON and request-parameter conversion for the REST layer. The primary Jackson message
 * converter writes UserGroupId, ProfileId and TenantId as plain JSON strings through their
 * toString(), adds Guava collection support and leaves out null properties; as controller advice,
 * initBinder registers property editors that turn request text into these ids and
 * SearchFilterModel through their parse methods. Both halves rest on two small adapters that wrap
 * plain functions.
 */
package de.braretix.people.config;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.guava.GuavaModule;

import de.braretix.people.application.model.SearchFilterModel;
import de.braretix.people.domain.model.TenantId;
import de.braretix.people.domain.model.profile.ProfileId;
import de.braretix.people.domain.model.usergroup.UserGroupId;

import java.beans.PropertyEditorSupport;
import java.io.IOException;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.InitBinder;

@Configuration
@ControllerAdvice
@ParametersAreNonnullByDefault
public class PeopleRestConfig
{
    @Bean
    @Primary
    @Nonnull
    public MappingJackson2HttpMessageConverter jackson2HttpMessageConverter()
    {
        // Marked @Primary so this converter wins where a MappingJackson2HttpMessageConverter is
        // injected by type and several exist; NON_NULL means a response field holding null is
        // omitted rather than written as null.
        return new MappingJackson2HttpMessageConverter(
            new Jackson2ObjectMapperBuilder()
                .modules(this.mappingModule(),

                         // enables (de)serialization of guava immutable classes
                         new GuavaModule())
                .serializationInclusion(JsonInclude.Include.NON_NULL)
                .build());
    }

    @Nonnull
    private com.fasterxml.jackson.databind.Module mappingModule()
    {
        final SimpleModule simpleModule = new SimpleModule();

        // Only serializers are added here, so these ids are written as strings, while reading them
        // from JSON is not configured in this module.
        simpleModule.addSerializer(UserGroupId.class, new FuncJsonSerializer<>(UserGroupId::toString));

        simpleModule.addSerializer(ProfileId.class, new FuncJsonSerializer<>(ProfileId::toString));

        simpleModule.addSerializer(TenantId.class, new FuncJsonSerializer<>(TenantId::toString));

        return simpleModule;
    }

    @ParametersAreNonnullByDefault
    private static final class FuncJsonSerializer<T> extends JsonSerializer<T>
    {
        private final Function<T, String> _get;

        private FuncJsonSerializer(final Function<T, String> get)
        {
            this._get = get;
        }

        @Override
        public void serialize(
            final T value, final JsonGenerator gen, final SerializerProvider serializers)
            throws IOException
        {
            if (value == null)
            {
                gen.writeNull();
            }
            else
            {
                // The function's String result is written as a JSON string, so an id appears as
                // one quoted value rather than as an object of its fields.
                gen.writeObject(this._get.apply(value));
            }
        }
    }

    @InitBinder
    public void initBinder(final WebDataBinder binder)
    {
        // @InitBinder on a @ControllerAdvice class runs for every controller's binder, so a
        // request parameter or path variable declared as one of these types is converted from
        // text; for ?tenantId=x the binder ends up calling TenantId.parse("x").
        binder.registerCustomEditor(
                TenantId.class,
                new FuncPropertyEditor<>(TenantId::toString, TenantId::parse));

        binder.registerCustomEditor(
                UserGroupId.class,
                new FuncPropertyEditor<>(UserGroupId::toString, UserGroupId::parse));

        binder.registerCustomEditor(
                ProfileId.class,
                new FuncPropertyEditor<>(ProfileId::toString, ProfileId::parse));

        binder.registerCustomEditor(
                SearchFilterModel.class,
                new FuncPropertyEditor<>(SearchFilterModel::toString, SearchFilterModel::parse));
    }

    @ParametersAreNonnullByDefault
    private static final class FuncPropertyEditor<T> extends PropertyEditorSupport
    {
        private final Function<T, String> _get;
        private final Function<String, T> _set;

        private FuncPropertyEditor(final Function<T, String> get, final Function<String, T> set)
        {
            this._get = get;
            this._set = set;
        }

        @Override
        public void setAsText(final String s)
        {
            // A null text clears the value instead of passing null to the parse function.
            if (s == null)
            {
                this.setValue(null);
                return;
            }

            this.setValue(this._set.apply(s));
        }

        @Override
        public String getAsText()
        {
            // Formats the current value back to text with the getter function; the cast is
            // unchecked and relies on the editor being registered for type T.
            return this._get.apply((T) this.getValue());
        }
    }
}
