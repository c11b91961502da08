/*
 * Builds an SSLContext whose only trust manager checks server certificate chains in layers. The
 * constructor looks up the platform's default X509 trust manager once and keeps it.
 * checkServerTrusted skips every check when the config turns verification off. Otherwise it runs
 * the default check and, on failure, lets the config's TlsCertificateVerifier accept or reject the
 * chain. Client chains and accepted issuers go straight to the default manager, and the config's
 * getters are read again on each check.
 */
package org.quamenex.tls;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.quamenex.ConnectionConfig;

/**
 * X509TrustManager implementation that respects ConnectionConfig settings.
 * <p>
 * This trust manager can:
 * <ul>
 *   <li>Accept all certificates (if tlsVerifyCert=false)</li>
 *   <li>Use standard certificate validation (default)</li>
 *   <li>Call a custom callback for validation failures (if configured)</li>
 * </ul>
 *
 */
public class TlsTrustManager implements X509TrustManager {

    private static final Logger log = Logger.getLogger(TlsTrustManager.class.getName());
    
    private final ConnectionConfig config;
    /**
     * Stays null if factory setup throws or the factory returns no X509TrustManager, so every
     * method checks it before use.
     */
    private X509TrustManager defaultTrustManager;

    /**
     * Creates a TlsTrustManager with the specified configuration.
     *
     * @param config the connection configuration
     */
    public TlsTrustManager(ConnectionConfig config) {
        this.config = config;
        
        // Try to initialize default TrustManagerFactory
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trust store.
            tmf.init((KeyStore) null);
            
            // Only the first X509TrustManager the factory returns is kept; the loop stops there.
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    this.defaultTrustManager = (X509TrustManager) tm;
                    break;
                }
            }
        } catch (Exception e) {
            // The failure is logged, not rethrown, so construction still succeeds and later server
            // checks can only pass through the bypass or the verifier.
            log.log(Level.WARNING, "Failed to initialize default TrustManagerFactory", e);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Client chains get neither the tlsVerifyCert bypass nor the verifier, so with no default
        // manager every client chain is rejected.
        if (defaultTrustManager == null) {
            throw new CertificateException("No default X509TrustManager available");
        }
        defaultTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // If verification is disabled, accept everything
        if (config != null && !config.isTlsVerifyCert()) {
            log.fine("Certificate verification bypassed (tlsVerifyCert=false)");
            return;
        }
        
        // A null config counts as verification on with no verifier. An empty or null chain is
        // handled before the default manager, so the verifier receives it as is, with this newly
        // built exception as the cause.
        if (chain == null || chain.length == 0) {
            CertificateException ce = new CertificateException("null or zero-length certificate chain");
            if (config != null && config.getCertificateVerifier() != null) {
                if (config.getCertificateVerifier().shouldTrust(chain, authType, ce)) {
                    log.info("Server certificate accepted via TlsCertificateVerifier callback");
                    return;
                }
            }
            // With no verifier, or when it declines, this same exception is thrown unwrapped.
            throw ce;
        }
        
        // Try standard validation first
        try {
            if (defaultTrustManager == null) {
                // Thrown inside the try so the catch below treats a missing default manager like a
                // failed validation and still offers the chain to the verifier.
                throw new CertificateException("No default X509TrustManager available");
            }
            defaultTrustManager.checkServerTrusted(chain, authType);
        } catch (CertificateException ce) {
            log.log(Level.FINE, "Standard certificate validation failed: " + ce.getMessage(), ce);
            
            // Standard validation failed, try custom callback
            if (config != null && config.getCertificateVerifier() != null) {
                if (config.getCertificateVerifier().shouldTrust(chain, authType, ce)) {
                    log.info("Server certificate accepted via TlsCertificateVerifier callback");
                    return;
                }
                log.warning("Server certificate rejected by TlsCertificateVerifier callback");
                // The rejection keeps the original failure as its cause and appends its message.
                throw new CertificateException("Certificate rejected by user/verifier: " + ce.getMessage(), ce);
            }
            
            // Re-throw the original exception
            throw ce;
        } catch (Exception e) {
            // Wrap other exceptions
            CertificateException ce = new CertificateException("Certificate validation failed: " + e.getMessage(), e);
            // Only failures from the try body that are not CertificateExceptions land here, such
            // as runtime exceptions from the default manager; exceptions thrown by the catch above
            // never reach this block. Wrapping them means both the verifier and the caller always
            // see a CertificateException.
            log.log(Level.FINE, "Standard certificate validation failed: " + ce.getMessage(), ce);
            
            if (config != null && config.getCertificateVerifier() != null) {
                if (config.getCertificateVerifier().shouldTrust(chain, authType, ce)) {
                    log.info("Server certificate accepted via TlsCertificateVerifier callback");
                    return;
                }
                log.warning("Server certificate rejected by TlsCertificateVerifier callback");
                throw new CertificateException("Certificate rejected by user/verifier: " + ce.getMessage(), ce);
            }
            
            throw ce;
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        if (defaultTrustManager != null) {
            // With no default manager an empty array is returned instead of null.
            return defaultTrustManager.getAcceptedIssuers();
        }
        return new X509Certificate[0];
    }

    /**
     * Creates a configured SSLContext for the given connection configuration.
     *
     * @param config the connection configuration
     * @return a configured SSLContext
     * @throws Exception if SSL context creation fails
     */
    public static SSLContext createSSLContext(ConnectionConfig config) throws Exception {
        // For example, an sslProtocol of "TLSv1.3" yields SSLContext.getInstance("TLSv1.3"), while
        // a null config or a null protocol falls back to "TLS".
        String protocol = (config != null && config.getSslProtocol() != null) 
            ? config.getSslProtocol() 
            : "TLS";
        
        SSLContext sslContext = SSLContext.getInstance(protocol);
        
        // Each call builds a new trust manager bound to this config, so the default platform
        // manager is looked up again for every context.
        TlsTrustManager trustManager = new TlsTrustManager(config);
        sslContext.init(null, new TrustManager[] { trustManager }, new SecureRandom());
        
        return sslContext;
    }
}
