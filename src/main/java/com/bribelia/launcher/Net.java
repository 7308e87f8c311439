/*
 * Builds one shared SSLSocketFactory whose trust manager first asks the platform trust store and,
 * only if that rejects a server chain, a store built from the PEM roots in assets. init must run
 * before get or open for the factory to apply; until then, or after a failed init, factory is null
 * and connections use the platform default. get retries an https request once with the default
 * factory when the first attempt throws an SSLException. initInfo holds the outcome of init as a
 * readable status line.
 */
package com.bribelia.launcher;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Cliente de red.
 *
 * Confía en las CAs del sistema y, si estas rechazan el certificado del servidor,
 * en las raíces incluidas en assets/roots.pem. En API < 21 envuelve la factory
 * para limitar los protocolos a TLS 1.1+ y quitar suites débiles.
 */
public class Net {
  /**
   * Null until init succeeds, and set back to null when init throws.
   */
  private static SSLSocketFactory factory;   // factory con nuestro trust
  static String initInfo = "sin iniciar";

  /** Construye la factory una vez: trust = sistema + nuestras CAs raíz. */
  public static synchronized void init(Context ctx) {
    // The synchronized method and this check make init a one-time build. After a failure factory
    // is still null, so a later call tries again.
    if (factory != null) return;
    try {
      // 1) TrustManager del sistema.
      X509TrustManager system = defaultTm(null);
      // 2) KeyStore con las raíces de roots.pem.
      KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
      ks.load(null, null);
      java.io.InputStream is = ctx.getAssets().open("roots.pem");
      java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
      byte[] buf = new byte[16384]; int k;
      while ((k = is.read(buf)) > 0) bo.write(buf, 0, k);
      is.close();
      String pem = new String(bo.toByteArray(), "US-ASCII");
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      int added = 0, skipped = 0;
      String BEGIN = "-----BEGIN CERTIFICATE-----", END = "-----END CERTIFICATE-----";
      int i = 0;
      while (true) {
        // Scans for BEGIN/END pairs, and i moves past each END so the next search starts after it.
        // A BEGIN without a matching END ends the loop, and any text outside the markers is
        // ignored.
        int b = pem.indexOf(BEGIN, i); if (b < 0) break;
        int e = pem.indexOf(END, b); if (e < 0) break; e += END.length(); i = e;
        try {
          Certificate c = cf.generateCertificate(new java.io.ByteArrayInputStream(pem.substring(b, e).getBytes("US-ASCII")));
          // Aliases come from added, which grows only on success, so a skipped block leaves no
          // gap: root0, root1, and so on.
          ks.setCertificateEntry("root" + added++, c);
        } catch (Throwable skip) { skipped++; }
      }
      X509TrustManager bundled = defaultTm(ks);
      final X509TrustManager trust = new X509TrustManager() {
        public void checkClientTrusted(X509Certificate[] c, String a) throws CertificateException { system.checkClientTrusted(c, a); }
        public void checkServerTrusted(X509Certificate[] c, String a) throws CertificateException {
          // Only a CertificateException from the platform check falls through to the bundled
          // roots; if those also reject the chain, their exception propagates.
          try { system.checkServerTrusted(c, a); } catch (CertificateException ex) { bundled.checkServerTrusted(c, a); }
        }
        // Only platform issuers are reported as accepted; the bundled roots are not listed.
        public X509Certificate[] getAcceptedIssuers() { return system.getAcceptedIssuers(); }
      };
      // Protocolo: TLSv1.2 si existe; si no, el TLS por defecto.
      SSLContext sc;
      // If TLSv1.2 cannot be obtained, the generic TLS context is used.
      try { sc = SSLContext.getInstance("TLSv1.2"); }
      catch (Throwable t) { sc = SSLContext.getInstance("TLS"); }
      sc.init(null, new TrustManager[] { trust }, null);
      // en API < 21 se envuelve la factory para forzar protocolos y suites
      factory = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? sc.getSocketFactory()
                                                                        : new Tls12Factory(sc.getSocketFactory());
      // For example, three parsed blocks and one failure give "TLS listo (TLSv1.2), 3 raíces, 1
      // omitidas".
      initInfo = "TLS listo (" + sc.getProtocol() + "), " + added + " raíces"
               + (skipped > 0 ? ", " + skipped + " omitidas" : "");
    } catch (Throwable t) {
      // Any failure, including a missing roots.pem, is recorded in initInfo and leaves factory
      // null.
      factory = null; initInfo = "TLS no disponible: " + t;
    }
  }

  private static X509TrustManager defaultTm(KeyStore ks) throws Exception {
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(ks);
    for (TrustManager t : tmf.getTrustManagers())
      if (t instanceof X509TrustManager) return (X509TrustManager) t;
    // Reached when the factory offers no X509 manager; the exception makes init fail.
    throw new IllegalStateException("sin TrustManager");
  }

  /** GET con cascada: primero con nuestra factory; si falla el TLS en https, con la del sistema. */
  public static byte[] get(String url, int timeout) throws Exception {
    try {
      return get(url, timeout, factory);
    } catch (javax.net.ssl.SSLException e) {
      // Only an SSLException triggers the retry, and only when a custom factory was tried; a null
      // factory already meant the platform default. HTTP errors and timeouts propagate unchanged.
      if (factory != null && url.startsWith("https"))
        return get(url, timeout, null);            // factory por defecto del sistema
      throw e;
    }
  }

