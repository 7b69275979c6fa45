// Stands in for the Teltador backend's TLS certificates: self-signed EC keys for 127.0.0.1 and
// localhost (valid to 2123) whose certificates the app pins, shipped as
// src/main/assets/certs/production-cert.pem and old-production-cert.pem.
package com.teltador.stubs.backend

import java.io.ByteArrayInputStream
import java.security.KeyStore
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Builds a server-side TLS context from one of two PKCS12 key stores embedded as base64 text, with
 * the flag choosing which certificate the server presents. The chosen text is decoded and loaded
 * with the shared password, which also unlocks the key for the default key manager factory. The
 * key managers go into a new TLS SSLContext, whose null trust managers and random source make JSSE
 * use its defaults. Each call decodes and loads afresh, and nothing is cached.
 */
internal object BackendTls {
    private const val PASSWORD = "teltador"

    /** PKCS12 key store of the certificate in production-cert.pem. */
    private const val PRODUCTION =
        "MIIEUgIBAzCCA/wGCSqGSIb3DQEHAaCCA+0EggPpMIID5TCCASwGCSqGSIb3DQEHAaCCAR0EggEZMIIBFTCCAREGCyqGSIb3" +
        "DQEMCgECoIG9MIG6MGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDArBBRQ5I3UKWkXORYm9fRdqe27Z0CVCQICJxACASAw" +
        "DAYIKoZIhvcNAgkFADAdBglghkgBZQMEASoEEMZ8JO9htLj75mUYsWbERdQEUFTcEAUE6iwzlMJJ2wfHltaQaoCJ/S4iMsm1" +
        "5JuAupeFj+O4Eg1xtjSmD8T+0RmQAm+/ygGmOAEkJoON2cl/usmHWIVbNq3UmyMPsG6i1lqwMUIwHQYJKoZIhvcNAQkUMRAe" +
        "DgBiAGEAYwBrAGUAbgBkMCEGCSqGSIb3DQEJFTEUBBJUaW1lIDE3OTc0NDM2NjUyNjYwggKxBgkqhkiG9w0BBwagggKiMIIC" +
        "ngIBADCCApcGCSqGSIb3DQEHATBmBgkqhkiG9w0BBQ0wWTA4BgkqhkiG9w0BBQwwKwQUZfs4iI3fBWb5Z3x600arU9J6bRwC" +
        "AicQAgEgMAwGCCqGSIb3DQIJBQAwHQYJYIZIAWUDBAEqBBAkpZWJJKckg/Mdfo8tjSgegIICICGGbMrOODIP5ry5tasL6cKj" +
        "Q2lUmwkmb505wK5C1BIXOdjm32jMkB7gTpmSAZKWyRsJcco4+y+HY63bgIrwGIxZ/dXr4f6nsYwpBE1bTbNqFN/gNCdOS/yr" +
        "LfMFPULop7r1V0Ulu2VC4WRttn9NexaPCyQzCd94GV8YTpU0lXewMOhkrO6eUswMriYmTBMsHzyR8kK1L07n9cksvtsqr1Xx" +
        "OD7WeYVH/VqWdXXMwISnUQ4qqp3OUbduoF34DTXXxdVHDH8oLXepGnl4JsCYtqs6Zz2dUlzfkjHk9PWEB9Hdm0Jhgklx51nm" +
        "EuXP88SDmv7gdnfHgVH+epG/Noa58RoHy0KDVExqlIcFKbJwZwA8ZR8kMV9VXDJ66hLZUIYYJ7jz1BdEoL2+ZuJbuzrXTVId" +
        "RACA+MUIWTE73xB7+2I50d9rfFv4rHWlnWw2AlzC/r4fFnk3Ttfs6/RAwjeIBVHCp25yzoLjSb5+T7hfGkiKbb7AhrUfglTg" +
        "zWQ1d9xX2xhTZWx/1WLUUDwfHGva1f2F4CRGQ3EaM29HNJsJkcGufweSW7bUkmKd1TJd5ZV0vC417b9XA3Cy31jFLtsMdAvR" +
        "hCg5ylAYARZ07N8XUkjSkiAXpfr+zNNBKEVhxY+rry0YlkKIF2utu04SVpT3kpodGlBk5DaI+Pc0V5/LsjBOyzg9kNV6nNYH" +
        "uSN+aJN/iusXFB4fwfYtr6eyO6hixKcwTTAxMA0GCWCGSAFlAwQCAQUABCCbVAmQ2o3YSXzYWVIEzowkOdOhH5dz/C+ENIFE" +
        "WVQYdgQUbH/nF1GqmhtdtrBrCbpoBqb3omcCAicQ"

