package com.zaltelio.rainboots.server.ssl;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the SSLContexts used for creating SSL sockets.
 */
public final class ServerSslContextFactory {

    private static final String PROTOCOL = "TLS";
    private static SSLContext SERVER_CONTEXT;
    private static SSLContext CLIENT_CONTEXT;

    
    static final Logger logger = LoggerFactory.getLogger(ServerSslContextFactory.class);

    /**
     * Initializes the client SSLContext.
     *
     * @param trustStorePath     Path to the trust store file; the system default trust is used when absent
     * @param trustStorePassword Trust store password
     * @throws IllegalStateException when the context cannot be built; CLIENT_CONTEXT is then left as it was
     */
    public static void initializeClient(String keyStorePath, String keyStorePassword, String trustStorePath, String trustStorePassword) {
        try {
        	// Built aside and stored only once initialized, so a failure leaves CLIENT_CONTEXT as it was.
        	SSLContext clientContext = SSLContext.getInstance(PROTOCOL);
        	TrustManager[] trustManagers = null;
        	if (trustStorePath != null && !trustStorePath.isEmpty()) {
        		KeyStore trustStore = KeyStore.getInstance("JKS");
        		FileInputStream trustStream = new FileInputStream(trustStorePath);
        		try {
        			// A null password loads the store without an integrity check.
        			trustStore.load(trustStream, trustStorePassword != null ? trustStorePassword.toCharArray() : null);
        		} finally {
        			// Closed in finally so the file handle is released even when load fails.
        			trustStream.close();
        		}
        		TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        		trustFactory.init(trustStore);
        		trustManagers = trustFactory.getTrustManagers();
        	}
            // No key managers, so the client presents no certificate; null trust managers select
            // the platform default trust.
            clientContext.init(null, trustManagers, new SecureRandom());
            CLIENT_CONTEXT = clientContext;
            
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("Failed to initialize the client SSLContext", e);
        }
    }
    
    public static void initialize(String jksPath, String password, boolean isServer) {
        FileInputStream stream = null;

        // Falls back to SunX509 when the security property is unset.
        String algorithm = Security.getProperty("ssl.KeyManagerFactory.algorithm");
        if (algorithm == null) {
            algorithm = "SunX509";
        }
        
        try {
            stream = new FileInputStream(jksPath);
            KeyStore keyStore = KeyStore.getInstance("JKS");
            // The same password unlocks both the keystore and its private keys.
            keyStore.load(stream, password.toCharArray());
            
            // With isServer false the keystore is only loaded and checked, and no context is
            // built.
            if (isServer) {
            	KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(algorithm);
            	keyFactory.init(keyStore, password.toCharArray());
            	
            	SERVER_CONTEXT = SSLContext.getInstance(PROTOCOL);
                // Caches at most one server session and expires it after 60 seconds, so most
                // reconnects go through a full handshake.
                SERVER_CONTEXT.getServerSessionContext().setSessionCacheSize(1);
                SERVER_CONTEXT.getServerSessionContext().setSessionTimeout(60);
                // Null trust managers and random source select the platform defaults; client
                // certificates are not configured here.
                SERVER_CONTEXT.init(keyFactory.getKeyManagers(), null, null);
            }
        } catch (Exception e) {
            // A keystore that cannot be read leaves SERVER_CONTEXT as it was; the caller learns of
            // the failure.
            logger.error("Failed to initialize the SSLContext : ", e);        
            throw new IllegalStateException("Failed to initialize the SSLContext", e);
        } finally {
            if (stream != null) {
                try {
                	stream.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Gets the server SSLContext
     *
     * @return the server SSLContext
     */
    public static SSLContext getServerContext() {
        return SERVER_CONTEXT;
    }
    
    public static SSLContext getClientContext() {
    	return CLIENT_CONTEXT;
    }

    private ServerSslContextFactory() {
    }
}
