package de.ei.eas2.rest.service;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

import de.ei.eas2.common.PropertyReader;

/**
 * The REST API: a Spring Boot application over the REST controllers and the database services,
 * on rest.service.port under rest.service.path.
 */
@SpringBootApplication(scanBasePackages = { "de.ei.eas2.rest.service", "de.ei.eas2.db" })
public class RestServiceApplication {

	public static ConfigurableApplicationContext start() {
		final SpringApplication app = new SpringApplication(RestServiceApplication.class);
		final Map<String, Object> settings = new HashMap<>();
		// Default properties have the lowest precedence, so application properties, system
		// properties or environment variables override these values.
		settings.put("server.port", PropertyReader.getRestServicePort());
		settings.put("server.servlet.context-path", PropertyReader.getRestServicePath());
		app.setDefaultProperties(settings);
		// run() returns once the context and its embedded web server are up; a failure throws out
		// of eas2s.start.
		return app.run();
	}
}
