/*
 * REST endpoints for the configuration page. A change is validated first and applied only when
 * validation reports no errors; the validation result is the response either way. A translation is
 * fetched by configuration id and locale key taken from the path.
 */
package com.raldefen.confluence.plugins.passpolicy.configuration.rest;

import com.raldefen.confluence.plugins.passpolicy.configuration.PasswordPolicyConfigurationService;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import org.springframework.stereotype.Controller;

@Controller
@Path("/config")
public class ConfigurationRestService {

    PasswordPolicyConfigurationService service;

    public ConfigurationRestService(PasswordPolicyConfigurationService service) {
        this.service = service;
    }

    @POST
    @Path("/updateConfigValue")
    @Produces("application/json")
    @Consumes("application/json")
    public Response tryUpdateValue(ConfigJsonMessage config) {
        ConfigJsonResponse result = service.validateConfig(config);

        // Errors still come back as 200 with the validation result, and updateConfig is skipped,
        // so nothing is stored.
        if (result.hasErrors()) {
            return Response.ok(result).build();
        }

        service.updateConfig(config);

        // The body on success is the same validation result object, now without errors.
        return Response.ok(result).build();
    }

    @GET
    @Path("/getTranslation/{configId}/{key}")
    public Response getTranslation(@PathParam("configId") String configId, @PathParam("key") String key) {
        // The path's key goes in as the locale key and configId as the translation id, matching
        // the parameter order of getTranslation.
        return Response.ok(service.getTranslation(key, configId)).build();
    }

}
