// Launches a real Infinispan Hot Rod server (Infinispan's own server jars, embedded) for the infinispan sink:
// one local cache `debezium` and one user admin/password authenticated over SASL (SCRAM, DIGEST, PLAIN).
package stubs.infinispan;

import java.security.Principal;
import java.security.Security;
import java.util.List;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.SaslServer;
import javax.security.sasl.SaslServerFactory;

import org.infinispan.commons.dataconversion.MediaType;
import org.infinispan.commons.util.SaslUtils;
import org.infinispan.configuration.cache.ConfigurationBuilder;
import org.infinispan.configuration.global.GlobalConfigurationBuilder;
import org.infinispan.manager.DefaultCacheManager;
import org.infinispan.server.core.security.sasl.SaslAuthenticator;
import org.infinispan.server.hotrod.HotRodServer;
import org.infinispan.server.hotrod.configuration.HotRodServerConfigurationBuilder;
import org.wildfly.security.password.WildFlyElytronPasswordProvider;

public class InfinispanServer {

    public static void main(String[] args) throws Exception {
        String host = "127.0.0.1";
        // Only the port can be changed, through the system property port (default 11222); host,
        // cache name, user and password are fixed.
        int port = Integer.getInteger("port", 11222);
        String cache = "debezium";
        String user = "admin";
        String password = "password";

        DefaultCacheManager cacheManager = new DefaultCacheManager(new GlobalConfigurationBuilder().nonClusteredDefault().build());
        ConfigurationBuilder cacheConfig = new ConfigurationBuilder();
        cacheConfig.encoding().mediaType(MediaType.APPLICATION_PROTOSTREAM_TYPE);
        cacheManager.createCache(cache, cacheConfig.build());

        Security.addProvider(WildFlyElytronPasswordProvider.getInstance()); // SCRAM derives its keys from the clear password
        SaslAuthenticator authenticator = new SaslAuthenticator() {
            @Override
            public SaslServer createSaslServer(String mech, List<Principal> principals, String protocol, String serverName, Map<String, String> props)
                    throws javax.security.sasl.SaslException {
                String[] name = new String[1];
                CallbackHandler handler = callbacks -> {
                    for (Callback callback : callbacks) {
                        if (callback instanceof NameCallback) {
                            name[0] = ((NameCallback) callback).getDefaultName();
                        }
                        else if (callback instanceof PasswordCallback && user.equals(name[0])) {
                            ((PasswordCallback) callback).setPassword(password.toCharArray());
                        }
                        else if (callback instanceof AuthorizeCallback) {
                            AuthorizeCallback authorize = (AuthorizeCallback) callback;
                            authorize.setAuthorized(authorize.getAuthenticationID().equals(authorize.getAuthorizationID()));
                        }
                    }
                };
                for (SaslServerFactory factory : SaslUtils.getSaslServerFactories(InfinispanServer.class.getClassLoader(), null, true)) {
                    SaslServer server = factory.createSaslServer(mech, protocol, serverName, props, handler);
                    if (server != null) {
                        return server;
                    }
                }
                return null;
            }
        };
        HotRodServerConfigurationBuilder server = new HotRodServerConfigurationBuilder().host(host).port(port);
        server.authentication().enable().sasl().serverName("infinispan").authenticator(authenticator)
                .addAllowedMech("SCRAM-SHA-512").addAllowedMech("SCRAM-SHA-256").addAllowedMech("DIGEST-MD5").addAllowedMech("PLAIN");
        HotRodServer hotRod = new HotRodServer();
        hotRod.start(server.build(), cacheManager);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            hotRod.stop();
            cacheManager.stop();
        }));
        System.out.println("Infinispan Hot Rod server listening on " + host + ":" + port + ", cache '" + cache + "'");
    }
}