  /** Abre una conexión con nuestro trust y los timeouts dados. */
  public static HttpURLConnection open(String url, int timeout) throws Exception {
    // Unlike get, the connection is returned without being opened or disconnected, and
    // Accept-Encoding asks for an uncompressed body.
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    if (c instanceof HttpsURLConnection && factory != null)
      ((HttpsURLConnection) c).setSSLSocketFactory(factory);
    c.setConnectTimeout(timeout); c.setReadTimeout(timeout);
    c.setRequestProperty("User-Agent", "BribeLia (Android head unit launcher; offline maps)");
    c.setRequestProperty("Accept-Encoding", "identity");
    return c;
  }

  private static byte[] get(String url, int timeout, SSLSocketFactory f) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    if (c instanceof HttpsURLConnection && f != null) ((HttpsURLConnection) c).setSSLSocketFactory(f);
    c.setConnectTimeout(timeout); c.setReadTimeout(timeout);
    c.setRequestProperty("User-Agent", "BribeLia/2.1 (Android head unit launcher)");
    try {
      // Any status other than 200, including other 2xx codes, throws. The finally block
      // disconnects in every case.
      int code = c.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) throw new Exception("HTTP " + code);
      java.io.InputStream is = c.getInputStream();
      java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
      byte[] buf = new byte[16384]; int k;
      while ((k = is.read(buf)) > 0) bo.write(buf, 0, k);
      is.close(); return bo.toByteArray();
    } finally { c.disconnect(); }
  }

  /** Factory que limita los protocolos a TLS 1.1–1.3 y quita las suites débiles. */
  private static class Tls12Factory extends SSLSocketFactory {
    private final SSLSocketFactory delegate;
    Tls12Factory(SSLSocketFactory d) { this.delegate = d; }
    /**
     * Used by the InetAddress overloads, which have no host name, so SNI and session tickets are
     * skipped.
     */
    private Socket configure(Socket s) { return configureForHost(s, null); }
    private Socket configureForHost(Socket s, String host) {
      if (s instanceof SSLSocket) {
        // quita SCSV, anónimas, NULL, export, RC4, DES y MD5
        try {
          java.util.ArrayList<String> ok = new java.util.ArrayList<String>();
          for (String c : ((SSLSocket) s).getSupportedCipherSuites()) {
            // Filtering is by substring of the suite name.
            if (c.contains("SCSV") || c.contains("_anon_") || c.contains("NULL")
                || c.contains("EXPORT") || c.contains("_RC4_")
                || c.contains("_DES_") || c.contains("_MD5")) continue;
            ok.add(c);
          }
          // If filtering leaves nothing, the socket keeps the delegate's enabled suites.
          if (!ok.isEmpty()) ((SSLSocket) s).setEnabledCipherSuites(ok.toArray(new String[0]));
        } catch (Throwable ig) {}
        // SNI y session tickets por reflexión, si el socket los soporta
        if (host != null) {
          // Both setters are looked up by name at runtime. On sockets that lack them the exception
          // is ignored, and the connection proceeds without SNI or tickets.
          try { s.getClass().getMethod("setHostname", String.class).invoke(s, host); } catch (Throwable ig) {}
          try { s.getClass().getMethod("setUseSessionTickets", boolean.class).invoke(s, true); } catch (Throwable ig) {}
        }
        try {
          String[] sup = ((SSLSocket) s).getSupportedProtocols();
          java.util.ArrayList<String> keep = new java.util.ArrayList<String>();
          // Keeps TLSv1.1, TLSv1.2 and TLSv1.3 in the socket's own order; if none are supported,
          // the protocols are left as they were.
          for (String p : sup) if (p.equals("TLSv1.2") || p.equals("TLSv1.3") || p.equals("TLSv1.1")) keep.add(p);
          if (!keep.isEmpty()) ((SSLSocket) s).setEnabledProtocols(keep.toArray(new String[0]));
        } catch (Throwable ignore) {}
      }
      return s;
    }
    /**
     * The default and supported suite lists come from the delegate unfiltered; filtering applies
     * only to the sockets created here.
     */
    @Override public String[] getDefaultCipherSuites() { return delegate.getDefaultCipherSuites(); }
    @Override public String[] getSupportedCipherSuites() { return delegate.getSupportedCipherSuites(); }
    /**
     * This overload layers TLS over an existing socket, and passing the host lets SNI be set.
     */
    @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
      return configureForHost(delegate.createSocket(s, host, port, autoClose), host); }
    @Override public Socket createSocket(String host, int port) throws IOException {
      return configureForHost(delegate.createSocket(host, port), host); }
    @Override public Socket createSocket(String host, int port, InetAddress lh, int lp) throws IOException {
      return configureForHost(delegate.createSocket(host, port, lh, lp), host); }
    @Override public Socket createSocket(InetAddress h, int port) throws IOException {
      return configure(delegate.createSocket(h, port)); }
    @Override public Socket createSocket(InetAddress a, int p, InetAddress lh, int lp) throws IOException {
      return configure(delegate.createSocket(a, p, lh, lp)); }
  }
}
