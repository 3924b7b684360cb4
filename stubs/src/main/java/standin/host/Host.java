/*
 * Stand-in for the host runtime: deploys an extension module from an app descriptor and serves it
 * on this machine, as far as this module needs. It holds no enterprise licence.
 */
package standin.host;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.core.api.security.SecurityManager;
import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.SubTypeMapping;
import org.mule.runtime.extension.api.annotation.SubTypesMapping;
import org.mule.runtime.extension.api.annotation.license.RequiresEnterpriseLicense;
import org.mule.runtime.http.api.HttpService;
import org.mule.runtime.http.api.server.HttpServer;
import org.mule.runtime.http.api.server.RequestHandlerManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;

/**
 * The descriptor, a {@link Properties} file:
 * <ul>
 * <li>{@code module}: the extension's module class; {@code config}: the configuration's name;</li>
 * <li>{@code listener.<name>.port} (port 0 takes a free one) and {@code listener.<name>.host}
 * (default localhost): an HTTP server, found under that name;</li>
 * <li>{@code securityProvider.<name>.<username>=<password>[,<role>...]}: a security provider of
 * in-memory users;</li>
 * <li>every other key: a parameter of the configuration, as {@link ParameterBinder} reads it.</li>
 * </ul>
 * The app's flows call the configuration's operations on every listener (see {@link Flows}).
 */
public final class Host {

  private static final Logger LOGGER = LoggerFactory.getLogger(Host.class);

  private final ObjectStoreManager objectStoreManager = new ObjectStoreManager();
  private final SecurityManager securityManager = new SecurityManager();
  private final HttpService httpService = new HttpService();
  private final Registry registry = new Registry();
  private final Map<String, HttpServer> listeners = new HashMap<>();
  private final List<RequestHandlerManager> flows = new ArrayList<>();
  private Object configuration;

  private Host() {}

  /**
   * Starts the host with the descriptor file named by the first argument, and stops the
   * configuration when the process is interrupted.
   */
  public static void main(final String[] args) throws Exception {
    Properties descriptor = new Properties();
    try (Reader reader = Files.newBufferedReader(Paths.get(args[0]))) {
      descriptor.load(reader);
    }
    Host host = deploy(descriptor);
    Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
    host.listeners.forEach((name, server) -> LOGGER.info("Listener {} on port {}", name, server.getPort()));
    Thread.currentThread().join();
  }

  /**
   * Creates the configuration of the descriptor's module, sets its parameters, initialises and
   * starts it, and registers the flows.
   *
   * @throws IllegalStateException when the module needs a licence that this host does not hold
   */
  public static Host deploy(final Properties descriptor) throws Exception {
    Class<?> module = Class.forName(descriptor.getProperty("module"));
    RequiresEnterpriseLicense license = module.getAnnotation(RequiresEnterpriseLicense.class);
    if (license != null && !license.allowEvaluationLicense()) {
      throw new IllegalStateException(module.getName() + " requires an enterprise licence, and this host holds none");
    } else if (license != null) {
      LOGGER.warn("No enterprise licence: deploying {} as an evaluation runtime", module.getAnnotation(Extension.class).name());
    }

    Host host = new Host();
    Map<String, String> values = new HashMap<>();
    descriptor.stringPropertyNames().forEach(key -> values.put(key, descriptor.getProperty(key)));
    host.createListeners(values);
    host.createSecurityProviders(values);

    Map<Class<?>, Class<?>[]> subTypes = new HashMap<>();
    SubTypesMapping mappings = module.getAnnotation(SubTypesMapping.class);
    for (SubTypeMapping mapping : mappings == null ? new SubTypeMapping[0] : mappings.value()) {
      subTypes.put(mapping.baseType(), mapping.subTypes());
    }
    Map<Class<?>, Object> services = new HashMap<>();
    services.put(ObjectStoreManager.class, host.objectStoreManager);
    services.put(SecurityManager.class, host.securityManager);
    services.put(HttpService.class, host.httpService);
    services.put(Registry.class, host.registry);

    // Only the first configuration is created, whereas the runtime supports every configuration
    // that the module declares.
    Class<?> configurationType = module.getAnnotation(Configurations.class).value()[0];
    host.configuration = new ParameterBinder(values, subTypes, services, descriptor.getProperty("config"))
        .create(configurationType, "");
    if (host.configuration instanceof Initialisable) {
      ((Initialisable) host.configuration).initialise();
    }
    if (host.configuration instanceof Startable) {
      ((Startable) host.configuration).start();
    }

    // Only the first operations class is served, whereas the runtime exposes the operations of
    // every class that the configuration lists.
    Flows flows = new Flows(configurationType.getAnnotation(Operations.class).value()[0].getDeclaredConstructor().newInstance(),
                            host.configuration, host.securityManager);
    host.listeners.values().forEach(server -> host.flows.addAll(flows.register(server)));
    return host;
  }

  private void createListeners(final Map<String, String> values) throws Exception {
    for (String key : values.keySet()) {
      String[] parts = key.split("\\.");
      if (parts.length == 3 && parts[0].equals("listener") && parts[2].equals("port")) {
        listeners.put(parts[1], httpService.getServerFactory().create(parts[1],
            values.getOrDefault("listener." + parts[1] + ".host", "localhost"), Integer.parseInt(values.get(key))));
      }
    }
  }

  private void createSecurityProviders(final Map<String, String> values) {
    Map<String, InMemoryUserDetailsManager> providers = new HashMap<>();
    values.forEach((key, value) -> {
      String[] parts = key.split("\\.", 3);
      if (parts.length == 3 && parts[0].equals("securityProvider")) {
        String[] passwordAndRoles = value.split(",");
        providers.computeIfAbsent(parts[1], name -> new InMemoryUserDetailsManager()).createUser(
            User.withUsername(parts[2]).password("{noop}" + passwordAndRoles[0].trim())
                .authorities(Arrays.stream(passwordAndRoles).skip(1).map(String::trim).toArray(String[]::new))
                .build());
      }
    });
    providers.forEach((name, users) -> {
      securityManager.addProvider(new InMemoryUsersSecurityProvider(name, users));
      registry.register(name + ".userDetailsService", users);
    });
  }

  /**
   * The port of the named listener.
   */
  public int getPort(final String listener) {
    return listeners.get(listener).getPort();
  }

  public SecurityManager getSecurityManager() {
    return securityManager;
  }

  /**
   * Undeploys: stops the configuration and removes the flows. The listeners stay open until the
   * process ends.
   */
  public void stop() {
    try {
      // Only stop is called here; the runtime also disposes a Disposable configuration after
      // stopping it.
      if (configuration instanceof Stoppable) {
        ((Stoppable) configuration).stop();
      }
    } catch (Exception e) {
      LOGGER.error("Failure stopping the configuration", e);
    }
    flows.forEach(RequestHandlerManager::dispose);
    flows.clear();
  }
}
