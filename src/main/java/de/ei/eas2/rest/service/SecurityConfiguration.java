/*
 * Secures the REST API with HTTP Basic authentication for a single in-memory user whose name and
 * password come from PropertyReader. That user is granted all four roles. The HTTP rules then tie
 * each method and path prefix to one of those roles. The password is hashed at startup with the
 * BCrypt bean that also checks incoming logins.
 */
package de.ei.eas2.rest.service;

import de.ei.eas2.common.PropertyReader;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

@Configuration
public class SecurityConfiguration extends WebSecurityConfigurerAdapter
{
    /**
     * Spring adds the ROLE_ prefix itself in both roles() and hasRole(), so these names must be
     * given without it.
     */
    private static final String ROLE_PARTNER = "PARTNER";
    private static final String ROLE_MAIL_SERVER = "MAIL_SERVER";
    private static final String ROLE_INTERFACES = "INTERFACES";
    private static final String ROLE_CERTIFICATES = "CERTIFICATES";
    @Override
    protected void configure(AuthenticationManagerBuilder auth) throws Exception
    {
        // The stored hash comes from the same PasswordEncoder bean that verifies requests. If the
        // two encoders differed, no login would match.
        auth
                .inMemoryAuthentication()
                .withUser(PropertyReader.getRestServiceUsername())
                .password(passwordEncoder().encode(PropertyReader.getRestServicePassword()))
                .roles(ROLE_PARTNER, ROLE_MAIL_SERVER, ROLE_INTERFACES, ROLE_CERTIFICATES);
    }

    @Override
    protected void configure(final HttpSecurity http) throws Exception
    {
        // Each rule applies only to its listed method and path. A request that matches no rule,
        // such as PATCH under /v2/partners, still needs the authenticated user. CSRF is
        // disabled and there is no form login, so stateless Basic-auth clients can call the API
        // directly.
        http.httpBasic()
                .and()
                .authorizeRequests()
                .antMatchers(HttpMethod.GET, "/partners/**").hasRole(ROLE_PARTNER)
                .antMatchers(HttpMethod.POST, "/partners").hasRole(ROLE_PARTNER)
                .antMatchers(HttpMethod.PUT, "/partners/**").hasRole(ROLE_PARTNER)
                .antMatchers(HttpMethod.PATCH, "/partners/**").hasRole(ROLE_PARTNER)
                .antMatchers(HttpMethod.DELETE, "/partners/**").hasRole(ROLE_PARTNER)

                .antMatchers(HttpMethod.GET, "/v2/partners/**").hasRole(ROLE_PARTNER)
                .antMatchers(HttpMethod.POST, "/v2/partners/**").hasRole(ROLE_PARTNER)
                .antMatchers(HttpMethod.PUT, "/v2/partners/**").hasRole(ROLE_PARTNER)
                .antMatchers(HttpMethod.DELETE, "/v2/partners/**").hasRole(ROLE_PARTNER)

                .antMatchers(HttpMethod.GET, "/v2/mailServers/**").hasRole(ROLE_MAIL_SERVER)

                .antMatchers(HttpMethod.GET, "/v2/interfaces/**").hasRole(ROLE_INTERFACES)

                .antMatchers(HttpMethod.GET, "/v2/certificates/**").hasRole(ROLE_CERTIFICATES)
                .antMatchers(HttpMethod.POST, "/v2/certificates/**").hasRole(ROLE_CERTIFICATES)
                .antMatchers(HttpMethod.DELETE, "/v2/certificates/**").hasRole(ROLE_CERTIFICATES)
                .antMatchers(HttpMethod.PUT, "/v2/certificates/**").hasRole(ROLE_CERTIFICATES)

                .anyRequest().authenticated()

                .and()
                .csrf().disable()
                .formLogin().disable();
    }

    /**
     * BCrypt salts each hash, so encoding the same password twice gives different strings, and
     * matches() must be used for comparison.
     */
    @Bean
    public PasswordEncoder passwordEncoder()
    {
        return new BCryptPasswordEncoder();
    }
}