    /** PKCS12 key store of the certificate in old-production-cert.pem. */
    private const val OLD_PRODUCTION =
        "MIIEUgIBAzCCA/wGCSqGSIb3DQEHAaCCA+0EggPpMIID5TCCASwGCSqGSIb3DQEHAaCCAR0EggEZMIIBFTCCAREGCyqGSIb3" +
        "DQEMCgECoIG9MIG6MGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDArBBR2ywITQXGFOB4RF1vfYJ1XnT5tpAICJxACASAw" +
        "DAYIKoZIhvcNAgkFADAdBglghkgBZQMEASoEEKMwMb4/aE20OUuGQT/JYGcEUNwyMUKQ2xWdbvMDfkoDcWfCa+dP8lg4aIW7" +
        "d3iSDNt8R53fUlX+JN4Zfkz53+iywCxMQPyNVfB5hJBcJDFgHNppd4jh2JYRvGJHZHffv5zRMUIwHQYJKoZIhvcNAQkUMRAe" +
        "DgBiAGEAYwBrAGUAbgBkMCEGCSqGSIb3DQEJFTEUBBJUaW1lIDE3OTc0NDM2Njc1OTcwggKxBgkqhkiG9w0BBwagggKiMIIC" +
        "ngIBADCCApcGCSqGSIb3DQEHATBmBgkqhkiG9w0BBQ0wWTA4BgkqhkiG9w0BBQwwKwQUpAsU45w6B4PdmcZ2zDE+s+E9z0wC" +
        "AicQAgEgMAwGCCqGSIb3DQIJBQAwHQYJYIZIAWUDBAEqBBBxKnoiIvdMWBdyG+BOTXodgIICIDYHoJmpG2loQmahvNDZDOMd" +
        "tv6xbdwqyb1XaW7HGgBdhZpqxW982Tnpv0faXnDZ4gE0gM9B63MQl3N0ZiVGh9O/Hscjn09iCwSwkyho47Xfxk/j2IBeDmxK" +
        "xcxT6Ji2tNTURH8mhD5vzOlY+vfbGge+3sE2PNPfOdQ7XatTW3DrSkiZPsgwvdvFR4sH1nFCvjAV9XgAI4JJiFsofdboferp" +
        "BZ5j+ubmKYwrjNPDfGEbaUyWqLG0yxbR4h1fkiH1VruyBBO69G+wTXV/bI4rpLCKCkOELOyzt+Zt/9rtjxLF7di8m2/YJ2uw" +
        "4oeOML6Z4/+YsEHCn4ax5IQT0Z6FzY67Cj6BM1Dovozjnm69LDU80z5dkvr/8j6UqCkZUmEuaoLNaSy+zPY/XOywhDAovQkF" +
        "r72PYDQ2M0+/MHBEcRqeziNJIO+6XXZeXuO2p80k2Xi4SinayprAEHQwBRcueLuUykKrdid0bFoTpiT42hYuPIG6r2mo/iQd" +
        "yRt5IepIOwJazqqlADT69VZGvSeuEkY3xyEpIc+pyxmYXCMYSrC3Mt4KgIF5q9rwGKGsXVSGWJQyqLgCrvEJxesxjtxTJmtx" +
        "ItV8zFcWMX11U+i5U8eLLqKdVPvstxdAsCeybdLbQOxiJ2XvNKkzuxO8lu7HbJWv+Wtrsezcut0DNqJURWYZY7LX7KWbX5sg" +
        "PR8Rg34jTB+7vVFHga0ou02U46zdfs8wTTAxMA0GCWCGSAFlAwQCAQUABCBg3zAa3rLD3mOMhr4bWxT+BRuLjSS/FaNYIlmk" +
        "1cMYXQQUZNeYxqd5INgmSqoklsYRkOnUf7UCAicQ"

    fun sslContext(oldCertificate: Boolean): SSLContext {
        val keyStore = KeyStore.getInstance("PKCS12")
        keyStore.load(ByteArrayInputStream(Base64.getDecoder().decode(if (oldCertificate) OLD_PRODUCTION else PRODUCTION)), PASSWORD.toCharArray())
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, PASSWORD.toCharArray()) }.keyManagers
        return SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
    }
}
