/*
 * Delegates certificate checks to the platform's default X.509 trust manager. The two public check
 * methods log and then call validate, which looks up a fresh default trust manager on every call
 * and forwards to its client or server check. Any problem obtaining that manager is raised as a
 * CertificateException, the only checked exception the interface allows, so the check fails rather
 * than passing. getAcceptedIssuers advertises no issuers.
 */
package cz.cymebex.fixopia.impl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Checks certificates against the platform's default trust store.
 */
public class FixopiaSSLTrustManager implements X509TrustManager {
    private static final transient Log LOG = LogFactory
            .getLog(FixopiaSSLTrustManager.class.getName());

    private void validate(final X509Certificate[] certificates,
            final String authType, final boolean server)
            throws CertificateException {
        if (LOG.isDebugEnabled())
            LOG.debug("validate(" + Arrays.toString(certificates) + ")");
        X509TrustManager trustManager = defaultTrustManager();
        if (server)
            trustManager.checkServerTrusted(certificates, authType);
        else
            trustManager.checkClientTrusted(certificates, authType);
    }

    private static X509TrustManager defaultTrustManager()
            throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // With a null KeyStore, the factory initialises from the platform's default trust
            // store, as defined by JSSE.
            factory.init((KeyStore) null);
            // The factory can return several managers; the first one that is an X509TrustManager
            // is used.
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager)
                    return (X509TrustManager) trustManager;
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        // Reached when initialisation succeeded but none of the returned managers handles X.509.
        throw new CertificateException("No default X509TrustManager available");
    }

    public void checkClientTrusted(final X509Certificate[] certificates,
            final String authType) throws CertificateException {
        if (LOG.isDebugEnabled())
            LOG.debug("checkClientTrusted(" + Arrays.toString(certificates)
                    + "," + authType + ")");
        validate(certificates, authType, false);
    }

    public void checkServerTrusted(final X509Certificate[] certificates,
            final String authType) throws CertificateException {
        if (LOG.isDebugEnabled())
            LOG.debug("checkServerTrusted(" + Arrays.toString(certificates)
                    + "," + authType + ")");
        validate(certificates, authType, true);
    }

    public X509Certificate[] getAcceptedIssuers() {
        if (LOG.isDebugEnabled())
            LOG.debug("getAcceptedIssuers()");
        // Returns a new empty array on every call.
        return new X509Certificate[] {};
    }
}
