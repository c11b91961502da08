package org.quamenex.tls;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Functional interface for custom TLS certificate validation.
 * <p>
 * Implement this interface to provide custom certificate validation logic.
 * The callback can inspect certificate details and accept/reject the
 * certificate based on your own criteria.
 */
@FunctionalInterface
public interface TlsCertificateVerifier {

    /**
     * Validate a server certificate chain.
     * <p>
     * This method is called when the default certificate validation fails
     * or when the server presents no certificate chain.
     * The implementation can inspect the certificate and decide whether
     * to accept or reject the certificate based on custom criteria.
     *
     * @param chain the certificate chain, ordered from leaf to root.
     *              The first element is the server's certificate.
     *              May be null or empty.
     * @param authType the authentication type (e.g., "RSA", "DSA", "ECDSA")
     * @param failureCause the exception that caused standard validation to fail
     * @return true to accept the certificate, false to reject it
     */
    boolean shouldTrust(X509Certificate[] chain, String authType, CertificateException failureCause);
}
