/*
 * Builds what single-sign-on clients send, for the sign-in tests: IdP keys made by keytool, their
 * certificate as PEM, base64 SAML responses, NTLM Type-3 headers and SPNEGO Negotiate headers.
 * Every member is static and no state is shared; a key from idpKey feeds both pem and
 * samlResponse. startKdc runs a local KDC process, and negotiate performs a password login that
 * needs such a KDC and the Kerberos realm and KDC properties set by the caller.
 */
package de.landevex.apps.confluence.ium;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.security.auth.Subject;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** What single-sign-on clients send, made by the tests: SAML responses, NTLM Type-3 headers, Kerberos tokens. */
final class SsoTokens {
    /**
     * Only static members; no instances.
     */
    private SsoTokens() {
    }

    /** An IdP key and its self-signed certificate, made with the JDK's keytool into a fresh keystore. */
    static KeyStore.PrivateKeyEntry idpKey(Path dir) throws Exception {
        // The keystore file name is fixed, so each call needs its own directory; keytool fails on
        // an alias that already exists in the store.
        File store = dir.resolve("idp.p12").toFile();
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        // A 2048-bit RSA key valid for two days in a PKCS12 store, with the same password for
        // store and key so the loading below can open both.
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "idp", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=test idp", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
        // The output is drained so keytool cannot block on a full pipe before waitFor returns.
        p.getInputStream().transferTo(new ByteArrayOutputStream());
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            ks.load(in, "changeit".toCharArray());
        }
        return (KeyStore.PrivateKeyEntry) ks.getEntry("idp", new KeyStore.PasswordProtection("changeit".toCharArray()));
    }

    static String pem(KeyStore.PrivateKeyEntry key) throws Exception {
        // The MIME encoder wraps the DER certificate in lines of 76 characters separated by CRLF,
        // between the PEM markers.
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(key.getCertificate().getEncoded())
                + "\n-----END CERTIFICATE-----";
    }

    /** Base64 SAMLResponse naming the user in saml2:NameID; enveloped RSA-SHA256 signature when a key is given. */
    static String samlResponse(String nameId, KeyStore.PrivateKeyEntry signer) throws Exception {
        // nameId is put into the XML unescaped, so it must contain no markup characters.
        String xml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
                + " xmlns:saml2=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_resp1\" Version=\"2.0\">"
                + "<saml2:Issuer>http://127.0.0.1/idp</saml2:Issuer><saml2:Assertion ID=\"_as1\" Version=\"2.0\">"
                + "<saml2:Subject><saml2:NameID>" + nameId + "</saml2:NameID></saml2:Subject></saml2:Assertion></samlp:Response>";
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness keeps the samlp and saml2 prefixes bound, which the exclusive
        // canonicalization and the signature rely on.
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        if (signer != null) {
            Element root = doc.getDocumentElement();
            // Declaring ID as an ID attribute lets the reference #_resp1 resolve to the root
            // element.
            root.setIdAttribute("ID", true);
            XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
            // The enveloped transform leaves the Signature element out of its own digest, and
            // exclusive canonicalization then fixes the byte form that SHA-256 digests.
            Reference ref = f.newReference("#_resp1", f.newDigestMethod(DigestMethod.SHA256, null),
                    List.of(f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                            f.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
            SignedInfo si = f.newSignedInfo(f.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE,
                    (C14NMethodParameterSpec) null), f.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(ref));
            KeyInfoFactory kif = f.getKeyInfoFactory();
            // The KeyInfo carries the signer's certificate. The signature is inserted before the
            // root's second child, the Assertion, so it sits between Issuer and Assertion.
            f.newXMLSignature(si, kif.newKeyInfo(List.of(kif.newX509Data(List.of(signer.getCertificate())))))
                    .sign(new DOMSignContext(signer.getPrivateKey(), root, root.getFirstChild().getNextSibling()));
        }
        StringWriter out = new StringWriter();
        // An identity transform serialises the document, signed or not, and the UTF-8 bytes are
        // base64-encoded as a SAMLResponse value.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return Base64.getEncoder().encodeToString(out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** "NTLM ..." Type-3 (AUTHENTICATE) header as a client sends it after the challenge, strings in UTF-16LE. */
    static String ntlmType3(String domain, String user, String workstation) {
        // The LM and NT response fields are 24 zero bytes each, and the sixth field, the session
        // key, is empty.
        byte[] lm = new byte[24];
        byte[] nt = new byte[24];
        byte[][] fields = {lm, nt, domain.getBytes(StandardCharsets.UTF_16LE), user.getBytes(StandardCharsets.UTF_16LE),
                workstation.getBytes(StandardCharsets.UTF_16LE), new byte[0]};
        // The 64-byte header is 8 signature bytes, 4 type bytes, six 8-byte field descriptors and
        // 4 flag bytes. For CORP, nuser and WS1 the total is 64 + 24 + 24 + 8 + 10 + 6 = 136.
        int size = 64;
        for (byte[] b : fields) {
            size += b.length;
        }
        ByteBuffer buf = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        buf.put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII)).putInt(3);
        int offset = 64;
        for (byte[] b : fields) {
            // Each descriptor holds length, maximum length and offset. Offsets start after the
            // header and grow by each field's length, so LM sits at 64, NT at 88 and the domain at
            // 112, with the payloads written in that order below.
            buf.putShort((short) b.length).putShort((short) b.length).putInt(offset);
            offset += b.length;
        }
        buf.putInt(0x00088205); // unicode, NTLM, always sign, extended session security
        for (byte[] b : fields) {
            buf.put(b);
        }
        return "NTLM " + Base64.getEncoder().encodeToString(buf.array());
    }

    /**
     * An MIT KDC (Debian's krb5-kdc, krb5-admin-server) on 127.0.0.1:88 made by src/test/kdc/kdc.sh, or null when
     * its programs are missing or port 88 can't be had (the JDK takes no port in java.security.krb5.kdc).
     */
    static Process startKdc(Path dir, String realm, String service, String servicePassword, String user, String userPassword)
            throws Exception {
        // Returning null instead of throwing lets the caller skip the test when the KDC programs
        // are absent.
        if (!new File("/usr/sbin/krb5kdc").canExecute() || !new File("/usr/sbin/kadmin.local").canExecute()) {
            return null;
        }
        // Binds port 88 on loopback and closes it at once; if the port is taken or may not be
        // bound, there is no KDC to start.
        try (ServerSocket probe = new ServerSocket(88, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            probe.getLocalPort();
        } catch (Exception e) {
            return null;
        }
        Files.createDirectories(dir);
        // The script gets the directory, port, realm, principals and passwords; all its output
        // goes to kdc.out, which the loop below reads.
        Process kdc = new ProcessBuilder("sh", "src/test/kdc/kdc.sh", dir.toString(), "88", realm, service, servicePassword,
                user, userPassword).redirectErrorStream(true).redirectOutput(dir.resolve("kdc.out").toFile()).start();
        // Waits up to 100 times 100 ms, about 10 seconds, for starting to appear. If the process
        // exits first, its output is thrown; on timeout it is destroyed with up to 5 seconds to
        // exit.
        for (int i = 0; i < 100; i++) {
            if (Files.exists(dir.resolve("kdc.out")) && Files.readString(dir.resolve("kdc.out")).contains("starting")) {
                return kdc;
            }
            if (!kdc.isAlive()) {
                throw new IllegalStateException("KDC did not start: " + Files.readString(dir.resolve("kdc.out")));
            }
            Thread.sleep(100);
        }
        kdc.destroy();
        kdc.waitFor(5, TimeUnit.SECONDS);
        throw new IllegalStateException("KDC did not start in time");
    }

    /** "Negotiate ..." SPNEGO token of the user (password login at the KDC) for the service principal. */
    static String negotiate(String user, String password, String servicePrincipal) throws Exception {
        // The JAAS configuration is built in code and gives every login name one required
        // Krb5LoginModule; refreshKrb5Config makes it reread the Kerberos settings, so properties
        // set just before take effect.
        Configuration conf = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[]{new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Map.of("refreshKrb5Config", "true"))};
            }
        };
        // The handler answers name and password callbacks with the given user and password, so the
        // login runs without prompting.
        LoginContext login = new LoginContext("client", null, callbacks -> {
            for (var c : callbacks) {
                if (c instanceof NameCallback n) {
                    n.setName(user);
                } else if (c instanceof PasswordCallback p) {
                    p.setPassword(password.toCharArray());
                }
            }
        }, conf);
        login.login();
        // Runs as the logged-in subject so the context can use its Kerberos credentials;
        // initSecContext with empty input returns the first token for the service principal.
        byte[] token = Subject.doAs(login.getSubject(), (PrivilegedExceptionAction<byte[]>) () -> {
            GSSManager manager = GSSManager.getInstance();
            GSSName service = manager.createName(servicePrincipal, GSSName.NT_USER_NAME);
            GSSContext context = manager.createContext(service, new Oid("1.3.6.1.5.5.2"), null, GSSContext.DEFAULT_LIFETIME);
            return context.initSecContext(new byte[0], 0, 0);
        });
        return "Negotiate " + Base64.getEncoder().encodeToString(token);
    }
}
